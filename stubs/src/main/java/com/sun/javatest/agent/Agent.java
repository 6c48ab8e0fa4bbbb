// Stand-in for the test harness's agent (com.sun.javatest.agent.Agent), active mode only: for each
// command it opens a connection to the harness at -activeHost/-activePort, reads the command, runs
// the command class and sends back what the command writes to its two writers, then its Status
// (the protocol is AgentManager.Task's). Observers are told of each step.
package com.sun.javatest.agent;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Agent implements Runnable {

    /** Told of the agent's events. */
    public interface Observer {
        void started(Agent agent);

        void errorOpeningConnection(Agent agent, Exception e);

        void finished(Agent agent);

        void openedConnection(Agent agent, Connection c);

        void execTest(Agent agent, Connection c, String tag, String className, String[] args);

        void execCommand(Agent agent, Connection c, String tag, String className, String[] args);

        void execMain(Agent agent, Connection c, String tag, String className, String[] args);

        void result(Agent agent, Connection c, Status status);

        void exception(Agent agent, Connection c, Throwable t);

        void completed(Agent agent, Connection c);
    }

    /** Frame types sent back to the harness: text the command wrote to log or ref, its Status. */
    static final int LOG = 1, REF = 2, STATUS = 3;

    /** Delay before trying again to connect to the harness, in ms. */
    private static final int RETRY_DELAY = 1000;

    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private String activeHost;
    private int activePort = -1;

    /** Takes -active, -activeHost HOST, -activePort PORT. */
    public Agent(String[] args) {
        boolean active = false;
        for (int i = 0; i < args.length; i++) {
            if ("-active".equals(args[i])) {
                active = true;
            } else if ("-activeHost".equals(args[i]) && i + 1 < args.length) {
                activeHost = args[++i];
            } else if ("-activePort".equals(args[i]) && i + 1 < args.length) {
                activePort = Integer.parseInt(args[++i]);
            } else {
                // Other options of the harness's agent, such as -passive or -concurrency, are
                // refused here.
                throw new IllegalArgumentException("Unknown agent option: " + args[i]);
            }
        }
        if (!active || activeHost == null || activePort == -1) {
            throw new IllegalArgumentException("-active -activeHost HOST -activePort PORT are required");
        }
    }

    public void addObserver(Observer o) {
        observers.add(o);
    }

    /** Serves one command per connection until the thread is interrupted. */
    public void run() {
        for (Observer o : observers) o.started(this);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Connection c;
                try {
                    c = new SocketConnection(new Socket(activeHost, activePort));
                } catch (IOException e) {
                    for (Observer o : observers) o.errorOpeningConnection(this, e);
                    Thread.sleep(RETRY_DELAY);
                    continue;
                }
                handle(c);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            for (Observer o : observers) o.finished(this);
        }
    }

    private void handle(Connection c) {
        for (Observer o : observers) o.openedConnection(this, c);
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
            String tag = in.readUTF();
            String className = in.readUTF();
            String[] args = new String[in.readInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = in.readUTF();
            }
            // Every request runs as a Command, so execTest and execMain are never reported, unlike
            // the harness's agent, which also runs Test and main classes.
            for (Observer o : observers) o.execCommand(this, c, tag, className, args);
            Status s = execute(c, className, args, out);
            for (Observer o : observers) o.result(this, c, s);
            synchronized (out) {
                out.writeByte(STATUS);
                out.writeInt(s.getType());
                out.writeUTF(s.getReason());
                out.flush();
            }
        } catch (IOException e) {
            for (Observer o : observers) o.exception(this, c, e);
        } finally {
            try {
                c.close();
            } catch (IOException ignore) {
            }
            for (Observer o : observers) o.completed(this, c);
        }
    }

    private Status execute(Connection c, String className, String[] args, DataOutputStream out) {
        PrintWriter log = new PrintWriter(new FrameWriter(out, LOG));
        PrintWriter ref = new PrintWriter(new FrameWriter(out, REF));
        try {
            Command cmd = (Command) Class.forName(className).getDeclaredConstructor().newInstance();
            return cmd.run(args, log, ref);
        } catch (Throwable t) {
            for (Observer o : observers) o.exception(this, c, t);
            t.printStackTrace(ref);
            return Status.error("Cannot run " + className + ": " + t);
        } finally {
            log.flush();
            ref.flush();
        }
    }

    /** Sends what is written to it as frames of one type. */
    private static class FrameWriter extends Writer {
        private static final int CHUNK = 16 * 1024; // chars; at most 3 bytes each in writeUTF
        private final DataOutputStream out;
        private final int type;

        FrameWriter(DataOutputStream out, int type) {
            this.out = out;
            this.type = type;
        }

        public void write(char[] buf, int off, int len) throws IOException {
            synchronized (out) {
                for (int i = 0; i < len; i += CHUNK) {
                    out.writeByte(type);
                    out.writeUTF(new String(buf, off + i, Math.min(CHUNK, len - i)));
                }
            }
        }

        public void flush() throws IOException {
            synchronized (out) {
                out.flush();
            }
        }

        public void close() throws IOException {
            flush();
        }
    }
}
