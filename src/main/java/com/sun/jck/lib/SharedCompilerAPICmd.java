package com.sun.jck.lib;

import com.sun.javatest.Status;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;

/**
 * Tool used to compile java source files using CompilerAPI.
 *
 * <p>After decoding the arguments the compilation is run through
 * CompilerAPI, sharing one file manager per compiler class.
 */

@SuppressWarnings("unchecked")
public class SharedCompilerAPICmd extends CompilerAPICommand {

    /**
     * Hash entry that contains java file manager and a
     * file manager calls counter.
     */
    private static class HashEntry {

        JavaCompiler  compiler;

        StandardJavaFileManager manager;

        /**
         * Counts compilations done with this manager.
         */
        int counter = 0;

        public HashEntry(JavaCompiler compiler,
                StandardJavaFileManager manager) {
            this.compiler = compiler;
            this.manager = manager;
        }

        public String toString() {
            return "compiler=" + compiler.getClass()
                    + ",manager=" + manager.toString()
                    + ",counter=" + counter;
        }
    }

    /**
     * This value is used to close java file manager after the given
     * number of compilations. The value -1 means the file manager is
     * not closed because of the count.
     */
    private int threshold = -1;

    /**
     * Hash that keeps track of current file manager FileManager and count
     * of compile method calls for each compiler.
     */
    private static Map<Class, HashEntry> compilers =
            Collections.synchronizedMap(
                new HashMap<Class, HashEntry>());

    /**
     * {@inheritDoc}
     */
    @Override
    public Status run(String[] argv, PrintWriter out, PrintWriter err) {
        try {
            decodeAllArgs(argv);
            if (outDir != null) {
                new File(outDir).mkdirs();
            }

            return (doCompile(err) ?
                COMPILATION_PASSED : COMPILATION_FAILED);

        } catch (Throwable e) {
            e.printStackTrace(err);
            return Status.error(e.toString());
        }
    }


    /**
     * Compiles using the file manager shared for the compiler's class,
     * creating it on first use.
     *
     * @throws IOException is case of problems with file manager.
     */
    protected boolean doCompile(PrintWriter out) throws IOException {
        JavaCompiler compiler = getCompiler();

        // The lookup and the creation are one call on the synchronized map, so threads that
        // compile at the same time share one manager.
        HashEntry  entry = compilers.computeIfAbsent(compiler.getClass(),
                c -> new HashEntry(compiler, compiler.getStandardFileManager(null, null, null)));

        boolean result = doCompile(entry.compiler, entry.manager, out);
        // Counted after compiling, so a compile that throws IOException does not advance the
        // counter.
        count(entry);

        return result;
    }


    /**
     * Read command line options.
     */
    protected int decodeArg(String[] argv, int i) {
        // Consumes the value as well as the flag; a non-numeric value throws
        // NumberFormatException.
        if (argv[i].equals("-Xthreshold") && (i + 1 < argv.length)) {
            threshold = Integer.valueOf(argv[i + 1]);
            return 2;
        }

        return super.decodeArg(argv, i);
    }


    /**
     * Increase counter and close java file manager
     * if counter reached the threshold.
     * The file manager is also closed when a module source path is set.
     */
    private void count(HashEntry entry) throws IOException {
        // A module source path forces closing every time.
        if ((threshold!=-1 && ++entry.counter >= threshold)
            || isModuleSourcePathSet()) {

            try {
                entry.manager.close();
            } finally {
                // The entry is dropped even if close fails, so the next compile builds a fresh
                // manager.
                compilers.remove(entry.compiler.getClass());
            }
            System.out.println("The File Manager has been closed!");
        }
    }
}
