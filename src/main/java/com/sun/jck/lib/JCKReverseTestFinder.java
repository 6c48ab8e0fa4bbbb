package com.sun.jck.lib;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder;

import java.io.File;

/**
 * This class is useful in reversing the order of tests that a test finder
 * delivers.
 */

class JCKReverseTestFinder extends TestFinder {

    /**
     * Create test finder that reverses another test finder. To prime this
     * test finder, use the read method, which delegates to the other
     * test finder.
     */
    JCKReverseTestFinder(TestFinder baseFinder) {
        delegate = baseFinder;
    }

    /**
     * Return the root directory for the tests.
     * @see #getRootDir
     */

    @Override
    public File getRoot() {
        return delegate.getRoot();
    }

    /**
     * Return the root directory for the tests.
     * @see #getRoot
     */

    @Override
    public File getRootDir() {
        return delegate.getRootDir();
    }

    /**
     * Reads a specified file/directory and constructs
     * the test set that would be handled by the test finder.
     * @param f The file or directory to be parsed
     * @see #getTests
     * @see #getFiles
     */

    @Override
    public void read(File f) {
        delegate.read(f);
    }

    /**
     * Return the tests that have been found so far, in reverse order.
     * @see #getRoot
     * @see #getRootDir
     * @see #getFiles
     */

    @Override
    public TestDescription[] getTests() {
        TestDescription[] tests = delegate.getTests();
        // A null array from the delegate is returned unchanged.
        if (tests != null) {
            int size = tests.length;
            // Swaps in place from both ends toward the middle. With 5 tests, 0↔4 and 1↔3 are
            // swapped, and index 2 stays.
            for (int i = 0; i < size / 2; i++) {
                TestDescription t = tests[i];
                tests[i] = tests[size - 1 - i];
                tests[size - 1 - i] = t;
            }
        }
        return tests;
    }

    /**
     * Return the files that have been read so far, in reverse order.
     * @see #getRoot
     * @see #getRootDir
     * @see #getTests
     */

    @Override
    public File[] getFiles() {
        File[] files = delegate.getFiles();
        if (files != null) {
            int size = files.length;
            // Same in-place swap as in getTests().
            for (int i = 0; i < size / 2; i++) {
                File f = files[i];
                files[i] = files[size - 1 - i];
                files[size - 1 - i] = f;
            }
        }
        return files;
    }

    /**
     * Scan a test description file or a directory of test description files.
     */

    protected void scan(File f) {
        // read() goes straight to the delegate, so this finder never scans by itself.
        throw new Error("should not be called!");
    }

    private TestFinder delegate;
}
