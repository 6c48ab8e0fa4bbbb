package com.sun.jck.lib;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Invoker that runs the SchemaCompilerTool implementation named by the -class option.
 */
public class SchemaCompilerInvoker extends Invoker {

    protected String className;
    protected String pkgName;
    protected String[] schemas;

    public SchemaCompilerInvoker(Arguments args) {
        super(args);
    }

    /*
     * Examine and process arguments.
     *
     * Expecting next sequence of args:
     * -class <genclass> -p <package> -d <destination> <schema files> [options]
     */
    @Override
    public void processArguments() throws ArgumentException {
        super.processArguments();

        // Without -class, className stays null and the check below raises the error.
        if (args.contains("-class")) {
            className = args.getValue("-class");
        }
        if (className == null) {
            throw new ArgumentException("No class name specified after the option '-class'.");
        }
        // -class and -p are consumed here and must not be passed on among the tool options.
        args.removeArgs("-class", 2);

        if (args.contains("-p")) {
            pkgName = args.getValue("-p");
        }
        if (pkgName == null) {
            throw new ArgumentException("No package name specified after the option '-p'.");
        }
        args.removeArgs("-p", 2);

        // The -d value is not read here; invoke passes outDir to the tool instead.
        args.removeArgs("-d", 2);

        // The schema files come before the first remaining option; the options go to the tool.
        String[] rest = args.getArgs();
        String[] options = args.getTail("-", false);
        // Example: rest [a.xsd, b.xsd, -nv] with options [-nv] gives schemas [a.xsd, b.xsd].
        schemas = Arrays.copyOf(rest, rest.length - options.length);
        args.setArgs(options);
    }

    /**
     * Invokes the schema compiler.
     *
     * @return 0 on success and -1 on failure.
     */
    @Override
    public int invoke(PrintStream out, PrintStream err) throws InvokeException {
        try {
            Class genClass = Class.forName(className);
            // The class needs an accessible no-argument constructor. A class that does not
            // implement SchemaCompilerTool fails in cast and is reported below.
            SchemaCompilerTool tool = SchemaCompilerTool.class.cast(genClass.newInstance());
            int result = tool.compile(schemas, pkgName, outDir, args.getArgs(), out, err);
            // Any nonzero result from the tool maps to FAILED.
            return result == 0 ? PASSED : FAILED;
        } catch (ClassNotFoundException e) {
            throw new InvokeException("Can't load the class: " + className);
        } catch (ClassCastException e) {
            throw new InvokeException("The " + className + " class does not implement interface com.sun.jck.lib.SchemaCompilerTool");
        } catch (IllegalAccessException e) {
            throw new InvokeException("The class or its nullary constructor is not accessible: " + e.toString());
        } catch (InstantiationException e) {
            throw new InvokeException("Can't instantiate the class: " + className);
        }
    }
}
