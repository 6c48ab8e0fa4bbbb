package javasoft.sqe.javatest.lib.apitest;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javasoft.sqe.javatest.Status;

/**
 * Reporters receive what an AssertionTest does while it runs: the start of
 * the test, each set of data, each assertion and exception, the result of
 * each run and the final Status.
 */
public interface Reporter {
    /**
     * Called once before the test starts. args are the reporter's own
     * arguments (null when no -reporter option was given); log and ref are
     * the test's writers.
     */
    void init(String[] args, PrintWriter log, PrintWriter ref)
        throws AssertionTest.Fault;
    /**
     * Called once per test, with the overload that matches the test's mode.
     */
    void reportTestStart(Method methodUnderTest, Factory[] dataFactories);
    void reportTestStart(Constructor constructorUnderTest,
                         Factory[] dataFactories);
    /**
     * Called at the start of each run with the object under test, the
     * parameters and the indices of the elements they came from.
     */
    void reportTestData(Object obj, Object[] parameters, int[] elements);
    /**
     * Called for every assertion, whether it held or failed, including ones checked outside a
     * post-condition.
     */
    void reportAssertion(String assertMessage, boolean assertion);
    /**
     * Receives ThreadDeath before it is rethrown, any other Throwable escaping a run, and a Fault
     * from creating data elements.
     */
    void reportException(Throwable t);
    /**
     * result is null when the call did not return normally.
     */
    void reportTestResult(Object result, Status status);
    /**
     * Called once, with the Status the generator returned.
     */
    void reportTestDone(Status status);
}
