/*
 * Runs an Invoker supplied by a subclass's getInvoker as a harness command and turns its outcome
 * into a Status. The PrintWriters are wrapped as PrintStreams for the invoker, and both streams
 * are flushed in the finally block whatever happens. A result equal to PASSED gives
 * getStatusPassed and any other integer gives getStatusFailed. An ArgumentException becomes an
 * error status and an InvokeException a failed status, each carrying the exception message.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.util.WriterStream;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is a common super class for command providing an execution
 * information.
 */
public abstract class InvokerCommand extends Command {
    @Override
    public Status run(String[] args, PrintWriter out, PrintWriter err) {
        // Null or empty arguments give an error status before any invoker or stream is created.
        if (args == null || args.length == 0) {
            return Status.error("No args supplied.");
        }

        Integer rvalObj = null;
        PrintStream outStream = new PrintStream(new WriterStream(out));
        PrintStream errStream = new PrintStream(new WriterStream(err));

        try {
            Invoker invoker = getInvoker(args);
            rvalObj = invoker.execute(errStream, outStream);
            if (rvalObj instanceof Integer) {
                return ((rvalObj.intValue() == Invoker.PASSED) ? getStatusPassed() : getStatusFailed());
            } else {
                return Status.error("Unexpected return value from " + invoker.getClass().getName() + ": " + rvalObj);
            }
        } catch (Invoker.ArgumentException e) {
            return Status.error(e.getMessage());
        } catch (Invoker.InvokeException e) {
            return Status.failed(e.getMessage());
        } finally {
            outStream.flush();
            errStream.flush();
        }
    }

    public Status getStatusPassed() {
        return Status.passed("Passed");
    }

    public Status getStatusFailed() {
        return Status.failed("Failed");
    }

    public abstract Invoker getInvoker(String args[]);
}
