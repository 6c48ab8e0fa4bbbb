package com.sun.jck.lib;

/**
 * Thrown when a command template can't be resolved.
 */
public class ResolveFault extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public ResolveFault(String msg) {
        super(msg);
    }
}
