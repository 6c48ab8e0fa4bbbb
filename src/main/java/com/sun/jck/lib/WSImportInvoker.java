package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;

/**
 * Invoker that runs the WSImportTool implementation named by the -class option.
 */
public class WSImportInvoker extends Invoker {

    protected String className;
    protected String[] wsdls;
    protected String[] xmls;
    protected File wsdlLocation;


    /**
     * Public constructor for use when running JCK.
     * Hands off arguments to Invoker constructor.
     *
     * @param args Arguments to be passed to WSImport
     */
    public WSImportInvoker(String args[]) {
        super(args);
    }


    /**
     * Public constructor for use when running JCK.
     * Hands off arguments to Invoker constructor.
     *
     * @param args Arguments to be passed to WSImport
     */
    public WSImportInvoker(Arguments args) {
        super(args);
    }

    /*
     * Examine and process arguments.
     *
     * Expecting next sequence of args:
     * -class <genclass> -wsdl <wsdl> -b <xmls> -d <destination>
     *
     */
    @Override
    public void processArguments() throws ArgumentException {
        // -class, -b, -wsdl and -d are all required. Each is removed with its value once read, so
        // only leftover options reach the tool.
        String xmlOption = null;
        String wsdlOption = null;

        super.processArguments();

        if (args.contains("-class")) {
            className = args.getValue("-class");
        }
        if (className == null) {
            throw new ArgumentException("No class name specified after the option '-class'.");
        }
        args.removeArgs("-class", 2);

        if (args.contains("-b")) {
            xmlOption = args.getValue("-b");
        }

        if (xmlOption == null) {
            throw new ArgumentException("No xml modifiers are specified after the option '-xmls'.");
        } else {
            args.removeArgs("-b", 2);
        }

        // Several binding files travel in one argument separated by U+0085; a value without that
        // character gives a one-element array.
        xmls = xmlOption.split("\u0085");


        if (args.contains("-wsdl")) {
            wsdlOption = args.getValue("-wsdl");
        }

        if (wsdlOption == null) {
            throw new ArgumentException("No wsdl specified after the option '-wsdl'.");
        } else {
            args.removeArgs("-wsdl", 2);
        }

        // WSDLs use the same separator, and WSImport.compile passes only the first non-null one to
        // the tool.
        wsdls = wsdlOption.split("\u0085");


        if (outDir == null) {
            throw new ArgumentException("No '-d <path>' option supplied.");
        }
        wsdlLocation = outDir;
        args.removeArgs("-d", 2);

        // The remaining arguments become the options that getArgs hands to the tool in invoke.
        args.setArgs(args.getTail("-", false));
    }

    /**
     * Invoke the wsimport tool.
     *
     * @param out  PrintStream where to redirect output from the wsimport tool
     * @param err  PrintStream where to redirect error output from the wsimport tool
     *
     * @return 0 on success and -1 on failure.
     */
    @Override
    public int invoke(PrintStream out, PrintStream err) throws InvokeException {
        try {
            Class genClass = Class.forName(className);
            // The named class must have an accessible no-argument constructor and implement
            // WSImportTool. It receives the split WSDL and binding arrays, and any non-zero result
            // maps to -1.
            Object result = WSImportTool.class.cast(genClass.newInstance()).compile(wsdls, xmls, outDir, args.getArgs(), out, err);

            if (result instanceof Integer) {
                return ((Integer) result).intValue() == 0 ? PASSED : FAILED;
            } else {
                throw new InvokeException("Unexpected return value from WSImport: " + result);
            }
        } catch (ClassNotFoundException e) {
            throw new InvokeException("Can't load the class: " + className);
        } catch (ClassCastException e) {
            throw new InvokeException("The " + className + " class does not implement interface com.sun.jck.lib.WSImportTool");
        } catch (IllegalAccessException e) {
            throw new InvokeException("The class or its nullary constructor is not accessible: " + e.toString());
        } catch (InstantiationException e) {
            throw new InvokeException("Can't instantiate the class: " + className);
        } catch (IllegalArgumentException e) {
            throw new InvokeException("WSImport threw exception: " + e.getMessage());
        }
    }
}
