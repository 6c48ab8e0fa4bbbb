/*
 * Runs a compiler build task through an executor. run splits its arguments into task, test and
 * test-source groups plus unmapped ones, picks a task manager from the unmapped ones, and
 * normalizes the test-source URIs. It wraps the inherited five-argument run in a Task whose
 * sources are those URIs, then hands it to the executor obtained in the constructor. Executor
 * failures become a failed status, and anything else thrown becomes an error status.
 */
package com.sun.jck.lib;

import com.sun.javatest.Status;
import com.sun.jck.lib.execonce.Executor;
import com.sun.jck.lib.execonce.ExecutorException;
import com.sun.jck.lib.execonce.Factory;
import com.sun.jck.lib.execonce.Failure;
import com.sun.jck.lib.execonce.Task;
import com.sun.jck.lib.multijvm.group.ExecCmd;
import com.sun.jck.lib.multijvm.group.TaskManager;
import com.sun.jck.lib.multijvm.group.util.ArgMap;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * This command is used by the compiler build tests to execute a task by compiler api.
 *
 */
public class BuildCompilerAPICmd extends ExecCmd {

    private Executor<Status> executor;

    public BuildCompilerAPICmd() {
        executor = Factory.getStatusExecutor();
    }

    /**
     * Normalize the absolute URI input parameters.
     *
     */
    private void normalize(List<String> params) throws URISyntaxException {
        for (int i = 0; i < params.size(); i++) {
            String uri = params.get(i);
            URI nuri = (new URI(uri)).normalize();
            params.set(i, nuri.toString());
        }
    }

    /**
     * Run task by compiler api.
     *
     */
    @Override
    public Status run(String[] args, final PrintWriter log, final PrintWriter ref) {
        try {
            ArgMap argmap = new ArgMap(args, new ExecCmd.Key[]{
                    ExecCmd.Key.TASK,
                    ExecCmd.Key.TEST,
                    ExecCmd.Key.TESTSOURCE});

            final List<String> unmapped = argmap.getUnmapped();
            final List<String> taskArgs = argmap.get(ExecCmd.Key.TASK);
            final List<String> testArgs = argmap.get(ExecCmd.Key.TEST);
            final TaskManager manager = getManager(unmapped);

            // Copies into a new list because normalize overwrites entries in place.
            final ArrayList<String> testsrcArgs = new ArrayList<String>(argmap.get(Key.TESTSOURCE));
            normalize(testsrcArgs);

            Task<Status> task = new Task<Status>() {

                @Override
                public ArrayList<String> getSources() {
                    return testsrcArgs;
                }

                @Override
                public Status call() throws Exception {
                    try {
                        return BuildCompilerAPICmd.this.run(manager, taskArgs, testArgs, log, ref);
                    } catch (Throwable ex) {
                        throw new ExecutorException(ex);
                    }
                }
            };

            try {
                return executor.run(task);
            } catch (Failure t) {
                t.printStackTrace(ref);
                return Status.failed(t.getMessage());
            }
        } catch (Throwable e) {
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // so callers can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace(ref);
            return Status.error("Unexpected: " + e);
        }
    }
}
