/*
 * Implements Reporter by printing each event it is told of to the log writer handed to init. init
 * must come first: log and ref stay null until it runs, and every report method writes to log. The
 * two reportTestStart overloads share factorySizes to show how many elements each data factory
 * offers. reportTestDone is the one method that also writes to ref.
 */
package javasoft.sqe.javatest.lib.apitest;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import javasoft.sqe.javatest.Status;

/**
 * The default Reporter of AssertionTest. Each report is printed as one line
 * to the log; the stack trace of a reported exception goes to the log too,
 * and the final Status is also printed to the reference writer.
 */
public class PrintReporter implements Reporter {
    protected PrintWriter log;
    protected PrintWriter ref;

    public void init(String[] args, PrintWriter log, PrintWriter ref)
        throws AssertionTest.Fault {
        this.log = log;
        this.ref = ref;
    }

    public void reportTestStart(Method methodUnderTest,
                                Factory[] dataFactories) {
        log.println("Testing method: " + methodUnderTest
                    + factorySizes(dataFactories));
    }

    public void reportTestStart(Constructor constructorUnderTest,
                                Factory[] dataFactories) {
        log.println("Testing constructor: " + constructorUnderTest
                    + factorySizes(dataFactories));
    }

    public void reportTestData(Object obj, Object[] parameters,
                               int[] elements) {
        // deepToString prints nested arrays among the parameters by content, so parameters {1, new
        // int[]{2}} print as [1, [2]].
        log.println("Data: object=" + obj
                    + " parameters=" + Arrays.deepToString(parameters)
                    + " elements=" + Arrays.toString(elements));
    }

    public void reportAssertion(String assertMessage, boolean assertion) {
        log.println("Assertion " + (assertion ? "held" : "FAILED")
                    + ": " + assertMessage);
    }

    public void reportException(Throwable t) {
        log.println("Exception: " + t);
        t.printStackTrace(log);
    }

    public void reportTestResult(Object result, Status status) {
        log.println("Result: " + result + " -> " + status);
    }

    public void reportTestDone(Status status) {
        log.println("Test done: " + status);
        // ref gets only the final Status, on a line of its own.
        ref.println(status);
    }

    private static String factorySizes(Factory[] dataFactories) {
        // A null array gets its own wording; an empty array prints ", data factory sizes []", and
        // factories of sizes 3 and 2 print ", data factory sizes [3, 2]".
        if (dataFactories == null)
            return ", no data factories";
        int[] sizes = new int[dataFactories.length];
        for (int i = 0; i < sizes.length; i++)
            sizes[i] = dataFactories[i].getSize();
        return ", data factory sizes " + Arrays.toString(sizes);
    }
}
