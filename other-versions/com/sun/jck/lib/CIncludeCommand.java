/*
 * Records a C source used by a native test under a directory named for the test's binary type. run
 * decodes three arguments (source path, test description URL, temp directory) and trims the path
 * to its tests/vm or tests/api suffix. write then asks getType for the type and adds a uniquely
 * named file holding that path under tmpDir/type. Argument errors propagate out of run, while I/O
 * errors become a failed status.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This command is registering c include files.
 *
 */
public class CIncludeCommand extends Command {

    private String testSource;
    private String testURL;
    private String tmpDir;

    protected void decodeAllArgs(String[] args) {
        try {
            testSource = args[0];
            testURL = args[1];
            tmpDir = args[2];

            // The greedy prefix keeps the suffix from the last tests/vm/ or tests/api/, so
            // "/ws/tests/vm/a.c" gives "tests/vm/a.c". A path with neither makes group throw
            // IllegalStateException.
            String tmp = ".*(tests/vm/.*|tests/api/.*)";
            Matcher m = Pattern.compile(tmp).matcher(testSource);

            m.find();
            testSource = m.group(1);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException("CIncludeCommand should have 3 input parameters: testSource, testURL, tmpDir");
        }
    }


    /**
     * Returns test type, taken from the "Binary:" line of the test description.
     *
     */
    public static String getType(String testSource, String testURL) throws IOException {
        String tmp = "file:[/]*([^#]*)";
        Matcher m = Pattern.compile(tmp).matcher(testURL);
        m.find();

        tmp = "/" + m.group(1);
        String result = null;
        try (LineNumberReader lnr = new LineNumberReader(new FileReader(tmp))) {
            while (true) {
                String line = lnr.readLine();
                if (line == null) {
                    break;
                }

                if (line.startsWith("Binary:")) {
                    // Keeps the whole line, prefix included; a later Binary: line replaces it.
                    result = line;
                }

                if (line.startsWith("Binary:jckjni") || line.startsWith("Binary:(jckjni)")) {
                    result = "jckjni";
                    break;
                }
            }
        }

        // With no Binary: line, jvmti sources default to jckjvmti and others to jckjni.
        if (result == null) {
            if (testSource.contains("tests/vm/jvmti/")) {
                result = "jckjvmti";
            } else {
                result = "jckjni";
            }

        }
        return result;
    }

    protected void write() throws IOException {
        String type = getType(testSource, testURL);
        System.out.println("CInclude: " + type);

        File dir = new File(tmpDir, type);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        // createTempFile picks a fresh "inc"-prefixed name with the default ".tmp" suffix, so
        // repeated registrations of one type add files instead of overwriting one.
        File tmp = File.createTempFile("inc", null, dir);
        try (FileWriter f = new FileWriter(tmp)) {
            f.write(testSource);
            f.write('\n');
        }
        System.out.println("Written " + tmp.getAbsolutePath());
    }

    /**
     * Run cinclude command.
     *
     */
    @Override
    public Status run(String[] args, PrintWriter log, PrintWriter ref) {
        // This call is outside the try, so a short argument array or an unmatched path is thrown
        // to the caller rather than reported as a status.
        decodeAllArgs(args);
        try {
            write();
        } catch (IOException e) {
            e.printStackTrace(ref);
            return Status.failed("Failed to register c include: " + testSource);
        }

        return Status.passed("ok");
    }

    public static void main(String[] args) throws Exception {
        String[] args1 = new String[]{
                    "tests/vm/jvmti/GetVersionNumber/gver001/gver00101/gver00101.c",
                    "file:///common/out/tempTestStorage/tests/vm/jvmti/GetVersionNumber/gver001/gver00101/gver00101.html",
                    "/tmp/build/cincl",
                };

        CIncludeCommand cc = new CIncludeCommand();
        cc.run(args1, new PrintWriter(System.out), new PrintWriter(System.err));
    }
}
