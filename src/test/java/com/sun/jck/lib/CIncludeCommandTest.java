/*
 * Checks that CIncludeCommand records a C source's path, taken from the "tests/" part onward, in a
 * file under out/<type>. It reads the type from the Binary line of the HTML page at the given URL.
 * With no Binary line it falls back to the source's folder. The command is run both through the
 * example host and directly.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CIncludeCommandTest {
    @TempDir
    Path dir;

    private String url(String name, String text) throws Exception {
        return "file://" + Files.writeString(dir.resolve(name), text) + "#id";
    }

    /**
     * Joins the contents of every file in out/sub in name order, so the asserts see all recorded
     * paths as one string.
     */
    private String written(String sub) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Path p : Files.list(dir.resolve("out").resolve(sub)).sorted().toList()) {
            sb.append(Files.readString(p));
        }
        return sb.toString();
    }

    @Test
    void hostRegistersIncludeUnderBinaryLine() throws Exception {
        Jvm host = Jvm.run("example/Host.java", "command", CIncludeCommand.class.getName(),
                "/s/tests/vm/jni/a/a.c", url("a.html", "Title: a\nBinary:(jckatr)\n"), dir + "/out");
        // This exit code goes with the "STATUS: Passed" line checked next.
        assertEquals(95, host.exit, host.toString());
        assertTrue(host.out.contains("STATUS: Passed. ok"), host.out);
        // "Binary:(jckatr)" names the output folder jckatr; the path recorded starts at "tests/".
        assertEquals("tests/vm/jni/a/a.c\n", written("jckatr"));
    }

    private boolean run(String source, String url) {
        PrintWriter w = new PrintWriter(Writer.nullWriter());
        return new CIncludeCommand().run(new String[] {"/s/tests/" + source, url, dir + "/out"}, w, w).isPassed();
    }

    @Test
    void typeFromBinaryLineOrSourcePath() throws Exception {
        String none = url("none.html", "Title: n\n");
        // Without a Binary line, a vm/jvmti source goes under jckjvmti and an api source under
        // jckjni, as asserted below.
        assertTrue(run("vm/jvmti/x/t.c", none) && run("api/y/t.c", none));
        assertTrue(run("vm/w/t.c", url("other.html", "Binary: first\nBinary:mine\n")));
        assertEquals("tests/vm/jvmti/x/t.c\n", written("jckjvmti"));
        assertEquals("tests/api/y/t.c\n", written("jckjni"));
        // With two Binary lines, the entry is stored under "Binary:mine", not under "first".
        assertEquals("tests/vm/w/t.c\n", written("Binary:mine"));
        // A page that does not exist makes the command fail.
        assertFalse(run("api/t.c", "file:" + dir + "/missing.html"));
    }
}
