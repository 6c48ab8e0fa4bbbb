/*
 * Static helpers used by the group code: array joining, a free-port probe, NAME=value parsing,
 * null-skipping list building, argument decoding through an ArgHandler callback, delayed closing
 * on one shared timer, and logging to standard error.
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Util {

    /**
     * decodeArg returns how many entries it consumed starting at index i, or 0 when it does not
     * know the entry.
     */
    public interface ArgHandler {

        public int decodeArg(List<String> args, int i);
    }

    /**
     * Null arrays are skipped, and the result's element type comes from the varargs array, so
     * {a,b}, null, {c} as String arrays give String {a,b,c}; a total length of zero throws,
     * including when all arrays are empty.
     */
    public static <T> T[] join(T[]... arrays) {
        if (arrays == null || arrays.length == 0) {
            throw new IllegalArgumentException("Cannot join null or an empty array");
        }
        int length = 0;
        for (T[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }

        if (length == 0) {
            throw new IllegalArgumentException("All arrays to join are null");
        }

        T[] result = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), length);

        int index = 0;


        for (T[] array : arrays) {
            if (array != null) {
                for (T el : array) {
                    result[index++] = el;
                }
            }
        }
        return result;
    }

    
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before returning, so
     * the port is not held.
     */
    public static int getFreePort() throws IOException {
        // With a security manager installed, a denied listen throws SecurityException before any
        // socket is opened.
        if (System.getSecurityManager() != null) {
            System.getSecurityManager().checkListen(0);
        }
        ServerSocket s = null;
        int freePort = -1;
        s = new ServerSocket(0);
        freePort = s.getLocalPort();
        s.close();
        return freePort;
    }

    public static Map<String, String> parseVariables(List<String> list) {
        Map<String, String> env = new LinkedHashMap<String, String>();
        for (String el : list) {
            // Splits at the first '=', so A=b=c maps A to b=c and A= maps A to an empty value; a
            // repeated name replaces the value but keeps its first position.
            int pos = el.indexOf('=');
            if (pos == -1) {
                throw new IllegalArgumentException("'=' is not found in " + el);
            }
            String k = el.substring(0, pos);
            String v = el.substring(pos + 1, el.length());
            env.put(k, v);
        }
        return env;
    }

    /**
     * Null elements are dropped, and the result is a new ArrayList.
     */
    public static <T> List<T> listOf(T... elements) {
        List<T> result = new ArrayList<T>();
        for (T el : elements) {
            if (el != null) {
                result.add(el);
            }
        }
        return result;
    }

    public static void decodeAllArgs(List<String> list, ArgHandler handler) {

        // The handler's count advances the index, so -timeout 5 -debug moves 2 then 1; an unknown
        // entry throws IllegalArgumentException.
        for (int i = 0; i < list.size();) {
            int offset = handler.decodeArg(list, i);
            if (offset == 0) {
                throw new IllegalArgumentException("Unknown: " + list.get(i));
            } else {
                i += offset;
            }
        }
    }
    private static volatile ScheduledExecutorService timer;

    /**
     * Runs c.close after timeout milliseconds on a timer created lazily under the class lock;
     * IOException from close is ignored.
     */
    public static ScheduledFuture scheduleClose(final Closeable c, long timeout) {
        synchronized (Util.class) {
            if (timer == null) {
                // The thread ends once no close is pending, so it does not keep the JVM alive.
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                // Cancelled closes leave the queue at once instead of waiting for their due time.
                executor.setRemoveOnCancelPolicy(true);
                executor.setKeepAliveTime(1, TimeUnit.SECONDS);
                executor.allowCoreThreadTimeOut(true);
                timer = executor;
            }
        }

        return timer.schedule(new Runnable() {

            public void run() {
                // Skips the close when the timer thread is interrupted, as cancel(true) can do
                // when it races the start; Thread.interrupted also clears that flag.
                if (!Thread.interrupted()) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    public static void cancelClose(ScheduledFuture f) {
        if (f != null && !f.isDone()) {
            // A close still waiting is cancelled, while one already due or running is waited for,
            // so on return no close is pending or running unless the wait is interrupted.
            if (f.getDelay(TimeUnit.MILLISECONDS) > 0) {
                f.cancel(true);
            } else {
                try {
                    f.get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                }
            }
        }
    }

    /**
     * Prints the object's toString, a colon and the message, then flushes.
     */
    public static void printLog(Object object, String message) {
        System.err.print(object.toString()+": ");
        System.err.println(message);
        System.err.flush();
    }
}
