/*
 * Runs the wsgen tool in-process through reflection, once for each service endpoint interface,
 * with one shared option list made of -d, -wsdl and any caller options. generate builds that list
 * and redirects System.out and System.err to the caller's streams while the tool runs. It stops at
 * the first SEI whose doMain result is nonzero. main turns a command line into a generate call: it
 * peels off the trailing SEI argument, takes -d as the output directory, drops classpath options
 * and passes the rest through.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class WSGen extends MultiInstanceTool implements WSGenTool
{
    private final String WSGenClasses[] = new String[] {
        "com.sun.tools.ws.WsGen",
        "com.sun.tools.internal.ws.WsGen"
    };

    public int generate(Collection<String> seis,
                        File destdir,
                        Collection<String> opts,
                        PrintStream out,
                        PrintStream err)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(destdir.getAbsolutePath());
        args.add("-wsdl");

        if (opts != null) {
            args.addAll(opts);
        }
        
        final int argsSize = args.size();
        if (seis == null ||
            seis.size() ==  0) {
            err.println("Error executing wsgen. No SEI specified.");
            return 1;
        }

        // One slot longer than the shared options, so each SEI is written into the last position;
        // for example, the options -d /out -wsdl give a four-element array whose index 3 is
        // rewritten for every SEI.
        String[] argsForSeis = new String[argsSize + 1];
        System.arraycopy(args.toArray(), 0, argsForSeis, 0, argsSize);

        // The tool writes to System.out and System.err, so both are redirected here and restored
        // in finally even when an SEI fails.
        PrintStream savedErr = System.err;
        PrintStream savedOut = System.out;
        System.setOut(out);
        System.setErr(err);
        
        try {
            Class clazz = getToolClass(WSGenClasses);
            Method runMethod = clazz.getMethod("doMain", new Class[] {String[].class});
            
            for (String sei:seis) {
                argsForSeis[argsSize] = sei;
                out.println(clazz.getCanonicalName() + " started with args:");
                for (int i = 0; i < argsForSeis.length; ++i) {
                    out.print(argsForSeis[i]);
                    out.print(" ");
                }
                out.println();

                Integer ret = (Integer)runMethod.invoke(null, new Object[] {
                        argsForSeis});
                // A nonzero result ends the loop, so later SEIs are not processed and 1 is
                // returned.
                if (ret != 0) {
                    err.println("WsGen returned " + ret + ".");
                    return 1;
                }
            }
        } catch(Exception e) {
            err.println("Error executing WsGen.");
            e.printStackTrace(err);
            return 1;
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }

        return 0;
    }

    public static void main(String[] args) {
        if (args == null || args.length < 1) {
            System.exit(1);
        }
        // The last argument is always the SEI argument and is kept out of the option scan; it may
        // list several colon-separated SEIs, which WSGenInvoker.getSeiList expands.
        String seiArg = args[args.length - 1];
        int size = args.length - 1;

        File outDir = new File(".");
        List<String> retained = new LinkedList<String>();

        for (int i = 0; i < size; ++i) {
            // An option takes its value only when that value is not the SEI argument; otherwise
            // the bare option stays in retained.
            if ("-d".equals(args[i]) && i < size - 1) {
               outDir = new File(args[++i]);
            } else if (("-cp".equals(args[i]) || "-classpath".equals(args[i]))
                && i < size - 1) {
                // skip the classpath option and its value
                ++i;
            } else {
                retained.add(args[i]);
            }
        }

        Collection<String> seis;
        try {
            seis = WSGenInvoker.getSeiList(seiArg);
            WSGen gen = new WSGen();
            int result = gen.generate(seis, outDir, retained, System.out, System.err);
            System.exit(result);
        } catch (Invoker.ArgumentException ae) {
            System.err.println("WsGen failed with exception \n" + ae.getMessage());
            System.exit(1);
        }
    }
}
