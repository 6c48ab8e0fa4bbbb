// Stand-in for the test harness's TestSuite (com.sun.javatest.TestSuite): a test suite, known by
// its root directory.
package com.sun.javatest;

import java.io.File;

public class TestSuite {
    private final File root;

    public TestSuite(File root) {
        this.root = root;
    }

    /** The root when it is a directory, else the directory holding it. */
    public File getRootDir() {
        return root.isDirectory() ? root : root.getParentFile();
    }
}
