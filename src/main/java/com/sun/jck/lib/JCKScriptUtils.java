package com.sun.jck.lib;

import com.sun.javatest.TestDescription;
import com.sun.javatest.util.StringArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Common functionality needed by script plugins.
 */
public class JCKScriptUtils {
    /**
     * Return a list of files with specified suffix underneath {@code rootDirname}.
     * @param rootDirname The directory to search recursively.
     * @param suffix A {@code String} that will be matched with {@link String#endsWith(String)}
     *               when looking for files to add to the returned list.
     * @return A {@code List} of {@code String}s with all paths ending with {@code suffix}
     * found underneath {@code rootDirname}.
     * @throws IOException If the directory tree cannot be walked.
     */
    static List<String> getFiles(String rootDirname, String suffix) throws IOException {
        // The stream is closed by the try block, which releases the directory handles Files.walk
        // holds open.
        try (Stream<Path> walk = Files.walk(Paths.get(rootDirname))) {
            // Matching is on the whole path string, so directories whose names end with the suffix
            // are also returned.
            return walk.map(String::valueOf).
                    filter(f -> f.endsWith(suffix)).
                    collect(Collectors.toList());
        }
    }

    /**
     * Take the {@code separator_} argument as the separator between path name elements, and
     * assemble the relative path from {@code td_} as the concatenation
     * of the directory structure and the {@code @id} argument, separated
     * by the {@code separator_} argument.  The {@code TestDescription.getId()} string is considered
     * in this method only if the {@code useId_} argument is passed as {@code true}.
     * @param td_ The {@code TestDescripton} to be used as source for the various names
     *            from the {@code tags} in JTT file.
     * @param separator_ - The separator to be used between the containing directory relative
     *                   path of the test java source path and the name specified in {@code @id}.
     * @param useId_ - When {@code true}, the test {@code id} name is included in the
     *               destination path name.  When {@code false}, the test name is returned.
     * @return - The relative path name to use in the destination repository for the tests
     *           corresponding to this {@code TestDescription}.
     */
    public static String getTestModuleDestPath(TestDescription td_, char separator_, boolean useId_) {
        if (!useId_) {
            // The separator is not used on this branch.
            return td_.getName();
        } else {
            String tdName = td_.getRootRelativePath();
            String tdId = td_.getId();
            // A null or empty id leaves only the root-relative path, with no trailing separator.
            if (tdId == null || tdId.equals("")) {
                return tdName;
            } else {
                return tdName + separator_ + td_.getId();
            }
        }
    }

    /**
     * Same as {@link #getTestModuleDestPath(TestDescription, char, boolean)} with
     * {@code useId_} set to {@code false}.
     * @param td_ The {@code TestDescription} to take the name from.
     * @param separator_ The separator between path name elements.
     * @return The test name.
     */
    public static String getTestModuleDestPath(TestDescription td_, char separator_) {
        // Because useId_ is false, separator_ has no effect here.
        return getTestModuleDestPath(td_, separator_, false);
    }

    /**
     * Return the lines in the string passed
     * @param text the string to split by new lines, {@code \n}
     * @return The array of string lines in the input string.
     */
    static String[] splitIntoLines(String text) {
        Vector<String> lines = new Vector<>();
        int pos = 0;
        int end;
        // Splits on '\n' only; a '\r' before it stays at the end of the line.
        while ((end = text.indexOf("\n", pos)) != -1) {
            lines.addElement(text.substring(pos, end));
            pos = end + 1;
        }
        // The text after the last newline is always added, so "a\n" gives {"a", ""} and an empty
        // string gives one empty line.
        lines.addElement(text.substring(pos));

        String[] a = new String[lines.size()];
        lines.copyInto(a);
        return a;
    }

    /**
     * Return the array of source files from {@code paramType} parameter, resolved against
     * the directory of the test description file. Paths under the current working
     * directory are made relative to it.
     * @param td_ - The {@code TestDescription} built from the JTT file.
     * @param paramType_ - The parameter of interest, e.g {@code class} or {@code compile.module}.
     * @return The array of paths to the source files corresponding to the {@code td_}
     * parameter {@code paramType_}.
     */
    static File[] getSourceFiles(TestDescription td_, String paramType_) {
        String sources = td_.getParameter(paramType_);
        // A missing parameter gives an empty array rather than null.
        if (sources == null) {
            return new File[0];
        }
        String testDir = td_.getFile().getParent();
        String[] pathsArr = StringArray.split(sources);
        File[] files = new File[pathsArr.length];
        // The trailing separator stops a sibling such as "/work2" from matching a working
        // directory of "/work".
        String userDir = System.getProperty("user.dir") + File.separator;
        for (int i = 0; i < pathsArr.length; i++) {
            // Parameter paths use '/' in the test description, so they are converted to the
            // platform separator before use.
            File f = new File(testDir, pathsArr[i].replace('/', File.separatorChar));
            String path = f.getPath();
            // Files under the working directory are returned as relative paths; others keep the
            // path built from the test directory.
            if (path.startsWith(userDir)) {
                String localPath = path.substring(userDir.length());
                files[i] = new File(localPath);
            } else {
                files[i] = f;
            }
        }
        return files;
    }

    /**
     * Encode spaces as {@code +}, and {@code %} and {@code +} as {@code %} followed by
     * their hex code.
     */
    static String encode(String str_) {
        if (str_ == null)
            return (null);
        StringBuilder sb = new StringBuilder(str_.length());
        for (int i = 0; i < str_.length(); i++) {
            char ch = str_.charAt(i);
            switch (ch) {
                case '%':
                case '+':
                    // The low byte is enough for '%' and '+', giving "%25" and "%2b"; hex digits
                    // come out lower case.
                    sb.append('%').append(Integer.toHexString(ch & 0xFF));
                    break;
                // Spaces become '+' only after a literal '+' has been escaped, so the two cannot
                // be confused when decoding.
                case ' ':
                    sb.append('+');
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return (sb.toString());
    }

    /**
     * Extract a file with specified name from the list
     * of source file paths.
     * @param mName The module name or module name folder for {@code rt} tests or
     *              normal module tests, respectively.
     * @param leafFolder The last (or only) folder in a folder path relative to
     *                   the test root directory, where the test description file
     *                   resides.
     * @param sources The source files to extract test sources from.
     * @return array of source file relative path names that match all conditions.
     */
    static String[] extractSources(String mName, String leafFolder, String[] sources) {
        String strippedModuleName;
        // A name like "foo_rt" is matched as "foo" in the source paths, so rt tests share the
        // module's source directory.
        if (mName.endsWith("_rt")) {
            strippedModuleName = mName.substring(0, mName.length() - "_rt".length());
        } else {
            strippedModuleName = mName;
        }
        return Arrays.stream(sources).filter(s -> {
            // If the module name is absent, start is -1 and dirNameIdx falls before it; if no
            // separator follows, end is -1 and substring throws, so every source must sit at least
            // one directory below the module name.
            int start = s.indexOf(strippedModuleName);
            int dirNameIdx = start + strippedModuleName.length() + 1;
            int end = s.indexOf(File.separator, dirNameIdx);
            return s.substring(dirNameIdx, end).equals(leafFolder);
        }).toArray(String[]::new);
    }

    /**
     * Extract a file with specified name from the list
     * of source file paths.
     * @param mName The module name or module name folder for {@code rt} tests or
     *              normal module tests, respectively.
     * @param leaf1 The leaf folder in a folder path relative to
     *              the test root directory, where the test description file
     *              resides.
     * @param leaf2 The other leaf folder in a folder path relative to
     *              the test root directory where the test description file resides.
     * @param sources The source files to extract test sources from.
     * @return array of source file relative path names that match all conditions.
     */
    static String[] extractSources(String mName, String leaf1, String leaf2, String[] sources) {
        String strippedModuleName;
        if (mName.endsWith("_rt")) {
            strippedModuleName = mName.substring(0, mName.length() - "_rt".length());
        } else {
            strippedModuleName = mName;
        }
        return Arrays.stream(sources).filter(s -> {
            int start = s.indexOf(strippedModuleName);
            // Any path that lacks the module name or has fewer than two separators after it makes
            // substring throw, so sources must all contain the module directory followed by two
            // more path levels.
            int dirNameIdx = start + strippedModuleName.length() + 1;
            int end = s.indexOf(File.separator, dirNameIdx);
            int end2 = s.indexOf(File.separator, end + 1);
            return s.substring(dirNameIdx, end2).equals(leaf1 + File.separator + leaf2);
        }).toArray(String[]::new);
    }

    /**
     * Find module declaration files among the given paths and return the names
     * of the directories containing them.
     * @param files The files to search for module declarations by looking for
     *              {@code module-info.<suffix>} in the file path.
     * @return The set of module names declared in those files.
     */
    static Set<String> extractModuleNamesFromSources(String [] files) {
        // Only the file name is tested, so "module-info.java" and "module-info.jmod" both match;
        // the module name is taken from the parent directory name, and a bare file name with no
        // parent throws.
        return Arrays.stream(files).map(Paths::get).
                filter(p -> p.getFileName().toString().matches("module-info\\..*")).
                map(p -> p.getParent().getFileName().toString()).
                collect(Collectors.toSet());
    }

    /**
     * Read the first line of the given source file and return it as a string.
     * @param td The {@code TestDescription} containing the test description file
     *           options and parameters.
     * @param classPath The relative path to the file containing the source.
     * @return The first line of the source.
     */
    static String readApClassSourceFromFile(TestDescription td, String classPath) {
        // File is relative to the test description directory.
        File apSrcFile = new File(td.getDir(), classPath);
        // read a single line.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(
                new FileInputStream(apSrcFile), "UTF-8"))) {
            // Only the first line is returned; an empty file gives null.
            return rd.readLine();
        } catch (IOException ioe) {
            // I/O errors, including a missing file, come back unchecked to the caller.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Delete the entire directory tree rooted at the point specified, and log information
     * in the log stream supplied/constructed.
     * @param root The directory path to be recursively deleted
     * @param logPW The output stream to use for logging information.
     * @return {@code true} - if success, {@code false} - if failure. In case of failure,
     * the stack trace is printed to stderr.
     */
    static boolean deleteRecursively(String root, PrintWriter logPW) {
        File dir = Paths.get(root).toFile();
        // A missing root counts as already deleted.
        if (!dir.exists()) {
            return true;
        }
        boolean[] deleted = {true};
        try (Stream<Path> walk = Files.walk(Paths.get(root))) {
            // Files first, then directories deepest first
            walk
                    .map(Path::toFile)
                    .sorted(Comparator.comparing(File::isDirectory)
                            .thenComparing(Comparator.reverseOrder()))
                    .forEach(f -> {
                        // A failed delete makes the method return false, as a failure while
                        // walking the tree does.
                        if (f.delete()) {
                            logPW.println("File " + f.toString() + " deleted.");
                        } else {
                            deleted[0] = false;
                        }
                    });
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        return deleted[0];
    }
}
