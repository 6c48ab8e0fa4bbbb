// Stand-in for the test harness's Command (com.sun.javatest.Command): a step of a test run,
// created by class name and run with its arguments and two writers.
package com.sun.javatest;

import java.io.PrintWriter;

public abstract class Command {
    private ClassLoader classLoader;

    public abstract Status run(String[] args, PrintWriter log, PrintWriter ref);

    /** The loader the harness set for this command, or null. */
    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
