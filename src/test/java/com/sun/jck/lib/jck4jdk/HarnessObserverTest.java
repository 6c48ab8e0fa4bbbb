/*
 * Runs HarnessObserver through example/Host.java in a separate JVM over a generated suite. It
 * checks the console output and the HTML reports written under the work directory. System
 * properties carrying HarnessObserver.PACKAGE as prefix set the work directory, the start time and
 * the verbosity.
 */
package com.sun.jck.lib.jck4jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jck.lib.Jvm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarnessObserverTest {
    /**
     * Prefix that turns a name into a -D option under the observer's package.
     */
    private static final String P = "-D" + HarnessObserver.PACKAGE + ".";

    @TempDir
    Path dir;

    /** A suite whose tests pass, fail and end in error, as many as asked for. */
    private String suite(int tests) throws Exception {
        Path root = Files.createDirectories(dir.resolve("suite"));
        Files.writeString(root.resolve("testsuite.html"), "");
        // Test p passes through NoActionCommand, f fails, and e ends in error because its execute
        // class does not exist. suite(n) uses the first n of them.
        String[] blocks = {"@id p\n@executeClass " + NoActionCommand.class.getName(),
                "@id f\n@executeClass com.sun.jck.lib.ExecJCKTestSameJVMCmd", "@id e\n@executeClass no.such.Cmd"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tests; i++) {
            sb.append("/* @test\n").append(blocks[i]).append(" */\n");
        }
        Files.writeString(root.resolve("T.java"), sb);
        return root.toString();
    }

    private Jvm observe(String suite, String... props) throws Exception {
        // Two fixed properties, the caller's properties, then four launcher arguments: 2 + 4 = 6
        // extra slots.
        String[] args = new String[props.length + 6];
        args[0] = P + "workdir=" + dir.resolve("work");
        // 3,725,000 ms is 1 h 2 min 5 s, so the duration in results.html starts with 1:02.
        args[1] = P + "start=" + (System.currentTimeMillis() - 3_725_000);
        System.arraycopy(props, 0, args, 2, props.length);
        // The source file launcher runs Host with the "observe" action, the observer class and the
        // suite root.
        System.arraycopy(new String[] {"example/Host.java", "observe", HarnessObserver.class.getName(), suite},
                0, args, props.length + 2, 4);
        Jvm r = Jvm.run(args);
        assertEquals(0, r.exit, r::toString);
        return r;
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve("work").resolve(name));
    }

    @Test
    void hostRunListsEachTestOnItsPageAndSumsThem() throws Exception {
        Jvm r = observe(suite(3), P + "verbose=true");
        // With verbose=true alone, one "Status: test name" line is printed per test, in suite
        // order.
        assertEquals("Passed: T.java#p\nFailed: T.java#f\nError: T.java#e\n", r.out, r::toString);
        assertTrue(read("jtReport/passed.html").contains("<a href=\"../T_p.jtr\">T.java#p</a>: Passed."));
        assertTrue(read("jtReport/failed.html").contains("T.java#f</a>: Failed. No executeClass specified"));
        assertTrue(read("jtReport/error.html").contains("T.java#e</a>: Error. cannot run no.such.Cmd"));
        String results = read("results.html");
        // Duration is shown as h:mm:ss; the seconds may have moved on by the time the report is
        // written.
        assertTrue(results.matches("(?s).*<td>Duration</td><td>1:02:\\d\\d</td>.*"), results);
        for (String page : new String[] {"passed", "failed", "error"}) {
            assertTrue(results.contains("<a href=\"jtReport/" + page + ".html\">"), results);
        }
        assertTrue(results.contains("<td>Total</td><td>3</td>"), results);
    }

    @Test
    void consoleFollowsTheVerboseProperties() throws Exception {
        Jvm r = observe(suite(2), P + "verbose=true", P + "verbose.non-pass=true", P + "verbose.jtr=true");
        // With verbose.non-pass, the passing test is not printed at all; verbose.jtr adds the
        // test, section and result lines.
        assertFalse(r.out.contains("T.java#p"), r::toString);
        assertTrue(r.out.contains("test: T.java#f\nsection: execute\n"), r::toString);
        assertTrue(r.out.contains("result: Failed. No executeClass specified\n"), r::toString);

        r = observe(suite(1), P + "verbose.non-pass=true");
        // verbose.non-pass without verbose prints nothing for a passing test, but its report pages
        // are still written.
        assertEquals("", r.out);
        assertTrue(read("jtReport/passed.html").contains("T.java#p"));
        assertFalse(read("results.html").contains("Failed"));
    }
}
