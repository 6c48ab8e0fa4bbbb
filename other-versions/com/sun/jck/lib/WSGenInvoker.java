/*
 * Parses a -class, -sei and -d command line and runs the named generator class, which must
 * implement WSGenTool, on the SEIs listed in the -sei value. processArguments runs after the base
 * parsing, pulls out those options and keeps the remaining ones in args. invoke then creates the
 * class by name and passes the SEI list, the output directory and the remaining args to its
 * generate method. getSeiList is also used by WSGen.main to expand a colon-separated SEI list.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

public class WSGenInvoker extends Invoker
{
    protected String className;
    protected String sei;
    protected File wsdlLocation;

    public static void main(String[] args) {
        int code;
        try {
            WSGenInvoker invoker = new WSGenInvoker(args);
            code = invoker.execute(System.out, System.err);
        } catch (Invoker.ArgumentException e) {
            code = -1;
        } catch (Invoker.InvokeException e) {
            e.printStackTrace(System.err);
            code = -1;
        }
        System.exit(code);
    }

    public WSGenInvoker(String[] argv) {
        super(argv);
    }

    public WSGenInvoker(Arguments args) {
        super(args);
    }

    public void processArguments()
        throws Invoker.ArgumentException
    {
        super.processArguments();
        // Each required option is read and then removed together with its value, so only the other
        // options reach the generator.
        if (args.contains("-class")) {
            className = args.getValue("-class");
        }
        if (className == null) {
            throw new Invoker.ArgumentException("No class name specified after the option '-class'.");
        }
        args.removeArgs("-class", 2);

        if (args.contains("-sei")) {
            sei = args.getValue("-sei");
        }
        if (sei == null) {
            throw new Invoker.ArgumentException("No class name specified after the option '-sei'.");
        }
        args.removeArgs("-sei", 2);

        // outDir comes from the base class rather than from args here; without it the call fails,
        // and its value also becomes wsdlLocation.
        if (outDir == null) {
            throw new Invoker.ArgumentException("No '-d <path>' option supplied.");
        }
        wsdlLocation = outDir;
        args.removeArgs("-d", 2);

        args.setArgs(args.getTail("-", false));
    }

    public int invoke(PrintStream err, PrintStream out)
        throws Invoker.InvokeException
    {
        Object o;
        try {
            Class rpcClass = Class.forName(className);
            // The class is created through its no-argument constructor and cast to WSGenTool; each
            // reflective failure below becomes an InvokeException that names the class or the
            // cause.
            WSGenTool gen = WSGenTool.class.cast(rpcClass.newInstance());
            o = gen.generate(getSeiList(sei),
                            outDir,
                            args,
                            err,
                            out);

            if (o instanceof Integer) {
                int rc = ((Integer)o).intValue();
                // Every nonzero generator code is reported as -1.
                return (rc == 0) ? 0 : -1;
            } else {
                throw new Invoker.InvokeException("Unexpected return value " +
                                                  "from generator: " + o);
            }

        } catch (ClassNotFoundException e) {
            throw new Invoker.InvokeException("Can't load the class: " +
                                              className);
        } catch (ClassCastException e) {
            throw new Invoker.InvokeException("The " + className + " class " +
                                              "does not implement interface " +
                                              "com.sun.jck.lib.WSGenTool");
        } catch (IllegalAccessException e) {
            throw new Invoker.InvokeException("The class or its nullary " +
                                              "constructor is not accessible: " +
                                              e.toString());
        } catch (InstantiationException e) {
            throw new Invoker.InvokeException("Can't instantiate the class: " +
                                              className);
        } catch (IllegalArgumentException e) {
            throw new Invoker.InvokeException("Generator threw exception: " +
                                              e.getMessage());
        } catch (Invoker.ArgumentException e) {
            // getSeiList can reject the -sei value during invoke, and that rejection is reported
            // here as an invocation failure.
            throw new Invoker.InvokeException("Argument parser threw " +
                                              "exception: " +
                                              e.getMessage());
        }
    }

    /**
     * Expands a colon-separated SEI list: the first entry must contain a dot, and later entries
     * without a dot get its package prefix; for example, a.b.Foo:Bar:c.Baz gives a.b.Foo, a.b.Bar
     * and c.Baz, while Foo:Bar throws ArgumentException.
     */
    public static Collection<String> getSeiList(String arg)
        throws Invoker.ArgumentException
    {
        ArrayList<String> a = new ArrayList<String>();
        String fields[] = arg.split(":");
        a.add(fields[0]);
        String packageName = "";
        int index = fields[0].lastIndexOf('.');
        if (index < 0) {
            throw new Invoker.ArgumentException( "SEI is not fully qualified " +
                                                 "in the argument string: " +
                                                 arg);
        } else {
            // The trailing dot is kept, so a.b.Foo gives the prefix a.b. and a bare name can
            // simply be appended to it.
            packageName = fields[0].substring(0, index + 1);
        }
        for (int i = 1; i < fields.length; ++i) {
            if (fields[i].lastIndexOf('.') < 0) {
                fields[i] = packageName + fields[i];
            }
            a.add(fields[i]);
        }
        return a;
    }
}
