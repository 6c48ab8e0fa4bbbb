/*
 * Runs javac through the compiler API and turns the result into PASSED or FAILED. It is usable as
 * a command-line program or through the inherited execute path.
 */
package com.sun.jck.lib;

import com.sun.javatest.Status;

import java.io.PrintStream;
import java.io.PrintWriter;

public class JavacApiInvoker extends JavacInvoker {
    
    public static void main(String[] args) {
        int rc;
        try {
            JavacApiInvoker invoker = new JavacApiInvoker(args);
            rc = invoker.execute(System.out, System.err);
        } catch (Invoker.ArgumentException e) {
            // Bad arguments give -1 with no stack trace; invoke failures print one first.
            rc = -1;
        } catch (InvokeException e) {
            e.printStackTrace(System.err);
            rc = -1;
        }
        // The execute return code becomes the process exit status.
        System.exit(rc);
    }
    
    public JavacApiInvoker(String[] args) {
        super(args);
    }
    
    public JavacApiInvoker(Arguments args) {
        super(args);
    }
    
    @Override
    public int invoke(PrintStream out, PrintStream err) throws InvokeException {
        SharedCompilerAPICmd comp = new SharedCompilerAPICmd();
        // Both writers flush automatically, so compiler output reaches the given streams as it is
        // written. Any status other than passed, including an error, maps to FAILED.
        Status r = comp.run(args.getArgs(), new PrintWriter(out, true), new PrintWriter(err, true));
        if (r.isPassed()) {
            return PASSED;
        } else {
            return FAILED;
        }
    }
}
