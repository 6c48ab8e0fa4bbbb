package com.sun.jck.lib.multijvm.group;

import com.sun.javatest.agent.Connection;
import com.sun.javatest.agent.SocketConnection;
import com.sun.jck.lib.multijvm.group.util.Util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The central manager for AgentTask objects. It is responsible for accepting
 * connections to the agents.
 */
public class TaskManager implements Runnable, Util.ArgHandler, Closeable {

    /**
     * Map of managers running: the key is the command line args value.
     */
    protected static Map<List<String>, TaskManager> managerMap = Collections.synchronizedMap(new HashMap<List<String>, TaskManager>());

    /**
     * Retrieves the task manager for the specific command-line arguments
     * @param args command line arguments
     * @return  task manager
     */
    public static TaskManager getManager(List<String> args) throws Throwable {
        // The lookup, the closed check and the put share one lock, so two callers with equal args
        // never get two live managers. A closed manager is replaced. If start() throws, the put is
        // never reached, so a manager that failed to bind is never stored.
        synchronized (managerMap) {
            TaskManager manager = managerMap.get(args);
            if (manager == null || manager.cancelClose()) {
                manager = new TaskManager(args);
                manager.start();
                managerMap.put(args, manager);
            }
            return manager;
        }
    }

    /**
     * Tries to cancel close
     * @return true if the manager is already closed
     */
    public boolean cancelClose() {
        // cancel(true) can interrupt the timer thread, and the scheduled task checks that flag
        // before calling close(). If close() already ran, the returned flag tells getManager to
        // build a new manager.
        if (closeFuture != null && !closeFuture.isDone()) {
            closeFuture.cancel(true);
        }
        return closed;
    }

    /**
     * Maps the agent key to its task queue.
     */
    protected ConcurrentMap<List<String>, BlockingQueue<AgentTask>> queueMap =
            new ConcurrentHashMap<List<String>, BlockingQueue<AgentTask>>();

    /**
     * Maps the agent id to the AgentTask.
     */
    protected Map<String, AgentTask> agentMap = Collections.synchronizedMap(new HashMap<String, AgentTask>());
    /**
     * Represents the service socket.
     *
     * @see java.net.ServerSocket
     */
    private ServerSocket server;
    /**
     * Released both after binding and on failure, so start() never waits forever.
     */
    private CountDownLatch serverStarted = new CountDownLatch(1);
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * 0 asks the system for any free port, and run() replaces it with the bound port. It is
     * volatile because run() sets it on an executor thread.
     */
    private volatile int serverPort = 0;
    private long timeout = 60000;
    private List<String> key;

    public TaskManager(List<String> args) {
        this.key = args;
        Util.decodeAllArgs(args, this);
    }

    public int decodeArg(List<String> args, int i) {
        if ("-serverPort".equals(args.get(i))) {
            // Each value option returns 2 so that its value is consumed as well.
            serverPort = Integer.parseInt(args.get(++i));
            return 2;
        } else if ("-timeout".equals(args.get(i))) {
            // The value is in seconds and may be fractional: "-timeout 2.5" gives 2500 ms.
            timeout = Math.round(Float.parseFloat(args.get(++i)) * 1000);
            return 2;
        } else if ("-debug".equals(args.get(i))) {
            debug = true;
            return 1;
        } else {
            return 0;
        }
    }

    private void log(String msg) {
        if (debug) {
            Util.printLog(this, msg);
        }
    }

    public long getTimeout() {
        return timeout;
    }
    private volatile boolean closed;
    private volatile Throwable exception;
    private volatile ScheduledFuture closeFuture;

    /**
     * Create the server socket and start accepting connections. Any failure
     * is stored and reported by {@link #start()}.
     */
    public void run() {
        try {
            server = new ServerSocket(serverPort);          
            serverPort = server.getLocalPort();
            serverStarted.countDown();

            // close() closes the socket, which makes accept() throw and ends the loop through the
            // outer catch.
            while (!server.isClosed()) {
                Socket socket = server.accept();               
                try {
                    Connection conn = new SocketConnection(socket);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
                    // The agent writes its id first, and the id picks the registered AgentTask
                    // that receives this connection. I/O failures on one connection are ignored so
                    // the loop keeps accepting.
                    String id = in.readUTF();

                    AgentTask task = agentMap.get(id);

                    if (task != null) {
                        task.setConnection(conn);
                    }
                } catch (IOException e) {
                }
            }
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            exception = e;
            serverStarted.countDown();
        } finally {
            // Runs on every exit from the loop, so a failed bind still marks the manager closed
            // and removes it from managerMap.
            close();
        }
    }

    /**
     * Starts accepting all the agent connections
     * @throws Throwable if the server could not be started
     */
    public void start() throws Throwable {
        executor.execute(this);
        serverStarted.await();

        if (exception != null) {
            throw exception;
        }
        // Closes the manager after timeout ms unless an agent is added first.
        closeFuture = Util.scheduleClose(this, timeout);
    }

    /**
     * Retrieves the task queue for the command line arguments
     * @param agentKey - command line argument for the agent
     * @return the task queue assigned to run with this agent
     */
    public BlockingQueue<AgentTask> getAgentQueue(List<String> agentKey) {
        BlockingQueue<AgentTask> queue = queueMap.get(agentKey);
        if (queue == null) {
            PriorityBlockingQueue<AgentTask> newQueue = new PriorityBlockingQueue<AgentTask>();
            // putIfAbsent settles races between callers: all of them get the queue that was stored
            // first.
            queue = queueMap.putIfAbsent(agentKey, newQueue);
            queue = queue == null ? newQueue : queue;
        }
        return queue;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Add the given agent to the map.
     *
     * @param agent the agent to add
     */
    public void addAgent(AgentTask agent) {
        cancelClose();
        agentMap.put(agent.getId(), agent);
    }

    /**
     * Remove the given agent.
     *
     * @param agent the agent to remove
     */
    public void removeAgent(AgentTask agent) {
        List<String> key = agent.getKey();

        // Task queue for the removed agent
        BlockingQueue<AgentTask> deadQueue = getAgentQueue(key);

        deadQueue.remove(agent);

        synchronized (agentMap) {
            // Remove the agent
            agentMap.remove(agent.getId());

            // Checked under the same lock as the removal, and the old close is cancelled first, so
            // only one idle close is pending when the last agent leaves.
            if (agentMap.size() == 0) {
                //schedule close operation for some time interval
                cancelClose();
                closeFuture = Util.scheduleClose(this, timeout);
            }
        }
    }

    public void close() {
        if (!closed) {
            // Set before anything else so that getManager, through cancelClose, treats this
            // manager as gone.
            closed = true;
            managerMap.remove(key);
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
            }
            //make a copy so no syncronization will be needed 
            for (AgentTask task : new CopyOnWriteArrayList<AgentTask>(agentMap.values())) {
                task.close();
            }
            log("manager closed");
        }
    }

    /**
     * Returns the service port used
     * @return the server port
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns the host address
     * @return the local host address, or "localhost" if it cannot be resolved
     */
    public String getHost() {
        String host = "localhost";
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ignore) {
        }
        return host;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Count for the next incremental UID
     */
    private final AtomicInteger uidCounter = new AtomicInteger(0);

    /**
     * Return an incremental UID for this grouping.
     *
     * @return The incremental UID.
     */
    public String generateUID() {
        return String.valueOf(uidCounter.incrementAndGet());
    }

    public String toString() {
        return "TaskManager(key=" + key + ",port=" + serverPort + ",closed=" + closed + ")";
    }
    private boolean debug = false;

    public void setDebug(boolean b) {
        this.debug = b;
    }
    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                // Iterates a copy because close() removes each manager from managerMap.
                for (TaskManager manager : new CopyOnWriteArrayList<TaskManager>(managerMap.values())) {
                    manager.close();
                }
            }
        });
    }
}
