package com.sun.jck.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * An abstract class which sends and receives messages via sockets.
 */
public abstract class MessageClient implements Runnable {

    /**
     * Create a message client and send a connection request.
     * @param name The name of this client.
     * @param address A string specifying the host and port,
     *   formatted like "localhost:9999" or "somehost.example:8888".
     * @throws java.io.IOException if there is an error opening the socket.
     */
    public MessageClient(String name, String address) throws IOException {
        // The address is split at its first colon, so "localhost:9999" gives host "localhost" and
        // port 9999; a missing colon raises IllegalArgumentException before any socket is opened.
        this(name, openSocket(address));
    }

    /**
     * Create.
     * @param name The name of this client.
     * @param hostname the host name
     * @param portNumber the port number
     * @throws java.io.IOException if there is an error opening the socket.
     */
    public MessageClient(String name, String hostname,
            int portNumber) throws IOException {
        this(name, new Socket(hostname, portNumber));
    }

    /**
     * Create.
     * @param name The name of this client.
     * @param socket The socket for sending/receiving messages.
     * @throws java.io.IOException if there is an error going either direction
     *   on the socket.
     */
    public MessageClient(String name, Socket socket) throws IOException {
        // Both streams are buffered, so every write path must end with a flush or the server sees
        // nothing.
        this.name = name;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Broadcast a message.
     * @param a A string array. The message
     *
     * @throws java.io.IOException if an error occurs in writing the message.
     * @throws IllegalStateException if the listener has not been started.
     */
    public synchronized void broadcast(String[] a) throws IOException {
        // Sending is refused until start() has run, because the listener thread is what sends the
        // NAME record that must precede any other record.
        if (listener == null) {
            throw new IllegalStateException();
        }
        // Wire layout: type byte, then a short count, then that many modified-UTF-8 strings; a
        // count above 32767 is written as a short and read back negative.
        out.writeByte(BROADCAST);
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeUTF(a[i]);
        }
        out.flush();
    }

    /**
     * Send a message to one other client.
     * @param to The name of one other client.
     * @param a A string array. The message
     *
     * @throws java.io.IOException if an error occurs in writing the message.
     * @throws IllegalStateException if the listener has not been started.
     */

    public synchronized void send(String to, String[] a) throws IOException {
        if (listener == null) {
            throw new IllegalStateException();
        }
        // SEND differs from BROADCAST only by the target name written before the count.
        out.writeByte(SEND);
        out.writeUTF(to);
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeUTF(a[i]);
        }
        out.flush();
    }


    /**
     * Close the connection. Errors while closing the streams and
     * the socket are ignored.
     */
    public synchronized void close() {
        // The first call closes the streams and the socket, also when the listener has ended on
        // its own; the state only moves forward.
        if (state < CLOSING || !socket.isClosed()) {
            state = Math.max(state, CLOSING);
            try {
                in.close();
            } catch (IOException e) { }
            try {
                out.close();
            } catch (IOException e) { }
            try {
                socket.close();
            } catch (IOException e) { }
            // Closing the streams first unblocks a listener stuck in readByte; the interrupt
            // covers a listener that is not reading. A client never started has no listener.
            if (listener != null) {
                listener.interrupt();
            }
            listener = null;
        }
    }

    /**
     * Start a listener thread to handle incoming messages.
     */
    public synchronized void start() throws InterruptedException {
        if (listener != null) {
            throw new IllegalStateException();
        }

        // start() and close() both synchronize on this object, and wait() below releases the lock
        // so the listener can set RUNNING.
        listener = new Thread(this, "MessageClient");
        listener.start();

        // wait for the listener to enter RUNNING state
        while (state == STARTING) {
            wait();
        }
    }

    /**
     * This method is designed to be run as a thread.  It takes care
     * of the I/O -- reading messages off the wire and handing them
     * to the object.  This method should NOT be invoked by user code.
     */
    public void run() {
        // Lets run() be driven by a thread other than the one start() made, but rejects a second
        // concurrent runner.
        synchronized (this) {
            if (listener == null) {
                listener = Thread.currentThread();
            } else if (listener != Thread.currentThread()) {
                throw new IllegalStateException();
            }
        }

        try {
            try {
                //report its name to the server...
                out.writeByte(NAME);
                out.writeUTF(name);
                out.flush();

                //indicate that client is started...
                synchronized (this) {
                    state = RUNNING;
                    notifyAll();
                }

                // close() sets CLOSING, which ends this loop after the current message.
                while (state == RUNNING) {
                    byte type;

                    try {
                        type = in.readByte();
                    } catch (EOFException e) {
                        // End of stream is a normal shutdown and is not passed to handleException.
                        break;
                    }

                    // Record types other than MESSAGE are not consumed past their type byte, so
                    // their payload would be read as the next type.
                    switch (type) {
                        case MESSAGE:
                            String clientName = in.readUTF();

                            // A negative count from the stream makes the array allocation throw
                            // NegativeArraySizeException, which is not an IOException.
                            String[] a = new String[in.readShort()];
                            for (int i = 0; i < a.length; i++) {
                                a[i] = in.readUTF();
                            }

                            handleMessage(clientName, a);
                            break;
                    }
                }
            } catch (IOException e) {
                handleException(e);
            }
        } finally {
            // CLOSED is set on every exit path, including runtime exceptions, so waitUntilClosed()
            // cannot hang once run() has started.
            synchronized (this) {
                state = CLOSED;
                notifyAll();
            }
        }
    }

    /**
     * Wait until the connection is closed.
     */
    public synchronized void waitUntilClosed() throws InterruptedException {
        while (state != CLOSED) {
            wait();
        }
    }

    //---------------------------------------------------------------------
    // To be overridden.

    /**
     * To handle a message from the server.
     * @param from The name of the client which sent the message.
     * @param a A string array. The message
     */
    protected abstract void handleMessage(String from, String[] a);

    /**
     * To handle an exception
     */
    protected abstract void handleException(Exception e);

    //---------------------------------------------------------------------
    // Private

    private static Socket openSocket(String s) throws IOException {
        // Only the first colon is used, so an address holding more colons fails in parseInt.
        int colon = s.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("no port specified");
        }

        String hostname = s.substring(0, colon);
        int portNumber = Integer.parseInt(s.substring(colon + 1));

        return new Socket(hostname, portNumber);
    }

    //---------------------------------------------------------------------
    // Member Variables

    //Streams for connection to server.
    private String name;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    private Thread listener;
    private static final int STARTING = 0;
    private static final int RUNNING = 1;
    private static final int CLOSING = 2;
    private static final int CLOSED = 3;
    /**
     * States only move forward: STARTING, RUNNING, CLOSING, CLOSED.
     */
    private int state;

    //---------------------------------------------------------------------
    // Constants for Network Protocol

    static final int NAME = 1;
    static final int BROADCAST = 2;
    static final int SEND = 3;
    /**
     * MESSAGE is the only type the client reads; the other three are only written.
     */
    static final int MESSAGE = 100;
}
