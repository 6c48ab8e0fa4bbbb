package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.util.WriterStream;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An abstract class encapsulating the minimal functionality needed to
 * support an InvokerCommand class for J2SE tests.
 * <p>
 * This class assumes that if the <code>Invoker.execute(...)</code>
 * method returns an integer, that value is associated to test
 * success or failure according to the convention that success
 * is associated to a return of 0.
 */
public abstract class InvokerCommand extends Command {

    public Status getStatusPassed() {
        return Status.passed("Passed");
    }

    public Status getStatusFailed() {
        return Status.failed("Failed");
    }

    /**
     * Initialize the Invoker.  Specifics are left to implementations.
     * <p>
     * @param args Array of arguments for the test.
     * @return Initialized Invoker object for test execution.
     */
    public abstract Invoker getInvoker(String[] args);

    /**
     * Runs the test through the associated Invoker.
     * <p>
     * Steps:
     * <ol>
     * <li> If no arguments are given, return <code>Status.error("No args supplied.")</code>.
     * <li> Get an Invoker object, <code><i>invoker</i></code>.
     * <li> Call <code><i>invoker</i>.execute(out, err);</code>.
     * <li> Process the return value
     *   <ul>
     *   <li> If an Integer, check value
     *     <ul>
     *     <li> If it is 0, return <code>getStatusPassed()</code>.
     *     <li> Otherwise, return <code>getStatusFailed()</code>.
     *     </ul>
     *   <li> Otherwise,
     *     return <code>Status.error("Unexpected return value from ...")</code>.
     *   </ul>
     * </ol>
     * An <code>Invoker.ArgumentException</code> yields <code>Status.error(...)</code>,
     * an <code>Invoker.InvokeException</code> yields <code>Status.failed(...)</code>.
     * @param args Array of arguments for the test.
     * @param err A print stream for error output.
     * @param out A print stream for test output.
     * @return Status object with results.
     */
    public Status run(String[] args, PrintWriter err, PrintWriter out) {
        Status rtnVal;
        PrintStream errStream = null;
        PrintStream outStream = null;

        rtnVal = null;
        // Empty or null arguments give an error status without creating an invoker or wrapping the
        // writers.
        if ((args == null) || (args.length == 0)) {
            rtnVal = Status.error("No args supplied.");
        } else {
            errStream = new PrintStream(new WriterStream(err));
            outStream = new PrintStream(new WriterStream(out));
            try {
                Object result;
                Invoker invoker;

                invoker = getInvoker(args);
                result = invoker.execute(outStream, errStream);
                // execute returns an int, which is boxed here, so the non-Integer branch is not
                // reached by the shown code.
                if (result instanceof Integer) {
                    // Only exactly PASSED (0) gives a passed status; every other value, negative
                    // or positive, is a failure.
                    rtnVal = (((Integer) result).intValue() == Invoker.PASSED ?
                                    getStatusPassed() : getStatusFailed());
                } else {
                    rtnVal = Status.error("Unexpected return value from " + invoker.getClass().getName() + ": " + result);
                }
            } catch (Invoker.ArgumentException ae) {
                // Argument problems are a harness-side error, while invocation problems count as a
                // test failure.
                rtnVal = Status.error(ae.getMessage());
            } catch (Invoker.InvokeException ie) {
                rtnVal = Status.failed(ie.getMessage());
            } finally {
                // Flushing in finally pushes buffered output into the writers even when the
                // invoker throws; the writers themselves are left open for the caller.
                errStream.flush();
                outStream.flush();
                errStream = null;
                outStream = null;
            }
        }
        return rtnVal;
    }

}
