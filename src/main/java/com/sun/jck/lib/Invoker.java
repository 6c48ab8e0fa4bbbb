package com.sun.jck.lib;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An abstract class encapsulating the minimal functionality needed to
 * support an Invoker class for J2SE tests.
 */
public abstract class Invoker {

    //----------member variables-------------------------------------------------

    protected static final int PASSED = 0;
    /**
     * Any non-zero result counts as failure; this constant is just one such value.
     */
    protected static final int FAILED = -1;


    protected Arguments args;
    protected File outDir;


    //----------public classes----------------------------------------------------------

    public static class ArgumentException extends Exception {

        private static final long serialVersionUID = -2080407318175799071L;

        public ArgumentException(String message) {
            super(message);
        }

        public ArgumentException(Throwable cause) {
            super(cause);
        }
    }

    public static class InvokeException extends Exception {

        private static final long serialVersionUID = 7732323011436329862L;

        public InvokeException(String message) {
            super(message);
        }
    }

    //----------constructors----------------------------------------------------------

    /**
     * Initialize the argument array.
     * <p>
     * @param argArray The invocation arguments.
     */
    public Invoker(String[] argArray) {
        this.args = new Arguments(argArray);
    }

    /**
     * Initialize the arguments.
     * <p>
     * @param args The invocation arguments.
     */
    public Invoker(Arguments args) {
        // A copy is taken so that the changes processArguments makes to "-d" stay within this
        // invoker.
        this.args = (Arguments) args.clone();
    }


    //----------protected methods----------------------------------------------------------

    /**
     * This method conducts the test.
     * <p>
     * @param out PrintStream object used to print output (if any).
     * @param err PrintStream object used to print errors (if any).
     * <p>
     * @return Integer indicating the result of the test execution.
     *  PASSED == 0; any other value is a failure.
     * <p>
     * @throws ArgumentException if an argument is missing / erroneous.
     * @throws InvokeException if the method invocation fails.
     */
    protected int execute(PrintStream out, PrintStream err) throws ArgumentException, InvokeException {
        // Arguments are processed first so that outDir exists before invoke runs.
        processArguments();
        return invoke(out, err);
    }

    protected void processArguments() throws ArgumentException {
        String s = null;

        // Set the directory path, or default to working directory.
        s = args.getValue("-d");
        // When "-d" has no value, any "-d" entry is removed, and the current directory is then
        // added explicitly so later readers of the arguments see it.
        if (s == null) {
            args.removeArgs("-d", 1);
            args.addArgs("-d", ".");
            s = ".";
        }
        outDir = new File(s);
        try {
            // If the directory cannot be created, the IOException is wrapped as an argument
            // problem, which InvokerCommand reports as an error, not a failure.
            DirectoryCreator.INSTANCE.createDirectories(outDir.toPath());
        }
        catch(java.io.IOException e) {
            throw new ArgumentException(e);
        }
    }

    /**
     * This method invokes the test.
     * <p>
     * @param out PrintStream object used to print output (if any).
     * @param err PrintStream object used to print errors (if any).
     * <p>
     * @return Integer indicating the result of the test execution.
     * PASSED == 0; any other value is a failure.
     * <p>
     * @throws InvokeException if the method invocation fails.
     */
    protected abstract int invoke(PrintStream out, PrintStream err) throws InvokeException;

}
