/*
 * Copies a child process's standard output and error, line by line, into two writers, each on its
 * own executor task. The target writers can be swapped with connectTo or dropped with disconnect
 * while copying runs, and each line can carry a prefix. Callers can block until the first line
 * appears on either stream, or until both streams end.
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
   

    /**
     * Pumps one stream into a swappable writer; print, flush and setOut share the copier's lock,
     * so a writer change never falls between a prefix and its line.
     */
    class Copier implements Runnable {

        BufferedReader in;
        PrintWriter out;
        /**
         * Released by the first line read, or at end of stream if no line came, so waitLineOut and
         * waitLineErr return once a silent process closes its output.
         */
        CountDownLatch firstLine = new CountDownLatch(1);

        Copier(PrintWriter out) {
            this.out = out;
        }

        /**
         * Input can be set only once, so a copier serves a single process.
         */
        synchronized void setIn(InputStream in) {
            if (this.in != null) {
                throw new IllegalArgumentException("in has already been set");
            }
            this.in = new BufferedReader(new InputStreamReader(in));
        }

        public void run() {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    print(line);
                }
            } catch (IOException e) {
            } finally {
                // The writer is flushed and the latch released even when reading stops with an
                // IOException.
                flush();
                if (firstLine.getCount() != 0) {
                    firstLine.countDown();
                }
            }
        }

        synchronized void setOut(PrintWriter out) {
            // Flushes the old writer before switching so its buffered lines reach it; a null
            // writer makes later lines be read and discarded.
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

        synchronized void print(String line) {
            if (firstLine.getCount() != 0) {
                firstLine.countDown();
            }
            if (out != null) {
                // prefix belongs to the enclosing StreamsCopier and is set only by the
                // three-argument constructor.
                if(prefix!=null){
                    out.write(prefix);
                }
                out.println(line);                
            }
        }
    }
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
     * Can be called only once per instance, since a second call throws from setIn.
     */
    public void start(ExecutorService executor, Process p) {
        outCopier.setIn(p.getInputStream());
        errCopier.setIn(p.getErrorStream());

        outFuture = executor.submit(outCopier);
        errFuture = executor.submit(errCopier);
    }

    public void connectTo(PrintWriter out, PrintWriter err) {
        outCopier.setOut(out);
        errCopier.setOut(err);
    }

    public void disconnect() {
        outCopier.setOut(null);
        errCopier.setOut(null);
    }

    public void waitLineOut() throws InterruptedException {
        outCopier.firstLine.await();
    }

    public void waitLineErr() throws InterruptedException {
        errCopier.firstLine.await();
    }

    /**
     * A failed copy task is ignored, an interrupt is restored rather than thrown, and a null
     * future from a copier never started returns at once.
     */
    private void waitUntilDoneInternal(Future f) {
        try {
            if (f != null && !f.isCancelled()) {
                f.get();
            }
        } catch (ExecutionException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void waitUntilDone() {
        // Disconnecting first means lines still drained after this call are discarded rather than
        // written.
        disconnect();
        //wait for both
        waitUntilDoneInternal(outFuture);
        waitUntilDoneInternal(errFuture);
    }

    /**
     * Returns the current writer, which is null while disconnected.
     */
    public PrintWriter getOut() {
        return outCopier.out;
    }

    public PrintWriter getErr() {
        return errCopier.out;
    }
}
