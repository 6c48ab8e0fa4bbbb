/*
 * Runs one test on a pooled agent JVM. Arguments are split into manager options, a TASK key naming
 * the agent setup and the TEST command line; the manager keeps a queue of idle agents per key. The
 * inner run takes an idle agent or starts a new one until it gets an open agent that answers a
 * ping, then runs the test. Afterwards it either closes the agent or waits for it to reconnect,
 * schedules an idle close and queues it again.
 */
package com.sun.jck.lib.multijvm.group;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.jck.lib.multijvm.group.util.ArgMap;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class ExecCmd extends Command {
    /**
     * ArgMap section markers; ExecCmd splits on TASK and TEST, AgentTask on AGENT, ENV and CMD.
     */
    public enum Key {
        TASK,
        TEST,
        AGENT,
        ENV,
        CMD,
        TESTSOURCE
    }

    @Override
    public Status run(String[] args, PrintWriter out, PrintWriter err) {
        try {
            ArgMap<Key> map = new ArgMap<Key>(args, Key.TASK, Key.TEST);
            List<String> mainArgs = map.getUnmapped();
            List<String> task = map.get(Key.TASK);
            List<String> test = map.get(Key.TEST);

            return run(getManager(mainArgs), task, test, out, err);
        } catch (Throwable e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            e.printStackTrace(err);
            return Status.error("Unexpected: " + e);
        }
    }

    protected Status run(TaskManager manager, List<String> taskKey, List<String> test, PrintWriter out, PrintWriter err) throws Throwable {
        BlockingQueue<AgentTask> agentQueue = manager.getAgentQueue(taskKey);
        AgentTask t;
        // A queued agent may have been closed by its idle timer or lost its connection, so agents
        // are taken or started until one passes checkReady.
        do {
            t = agentQueue.poll();
            if (t == null) {
                t = createAgent(manager, taskKey);
                t.start(out, err);
                // A new agent gets twice the manager timeout to connect.
                if (!t.waitForConnection(manager.getTimeout() * 2))
                    throw new IOException("Starting agent timeout. (firewall doesn't allow connection to localhost from the same host?)");
            } else {
                t.cancelClose();
            }
        } while (t.isClosed() || !t.checkReady());

        try {
            Status status = t.runTest(test, out, err);
            if (t.needClose(status)) {
                t.close();
            } else {
                try {
                    // The agent must reconnect before it is reused; if it does not, it is closed
                    // instead of queued, and the test status is still returned.
                    if (!t.waitForConnection(manager.getTimeout()))
                        throw new IOException("Agent connection timeout");
                    t.scheduleClose();
                    agentQueue.put(t);
                } catch (Throwable tr) {
                    t.close();
                    err.println("Error getting connection due to: ");
                    tr.printStackTrace(err);
                }
            }
            return status;
        } catch (Throwable tr) {
            t.close();
            throw tr;
        }
    }

    protected AgentTask createAgent(TaskManager manager, List<String> taskKey) {
        return new AgentTask(manager, taskKey);
    }

    protected TaskManager getManager(List<String> mainArgs) throws Throwable {
        return TaskManager.getManager(mainArgs);
    }

    /**
     * Runs as a standalone program and exits with the status's code.
     */
    public static void main(String[] args) {
        Command cmd = new ExecCmd();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err));
        Status s = cmd.run(args, out, err);
        out.flush(); err.flush();
        s.exit();
    }
}
