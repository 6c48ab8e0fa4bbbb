/*
 * Runs BuildCompilerAPICmd so that it starts a separate java process running SharedCompilerAPICmd,
 * then checks three things. A second request for the same source, spelled with "./", gives the
 * first result without compiling again. A broken source fails with the reason "Compilation
 * failed". The compiler's diagnostic reaches the error writer.
 */
package com.sun.jck.lib;

import com.sun.javatest.Status;
import com.sun.jck.lib.multijvm.group.ExecCmdTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildCompilerAPICmdTest {
    private final StringWriter err = new StringWriter();

    private Status compile(Path dir, String file, String sourceUri) {
        // The -M markers split the arguments into task, command, test and test-source parts; the
        // test source URI is what identifies repeated compilations.
        String[] args = {"-timeout", "10", "-MTASK_", "-MCMD_", System.getProperty("java.home") + "/bin/java",
                "-cp", Jvm.CLASS_PATH, "-MTEST_", "com.sun.jck.lib.SharedCompilerAPICmd", "-d", dir + "/out",
                dir + "/" + file, "-MTESTSOURCE_", sourceUri};
        // The error buffer is cleared so each call's stderr is checked on its own.
        err.getBuffer().setLength(0);
        // Normal output is discarded; the error writer autoflushes so nothing is lost before the
        // asserts read it.
        return new BuildCompilerAPICmd().run(args, new PrintWriter(new StringWriter()), new PrintWriter(err, true));
    }

    @Test
    void compilesOncePerSourcesAndFailsWithReason(@TempDir Path dir) throws Exception {
        // Skips the test when no loopback host is usable for the separate process.
        ExecCmdTest.assumeLoopbackHost();
        Files.writeString(dir.resolve("B.java"), "class B {}");
        assertTrue(compile(dir, "B.java", dir.toFile().toURI() + "B.java").isPassed(), err.toString());
        // Deleting the class makes a second compile visible: it would write the class again.
        Files.delete(dir.resolve("out/B.class"));
        // the same source, spelled otherwise: the first result, no compile
        Status again = compile(dir, "B.java", dir.toFile().toURI() + "./B.java");
        assertEquals("Passed. Compilation successful", again.toString());
        assertFalse(Files.exists(dir.resolve("out/B.class")));
        // The error output must not contain "agent ID".
        assertFalse(err.toString().contains("agent ID"), err.toString());

        Files.writeString(dir.resolve("C.java"), "class C { int x = ; }");
        Status failed = compile(dir, "C.java", dir.toFile().toURI() + "C.java");
        assertTrue(failed.isFailed(), failed + "\n" + err);
        assertEquals("Compilation failed", failed.getReason());
        // The javac diagnostic for "int x = ;" is forwarded to the error writer.
        assertTrue(err.toString().contains("illegal start of expression"), err.toString());
    }
}
