/*
 * Drains a child process's standard output and error on two pool tasks and echoes each line to a
 * PrintWriter that can be swapped at any time, with an optional prefix. start must be called once
 * with the process before waiting. Each Copier reads lines until end of stream and prints under
 * its own lock, so connectTo and disconnect can change the target while copying runs. A per-stream
 * latch opens on the first line or at end of stream. waitUntilDone detaches both targets and then
 * joins both tasks.
 */
package com.sun.jck.lib.multijvm.group.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class StreamsCopier {
    private Copier outCopier;
    private Copier errCopier;
    private Future outFuture;
    private Future errFuture;
    private String prefix;

    public StreamsCopier() {
        outCopier = new Copier(null);
        errCopier = new Copier(null);
    }

    public StreamsCopier(PrintWriter out, PrintWriter err) {
        outCopier = new Copier(out);
        errCopier = new Copier(err);
    }

    public StreamsCopier(PrintWriter out, PrintWriter err, String prefix) {
        outCopier = new Copier(out);
        errCopier = new Copier(err);
        this.prefix = prefix;
    }

    /**
     * A second call throws IllegalArgumentException from setIn, because each Copier accepts its
     * input only once; the futures are kept so waitUntilDone can join the tasks.
     */
    public void start(ExecutorService pool, Process p) {
        outCopier.setIn(p.getInputStream());
        errCopier.setIn(p.getErrorStream());
        outFuture = pool.submit(outCopier);
        errFuture = pool.submit(errCopier);
    }

    public void connectTo(PrintWriter out, PrintWriter err) {
        outCopier.setOut(out);
        errCopier.setOut(err);
    }

    public void disconnect() {
        outCopier.setOut(null);
        errCopier.setOut(null);
    }
    
    /**
     * Also returns when the stream ends or fails with no output, because run counts the latch down
     * in its finally block.
     */
    public void waitLineOut() throws InterruptedException {
        outCopier.firstLine.await();
    }

    public void waitLineErr() throws InterruptedException {
        errCopier.firstLine.await();
    }

    /**
     * A null future (start never called) or a cancelled one returns at once, and task failures are
     * swallowed. An interrupt is re-asserted on the thread rather than thrown.
     */
    private void waitUnitDoneInternal(Future f) {
        try {
            if (f != null && !f.isCancelled()) {
                f.get();
            }
        } catch (ExecutionException t) {
            // ignore
        } catch (InterruptedException t) {
            Thread.currentThread().interrupt();
        }
    }

    public void waitUntilDone() {
        // Detaching first flushes what the current targets hold, so lines still read while the
        // tasks drain the streams are dropped rather than printed.
        disconnect();
        waitUnitDoneInternal(outFuture);
        waitUnitDoneInternal(errFuture);
    }

    public PrintWriter getOut() {
        return outCopier.out;
    }
    
    public PrintWriter getErr() {
        return errCopier.out;
    }

    class Copier implements Runnable {
        BufferedReader in;
        PrintWriter out;
        /**
         * Opened once, by the first printed line or by the end of run, whichever comes first.
         */
        CountDownLatch firstLine = new CountDownLatch(1);

        Copier(PrintWriter out) {
            this.out = out;
        }

        synchronized void setIn(InputStream stream) {
            if (in != null) {
                throw new IllegalArgumentException("in has already been set");
            }

            in = new BufferedReader(new InputStreamReader(stream));
        }

        public void run() {
            String s;
            try {
                while ((s = in.readLine()) != null) {
                    print(s);
                }
            } catch (IOException ex) {
                // ignore
            } finally {
                // Runs after a normal end, a read failure or any runtime exception, so waiters on
                // firstLine are released even when the stream produced nothing.
                flush();
                if (firstLine.getCount() != 0) {
                    firstLine.countDown();
                }
            }
        }

        /**
         * Setting the same writer does nothing; otherwise the old writer is flushed before it is
         * replaced. Because print holds the same lock, a prefix and its line always go to one
         * writer.
         */
        synchronized void setOut(PrintWriter out) {
            if (this.out != out) {
                flush();
                this.out = out;
            }
        }

        synchronized void flush() {
            if (out != null) {
                out.flush();
            }
        }

        synchronized void print(String s) {
            if (firstLine.getCount() != 0) {
                firstLine.countDown();
            }

            if (out != null) {
                // Example: with prefix "[vm1] " and the line "ok", the target receives "[vm1] ok"
                // and a line separator.
                if (prefix != null) {
                    out.write(prefix);
                }
                out.println(s);
            }
        }

    }

}
