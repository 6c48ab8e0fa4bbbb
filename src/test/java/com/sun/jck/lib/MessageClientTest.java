/*
 * Exercises MessageClient against a MessageServer on a free port. Two named clients join, a
 * broadcast from one and a direct send from the other each reach only the other client's
 * handleMessage, and closing the client or the server ends each connection. The second test checks
 * that close releases a socket handed to the constructor, both when the client never started and
 * when the server closed first.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class MessageClientTest {
    /**
     * Each incoming message is queued as "from: words" so the test thread can wait for it in next.
     */
    static class Client extends MessageClient {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        Client(String name, int port) throws Exception {
            super(name, "localhost:" + port);
        }

        Client(String name, Socket socket) throws Exception {
            super(name, socket);
        }

        @Override
        protected void handleMessage(String from, String[] a) {
            got.add(from + ": " + String.join(" ", a));
        }

        /**
         * Exceptions are dropped; the tests judge only by the messages received and by closed
         * state.
         */
        @Override
        protected void handleException(Exception e) {
        }

        String next() throws InterruptedException {
            // Waits up to 20 seconds and returns null on timeout, so a lost message fails the
            // assertEquals instead of blocking.
            return got.poll(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void clientsExchangeMessagesThroughServer() throws Exception {
        // Port 0 lets the server pick a free port, which the clients read back through getPort.
        try (MessageServer server = new MessageServer(0)) {
            Client a = new Client("a", server.getPort());
            Client b = new Client("b", server.getPort());
            // Sending before start is refused with IllegalStateException.
            assertThrows(IllegalStateException.class, () -> a.broadcast(new String[] {"early"}));
            a.start();
            b.start();
            // The broadcast is sent only after the server has registered both names.
            server.awaitClients("a", "b");
            a.broadcast(new String[] {"hello", "all"});
            assertEquals("a: hello all", b.next());
            b.send("a", new String[] {"just", "you"});
            assertEquals("b: just you", a.next());
            // The broadcast did not echo back to a, and no message arrived beyond the two
            // consumed.
            assertTrue(a.got.isEmpty() && b.got.isEmpty());

            // Preemptive timeout makes a close that hangs fail the test rather than stall the run.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                a.close();
                a.waitUntilClosed();
                server.close();
                b.waitUntilClosed();
            });
            // After close, send is refused just as before start.
            assertThrows(IllegalStateException.class, () -> a.send("b", new String[] {"late"}));
        }
    }

    @Test
    void closeReleasesTheSocketOfAClientNeverStartedOrLeftByTheServer() throws Exception {
        try (MessageServer server = new MessageServer(0)) {
            Socket unstarted = new Socket("localhost", server.getPort());
            new Client("u", unstarted).close();
            assertTrue(unstarted.isClosed());

            Socket left = new Socket("localhost", server.getPort());
            Client c = new Client("c", left);
            c.start();
            // Closing the server ends c's connection, so waitUntilClosed returns; the later close
            // must still close the socket c was given.
            server.close();
            assertTimeoutPreemptively(Duration.ofSeconds(20), c::waitUntilClosed);
            c.close();
            assertTrue(left.isClosed());
        }
    }
}
