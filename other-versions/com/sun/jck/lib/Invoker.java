/*
 * Base for a tool runner that keeps its own Arguments, settles an output directory from the -d
 * option, then hands control to a subclass's invoke. The execute method runs processArguments
 * before invoke, so outDir is set by the time invoke runs.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;

/**
 * Invoker encapsulate a generic way of providing execution information.
 */

public abstract class Invoker {
    public Invoker(String[] args) {
        this.args = new Arguments(args);
    }

    public Invoker(Arguments args) {
        this.args = (Arguments) args.clone();
    }

    protected int execute(PrintStream out, PrintStream err)
        throws ArgumentException, InvokeException {
        int rval;

        processArguments();
        rval = invoke(out, err);
        return rval;
    }

    protected void processArguments() throws ArgumentException {
        String dArg = args.getValue("-d");
        // When -d has no value, any -d entry and the one argument after it are removed and "-d ."
        // is added, so both the arguments and outDir name the current directory.
        if (dArg == null) {
            args.removeArgs("-d", 1);
            args.addArgs("-d", ".");
            dArg = ".";
        }

        outDir = new File(dArg);
    }

    protected abstract int invoke(PrintStream out, PrintStream err)
        throws InvokeException;

    /**
     * InvokerCommand maps PASSED to a passed status and any other result to failed.
     */
    protected static final int PASSED = 0;
    protected static final int FAILED = -1;

    /**
     * Exception to indicate the error during argument parsing
     */
    public static class ArgumentException extends Exception {

        private static final long serialVersionUID = -2080407318175799071L;

        public ArgumentException(String s) {
            super(s);
        }
    }

    /**
     * Exception thrown by derived invoker indicating fatal error during
     * execution.
     */
    public static class InvokeException extends Exception {

        private static final long serialVersionUID = 7732323011436329862L;

        public InvokeException(String s) {
            super(s);
        }
    }

    protected Arguments args;
    protected File outDir;
}
