package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;

/**
 * Contract for schema generator wrappers: writes the schemas of annotated
 * Java classes.
 */
public interface SchemaGenTool {

    /**
     * Generates the schemas of the classes in the given source files.
     *
     * @param files Java source files
     * @param destdir Output directory for the schemas
     * @param out Stream where to redirect normal output from the tool
     * @param err Stream where to redirect error output from the tool
     *
     * @return 0 on success and 1 on failure
     */
    public int generate(String files[], File destdir, PrintStream out, PrintStream err);
}
