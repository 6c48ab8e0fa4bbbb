// Stand-in for the coverage agent (com.sun.tdk.jcov.Agent), loaded with
// -javaagent:JAR=file=DATAFILE[,port=PORT]. Its data file holds the names of the classes loaded so
// far. With a port it listens on loopback for commands: "save" writes the data file and answers
// "saved"; "exitWithoutSave" answers "autosave disabled", and the file is then not written at
// exit (it is otherwise).
package com.sun.tdk.jcov;

import com.sun.tdk.jcov.tools.OptionDescr;
import com.sun.tdk.jcov.tools.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Agent {
    public static final OptionDescr[] VALID_OPTIONS = {
        new OptionDescr("file", "result.txt"),
        new OptionDescr("port", null)
    };

    private static volatile boolean autosave = true;

    public static void premain(String args, final Instrumentation inst) throws IOException {
        // This premain registers no class transformer, so no class is instrumented, unlike the
        // JCov agent, which instruments loaded classes to record their coverage.
        Options options = new Options(VALID_OPTIONS);
        options.parseAgentString(args == null ? "" : args);
        final File file = new File(options.getValue("file"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (autosave) {
                try {
                    save(inst, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }));
        String port = options.getValue("port");
        if (port != null) {
            final ServerSocket server = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress());
            Thread listener = new Thread(() -> listen(server, inst, file), "coverage agent");
            listener.setDaemon(true);
            listener.start();
        }
    }

    /** Answers each command, one read each, on one connection after another. */
    private static void listen(ServerSocket server, Instrumentation inst, File file) {
        while (true) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    String cmd = new String(buf, 0, n, StandardCharsets.UTF_8);
                    String reply;
                    if ("save".equals(cmd)) {
                        try {
                            save(inst, file);
                            reply = "saved";
                        } catch (IOException e) {
                            reply = "save failed: " + e;
                        }
                    } else if ("exitWithoutSave".equals(cmd)) {
                        autosave = false;
                        reply = "autosave disabled";
                    } else {
                        reply = "unknown command: " + cmd;
                    }
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    private static synchronized void save(Instrumentation inst, File file) throws IOException {
        try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
            for (Class<?> c : inst.getAllLoadedClasses()) {
                w.println(c.getName());
            }
        }
    }
}
