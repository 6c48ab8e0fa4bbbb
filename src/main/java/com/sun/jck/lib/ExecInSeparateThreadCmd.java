/*
 * Runs another Command on a new thread and waits for it no longer than a given number of seconds.
 * run reads the timeout and the delegate class name from its arguments, creates the delegate by
 * reflection and passes it to getStatus. getStatus wraps the delegate in StatusCallable inside a
 * FutureTask, so the delegate's Status, or the exception it threw, can be read back after the
 * thread ends.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Command-wrapper that executes command in separate thread
 */
public class ExecInSeparateThreadCmd extends Command {

    /**
     * @param   args                Command args
     * @param   log, ref            Print Writers for logging
     * @return  Status              Proxy Status for delegate-command
     * 
     * args[1]  - timeout in seconds
     * args[2]  - delegate command class
     * args[3...] - delegate command args
     * 
     */
    @Override
    public Status run(String[] args, PrintWriter log, PrintWriter ref) {
        // Seconds are converted to milliseconds for Thread.join; for example "30" gives 30000. A
        // non-numeric value throws NumberFormatException, which escapes run because this line is
        // outside the try.
        long timeout = Long.valueOf(args[1]) * 1000;
        String commandClassName = args[2];
        // Everything from index 3 on goes to the delegate, so args needs at least three elements
        // or the array size is negative.
        String[] newArgs = new String[args.length - 3];
        System.arraycopy(args, 3, newArgs, 0, newArgs.length);
        try {
            // The delegate class needs a public no-arg constructor; a reflection or cast failure
            // lands in the catch below and becomes a failed Status.
            Command command = (Command) Class.forName(commandClassName).newInstance();
            return getStatus(command, newArgs, timeout, log, ref);
        } catch (Exception e) {
            e.printStackTrace(ref);
            return Status.failed("Exception occurred: " + e.getClass() + ", " + e.getMessage());
        }
    }

    private Status getStatus(Command command, String[] args, long timeout, PrintWriter log, PrintWriter ref) {
        StatusCallable statusCallable = new StatusCallable(command, args, log, ref);
        FutureTask<Status> futureTask = new FutureTask<>(statusCallable);
        try {
            Thread thread = new Thread(futureTask);
            thread.start();
            // join returns when the thread ends or when the timeout passes, whichever comes first;
            // the state check below tells the two cases apart.
            thread.join(timeout);
            if (thread.getState() == Thread.State.TERMINATED) {
                // The thread has finished, so get returns at once; if the delegate threw, get
                // raises ExecutionException, which is reported as an error Status.
                return futureTask.get();
            } else {
                thread.stop();
                return Status.error("Test thread stopped by timeout");
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace(ref);
            return Status.error("Exception occured: " + e);
        }
    }

    private static class StatusCallable implements Callable<Status> {
        private final Command command;
        private final String[] cmdArgs;
        private final PrintWriter log, ref;

        private StatusCallable(Command command, String[] cmdArgs, PrintWriter log, PrintWriter ref) {
            this.command = command;
            this.cmdArgs = cmdArgs;
            this.log = log;
            this.ref = ref;
        }

        @Override
        public Status call() throws Exception {
            return command.run(cmdArgs, log, ref);
        }
    }
}
