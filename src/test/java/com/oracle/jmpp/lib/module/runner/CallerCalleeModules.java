/*
 * Compiles two modules with the platform's Java compiler, each into its own exploded folder under
 * the given test directory. CalleeModule is built before CallerModule. Any compile error ends
 * setup with an AssertionError.
 */
package com.oracle.jmpp.lib.module.runner;

import java.nio.file.Path;
import javax.tools.ToolProvider;

/** Compiles CallerModule and CalleeModule from the project's sources into exploded modules in a test's folder. */
public final class CallerCalleeModules {
    /**
     * Relative path, so it resolves against the working directory the tests are started from.
     */
    private static final String SRC = "src/main/java/javasoft/sqe/jck/tests/vm/";

    public static void compile(Path testDir) {
        javac(testDir.resolve("CalleeModule"), SRC + "callee/module-info.java", SRC + "callee/CalleeClass.java");
        javac(testDir.resolve("CallerModule"), SRC + "caller/module-info.java", SRC + "caller/CallerClass.java");
    }

    private static void javac(Path out, String... files) {
        // Room for "-d" and the output folder ahead of the source files, so each module's classes
        // land in its own folder.
        String[] args = new String[files.length + 2];
        args[0] = "-d";
        args[1] = out.toString();
        System.arraycopy(files, 0, args, 2, files.length);
        // Null streams make javac use the standard streams; a nonzero result means at least one
        // file failed to compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new AssertionError("javac failed for " + out);
        }
    }
}
