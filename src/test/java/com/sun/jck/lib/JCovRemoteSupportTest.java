/*
 * Runs ExecCmd in a separate JVM so that it starts a java process with the JCov agent jar from
 * target and an empty test command. The debug log must show the agent options with the port that
 * was added. It must show a save answered from that port and autosave turned off. The coverage
 * data file must then name the wrapper's main class.
 */
package com.sun.jck.lib;

import com.sun.jck.lib.multijvm.group.ExecCmdTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JCovRemoteSupportTest {

    @Test
    void savesCoverageWhenAgentCloses(@TempDir Path dir) throws Exception {
        // Skips when no loopback host is usable for the agent's connection.
        ExecCmdTest.assumeLoopbackHost();
        // Exactly one coverage agent jar must have been built in target.
        File[] jars = new File("target").listFiles((d, n) -> n.endsWith("-coverage-agent.jar"));
        assertEquals(1, jars.length);
        Path data = dir.resolve("cov.txt");
        Jvm r = Jvm.run("-Djck.jcovsupport.debug=true", "com.sun.jck.lib.multijvm.group.ExecCmd", "-timeout", "10",
                "-MTASK_", "-MCMD_", System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + jars[0].getAbsolutePath() + "=file=" + data, "-cp", Jvm.CLASS_PATH,
                "-MTEST_", "com.sun.jck.lib.jck4jdk.NoActionCommand");
        assertEquals(95, r.exit, r.toString());
        // The port that JCov support added to the agent options, read from its debug log.
        Matcher m = Pattern.compile("Adjusted for JCov: .*=file=[^,]*,port=(\\d+),").matcher(r.out);
        assertTrue(m.find(), r.toString());
        // The save answer must come from the same port found above.
        assertTrue(r.out.contains("Recieved 'saved' from save from " + m.group(1)), r.toString());
        assertTrue(r.out.contains("Recieved 'autosave disabled' from exitWithoutSave"), r.toString());
        // The data file holds the ActiveMain class, so coverage was written for the process that
        // ran the test.
        assertTrue(Files.readAllLines(data).contains("com.sun.jck.lib.multijvm.group.wrapper.ActiveMain"));
    }
}
