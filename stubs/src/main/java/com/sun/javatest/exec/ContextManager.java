// Stand-in for the test harness's ContextManager (com.sun.javatest.exec.ContextManager): what a
// test suite adds to the harness's window, here its menu manager, and the suite it is for.
package com.sun.javatest.exec;

import com.sun.javatest.TestSuite;

public class ContextManager {
    private TestSuite testSuite;

    public void setTestSuite(TestSuite testSuite) {
        this.testSuite = testSuite;
    }

    public TestSuite getTestSuite() {
        return testSuite;
    }

    /** The items the suite adds to the harness's menus; none by default. */
    public JavaTestMenuManager getMenuManager() {
        return null;
    }
}
