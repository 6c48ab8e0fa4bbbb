package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Java wrapper for the wsimport tool (com.sun.tools.ws.WsImport or
 * com.sun.tools.internal.ws.WsImport), invoked through reflection.
 */
public class WSImport extends MultiInstanceTool implements WSImportTool {

    /**
     * Candidate wsimport class names, passed to getToolClass in this order.
     */
    private final String[] WSImportClasses = new String[]{
        "com.sun.tools.ws.WsImport",
        "com.sun.tools.internal.ws.WsImport"
    };

    /**
     * Compiles and generates java source files for local artifact generation from a
     * WSDL file.
     *
     * @param wsdlFiles List of wsdl files
     * @param bindingFiles binding configuration files
     * @param destinationDir Output directory for generated classes and
     *            resources
     * @param options Options to be passed to the wsimport tool
     * @param out  PrintStream where to redirect output from the wsimport tool
     * @param err  PrintStream where to redirect error from the wsimport tool
     *
     * @return 0 on success and 1 on failure.
     */
    @Override
    public int compile(String[] wsdlFiles, String[] bindingFiles, File destinationDir,
            String[] options, PrintStream out, PrintStream err) {
        LinkedList args = new LinkedList();

        // build args list
        args.add("-d");
        args.add(destinationDir.getAbsolutePath());

        if (bindingFiles != null) {
            for (String bind : bindingFiles) {
                if (bind != null) {
                    if (bind.length() > 0) {
                        args.add("-b");
                        args.add(bind);
                    }
                }
            }
        }

        if (options != null) {

            // Options follow the bindings in their original order, and null entries are dropped.
            for (String opt : options) {
                if (opt != null) {
                    args.add(opt);
                }
            }
        }

        // add WSDL to be compiled at the command's tail
        if (wsdlFiles != null && wsdlFiles.length != 0) {
            if (wsdlFiles != null) {
                // If every entry is null, no WSDL argument is added and the tool still runs.
                for (String wsdlFile : wsdlFiles) {
                    if (wsdlFile != null) {
                        args.add(wsdlFile);
                        break; // only the first non-null WSDL is passed
                    }
                }
            }

            // Capture StdOut/StdErr from WsImport
            PrintStream soStream = System.out;
            // doMain writes to the standard streams, so they are redirected process-wide. The
            // finally block restores them, including after the early return on success.
            PrintStream seStream = System.err;
            System.setOut(out);
            System.setErr(err);

            Method m = null;
            try {
                // invoke the WsImport#doMain method using reflection
                Class classWsImport = getToolClass(WSImportClasses); // throwing exception when no class found
                m = classWsImport.getMethod("doMain", String[].class);

                out.println(classWsImport.getCanonicalName() + " started with args:");
                for (String s : (LinkedList<String>)args) {
                    out.print(s);
                    out.print(" ");
                }
                out.println();

                // The array is wrapped in an Object[] so it reaches doMain as its single String[]
                // parameter instead of being spread as varargs.
                Integer status = (Integer) m.invoke(null,
                        new Object[]{args.toArray(new String[args.size()])});

                // Only a zero status returns directly. A non-zero status, a missing tool class or
                // any exception falls through to return 1.
                if (status.intValue() != 0) {
                    err.println("WsImport returned " + status + ".");
                } else {
                    return status.intValue();
                }
            } catch (Exception e) {
                err.println("Error executing WsImport.");
                e.printStackTrace(err);
            } finally {
                System.setOut(soStream);
                System.setErr(seStream);
            }
        } else {
            err.println("Error executing wsimport. No wsdl file(s) specified.");
        }

        return 1;
    }

    /**
     * Main for command-line client creation tool usage.
     *
     * @param args Command line arguments for wsimport
     */
    public static void main(String[] args) {

        LinkedList bindings = new LinkedList();
        LinkedList options = new LinkedList();
        File destinationDir = new File(".");
        String[] wsdlFiles = null;

        if (args == null || args.length == 0) {
            System.exit(1);
        }

        int itemsCount = args.length - 1;
        
        // The last argument is always taken as the single WSDL file and is never scanned as an
        // option.
        wsdlFiles = new String[]{args[itemsCount]};

        for (int i=0; i<itemsCount; i++) {
            // -b and -d take the next argument only if it is not the WSDL; otherwise the flag is
            // forwarded as a plain option.
            if ("-b".equals(args[i]) && i < itemsCount-1) {
                bindings.add(args[++i]);
            } else if ("-d".equals(args[i]) && i < itemsCount-1) {
                destinationDir = new File(args[++i]);
            } else {
                options.add(args[i]);
            }
        }

        String[] bindingFiles =
                (String[]) bindings.toArray(new String[bindings.size()]);

        String[] wsimportOptions =
                (String[]) options.toArray(new String[options.size()]);

        WSImport wsimport = new WSImport();

        System.exit(wsimport.compile(wsdlFiles, bindingFiles, destinationDir, 
                wsimportOptions, System.out, System.err));
    }
}
