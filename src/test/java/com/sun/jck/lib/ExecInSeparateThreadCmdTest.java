/*
 * Checks that ExecInSeparateThreadCmd runs the named Command on a thread other than the caller's.
 * Its status comes back when the delegate finishes in time, and becomes an error when the timeout
 * passes first. A missing class or an exception thrown by the delegate also turns into an error
 * reason.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class ExecInSeparateThreadCmdTest {
    /** Logs its thread, sleeps args[0] ms, and fails with args[1]. */
    public static class Sleeper extends Command {
        @Override
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
            // The thread name goes to the log so the test can compare it with its own thread.
            log.print(Thread.currentThread().getName());
            try {
                Thread.sleep(Long.parseLong(args[0]));
            } catch (InterruptedException e) {
                return Status.error("interrupted");
            }
            return Status.failed(args[1]);
        }
    }

    private final StringWriter log = new StringWriter();

    private Status run(String... args) {
        // Log and ref share one writer, so the log holds only what Sleeper printed.
        return new ExecInSeparateThreadCmd().run(args, new PrintWriter(log, true), new PrintWriter(log, true));
    }

    @Test
    void delegateRunsOnItsOwnThreadUntilTimeout() {
        Status s = run("-", "5", Sleeper.class.getName(), "10", "slept");
        assertTrue(s.isFailed() && s.getReason().equals("slept"), s.toString());
        // The log holds only the delegate's thread name, which must differ from the test's thread.
        assertNotEquals(Thread.currentThread().getName(), log.toString());
        // The 60000 ms sleep outlasts the "1" timeout, so the command gives up and reports an
        // error.
        s = run("-", "1", Sleeper.class.getName(), "60000", "late");
        assertTrue(s.isError() && s.getReason().equals("Test thread stopped by timeout"), s.toString());
        assertTrue(run("-", "5", "no.such.Command").getReason().contains("ClassNotFoundException"));
        // "x" cannot be parsed, so the NumberFormatException escapes Sleeper and is reported as an
        // error.
        s = run("-", "5", Sleeper.class.getName(), "x");
        assertTrue(s.isError() && s.getReason().contains("NumberFormatException"), s.toString());
    }
}
