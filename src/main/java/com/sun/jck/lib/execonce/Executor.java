package com.sun.jck.lib.execonce;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs each task at most once per source file and shares its result with later callers of the same
 * source, across all Executor instances, since the map is static.
 */
public abstract class Executor<T> {
    private static final int TIMEOUT     = 60; // in seconds
    private static final int MAX_ENTRIES = 500;

    /**
     * Keyed by source name and shared by all instances; many sources of one task point to the same
     * FutureTask.
     */
    protected final static Map<Object,FutureTask> compiled = 
      Collections.synchronizedMap(new LinkedHashMap<Object,FutureTask>() {
          @Override
          protected boolean removeEldestEntry(Map.Entry<Object,FutureTask> o) {
              // Once more than 500 sources are held, the oldest inserted one is dropped, so a
              // source can be processed again after enough newer ones arrive.
              return size() > MAX_ENTRIES;
          }
      });

    /**
     * Returns the evaluated result of the last awaited task, or of this task when it runs; returns
     * null if the source list is empty.
     */
    public T run(Task<T> src) 
        throws InterruptedException, ExecutionException, TimeoutException, ExecutorException 
    {
        //
        // Cannot create FutureTask before the synchronized{} block since we do
        // not know yet if this task has already been processed. Compare this
        // with idleTask which is used in all branches in case real task is
        // already in the map.
        // 
        Set<FutureTask<T>> otherTasks = new HashSet<FutureTask<T>>();        
        FutureTask<T>      idleTask   = null;

        // 
        // List of sources that should be processed for this task. Some sources 
        // may have been already recently processed and we will remove them from
        // this list.
        // 
        List<String> toProcess = src.getSources();

        // Takes a separate array because toProcess is the same list and is modified inside the
        // loop.
        String[] sources = src.getSources().toArray(new String[0]);
        // Checking and registering all sources under one lock ensures only one caller claims each
        // unprocessed source.
        synchronized(compiled) {
            for (String s : sources) {
                if (compiled.containsKey(s)) {
                    FutureTask<T> rt = (FutureTask<T>)compiled.get(s);

                    // There can be several files that point to the same
                    // FutureTask which is "idle".
                    if (rt != idleTask) {
                        otherTasks.add(rt);
                    }

                    // Removes from the list returned by the task, so the task sees only sources
                    // still to be processed when it runs.
                    toProcess.remove(s);
                } else {
                    if (idleTask == null) {
                        idleTask = new FutureTask(src);
                    }
                    // Registered before the task runs, so concurrent callers find it and wait on
                    // it instead of starting their own.
                    compiled.put(s, idleTask);
                }
            }
        }

        T rt = null;

        // Wait for other tasks that we have encountered.
        for(FutureTask<T> t : otherTasks) {
            // Each wait is bounded to 60 seconds; evaluateStatus may throw and stop waiting on the
            // remaining tasks.
            rt = evaluateStatus(t.get(TIMEOUT, TimeUnit.SECONDS));
        }

        // If this is first time the the given source must be processed,
        // we do a regular method call to run user's task within our thread.
        // For subsequent calls with the same source we will get a hit on
        // the synchronized map and can easily return the result.
        if (idleTask != null) {
          // Runs in the calling thread; callers sharing a source block in get() until this
          // completes or the timeout passes.
          idleTask.run();
          rt = evaluateStatus(idleTask.get(TIMEOUT, TimeUnit.SECONDS));
        }

        return rt;
    }

    // You can change this method instead of deriving a class from Executor but
    // careful not to misuse this method: re-throw better be used only in
    // critical situation since it effectively will make T type useless-ish.
    abstract public T evaluateStatus(T data) throws ExecutorException;  
}
