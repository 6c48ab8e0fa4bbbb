package com.sun.jck.lib;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An invoker made of other invokers: they are added while the arguments are
 * processed and then run in the order they were added. The first non-zero
 * result ends the run and is returned.
 */
public abstract class CompositeInvoker extends Invoker {

    private final List<Invoker> invokers = new ArrayList<Invoker>();

    public CompositeInvoker(String[] args) {
        super(args);
    }

    /**
     * Adds an invoker to be run after those added before it.
     */
    protected void add(Invoker invoker) {
        invokers.add(invoker);
    }

    @Override
    protected int execute(PrintStream out, PrintStream err) throws ArgumentException, InvokeException {
        // Arguments are processed before the first child runs, so any invoker added during
        // processing is in the list when the run starts.
        processArguments();
        return executeAll(out, err);
    }

    @Override
    protected int invoke(PrintStream out, PrintStream err) throws InvokeException {
        try {
            return executeAll(out, err);
        } catch (ArgumentException e) {
            // invoke may throw only InvokeException, so a child's argument problem is rethrown as
            // one that keeps only the message.
            throw new InvokeException(e.getMessage());
        }
    }

    private int executeAll(PrintStream out, PrintStream err) throws ArgumentException, InvokeException {
        for (Invoker invoker : invokers) {
            int result = invoker.execute(out, err);
            // Later invokers are skipped once a result is not PASSED. An empty list gives PASSED.
            if (result != PASSED) {
                return result;
            }
        }
        return PASSED;
    }
}
