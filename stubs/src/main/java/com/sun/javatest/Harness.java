// Stand-in for the test harness's Harness (com.sun.javatest.Harness): here only its Observer, the
// interface through which the harness tells a plug-in of the progress of a test run.
package com.sun.javatest;

public class Harness {
    public interface Observer {
        void startingTestRun(Parameters params);

        void startingTest(TestResult tr);

        void finishedTest(TestResult tr);

        void stoppingTestRun();

        void finishedTesting();

        void finishedTestRun(boolean allOK);

        void error(String msg);
    }
}
