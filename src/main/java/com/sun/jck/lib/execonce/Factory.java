package com.sun.jck.lib.execonce;

import com.sun.javatest.Status;

/**
 * Supplies ready-made Executor implementations.
 */
public class Factory {

    /**
     * Returns executor for task which returns Status object.
     * 
     * @return executor that passes a passed Status through and throws
     *         Failure for any other Status
     */
    public static Executor<Status> getStatusExecutor() {
        // Each call makes a new instance, but all of them share the static result map.
        return new Executor<Status>() {

            @Override
            public Status evaluateStatus(Status data) 
                throws ExecutorException 
            {
                Status rt = null;
                
                // Only a passed Status is returned; every other Status becomes an exception, so
                // callers never get a failed Status back.
                if (data.isPassed()) {
                    rt = data;
                } else {
                    // Carries the reason of the failed Status as the exception message.
                    throw new Failure(data.getReason());
                }

                return rt;
            }
        };
    };
}
