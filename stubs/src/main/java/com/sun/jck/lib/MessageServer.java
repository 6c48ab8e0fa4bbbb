// Stand-in for the message server that MessageClient talks to (not in the project): written from
// MessageClient's protocol. Each client first sends NAME with its name; BROADCAST goes to every
// other named client, SEND to the named one; each is passed on as a MESSAGE record carrying the
// sender's name. Listens on loopback only.
// Start: java -cp 'target/classes:target/lib/*' com.sun.jck.lib.MessageServer [PORT]
package com.sun.jck.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new ArrayList<>();
    private final Map<String, DataOutputStream> clients = new HashMap<>();

    /** Starts listening on the given loopback port (0 for a free one). */
    public MessageServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "MessageServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on PORT (a free port when none is given), prints the port and serves until stopped. */
    public static void main(String[] args) throws Exception {
        MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MessageServer listening on localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits until clients of all the given names have connected. */
    public synchronized void awaitClients(String... names) throws InterruptedException {
        while (!clients.keySet().containsAll(Arrays.asList(names))) {
            wait();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "MessageServer connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    private void serve(Socket socket) {
        String name = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int type = in.readByte();
                if (type == MessageClient.NAME) {
                    name = in.readUTF();
                    synchronized (this) {
                        clients.put(name, out);
                        notifyAll();
                    }
                } else if (type == MessageClient.BROADCAST) {
                    String[] a = readStrings(in);
                    for (Map.Entry<String, DataOutputStream> e : targets(null)) {
                        if (!e.getKey().equals(name)) {
                            deliver(e.getValue(), name, a);
                        }
                    }
                } else if (type == MessageClient.SEND) {
                    String to = in.readUTF();
                    String[] a = readStrings(in);
                    for (Map.Entry<String, DataOutputStream> e : targets(to)) {
                        deliver(e.getValue(), name, a);
                    }
                } else {
                    throw new IOException("unknown record type " + type);
                }
            }
        } catch (IOException e) {
            // end of stream or a closed socket: the client is gone
        } finally {
            synchronized (this) {
                if (name != null) {
                    clients.remove(name);
                }
            }
            try {
                socket.close();
            } catch (IOException e) { }
        }
    }

    /** The clients named to, or all of them when to is null. */
    private synchronized List<Map.Entry<String, DataOutputStream>> targets(String to) {
        List<Map.Entry<String, DataOutputStream>> list = new ArrayList<>();
        for (Map.Entry<String, DataOutputStream> e : clients.entrySet()) {
            if (to == null || to.equals(e.getKey())) {
                list.add(Map.entry(e.getKey(), e.getValue()));
            }
        }
        return list;
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] a = new String[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readUTF();
        }
        return a;
    }

    private static void deliver(DataOutputStream out, String from, String[] a) {
        synchronized (out) {
            try {
                out.writeByte(MessageClient.MESSAGE);
                out.writeUTF(from);
                out.writeShort(a.length);
                for (String s : a) {
                    out.writeUTF(s);
                }
                out.flush();
            } catch (IOException e) {
                // the receiver is gone; its own connection thread drops it
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Socket s : sockets) {
                s.close();
            }
        }
    }
}
