/*
 * Records which C source a native test needs, filed under its native library type. The arguments
 * are the test's source path, the URL of its description file and a temporary root. getType reads
 * the description file and picks the library type from its "Binary:" lines, or from the source
 * path when there are none. write then creates a uniquely named file in a subdirectory named after
 * that type and writes the relative source path into it.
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

public class CIncludeCommand extends Command {

    private String testSource;
    private String testURL;
    private String tmpDir;

    protected void decodeAllArgs(String[] args) {
        try {
            testSource = args[0];
            testURL = args[1];
            tmpDir = args[2];

            // Only the part from "tests/vm/" or "tests/api/" onward is kept; if neither appears,
            // find fails and group throws IllegalStateException, which the catch below does not
            // handle.
            Matcher pathMatcher = Pattern.compile(".*(tests/vm/.*|tests/api/.*)").matcher(testSource);
            pathMatcher.find();
            testSource = pathMatcher.group(1);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException("CIncludeCommand should have 3 input parameters: testSource, testURL, tmpDir");
        }
    }

    public static String getType(String source, String testURL) throws IOException {
        Matcher pathMatcher = Pattern.compile("file:[/]*([^#]*)").matcher(testURL);
        pathMatcher.find();
        String f = "/" + pathMatcher.group(1);
        String lib = null;
        try (LineNumberReader r = new LineNumberReader(new FileReader(f))) {
            while (true) {
                String l = r.readLine();
                if (l == null) break;
                // Any other "Binary:" line is kept whole and becomes the returned type unless a
                // later line names jckatr or jckjni, which ends the scan.
                if (l.startsWith("Binary:")) lib = l;
                if (l.startsWith("Binary:jckatr") || l.startsWith("Binary:(jckatr)")) {lib = "jckatr"; break;}
                if (l.startsWith("Binary:jckjni") || l.startsWith("Binary:(jckjni)")) {lib = "jckjni"; break;}
            }
        }

        // Without a "Binary:" line, jvmti sources default to jckjvmti and all other sources to
        // jckjni.
        if (lib == null) {
            if (source.contains("tests/vm/jvmti/")) {
                lib = "jckjvmti";
            } else {
                lib = "jckjni";
            }
        }
        return lib;

    }

    protected void write() throws IOException {
        String type = getType(testSource, testURL);
        System.out.println("CInclude: "+type);
        File outTempDir = new File(tmpDir, type);
        if (!outTempDir.exists()) {
            outTempDir.mkdirs();
        }
        // The "inc" prefix plus a generated suffix keeps several registrations of the same type
        // from overwriting each other.
        File outTemp = File.createTempFile("inc", null, outTempDir);
        try (FileWriter fw = new FileWriter(outTemp)) {
            fw.write(testSource);fw.write('\n');
        }
        System.out.println("Written "+outTemp.getAbsolutePath());
    }

	public Status run(String[] args, PrintWriter out, PrintWriter err) {
        // Argument errors thrown here are not caught, so they leave run as exceptions rather than
        // as a status.
        decodeAllArgs(args);
        try {
            write();
        } catch (IOException e) {
            e.printStackTrace(err);
            return Status.failed("Failed to register c include: "+testSource);
        }

        return Status.passed("ok");
	}

    /**
     * Runs one registration with fixed sample arguments.
     */
    public static void main(String[] args) throws Exception {

        String[] testArgs = {
                "tests/vm/jvmti/GetVersionNumber/gver001/gver00101/gver00101.c",
                "file:///export/home/jdoe/projects/common/out/tempTestStorage/tests/vm/jvmti/GetVersionNumber/gver001/gver00101/gver00101.html",
                "/tmp/jdoe-build/cincl"
        };
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        new CIncludeCommand().run(testArgs, out, err);

    }

}
