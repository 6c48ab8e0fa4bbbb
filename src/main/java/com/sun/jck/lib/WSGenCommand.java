/*
 * Runs wsgen as a JavaTest command by handing the arguments to WSGenInvoker and mapping its
 * outcome to a Status: a zero exit gives PASSED, another integer gives FAILED, a non-integer
 * result or an argument error gives an error status, and an invocation error gives a failed one.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.util.WriterStream;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *  Automated test execution command for Javatest environment.
 *  Uses wsgen stub generation tool as a kind of javac.
 *  Implemented by extending com.sun.javatest.Command to wrap WsGen tool.
 */
public class WSGenCommand extends Command {
    // pass/fail status messages for client generation command
    private static final Status PASSED = Status.passed("Generation successful");
    private static final Status FAILED = Status.failed("Generation failed");

    @Override
    public Status run(String[] args, PrintWriter out, PrintWriter err) {

        // Rejected before any stream or invoker is built.
        if (args == null || args.length == 0) {
            return Status.error("No args supplied.");
        }

        Status status = null;

        PrintStream psout = null;
        PrintStream pserr = null;
        try {
            // WriterStream adapts the JavaTest writers to the PrintStream form that the invoker
            // takes.
            psout = new PrintStream(new WriterStream(out));
            pserr = new PrintStream(new WriterStream(err));
            WSGenInvoker wsGenInvoker = new WSGenInvoker(args);
            Object r = wsGenInvoker.execute(pserr, psout);
            
            if (r instanceof Integer) {
                status = ((Integer) r).intValue() == 0 ? PASSED : FAILED;
            } else {
                status = Status.error("Unexpected return value from wsdl generator: " + r);
            }
        } catch (Invoker.ArgumentException e) {
            status = Status.error(e.getMessage());
        } catch (Invoker.InvokeException e) {
            status = Status.failed(e.getMessage());
        } finally {
            // Flushing pushes buffered tool output into the writers before the status is returned.
            psout.flush();
            pserr.flush();
            psout = null;
            pserr = null;
        }

        return status;
    }

    public static void main(String[] args) {
        WSGenCommand cmd = new WSGenCommand();
        PrintWriter err = new PrintWriter(System.out);
        PrintWriter out = new PrintWriter(System.err);

        Status status = cmd.run(args, err, out);
        // The process exit code is the Status type number.
        System.exit(status.getType());
    }
}
