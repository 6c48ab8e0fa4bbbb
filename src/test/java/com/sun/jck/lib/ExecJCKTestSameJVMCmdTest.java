/*
 * Compiles small test classes and a module once, then runs ExecJCKTestSameJVMCmd on them. It
 * covers an old-style and a new-style Test, a class with a static run returning an exit code, and
 * a module main class. It also checks repeated runs and error statuses. The run helper gives the
 * status line and the log as one string, so each assert checks both.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Status;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecJCKTestSameJVMCmdTest {
    private static final String CMD = ExecJCKTestSameJVMCmd.class.getName();

    @TempDir
    static Path dir;
    /**
     * Folder with the compiled test classes, passed to the command by -loadDir.
     */
    static String classes;
    /**
     * Module path folder; module m is compiled into mods/m as an exploded module.
     */
    static String modules;

    @BeforeAll
    static void compile() throws Exception {
        classes = dir.resolve("classes").toString();
        modules = dir.resolve("mods").toString();
        // V2 uses the javasoft Test interface. V3 uses the com.sun one and keeps a static call
        // count, passing on calls 1 and 2 and failing from call 3. Simple returns its first
        // argument as an exit code.
        javac(classes, "-cp", Jvm.CLASS_PATH, source("t/V2.java", "package t; import java.io.PrintWriter;"
                + " public class V2 implements javasoft.sqe.javatest.Test { public javasoft.sqe.javatest.Status"
                + " run(String[] a, PrintWriter log, PrintWriter ref) { return javasoft.sqe.javatest.Status.passed(\"v2 \" + a[0]); } }"),
                source("t/V3.java", "package t; import java.io.PrintWriter; import com.sun.javatest.Status;"
                + " public class V3 implements com.sun.javatest.Test { static int calls; public Status"
                + " run(String[] a, PrintWriter log, PrintWriter ref) { return ++calls < 3 ? Status.passed(\"v3\") : Status.failed(\"v3\"); } }"),
                source("t/Simple.java", "package t; public class Simple { public static int run(String[] a, java.io.PrintStream out) {"
                + " return Integer.parseInt(a[0]); } }"));
        javac(modules + "/m", source("m/module-info.java", "module m { exports p; }"),
                source("m/p/ModTest.java", "package p; public class ModTest { public static int run(String[] a, java.io.PrintStream out) {"
                + " out.println(\"ModTest in \" + ModTest.class.getModule() + \" \" + a[0]); return 0; } }"));
    }

    private static String source(String name, String text) throws Exception {
        Path file = dir.resolve("src").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toString();
    }

    private static void javac(String out, String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "-d";
        all[1] = out;
        System.arraycopy(args, 0, all, 2, args.length);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, all));
    }

    /** Runs the command as the harness does, with the log captured, and gives its Status then the log. */
    private static String run(String... args) {
        // The command may replace the thread's context class loader; restoring it in finally keeps
        // later runs and tests on the original one.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        StringWriter log = new StringWriter();
        try {
            Status s = new ExecJCKTestSameJVMCmd().run(args, new PrintWriter(log, true), new PrintWriter(new StringWriter()));
            return s + "\n" + log;
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    @Test
    void runsFromHostAndMain() throws Exception {
        // Through the host the status line is printed; exit 95 goes with the Passed status.
        Jvm host = Jvm.run("example/Host.java", "command", CMD, "-loadDir", classes, "t.V2", "x");
        assertEquals(95, host.exit, host.toString());
        assertTrue(host.out.contains("STATUS: Passed. v2 x"), host.toString());
        // Run as main with --module, the class is loaded from module m and gets "-y" as its
        // argument.
        Jvm main = Jvm.run(CMD, "--module-path", modules, "--module", "m/p.ModTest", "-y");
        assertEquals(95, main.exit, main.toString());
        assertTrue(main.out.contains("ModTest in module m -y"), main.toString());
    }

    @Test
    void runsEachKindAndRepeats() {
        // An exit code of 2 gives a Failed status with no reason; 1 is reported as an unexpected
        // exit code.
        assertEquals("Failed.\n", run("-loadDir", classes, "t.Simple", "2"));
        assertEquals("Failed. Unexpected exit code: 1\n", run("-loadDir", classes, "t.Simple", "1"));
        // With -repeat, the first status comes first, then one indented status for each iteration.
        assertTrue(run("-loadDir", classes, "-repeat", "2", "t.V3").startsWith("Passed. v3\niteration: 1\n   Passed. v3\niteration: 2\n"));
        // V3's count starts at 0 again in this run, so iterations 1 and 2 pass and 3 fails. That
        // change of status type turns the run into an error naming repetition 3.
        assertTrue(run("-loadDir", classes, "-repeat", "3", "t.V3").startsWith("Error. Return status type changed at repetition: 3\n"));
        // With --add-modules the class is named without its module, yet it still runs inside
        // module m.
        assertEquals("Passed.\nModTest in module m z\n", run("--module-path", modules, "--add-modules", "m", "p.ModTest", "z"));
    }

    @Test
    void errors() {
        assertEquals("Failed. Can't load test: java.lang.ClassNotFoundException: t.Nope\n", run("-loadDir", classes, "t.Nope"));
        // A repetition count that is not a number, or is 0, gives an error before any test runs.
        assertEquals("Error. Unrecognized number of repetitions: x\n", run("-repeat", "x", "t.V2"));
        assertEquals("Error. Unexpected number of repetitions: 0\n", run("-repeat", "0", "t.V2"));
    }
}
