package com.sun.jck.lib.execonce;

/**
 * Checked exceptions allow user to terminate task execution and/or propagate 
 * error from one task to another. Make sure that your methods do not throw
 * this exception by accident.
 */
public class ExecutorException extends Exception {
    /**
     * Carries no message or cause.
     */
    public ExecutorException() {
        super();
    }

    public ExecutorException(String s) {
        super(s);
    }

    /**
     * Wraps another throwable so an error raised in one task can be passed on to callers waiting
     * on it.
     */
    public ExecutorException(Throwable cause) {
        super(cause);
    }

    public ExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
