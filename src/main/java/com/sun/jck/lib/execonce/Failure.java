/*
 * Checked exception thrown by the status executor when a task's Status did not pass, carrying its
 * reason as message.
 */
package com.sun.jck.lib.execonce;

public class Failure extends ExecutorException {

    public Failure() {
        super();
    }

    public Failure(String s) {
        super(s);
    }

    public Failure(Throwable cause) {
        super(cause);
    }

    public Failure(String message, Throwable cause) {
        super(message, cause);
    }
}
