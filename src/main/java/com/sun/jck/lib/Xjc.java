package com.sun.jck.lib;

import java.io.PrintStream;

/**
 * Wrapper of the xjc tool.
 * Runs the schema compiler and then, unless -empty_output is given,
 * compiles the generated sources.
 */
public class Xjc extends CompositeInvoker {
    public static final String EMPTY_OUT_PARAMETER = "-empty_output";

    private boolean isSetIOAllowed;

    /**
     * Stand-alone invocation for xjc.
     * Can be used in cases when JCK is not directly available.
     *
     * @param args Arguments to be passed to xjc
     */
    public static void main(String args[]) {
        int ret = -1;
        try {
            Xjc xjc = new Xjc(args);
            ret = xjc.execute(System.out, System.err);
        } catch (Invoker.ArgumentException e) {
            ret = -1;
        } catch (Invoker.InvokeException e) {
            e.printStackTrace(System.err);
            ret = -1;
        }
        System.exit(ret);
    }

    /**
     * Public constructor for use when running JCK.
     * Hands off arguments to Invoker constructor.
     *
     * @param args Arguments to be passed to xjc
     */
    public Xjc(String args[]) {
        super(args);
        // Permission to replace System.out and System.err is checked once here. Under a security
        // manager that denies setIO, output is not redirected and the tool writes to the existing
        // streams.
        final SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            isSetIOAllowed = true;
        } else {
            try {
                sm.checkPermission(new RuntimePermission("setIO"));
                isSetIOAllowed = true;
            } catch (SecurityException ex) {
                isSetIOAllowed = false;
            }
        }
    }

    /**
     * Examine and process arguments, collecting the result for use when the
     * invoke method is called.
     */
    @Override
    public void processArguments() throws ArgumentException {
        // The "-empty_output" argument skips compiling the generated sources.
        boolean emptyOutput = args.contains(EMPTY_OUT_PARAMETER);
        // The marker is removed before the sub-invokers are built, since both of them receive this
        // same args object.
        if (emptyOutput) {
            args.removeArgs(EMPTY_OUT_PARAMETER);
        }

        // The schema compiler is added before the javac step. With -empty_output only the schema
        // compiler is added.
        add(new SchemaCompilerInvoker(args));
        if (!emptyOutput) {
            add(new JavacApiInvoker(args));
        }
    }

    /* (non-Javadoc)
    * @see com.sun.jck.lib.CompositeInvoker#execute(java.io.PrintStream, java.io.PrintStream)
    */
    @Override
    protected int execute(PrintStream out, PrintStream err) throws ArgumentException, InvokeException {
        // The originals are saved even when redirection is not allowed, and restored only if they
        // were replaced. Both streams are flushed first so buffered tool output is kept.
        PrintStream saveOut = System.out;
        PrintStream saveErr = System.err;
        try {
            if (isSetIOAllowed) {
                System.setOut(out);
                System.setErr(err);
            }

            return super.execute(out, err);
        } finally {
            err.flush();
            out.flush();
            if (isSetIOAllowed) {
                System.setOut(saveOut);
                System.setErr(saveErr);
                    saveOut = null;
                    saveErr = null;
                }
            }
    }
}
