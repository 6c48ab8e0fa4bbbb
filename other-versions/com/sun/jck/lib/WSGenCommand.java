/*
 * Adapts the wsgen invocation to a JavaTest Command: the argument vector goes to a WSGenInvoker,
 * and the invoker's result becomes a test Status.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.util.WriterStream;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WSGenCommand extends Command
{
    private static final Status PASSED = Status.passed("Generation successful");
    private static final Status FAILED = Status.failed("Generation failed");

    public WSGenCommand() {
    }

    public Status run(String[] argv, PrintWriter out, PrintWriter err) {
        if (argv == null ||
            argv.length == 0) {
            return Status.error("No args supplied.");
        }
        // The invoker writes to PrintStreams, so the harness writers are wrapped here and flushed
        // in finally, so no buffered output is lost on any return path.
        PrintStream osOut = new PrintStream(new WriterStream(out));
        PrintStream osErr = new PrintStream(new WriterStream(err));
        try {
            WSGenInvoker invoker = new WSGenInvoker(argv);
            Object o = invoker.execute(osErr, osOut);
            // A zero code passes and any other integer fails; argument problems give an error
            // status, while invocation problems give a failed one.
            if (o instanceof Integer) {
                int rc = ((Integer)o).intValue();
                return (rc == 0) ? PASSED : FAILED;
            } else {
                return Status.error("Unexpected return value from wsdl generator: " + o);
            }
        } catch (Invoker.ArgumentException ae) {
            return Status.error(ae.getMessage());
        } catch (Invoker.InvokeException ie) {
            return Status.failed(ie.getMessage());
        } finally {
            osOut.flush();
            osErr.flush();
        }
    }

    /**
     * Main entry for running as application
     */
    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        WSGenCommand cmd = new WSGenCommand();
        Status status = cmd.run(args, out, err);
        // The status type becomes the process exit code, so passed, failed and error runs exit
        // with distinct codes.
        System.exit(status.getType());
    }
}
