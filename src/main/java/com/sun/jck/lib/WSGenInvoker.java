package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Invoker that runs the WSGenTool implementation named by the -class option.
 */
public class WSGenInvoker extends Invoker {

    protected String className;
    protected String sei;
    protected File wsdlLocation;

    /**
     * Stand-alone invocation.
     * Can be used in cases when JCK is not directly available.
     *
     * @param args Arguments to be passed to WSGen
     */
    public static void main(String args[]) {
        int ret = -1;
        try {
            WSGenInvoker invoker = new WSGenInvoker(args);
            ret = invoker.execute(System.out, System.err);
        } catch (Invoker.ArgumentException e) {
            ret = -1;
        } catch (Invoker.InvokeException e) {
            e.printStackTrace(System.err);
            ret = -1;
        }
        System.exit(ret);
    }

    /**
     * Public constructor for use when running JCK.
     * Hands off arguments to Invoker constructor.
     *
     * @param args Arguments to be passed to WSGen
     */
    public WSGenInvoker(String args[]) {
        super(args);
    }

    /**
     * Public constructor for use when running JCK.
     * Hands off arguments to Invoker constructor.
     *
     * @param args Arguments to be passed to WSGen
     */
    public WSGenInvoker(Arguments args) {
        super(args);
    }

    /*
     * Examine and process arguments.
     *
     * Expecting next sequence of args:
     * -class <genclass> -sei <sei> -d <destination>
     */
    @Override
    public void processArguments() throws ArgumentException {

        // The superclass parses the common options first; outDir, checked below, is inherited from
        // it.
        super.processArguments();

        if (args.contains("-class")) {
            className = args.getValue("-class");
        }
        if (className == null) {
            throw new ArgumentException("No class name specified after the option '-class'.");
        }
        // Each recognized option is removed together with its value, so only the leftover
        // arguments reach the generator.
        args.removeArgs("-class", 2);

        if (args.contains("-sei")) {
            sei = args.getValue("-sei");
        }
        if (sei == null) {
            throw new ArgumentException("No class name specified after the option '-sei'.");
        }
        args.removeArgs("-sei", 2);

        if (outDir == null) {
            throw new ArgumentException("No '-d <path>' option supplied.");
        }
        wsdlLocation = outDir;
        args.removeArgs("-d", 2);

        // The remaining arguments are later passed to generate as the wsgen options.
        args.setArgs(args.getTail("-", false));
    }

    /**
     * Invokes the wsgen tool.
     *
     * @param out  PrintStream where to redirect output from the wsgen tool
     * @param err  PrintStream where to redirect error from the wsgen tool
     *
     * @return 0 on success and -1 on failure.
     */
    @Override
    public int invoke(PrintStream out, PrintStream err) throws InvokeException {
        try {

            // The generator class is loaded by name and must have an accessible no-argument
            // constructor and implement WSGenTool. Each failure becomes an InvokeException.
            Class genClass = Class.forName(className);
            WSGenTool wsGen = WSGenTool.class.cast(genClass.newInstance());
            Object result = wsGen.generate(getSeiList(sei), outDir, args, out, err);

            if (result instanceof Integer) {
                // Any non-zero status from the tool becomes -1.
                return ((Integer) result).intValue() == 0 ? PASSED : FAILED;
            } else {
                throw new InvokeException("Unexpected return value from generator: " + result);
            }
        } catch (ClassNotFoundException e) {
            throw new InvokeException("Can't load the class: " + className);
        } catch (ClassCastException e) {
            throw new InvokeException("The " + className + " class does not implement interface com.sun.jck.lib.WSGenTool");
        } catch (IllegalAccessException e) {
            throw new InvokeException("The class or its nullary constructor is not accessible: " + e.toString());
        } catch (InstantiationException e) {
            throw new InvokeException("Can't instantiate the class: " + className);
        } catch (IllegalArgumentException e) {
            throw new InvokeException("Generator threw exception: " + e.getMessage());
        } catch (Invoker.ArgumentException e) {
            throw new InvokeException("Argument parser threw exception: " + e.getMessage());
        }
    }
    
    /**
     * Splits a colon-separated SEI list. Entries without a dot get the package of the first entry,
     * which must be fully qualified: "p.q.A:B:r.C" gives p.q.A, p.q.B, r.C.
     */
    public static Collection<String> getSeiList(String seiParam) throws ArgumentException {

        // Split sei param into separate ones
        Collection<String> deplClasses = new ArrayList<String>();
        // An empty string splits into one empty entry, which then fails the qualification check
        // below.
        String seiClasses[] = seiParam.split(":");

        // handle first classname, normalized within package assuming it is fully qualified
        deplClasses.add(seiClasses[0]);
        int pos = seiClasses[0].lastIndexOf('.');
        if (pos >= 0) {
            String pkg = seiClasses[0].substring(0, pos + 1);

            // normalize other classnames using package of the first class
            for (int i = 1; i < seiClasses.length; i++) {
                deplClasses.add(seiClasses[i].lastIndexOf('.') < 0 ? pkg + seiClasses[i] : seiClasses[i]);
            }
        } else {
            throw new ArgumentException("SEI is not fully qualified in the argument string: " + seiParam);
        }

        return deplClasses;
    }
}
