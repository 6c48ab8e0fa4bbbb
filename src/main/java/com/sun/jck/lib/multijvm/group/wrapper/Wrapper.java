/*
 * Observes a JavaTest Agent and ends the whole JVM with System.exit(0) when the agent sits idle
 * too long or a command runs too long. Options are read through decodeArg, init checks that host,
 * port and id were given, and generateAgentArgs builds active-mode agent arguments from them.
 * Observer callbacks switch between two Util close timers: most events arm the idle timer, and
 * execCommand swaps it for the test timer. close runs on the timer thread and performs the exit.
 * On each opened connection the id is sent and the server's reply is echoed back.
 */
package com.sun.jck.lib.multijvm.group.wrapper;

import com.sun.javatest.JavaTestSecurityManager;
import com.sun.javatest.Status;
import com.sun.javatest.agent.Agent;
import com.sun.javatest.agent.Connection;
import com.sun.jck.lib.multijvm.group.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public class Wrapper implements Agent.Observer, Closeable, Util.ArgHandler {
    
    protected Agent agent;
    
    /**
     * Replaced by a view of the raw argument list when -agentArgs is decoded.
     */
    protected List<String> agentArgs = Collections.EMPTY_LIST;
    
    /**
     * Timeouts are in milliseconds: 10 minutes per command and 1 minute idle by default. The -1
     * and null defaults mark the values that init requires.
     */
    protected int testTimeout = 600000;
    protected int idleTimeout = 60000;
    protected int activePort = -1;
    protected String activeHost = null;
    protected String id;
    
    /**
     * Each schedule method cancels the other future before arming its own.
     */
    protected ScheduledFuture onIdleFuture;
    protected ScheduledFuture onTestFuture;
    
    protected boolean debug = false;
    
    public Wrapper() {
    }
    
    /**
     * The method combines the agent arguments with -active flags.
     */
    public String[] generateAgentArgs() throws IOException {
        // Example: host h, port 5000 and agentArgs [-x] give [-active, -activeHost, h,
        // -activePort, 5000, -x]; the fixed prefix keeps join from throwing.
        String[] actualArgs = new String[]{"-active", "-activeHost", activeHost, "-activePort", String.valueOf(activePort)};

        return Util.join(actualArgs, agentArgs.toArray(new String[0]));
    }
    
    public void setAgent(Agent agent) {
        this.agent = agent;
        // Registering is what makes the callbacks below, and so the timers, run at all.
        agent.addObserver(this);
    }
    
    public void init() {
        if (activeHost == null) {
            throw new IllegalArgumentException("activeHost is not specified");
        }
        if (activePort == -1) {
            throw new IllegalArgumentException("activePort is not specified");
        }
        if (id == null) {
            throw new IllegalArgumentException("id is not specified");
        }
    }
    
    private synchronized void scheduleCloseOnIdle() {
        Util.cancelClose(onTestFuture);
        // A still-pending idle close is kept rather than restarted, so repeated idle events do not
        // extend the idle period; a cancelled one is replaced.
        if (onIdleFuture == null || onIdleFuture.isCancelled()) {
            onIdleFuture = Util.scheduleClose(this, idleTimeout);
        }
    }
    
    private synchronized void scheduleCloseOnTest() {
        Util.cancelClose(onIdleFuture);
        // The idle timer is cancelled first so that testTimeout alone governs the command.
        onTestFuture = Util.scheduleClose(this, testTimeout);
    }
    
    public void started(Agent agent) {
        scheduleCloseOnIdle();
    }

    public void errorOpeningConnection(Agent agent, Exception reason) {
        scheduleCloseOnIdle();
    }
    
    public void finished(Agent agent) {
    }
    
    public void openedConnection(Agent agent, Connection conn) {
        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
            // writeUTF sends a two-byte length and then modified UTF-8, which the peer reads with
            // readUTF.
            dos.writeUTF(id);
            dos.flush();

            // Cancelling before rescheduling forces a fresh idle period to cover the wait for the
            // reply, since scheduleCloseOnIdle would keep a pending timer.
            Util.cancelClose(onIdleFuture);
            scheduleCloseOnIdle();
            
            DataInputStream dis = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            // If no reply arrives, the idle timer armed just above exits the JVM after
            // idleTimeout.
            String serverOk = dis.readUTF();

            // Cancelled so the echo is not cut off; the finally block arms a new idle timer
            // whether the exchange succeeded or failed.
            Util.cancelClose(onIdleFuture);
            dos.writeUTF(serverOk);
            dos.flush();
        } catch (IOException t) {
            // just close the connection
        } finally {
            scheduleCloseOnIdle();
        }
    }
    
    public void execTest(Agent agent, Connection conn, String tag, String className, String[] args) {
    }

    public void execCommand(Agent agent, Connection conn, String tag, String className, String[] args) {
        // Only execCommand arms the test timer; execTest and execMain leave the current timer
        // running.
        scheduleCloseOnTest();
    }
    
    public void execMain(Agent agent, Connection conn, String tag, String className, String[] args) {
    }
    
    /**
     * result, exception and completed each return the wrapper to idle timing once a request ends.
     */
    public void result(Agent agent, Connection conn, Status status) {
        scheduleCloseOnIdle();
    }
 
    public void exception(Agent agent, Connection conn, Throwable exception) {
        scheduleCloseOnIdle();
    }
    
    public void completed(Agent agent, Connection conn) {
        scheduleCloseOnIdle();
    }

    public void log(String msg) {
        if (debug) {
            Util.printLog(this, msg);
        }
    }
    
    /**
     * The Closeable.close() implementation that is run from a timer thread
     */
    public void close() throws IOException {
        log("agent closed internally (timeout?)");
        // With JavaTest's security manager installed, exit is first permitted through
        // setAllowExit(true); any other manager is left as it is.
        SecurityManager sm = System.getSecurityManager();
        if (sm instanceof JavaTestSecurityManager) {
            ((JavaTestSecurityManager)sm).setAllowExit(true);
        }
        System.exit(0);
    }

    /**
     * Options with a value read it from the next entry and return 2, while -debug returns 1.
     * -agentArgs takes every remaining entry, so in [-id, a, -agentArgs, -x, -y] it returns 3 and
     * decoding ends. Unknown entries return 0. A value option at the end of the list throws
     * IndexOutOfBoundsException, and a non-numeric number throws NumberFormatException.
     */
    public int decodeArg(List<String> rawArgs, int i) {
        if ("-idleTimeout".equals(rawArgs.get(i))) {
            idleTimeout = Integer.parseInt(rawArgs.get(++i));
            return 2;
        }
        if ("-testTimeout".equals(rawArgs.get(i))) {
            testTimeout = Integer.parseInt(rawArgs.get(++i));
            return 2;
        }
        if ("-host".equals(rawArgs.get(i))) {
            activeHost = rawArgs.get(++i);
            return 2;
        }
        if ("-port".equals(rawArgs.get(i))) {
            activePort = Integer.parseInt(rawArgs.get(++i));
            return 2;
        }
        if ("-id".equals(rawArgs.get(i))) {
            id = rawArgs.get(++i);
            return 2;
        }
        if ("-debug".equals(rawArgs.get(i))) {
            debug = true;
            return 1;
        }
        if ("-agentArgs".equals(rawArgs.get(i))) {
            agentArgs = rawArgs.subList(i + 1, rawArgs.size());
            return agentArgs.size() + 1;
        }
        return 0;
    }
    
    public String toString() {
        // Util.printLog uses this as the log prefix, e.g. "AgentWrapper(id=a,port=5000)".
        return "AgentWrapper(id=" + id + ",port=" + activePort + ")";
    }
    
}
