/*
 * Runs one external agent JVM that executes tests sent over an agent connection, and decides when
 * to retire it. The constructor splits the key into agent arguments, environment and command, and
 * decodes the remaining options through decodeArg. start registers the task with the manager and
 * runs it on the manager's executor. run launches the process, releases start once the process is
 * up, waits for it to exit and always closes the task. The agent hands over its connection through
 * setConnection, which waitForConnection awaits on a semaphore; close returns early once the task
 * is closed, removes it from the manager and destroys the process.
 */
package com.sun.jck.lib.multijvm.group;

import com.sun.javatest.Status;
import com.sun.javatest.agent.AgentManager;
import com.sun.javatest.agent.Connection;
import com.sun.jck.lib.JCovRemoteSupport;
import com.sun.jck.lib.multijvm.group.util.ArgMap;
import com.sun.jck.lib.multijvm.group.util.StreamsCopier;
import com.sun.jck.lib.multijvm.group.util.Util;
import com.sun.jck.lib.multijvm.group.wrapper.ActiveMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AgentTask implements Runnable, Comparable<AgentTask>, Util.ArgHandler, Closeable {
    private TaskManager manager;
    private File execDir = null;
    private Map<String,String> cmdEnv;
    private List<String> cmd;
    private List<String> agentArgs;
    /**
     * Milliseconds, one minute by default; -testTimeout supplies it in seconds.
     */
    private long testTimeout = 60*1000;
    private boolean closeIfFail = false, keepIfError = false;
    /**
     * Tests after which needClose retires the agent; 0 means no limit.
     */
    private int groupSize = 100;
    private volatile int testCount;
    private StreamsCopier copier;
    /**
     * Counted down by run once the process starts or fails, so start can return or rethrow.
     */
    private final CountDownLatch processStarted = new CountDownLatch(1);
    protected volatile Connection connection;
    protected volatile boolean closed = false;
    protected final String id;
    /**
     * Thread blocked in waitForConnection, interrupted by run when the process fails so that the
     * wait ends early.
     */
    private volatile Thread waitThread;
    protected volatile Process process;
    /**
     * Failure recorded by run, rethrown by start or by an interrupted waitForConnection.
     */
    private volatile Throwable exception;
    protected volatile ScheduledFuture closeFuture;
    /**
     * Starts with no permits; each setConnection adds one and each successful waitForConnection
     * takes one.
     */
    private final Semaphore connectionSync = new Semaphore(0);
    private final List<String> key;
    /**
     * Stays -1 until the process exits.
     */
    private int rc = -1;
    private String tag;
    private JCovRemoteSupport jcovSupport;

    /**
     * ArgMap splits the key into AGENT, ENV and CMD parts; the unmapped rest goes to decodeArg as
     * options, and the ENV part is parsed into variables.
     */
    public AgentTask(TaskManager manager, List<String> key) {
        ArgMap<ExecCmd.Key> map = new ArgMap<ExecCmd.Key>(key,
            ExecCmd.Key.AGENT,
            ExecCmd.Key.ENV,
            ExecCmd.Key.CMD);
        Util.decodeAllArgs(map.getUnmapped(), this);
        this.agentArgs = map.get(ExecCmd.Key.AGENT);
        this.cmdEnv = Util.parseVariables(map.get(ExecCmd.Key.ENV));
        this.cmd = map.get(ExecCmd.Key.CMD);
        this.manager = manager;
        id = manager.generateUID();
        this.key = key;
    }

    public String getId() {
        return id;
    }

    /**
     * Sets a delayed close through Util.scheduleClose using the manager's timeout; ExecCmd calls
     * it before queuing an idle agent and calls cancelClose when it takes the agent back.
     */
    public void scheduleClose() {
        closeFuture = Util.scheduleClose(this, manager.getTimeout());
    }

    // the process gets cmdEnv only, plus the Windows system variables of the inherited
    // environment that cmdEnv does not set itself
    private void adjustEnvironment(Map<String,String> map) {
        // For example, an inherited SYSTEMROOT is copied unless cmdEnv already has that name in
        // any letter case.
        for (String s: map.keySet()) {
            if ("SystemRoot".equalsIgnoreCase(s) || "SystemDrive".equalsIgnoreCase(s) || "windir".equalsIgnoreCase(s)) {
                if (!containsVarIgnoreCase(s))
                    cmdEnv.put(s, map.get(s));
            }
        }
        // Changes the builder's own map in place, because ProcessBuilder takes the child
        // environment from that map.
        map.clear();
        map.putAll(cmdEnv);
    }

    /**
     * Compares names ignoring case, as Windows does for variable names; a null cmdEnv counts as
     * having none.
     */
    private boolean containsVarIgnoreCase(String s) {
        if (cmdEnv != null)
            for (String s1: cmdEnv.keySet())
                if (s1.equalsIgnoreCase(s))
                    return true;
        return false;
    }

    private void log(String s) {
        if (manager.isDebug())
            Util.printLog(this, s);
    }

    /**
     * The released permit lets one waitForConnection call return true.
     */
    public void setConnection(Connection conn) throws InterruptedException {
        log("got conneciton");
        connection = conn;
        connectionSync.release();
    }

    /**
     * With JCov support, the save and exit commands are sent before the process is destroyed, and
     * in debug mode the agent output is copied to the console meanwhile.
     */
    public void close() {
        if (closed)
            return;
        closed = true;
        manager.removeAgent(this);
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // ignore
            }
        }
        if (process != null) {
            if (jcovSupport != null) {
                if (manager.isDebug())
                    copier.connectTo(new PrintWriter(System.out), new PrintWriter(System.err));
                log("sending save command to JCov");
                jcovSupport.sendSaveAndExitCommands(manager.getHost());
            }
            process.destroy();
            log("process destroyed");
        }
        log("closed");
    }

    /**
     * The first argument is the command class and the rest are its arguments; agent output goes to
     * the test's out and err while the command runs. testCount grows only when executeCommand
     * returns normally.
     */
    public Status runTest(List<String> cmdArgs, PrintWriter out, PrintWriter err) throws IOException {
        log("run test");
        AgentManager.Task task = AgentManager.access().connect(connection);
        String cmd = cmdArgs.get(0);
        String[] args = cmdArgs.subList(1, cmdArgs.size()).toArray(new String[0]);
        copier.connectTo(out, err);
        err.println("MultiJVM group agent ID: " + id);
        Status s = task.executeCommand(cmd, cmd, args, true, out, err);
        testCount++;
        copier.disconnect();
        log("test done: " + s);
        return s;
    }

    /**
     * Errors retire the agent unless -keepIfError is set, and failures retire it only with
     * -closeIfFail; with groupSize 100 the 100th test retires it.
     */
    protected boolean needClose(Status s) {
        if (s.isError() && !keepIfError)
            return true;
        if (s.isFailed() && closeIfFail)
            return true;
        if (groupSize != 0 && groupSize <= testCount)
            return true;
        return false;
    }

    public void cancelClose() {
        Util.cancelClose(closeFuture);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Returns false on timeout. When run interrupts this thread after a process failure, the
     * recorded failure is thrown instead of the InterruptedException.
     */
    public boolean waitForConnection(long timeout) throws Throwable {
        waitThread = Thread.currentThread();
        try {
            return connectionSync.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            if (exception != null)
                throw exception;
            throw e;
        } finally {
            waitThread = null;
        }
    }

    /**
     * Blocks until run has started the process or failed; a launch failure is rethrown here.
     */
    public void start(PrintWriter out, PrintWriter err) throws Throwable {
        log("start");
        manager.addAgent(this);
        copier = new StreamsCopier(out, err);
        manager.getExecutor().execute(this);
        processStarted.await();
        if (exception != null)
            throw exception;
    }

    /**
     * Orders agents by tests run, fewest first.
     */
    public int compareTo(AgentTask a) {
        return testCount - a.testCount;
    }

    /**
     * Returns the number of arguments consumed, or 0 when the argument at pos is not an option of
     * this class; -testTimeout 1.5 gives 1500 ms.
     */
    public int decodeArg(List<String> args, int pos) {
        if ("-groupSize".equals(args.get(pos))) {
            groupSize = Integer.parseInt(args.get(++pos));
            return 2;
        } else if ("-testTimeout".equals(args.get(pos))) {
            testTimeout = Math.round(Float.parseFloat(args.get(++pos)) * 1000);
            return 2;
        } else if ("-keepIfError".equals(args.get(pos))) {
            keepIfError = true;
            return 1;
        } else if ("-closeIfFail".equals(args.get(pos))) {
            closeIfFail = true;
            return 1;
        } else if ("-execDir".equals(args.get(pos))) {
            execDir = new File(args.get(++pos));
            return 2;
        } else if ("-tag".equals(args.get(pos))) {
            tag = args.get(++pos);
            return 2;
        }
        return 0;
    }

    public List<String> getAgentArgs() {
        return agentArgs;
    }

    public List<String> getCmd() {
        return cmd;
    }

    public Map<String, String> getCmdEnv() {
        return cmdEnv;
    }

    public File getExecDir() {
        return execDir;
    }

    public long getTestTimeout() {
        return testTimeout;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public int getTestCount() {
        return testCount;
    }

    public boolean isCloseIfFail() {
        return closeIfFail;
    }

    public boolean isKeepIfError() {
        return keepIfError;
    }

    public List<String> getKey() {
        return key;
    }

    public String getTag() {
        return tag;
    }

    /**
     * A non-zero exit counts as a failure only if close has not already run, since close destroys
     * the process.
     */
    public void run() {
        try {
            process = buildProcess().start();
            copier.start(manager.getExecutor(), process);
            processStarted.countDown();
            rc = process.waitFor();
            if (rc != 0 && !closed)
                throw new IOException("Agent process finished with invalid exit code: " + rc);
        } catch (Throwable e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            exception = e;
            // Releases start also when the launch failed.
            processStarted.countDown();
            // Ends a wait for a connection that no longer has a process behind it.
            if (waitThread != null)
                waitThread.interrupt();
        } finally {
            // Every path closes the task, then waits for stream copying to end.
            close();
            copier.waitUntilDone();
            log("process done");
        }
    }


    /**
     * Sends ping and blocks until one UTF string is read back; any I/O error means not ready.
     */
    public boolean checkReady() {
        try {
            DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(connection.getOutputStream()));
            out.writeUTF("ping");
            out.flush();
            DataInputStream in = new DataInputStream(
                new BufferedInputStream(connection.getInputStream()));
            // any reply counts as ready
            "ping".equals(in.readUTF());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "AgentTask(id=" + id
                + ",tcount=" + testCount
                + ",closed=" + closed
                + ",rc=" + rc
                + ")";
    }

    /**
     * The command is the configured cmd followed by ActiveMain and its options; the idle timeout
     * passed is twice the manager timeout. JCovRemoteSupport may adjust scmd before the builder
     * copies it.
     */
    protected ProcessBuilder buildProcess() {
        List<String> scmd = new ArrayList<String>(cmd);
        scmd.addAll(Util.listOf(
                ActiveMain.class.getName(),
                "-id",          id,
                "-host",        manager.getHost(),
                "-port",        String.valueOf(manager.getServerPort()),
                "-idleTimeout", String.valueOf(manager.getTimeout() * 2),
                "-testTimeout", String.valueOf(testTimeout)
        ));
        if (manager.isDebug())
            scmd.add("-debug");
        if (agentArgs != null && agentArgs.size() > 0) {
            scmd.add("-agentArgs");
            scmd.addAll(agentArgs);
        }

        jcovSupport = JCovRemoteSupport.getInstance(scmd);
        if (jcovSupport != null && jcovSupport.wasCommandAdjusted()) {
            copier.getOut().println("Adjusted for JCov: " + scmd);
        }

        ProcessBuilder pb = new ProcessBuilder(scmd);
        // A null execDir makes the process use the current working directory.
        pb.directory(execDir);
        adjustEnvironment(pb.environment());

        return pb;
    }

}
