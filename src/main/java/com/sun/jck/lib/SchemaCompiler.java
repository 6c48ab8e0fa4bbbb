/*
 * Runs the XJC schema compiler in-process through reflection on a set of schema files, generating
 * the classes of one package into an output directory. compile builds the argument list and
 * suspends any installed security manager for the call, restoring it afterwards. On success it
 * sets the modification time of the generated ObjectFactory.java to one second in the past.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SchemaCompiler extends MultiInstanceTool implements SchemaCompilerTool 
{
    private final int FAILED = -1;

    private final String[] xjcClassNames = new String[] {"com.sun.tools.xjc.Driver", "com.sun.tools.internal.xjc.Driver"};
    
    public SchemaCompiler() {
    }
    
    public int compile(String[] files, String pkgName, File outdir, String[] otherArgs, PrintStream out, PrintStream err) 
    {
        List<String> args =new LinkedList<String>();
        if (otherArgs != null) {
            args.addAll(Arrays.asList(otherArgs));
        }
        // Fixed options follow the caller's extra arguments and the schema files come last; a null
        // files array adds no files.
        args.add("-disableXmlSecurity");
        args.add("-d");
        args.add(outdir.getAbsolutePath());
        args.add("-p");
        args.add(pkgName);
        if (files != null) {
            for (String xsd : files) {
                args.add(xsd);
            }
        }

        SecurityManager sm = null;
        try {
            sm = System.getSecurityManager();
            if (sm != null) {
                System.setSecurityManager(null);
            }

            Class toolClass = getToolClass(xjcClassNames);
            Method m = toolClass.getMethod("run", new Class[] {String[].class, PrintStream.class, PrintStream.class});
            Object o = toolClass.newInstance();
            // The tool is called through the instance method run(String[], PrintStream,
            // PrintStream) on a fresh instance; a non-Integer result is handled like a thrown
            // exception.
            o = m.invoke(o, new Object[] { args.toArray(new String[args.size()]), out, err});
            if (!(o instanceof Integer)) {
                throw new Exception("Unexpected return value was expected: " + o.toString());
            }
            int rc = ((Integer) o).intValue();
            if (rc == 0) {
                touch(outdir, pkgName);
            }
            return rc;
        }
        catch (Exception e) {
            String msg = e.getMessage();
            err.println("Schema compiler failed " + (msg != null ? "with the message '" + msg + "'" : ""));
            e.printStackTrace(err);
        } finally {
            if (sm != null) {
                System.setSecurityManager(sm);
            }
        }
        // Reached only after an exception, which has already been printed to err.
        return FAILED;
    }

    /**
     * Sets the modification time of ObjectFactory.java to one second before now; for package a.b
     * the file is destdir/a/b/ObjectFactory.java.
     */
    private void touch(File destdir, String pkgname) {
        String path = pkgname.replace(".", File.separator);
        File f = new File(destdir, path);
        f = new File(f, "ObjectFactory.java");
        f.setLastModified(System.currentTimeMillis() - 1000);
    }
}
