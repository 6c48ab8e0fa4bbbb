/*
 * Static helpers shared by the multi-JVM group code: array concatenation, free-port lookup,
 * parsing of name=value lists and flag lists, and stderr logging. They also include a lazily
 * created single-thread timer that closes a Closeable after a delay. scheduleClose and cancelClose
 * are used as a pair around the returned future. decodeAllArgs drives an ArgHandler that reports
 * how many entries it consumed.
 */
package com.sun.jck.lib.multijvm.group.util;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Util {
    /**
     * Returning 0 means the entry at i is not recognised, and decodeAllArgs then rejects the whole
     * list.
     */
    public interface ArgHandler {
        /**
         * Try to decode a single or a pair of arguments 
         * in rawArgs with the position i.
         * @return - number of elements decoded
         */
        public int decodeArg(List<String> rawArgs, int i);
    }
    
    public static <T> T[] join(T[]... arrays)
    {
        if (arrays == null || arrays.length == 0) {
            throw new IllegalArgumentException("Cannot join null or an empty array");
        }
        
        int totalLength = 0;
        for (T[] array : arrays) {
            if (array != null) {
                totalLength += array.length;
            }
        }
        // An input made only of empty arrays, e.g. join(new String[0]), also ends here because the
        // total is zero.
        if (totalLength == 0) {
            throw new IllegalArgumentException("All arrays to join are null");
        }
        
        // The runtime class of arrays is T[][], so taking the component type twice yields T's
        // class; join(String[], String[]) allocates a String[]. Null arrays are skipped in both
        // passes, so join(a, null, b) holds a's elements followed by b's.
        @SuppressWarnings("unchecked")
        T[] out = (T[])Array.newInstance(arrays.getClass().getComponentType().getComponentType(), totalLength);
        
        int k = 0;
        for (T[] array : arrays) {
            if (array != null) {
                for (T elem : array) {
                    out[k++] = elem;
                }
            }
        }
        return out;
    }
    
    public static int getFreePort() throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkListen(0);
        }
        
        // Port 0 lets the OS pick any free port. The socket is closed before returning, so the
        // caller gets only the number, not a reserved port.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();

        return port;
    }
    
    public static Map<String, String> parseVariables(List<String> rawArgs) {
        Map<String, String> vars = new LinkedHashMap<String, String>();

        for (String s : rawArgs) {
            int j = s.indexOf('=');
            if (j == -1) {
                throw new IllegalArgumentException("'=' is not found in " + s);
            }
            // Splits at the first '=', so "a=b=c" maps a to "b=c" and "a=" maps a to "". A
            // repeated name keeps its first insertion position but takes the last value.
            vars.put(s.substring(0, j), s.substring(j + 1, s.length()));
        }
        return vars;
    }
    
    /**
     * Null elements are dropped, and the result is a new mutable ArrayList.
     */
    public static <T> List<T> listOf(T... args) {
        List<T> list = new ArrayList<T>();
        for (T elem : args) {
            if (elem != null) {
                list.add(elem);
            }
        }
        return list;
    }
    
    public static void decodeAllArgs(List<String> rawArgs, ArgHandler handler) {
        // i advances by what the handler consumed; e.g. [-port, 80, -debug] steps by 2, then 1,
        // then stops.
        for (int i = 0; i < rawArgs.size();) {
            int k = handler.decodeArg(rawArgs, i);
            if (k == 0) {
                throw new IllegalArgumentException("Unknown: " + rawArgs.get(i));
            }
            i += k;
        }
    }

    private static volatile ScheduledExecutorService timer;

    public static ScheduledFuture scheduleClose(final Closeable closeable, long timeout) {
        // The lock only guards creating the shared timer once. The field is volatile, so the
        // unsynchronized read in the schedule call sees the created executor.
        synchronized (Util.class) {
            if (timer == null) {
                timer = Executors.newSingleThreadScheduledExecutor(); 
            }
        }
        return timer.schedule(new Runnable() {
            public void run() {
                // skip closing if the timer thread was interrupted
                if (!Thread.interrupted()) {
                    try {
                        closeable.close();
                    } catch (IOException t) {
                        // ignore
                    }
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    public static void cancelClose(ScheduledFuture future) {
        if (future != null && !future.isDone()) {
            // While time remains, the close has not started yet and is cancelled.
            if (future.getDelay(TimeUnit.MILLISECONDS) > 0) {
                future.cancel(true);                
            } else {
                try {
                    // The delay has expired, so the close task is already due;
                    // wait for it to complete.
                    future.get();
                } catch (InterruptedException t) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException t) {
                    // ignore
                }
            }
        }
    }

    /**
     * Prints "<self>: msg" on one line and flushes it; self must be non-null because toString is
     * called on it.
     */
    public static void printLog(Object self, String msg) {
        System.err.print(self.toString() + ": ");
        System.err.println(msg);
        System.err.flush();
    }
}
