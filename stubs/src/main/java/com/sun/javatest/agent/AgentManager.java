// Stand-in for the test harness's AgentManager (com.sun.javatest.agent.AgentManager): the harness
// side of an agent connection. A Task sends one command to the agent (tag, class name, argument
// count, arguments), copies the log and ref text the agent sends back into the given writers and
// returns the command's Status.
package com.sun.javatest.agent;

import com.sun.javatest.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class AgentManager {
    private static final AgentManager instance = new AgentManager();

    public static AgentManager access() {
        return instance;
    }

    public Task connect(Connection c) {
        return new Task(c);
    }

    public static class Task {
        private final Connection connection;

        Task(Connection connection) {
            this.connection = connection;
        }

        /**
         * Runs the command on the agent and closes the connection. This agent has no path map, so
         * localizeArgs leaves the arguments as they are.
         */
        public Status executeCommand(String tag, String className, String[] args, boolean localizeArgs,
                                     PrintWriter log, PrintWriter ref) throws IOException {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                out.writeUTF(tag);
                out.writeUTF(className);
                out.writeInt(args.length);
                for (String a : args) {
                    out.writeUTF(a);
                }
                out.flush();
                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                while (true) {
                    int type = in.readByte();
                    if (type == Agent.LOG) {
                        log.write(in.readUTF());
                    } else if (type == Agent.REF) {
                        ref.write(in.readUTF());
                    } else if (type == Agent.STATUS) {
                        return new Status(in.readInt(), in.readUTF());
                    } else {
                        throw new IOException("Bad message from agent: " + type);
                    }
                }
            } finally {
                log.flush();
                ref.flush();
                connection.close();
            }
        }
    }
}
