package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;

/**
 * Contract for wsgen wrappers that WSGenInvoker loads by the -class name. Implementations need an
 * accessible no-argument constructor for reflective creation.
 */
public interface WSGenTool {

    /**
     * Runs wsgen on the given web service endpoint classes.
     *
     * @param deplClasses  Class names of the webservice endpoint classes
     * @param destinationDir  Destination directory for generated files
     * @param options  Options to be passed to wsgen
     * @param out Stream where to redirect normal output from the wsgen tool
     * @param err Stream where to redirect error output from the wsgen tool
     *
     * @return Exit code from WSGen: 0 means successful generation
     */
    public int generate(Collection<String> deplClasses,
            File destinationDir, Collection<String> options, PrintStream out, PrintStream err);

}
