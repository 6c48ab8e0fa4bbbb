package com.sun.jck.lib.extracttest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Extracts sources of the single test from the test suite.
 * The class is not thread safe.
 */
public class Main {
    /**
     * Paths are relative to the TCK root and built with the platform separator.
     */
    private static final String TEST_DEPS_REL_PATH = 
        "src" + File.separator + "share" + File.separator +
        "testdeps" + File.separator + "testdep.properties";
    private static final String LIB_DEPS_REL_PATH = 
        "src" + File.separator + "share" + File.separator +
        "testdeps" + File.separator + "libdep.properties";
    /**
     * Dependency strings list files and library IDs divided by this character.
     */
    private static final String DEP_DELIM = ":";
    /**
     * Tokens starting with this prefix name a library whose files are listed in libdep.properties.
     */
    private static final String PREFIX_LIB = "lib.id";

    private String testURL = null;
    private String tckRoot = null;
    private String outDir = null;

    private boolean isHelpNeeded = false;
    private boolean isVerboseMode = false;

    private Properties testDeps = null;
    private Properties libDeps = null;
    
    public static class NeedHelpException extends Exception {}
    public static class InitException extends Exception {
        public InitException(String message) {
            super(message);
        }
    }
    
    public static void main(String[] args) {
        Main main = new Main();
        
        try {
            main.init(args);
            main.run();
        } catch (NeedHelpException ex) {
            main.printHelp(System.out);            
        } catch (InitException ex) {
            System.err.println();
            System.err.println(ex.getMessage());
            System.exit(1);
        } catch (FileNotFoundException ex) {
            System.err.println();
            System.err.println(ex);
            System.err.println("Due to the internal error this test can not be " +
                "extracted. Please report an error to Sun representatives and " +
                "include the URL of the test: "+ main.testURL);
            System.exit(1);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }

    protected void printHelp(PrintStream out) {
        out.println();
        out.println("Test Extractor Tool");
        out.println();
        out.println("Use this tool to extract the sources of a single test from the TCK.");
        out.println("For more information please address the JCK User's Guide.");
        out.println();
        out.println("Usage: java com.sun.jck.lib.extracttest.Main [options] testURL");
        out.println("where options are:");
        out.println("  -tckRoot <path>         Path to the TCK root to extract the pointed test from (default - current)");
        out.println("  -o <path>               Path to the directory for output (default - current)");
        out.println();
    }

    protected void init(String [] args) throws InitException, NeedHelpException {
        // Checked first because the Reader-based Properties.load used later needs Java 6.
        checkJavaVersionIsNotLessThan6();

        try {
            decodeAllArgs(args);
        } catch(ArrayIndexOutOfBoundsException ex) {
            throw new NeedHelpException();
        }

        if (isHelpNeeded) {
            throw new NeedHelpException();
        }

        if (testURL == null) {
            throw new InitException("Please specify testURL");
        }

        // Output directory
        if (outDir == null) {
            // With neither path set, both would default to the working directory, so the output
            // would go into the TCK root.
            if (tckRoot == null) 
                throw new InitException("The default values of TCK root " +
                "path and output directory path are equal. It is not " +
                "recommended to use the TCK root path for output. You " +
                "can force such behavior by explicitly specifying paths via " +
                "-tckRoot and -o options.");

            outDir = System.getProperties().getProperty("user.dir");
        }

        if (!pathExists(outDir)) {
            // mkdirs returns false on failure, including when only part of the path could be
            // created.
            if (!new File(outDir).mkdirs())
                throw new InitException("Unable to create the output directory: "+ outDir);
        }

        // Test path
        if (tckRoot == null) {
            tckRoot = System.getProperties().getProperty("user.dir");
        }

        // Both dependency files are checked now so a bad root is reported before any copying.
        if (!pathExists(tckRoot + File.separator + TEST_DEPS_REL_PATH)) {
            throw new InitException("File "+ TEST_DEPS_REL_PATH +" does not "
              +"exist. Please provide a valid path to the TCK root.");
        }

        if (!pathExists(tckRoot + File.separator + LIB_DEPS_REL_PATH)) {
            throw new InitException("File "+ LIB_DEPS_REL_PATH +" does not "
              +"exist. Please provide a valid path to the TCK root.");
        }
    }

    private void decodeAllArgs(String[] args) throws InitException {

        if (args.length == 0) {
            isHelpNeeded = true;
        } else {
            int count = 0;

            // Advances by the number of arguments used, so an option's value is never read as an
            // argument.
            for (int i = 0; i < args.length; i += count) {
                count = decodeArg(args, i);
                if (count == 0)
                    throw new InitException("Could not recognize argument: "+ args[i]);
            }
        }        
    }


    /**
     * Returns 0 if it does not understand the argument. Otherwise, it returns how
     * many arguments were processed.
     */
    protected int decodeArg(String [] args, int i) {
        String arg = args[i];

        if (arg.equalsIgnoreCase("-help") || arg.equalsIgnoreCase("-h") || 
          arg.equalsIgnoreCase("--help")) 
        {
            isHelpNeeded = true;
            return 1;
        } else if (arg.equalsIgnoreCase("-o")) {
            outDir = args[i + 1];
            return 2;
        } else if (arg.equalsIgnoreCase("-tckRoot")) {
            tckRoot = args[i + 1];
            return 2;
        }
        else if ( arg.equalsIgnoreCase("-verbose")) {
            isVerboseMode = true;
            return 1;
        }
        else if (i == args.length - 1) {
            testURL = arg;
            return 1;
        }

        return 0;
    }

    private void checkJavaVersionIsNotLessThan6() throws InitException {
        try {
            // This method appeared only in JDK 6.0
            Properties.class.getMethod("load", Reader.class);
        } catch (NoSuchMethodException ex) {
            throw new InitException("Use Java SE 6.0 or later to run the "+
                "Test Extractor tool.");
        }
    }

    protected void run() throws FileNotFoundException, IOException, InitException {
        extractFiles(getTestDependencyString(this.testURL), false);
    }

    /**
     * Extracts files defined by the supplied dependency key. If the key
     * defines a dependency on library ID dependencies for that ID are
     * extracted from the libdep.properties instead of copying dependent
     * lib.*.id files.
     * @param dependencies String specifying files to extract. If there is a
     * need to support several members for the same lib.id then intermediate
     * ":" delimiter shall be introduced in all places where key is
     * being substituted.
     * @param nested Set to true if this is a successive call for extraction
     * of the files from libdep.properties. It is assumed that every new call
     * to extractFiles() is made for lib.*.id entries only while all other
     * resources are already copied.
     */
    private void extractFiles(String dependencies, boolean nested) 
        throws FileNotFoundException, IOException, InitException 
    {
        StringTokenizer st = new StringTokenizer(dependencies, DEP_DELIM);
        while (st.hasMoreTokens()) {
            String src = st.nextToken();
            if (isLibID(src)) {
                // Recursively look for dependencies in the libDeps
                if (!nested) {
                    String libString = getLibDependencyString(src);
                    // Nested calls skip library IDs, so a library listing another library does not
                    // expand it and recursion stays one level deep.
                    extractFiles(libString, true);
                }
                continue;
            }
            if (isVerboseMode) 
                System.out.println("Copying from: "+ tckRoot + File.separator +
                  src +" to: "+ outDir +  File.separator + getFileDestination(src));
            copyFile(tckRoot + File.separator + src,
                     outDir + File.separator + getFileDestination(src));
        }
    }

    /**
     * Returns the given test's dependency string using the tags file of the given test.
     * If there is no key with the given testURL,
     * an exception will be thrown.
     */
    private String getTestDependencyString(final String testURL) throws 
        FileNotFoundException, InitException, IOException 
    {
        if (this.testDeps == null) {
            final File testDepsFullName = new File(tckRoot, TEST_DEPS_REL_PATH);

            this.testDeps = new Properties();
            // Loaded once and reused on later calls.
            try (FileReader reader = new FileReader(testDepsFullName)) {
                this.testDeps.load(reader);
            }
            if (isVerboseMode) 
                System.out.println("Loaded " + testDepsFullName);

            // Look for the dependency files with the name similar to 
            // testdep.properties.xyz but of any number in place of xyz

            String [] files = testDepsFullName.getParentFile().list(
              new FilenameFilter() { 
                  public boolean accept(File dir, String name) {
                      if (!new File(dir, name).isFile()) return false;

                      // Dots in the base name are escaped so only names like testdep.properties
                      // followed by a dot and digits match.
                      return Pattern.matches(
                          testDepsFullName.getName().replaceAll("\\.","\\\\.")+"\\.\\d+", 
                          name);
                  }
            });

            // Finally load the dependency data. Sort the list first.
            Arrays.sort(files, null);
            for(String f : files) {
                File fullName = new File(testDepsFullName.getParent(), f);
                try (FileReader reader = new FileReader(fullName)) {
                    this.testDeps.load(reader);
                }
                if (isVerboseMode) 
                    System.out.println("Loaded " + fullName);
            }
        }
        String dep = this.testDeps.getProperty(testURL);
        if (dep == null) {
            throw new InitException("The specified testURL ("+ testURL
                +") is not found in the product ("+ tckRoot +")");
        }
        return dep;
    }
        
    /**
     * Returns the given library ID's dependency string using the library tags file of the given test.
     * If there is no key with the given libID,
     * an exception will be thrown.
     */
    private String getLibDependencyString(final String libID)
        throws FileNotFoundException, IOException, InitException 
    {
        if (this.libDeps == null) {
            final File libDepsFullName = new File(tckRoot, LIB_DEPS_REL_PATH);
            this.libDeps = new Properties();
            try (FileReader reader = new FileReader(libDepsFullName)) {
                this.libDeps.load(reader);
            }

            if (isVerboseMode) 
                System.out.println("Loaded " + libDepsFullName);

            // Look for the dependency files with the name similar to
            // libdep.properties.xyz but of any number in place of xyz

            String [] files = libDepsFullName.getParentFile().list(
              new FilenameFilter() { 
                  public boolean accept(File dir, String name) {
                      if (!new File(dir, name).isFile()) return false;

                      return Pattern.matches(
                          libDepsFullName.getName().replaceAll("\\.","\\\\.")+"\\.\\d+", 
                          name);
                  }
            });

            // Same override order as the test dependencies: later names replace earlier values.
            Arrays.sort(files, null);
            for(String f : files) {
                File fullName = new File(libDepsFullName.getParent(), f);
                try (FileReader reader = new FileReader(fullName)) {
                    this.libDeps.load(reader);
                }
                if (isVerboseMode) 
                    System.out.println("Loaded " + fullName);
            }
        }

        // Finally look for the value
        String txt = this.libDeps.getProperty(libID);
        if (txt == null) {
            throw new InitException("An error occured: the specified library "+
                "identifier was not found in the dependencies knowledge base: "+ libID);
        }
        return txt;
    }


    /**
     * Files keep the same relative path under the output directory as under the TCK root.
     */
    private String getFileDestination(String depString) {
        return depString;
    }


    private void copyFile(String from, String to) throws FileNotFoundException, IOException {
        // Create the directory if there is such
        File dir = new File(to).getParentFile();
        // A missing parent directory is created so nested relative paths can be written.
        if (!dir.exists()) 
            dir.mkdirs();

        try (InputStream in = new FileInputStream(new File(from));
             OutputStream out = new FileOutputStream(new File(to))) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Stops at -1 on end of stream; read does not return 0 for a non-empty buffer, so nothing
            // is cut short.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    private boolean isLibID(String src) {
        // A plain prefix match, so any file path starting with these characters is treated as a
        // library ID.
        return src.startsWith(PREFIX_LIB);
    }

    private boolean pathExists(String p) {
        return new File(p).exists();
    }
}
