/*
 * Runs the schema generator in-process through reflection on a list of Java source files, writing
 * its output under the given directory. generate builds a -d option followed by the file names and
 * redirects System.out and System.err to the caller's streams for the call. It maps the tool's
 * result to 0 for success and 1 for anything else.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SchemaGen extends MultiInstanceTool implements SchemaGenTool
{
    private final String SchemaGenClasses[] = new String[] {
        "com.sun.tools.jxc.SchemaGenerator",
        "com.sun.tools.internal.jxc.SchemaGenerator"
    };

    public int generate(String files[],
                        File destdir,
                        PrintStream out,
                        PrintStream err)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(destdir.getAbsolutePath());

        // A null or empty file list is rejected before the tool class is loaded or any stream is
        // redirected.
        if (files == null ||
            files.length ==  0) {
            err.println("Error executing schema generator. No java " +
                        "file(s) specified.");
            return 1;
        }

        for (String file:files) {
            args.add(file);
        }

        PrintStream savedErr = System.err;
        PrintStream savedOut = System.out;
        System.setOut(out);
        System.setErr(err);
        try {
            Class clazz = getToolClass(SchemaGenClasses);
            Method runMethod = clazz.getMethod("run", new Class[] {String[].class});
            out.println(clazz.getCanonicalName() + " started with args:");
            for (String arg:args) {
                out.print(arg);
                out.print(" ");
            }
            out.println();
            // run is invoked as a static method with all files in one call; the streams are
            // restored in finally on every path.
            Integer ret = (Integer)runMethod.invoke(null,
                                                    new Object[] {
                                                        args.toArray(new String[args.size()])});
            if (ret != 0) {
                err.println("Schema Generator returned " + ret + ".");
                return 1;
            }
        } catch(Exception e) {
            err.println("Error executing Schema Generator.");
            e.printStackTrace(err);
            return 1;
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }

        return 0;
    }
}
