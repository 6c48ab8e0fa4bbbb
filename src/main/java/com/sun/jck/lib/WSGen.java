package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Wraps the wsgen tool (com.sun.tools.ws.WsGen or
 * com.sun.tools.internal.ws.WsGen), invoked through reflection.
 *
 * This class isolates callers from the specifics of which wsgen class is available.
 */
public class WSGen extends MultiInstanceTool implements WSGenTool {

    /**
     * Candidate wsgen class names, passed to getToolClass in this order.
     */
    private final String[] WSGenClasses = new String[]{
        "com.sun.tools.ws.WsGen",
        "com.sun.tools.internal.ws.WsGen"
    };

    /**
     * Invokes the wsgen tool.
     *
     * @param deplClasses   SEI class names to run wsgen on, one run per class
     * @param stubDir Output directory for the generated files
     * @param options Options to be passed to the wsgen tool,
     * @param out  PrintStream where to redirect output from the wsgen tool
     * @param err  PrintStream where to redirect error from the wsgen tool
     *
     * @return 0 on success and 1 on failure.
     */
    public int generate(Collection<String> deplClasses, File stubDir,
            Collection<String> options, PrintStream out, PrintStream err) {
        ArrayList list = new ArrayList();
        list.add("-d");
        list.add(stubDir.getAbsolutePath());
        list.add("-wsdl");
        if (options != null) {
            list.addAll(options);
        }

        String[] args = null;
        int status = 0;
        if (deplClasses != null && deplClasses.size() != 0) {
            // One extra slot is kept at the end for the SEI class name. It is overwritten on each
            // iteration, so every run gets the same options plus one class.
            args = new String[list.size() + 1];
            System.arraycopy(list.toArray(), 0, args, 0, list.size());

            // Capture StdOut/StdErr from WsGen
            PrintStream soStream = System.out;
            // doMain writes to System.out and System.err, so both are swapped process-wide. The
            // finally block restores them even when the tool throws.
            PrintStream seStream = System.err;
            System.setOut(out);
            System.setErr(err);

            Method m = null;
            try {
                Class classWsGen = getToolClass(WSGenClasses); // throwing exception when no class found
                // doMain is static and takes a String[], so it is invoked with a null receiver and
                // the array wrapped as the single argument.
                m = classWsGen.getMethod("doMain", String[].class);
                Iterator it = deplClasses.iterator();
                while (it.hasNext()) {
                    String deplClass = (String) it.next();
                    args[list.size()] = deplClass;

                    out.println(classWsGen.getCanonicalName() + " started with args:");
                    for (int i = 0; i < args.length; i++) {
                        out.print(args[i]);
                        out.print(" ");
                    }
                    out.println();

                    status = ((Integer) m.invoke(null, new Object[]{args})).intValue();
                    // Stops at the first class that fails, and the remaining classes are not
                    // processed.
                    if (status != 0) {
                        break;
                    }
                }

                if (status != 0) {
                    err.println("WsGen returned " + status + ".");
                    // Any non-zero tool status is reported and then normalized to 1.
                    status = 1;
                }
            } catch (Exception e) {
                // Reflection failures and exceptions thrown by the tool both map to status 1.
                status = 1;
                err.println("Error executing WsGen.");
                e.printStackTrace(err);
            } finally {
                System.setOut(soStream);
                System.setErr(seStream);
            }
        } else {
            status = 1;
            err.println("Error executing wsgen. No SEI specified.");
        }

        return status;
    }

    /**
     * Entry point.
     *
     * The last argument should be colon-separated list of SEI classnames.
     * SEIs could be specified without package name provided the first one
     * is fully qualified.
     *
     * All other arguments should be valid wsgen argument or value of
     * such argument. -d and -classpath (-cp) arguments are processed
     * specially.
     */
    public static void main(String[] args) {
        if (args == null || args.length < 1) {
            System.exit(1);
        }

        // For example, "test1.A:B" yields test1.A and test1.B; see WSGenInvoker.getSeiList.
        String deplClass = args[args.length - 1]; // Expecting colon separated list of SEI classnames, e.g "test1.A:B"

        File stubDir = new File("."); // Default output directory is the current dir
        LinkedList options = new LinkedList();

        // The last argument is kept out of option scanning. -d and -cp/-classpath take a value
        // only when one comes before the SEI list; otherwise they are forwarded as plain options.
        for (int i = 0, length = args.length - 1; i < length; i++) {
            if ("-d".equals(args[i]) && i < (length - 1)) {
                stubDir = new File(args[++i]);
            } else if (("-cp".equals(args[i]) || "-classpath".equals(args[i])) && i < (length - 1)) {
                // The classpath option and its value are dropped, not forwarded to wsgen.
                i++; // ignore -classpath
            } else {
                options.add(args[i]);
            }
        }

        try {
            Collection deplClasses = WSGenInvoker.getSeiList(deplClass);
            WSGen wsGen = new WSGen();
            System.exit(wsGen.generate(deplClasses, stubDir, options,
                    System.out, System.err));
        } catch (Invoker.ArgumentException e) {
            System.err.println("WsGen failed with exception \n" + e.getMessage());
            System.exit(1);
        }
    }
}
