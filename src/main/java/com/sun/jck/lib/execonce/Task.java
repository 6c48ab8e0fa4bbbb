package com.sun.jck.lib.execonce;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Task shall implementing fine-grained thread-safe methods can only safely
 * proceed if there is no chance for another thread to access the same
 * source file. Tasks may overlap only if the overlap of sets of source files
 * used by the tasks is effectively handled by underlying sets.
 */
public interface Task<S> extends Callable<S> {
    /** 
     * Returns lits of files used by this task. Task will not run it two tasks
     * are requested to evaluate the same list of files. 
     * If toolkit requires more sharing then this should be done on per-library
     * ID.
     */
    public ArrayList<String> getSources();
}
