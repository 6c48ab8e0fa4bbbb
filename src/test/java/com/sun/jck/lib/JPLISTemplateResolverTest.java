/*
 * Checks how the JPLIS template resolvers turn a test description's agent parameter into JVM agent
 * options, using an environment whose testURL points at the test's file. The expected strings show
 * the jar resolved under /x/lib and the suite root URL placed before any agent options. Faults are
 * expected for a blank testURL and for blank parameters.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;
import java.io.File;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JPLISTemplateResolverTest {
    private final File root = new File("/x/jck/tests");
    /**
     * The test file vm/a/A.html under the root is the path that gets cut from the testURL to leave
     * the suite root.
     */
    private final TestDescription td = new TestDescription(root, new File(root, "vm/a/A.html"), Map.of("id", "A"));

    private static TestEnvironment env(String url) {
        return new TestEnvironment(Map.of("testURL", url));
    }

    @Test
    void resolvesAgentJarAndOptions() throws Exception {
        TestEnvironment env = env("file:/x/jck/tests/vm/a/A.html#A");
        // Each newline-separated line gives one agent. "file:/x/jck/tests/vm/a/A.html#A" minus
        // "vm/a/A.html#A" leaves "file:/x/jck/tests/", and ",k=v" follows it. The third token
        // "extra" is absent from the result.
        assertArrayEquals(new String[] {"-javaagent:/x/lib/agent.jar=file:/x/jck/tests/,k=v", "-javaagent:/x/lib/b.jar=file:/x/jck/tests/"},
                new JPLISTemplateResolver().createCmdStrs("agent.jar  k=v extra\nb.jar", env, td));
        assertEquals("/x/lib/agent.jar\u0085file:/x/jck/tests/,k=v", new JPLISLivePhaseTemplateResolver().resolveParameter("agent.jar k=v", env, td));
        // a test URL that does not hold the test's path is kept whole
        assertEquals("-javaagent:/x/lib/a.jar=elsewhere", new JPLISTemplateResolver().resolveParameter("a.jar", env("elsewhere"), td));

        // A testURL holding only a space is reported as empty.
        ResolveFault f = assertThrows(ResolveFault.class, () -> new JPLISTemplateResolver().resolveParameter("a.jar", env(" "), td));
        assertEquals("Empty environment variable testURL", f.getMessage());
        // A parameter string of only spaces names no jar and is rejected.
        f = assertThrows(ResolveFault.class, () -> new JPLISTemplateResolver().resolveParameter("  ", env, td));
        assertEquals("Invalid parameters are specified in test description table", f.getMessage());
    }
}
