package com.sun.jck.lib;

import com.sun.javatest.TestFinder;

/**
 * The test description entries and keywords of this test suite.
 */
public class JCKTestSuite {
    /**
     * The entry names that the suite's code reads from test descriptions.
     */
    public static String[] getValidEntries() {
        // A new array is built on each call, so callers may change it without affecting later
        // calls.
        return new String[] {"keywords", "id", "executeClass", "executeArgs", "executeLocks"};
    }

    /**
     * The keywords that the suite's code reads from test descriptions.
     */
    public static String[] getValidKeywords() {
        // Also a new array on each call.
        return new String[] {"negative"};
    }

    /**
     * A test finder that delivers the tests and files of the given finder in reverse order.
     */
    public static TestFinder createReverseTestFinder(TestFinder finder) {
        return new JCKReverseTestFinder(finder);
    }
}
