/*
 * Runs NoActionCommand through example/Host.java in a separate JVM and checks that it passes
 * whatever arguments it gets.
 */
package com.sun.jck.lib.jck4jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jck.lib.Jvm;
import org.junit.jupiter.api.Test;

class NoActionCommandTest {
    @Test
    void hostRunPasses() throws Exception {
        Jvm host = Jvm.run("example/Host.java", "command", NoActionCommand.class.getName(), "any", "args");
        // A pass shows up as exit code 95 together with the status line in the output.
        assertEquals(95, host.exit, host.toString());
        assertTrue(host.out.contains("STATUS: Passed. No action command"), host.out);
    }
}
