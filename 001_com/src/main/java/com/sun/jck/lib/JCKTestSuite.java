package com.sun.jck.lib;

/**
 * The test description entries and keywords of this test suite.
 */
public class JCKTestSuite {
    /**
     * The entry names that the suite's code reads from test descriptions.
     */
    public static String[] getValidEntries() {
        return new String[] {"keywords", "id", "executeClass", "executeArgs", "executeLocks"};
    }

    /**
     * The keywords that the suite's code reads from test descriptions.
     */
    public static String[] getValidKeywords() {
        return new String[] {"negative"};
    }
}
