/*
 * Counts held and failed assertions and, when the test is done, writes one line with its label,
 * the counts and the status to ref; every other report is ignored.
 */
package javasoft.sqe.javatest.lib.apitest.samples;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.lib.apitest.Factory;
import javasoft.sqe.javatest.lib.apitest.Reporter;

/** Counts the assertions and prints the count with its label (its argument) when the test is done. */
public class TallyReporter implements Reporter {
    private String label;
    private PrintWriter ref;
    private int held, failed;

    public void init(String[] args, PrintWriter log, PrintWriter ref) {
        // The first argument is the label, so init needs at least one argument; the log writer is
        // not kept.
        label = args[0];
        this.ref = ref;
    }

    public void reportTestStart(Method m, Factory[] f) {}
    public void reportTestStart(Constructor c, Factory[] f) {}
    public void reportTestData(Object obj, Object[] parameters, int[] elements) {}
    public void reportException(Throwable t) {}
    public void reportTestResult(Object result, Status status) {}

    public void reportAssertion(String message, boolean assertion) {
        if (assertion) held++; else failed++;
    }

    public void reportTestDone(Status status) {
        // With label abs, one held and one failed assertion, this prints "abs: 1 held, 1 failed; "
        // followed by the status.
        ref.println(label + ": " + held + " held, " + failed + " failed; " + status);
    }
}
