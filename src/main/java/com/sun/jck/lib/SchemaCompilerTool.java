package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;

/**
 * Contract for schema compiler wrappers that SchemaCompilerInvoker loads by
 * the -class name. Implementations need an accessible no-argument constructor.
 */
public interface SchemaCompilerTool {

    /**
     * Compiles the schemas into Java sources.
     *
     * @param files Schema files
     * @param pkgName Package of the generated classes
     * @param outdir Output directory for the generated sources
     * @param otherArgs Other options to be passed to the schema compiler
     * @param out Stream where to redirect normal output from the tool
     * @param err Stream where to redirect error output from the tool
     *
     * @return 0 on success
     */
    public int compile(String[] files, String pkgName, File outdir,
            String[] otherArgs, PrintStream out, PrintStream err);
}
