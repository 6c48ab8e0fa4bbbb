package com.sun.jck.lib.multijvm.group;

import com.sun.javatest.Status;
import com.sun.jck.lib.Jvm;
import com.sun.jck.lib.multijvm.group.util.Util;
import com.sun.jck.lib.multijvm.group.wrapper.Wrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class ExecCmdTest {
    /**
     * Agents run on the same JDK as the tests.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /** Agents connect to TaskManager.getHost(): the tests run only where that is loopback. */
    public static void assumeLoopbackHost() throws Exception {
        assumeTrue(InetAddress.getLocalHost().isLoopbackAddress(), "local host name is not loopback");
    }

    @Test
    void mainRunsCommandInAgent(@TempDir Path dir) throws Exception {
        assumeLoopbackHost();
        Files.writeString(dir.resolve("Hello.java"), "class Hello {}");
        // The markers split the arguments: task options follow -MTASK_, the agent's java command
        // follows -MCMD_, and the test class with its arguments follows -MTEST_.
        Jvm r = Jvm.run(ExecCmd.class.getName(), "-timeout", "10", "-MTASK_", "-MCMD_", JAVA, "-cp", Jvm.CLASS_PATH,
                "-MTEST_", "com.sun.jck.lib.SharedCompilerAPICmd", "-d", dir + "/out", dir + "/Hello.java");
        // The compiled class file shows the command really ran in the agent.
        assertEquals(95, r.exit, r.toString());
        assertTrue(r.out.contains("MultiJVM group agent ID: 1"), r.toString());
        assertTrue(Files.exists(dir.resolve("out/Hello.class")));
    }

    @Test
    void reusesAgentUpToGroupSizeAndClosesIdleAgent() throws Exception {
        assumeLoopbackHost();
        List<AgentTask> agents = new ArrayList<>();
        // Each agent created is recorded so the test can check reuse and closing.
        ExecCmd cmd = new ExecCmd() {
            @Override
            protected AgentTask createAgent(TaskManager manager, List<String> taskKey) {
                AgentTask t = super.createAgent(manager, taskKey);
                agents.add(t);
                return t;
            }
        };
        String[] args = {"-timeout", "3", "-MTASK_", "-groupSize", "2", "-MCMD_", JAVA, "-cp", Jvm.CLASS_PATH,
                "-MTEST_", "com.sun.jck.lib.jck4jdk.NoActionCommand"};
        for (int i = 1; i <= 3; i++) {
            StringWriter err = new StringWriter();
            Status s = cmd.run(args, new PrintWriter(new StringWriter()), new PrintWriter(err));
            assertTrue(s.isPassed(), s + "\n" + err);
            // the first two runs share an agent; it is closed after its second test
            AgentTask t = agents.get(agents.size() - 1);
            // The third run needs a new agent, because the first one has done its group of two.
            assertEquals(i < 3 ? 1 : 2, agents.size());
            assertTrue(err.toString().contains("MultiJVM group agent ID: " + t.getId()), err.toString());
            // Only the first agent is closed, and only after run 2. The agent of run 3 stays open.
            assertEquals(i == 2, t.isClosed());
        }
        // Once closed, the first agent's JVM must end on its own.
        assertTrue(agents.get(0).process.waitFor(10, TimeUnit.SECONDS));
        // the last agent is idle: closed after the manager's timeout, its JVM ends
        AgentTask last = agents.get(1);
        assertFalse(last.isClosed());
        // The 15 s wait leaves room over the 3 s timeout given in args.
        assertTrue(last.process.waitFor(15, TimeUnit.SECONDS));
        assertTrue(last.isClosed());
    }

    @Test
    void closeRules() {
        // By default only an error closes an agent. -closeIfFail and -keepIfError reverse both
        // rules, and a pass never closes it.
        TaskManager m = new TaskManager(List.of());
        AgentTask plain = new AgentTask(m, List.of());
        assertTrue(plain.needClose(Status.error("e")));
        assertFalse(plain.needClose(Status.failed("f")));
        assertFalse(plain.needClose(Status.passed("p")));
        AgentTask kept = new AgentTask(m, List.of("-closeIfFail", "-keepIfError", "-groupSize", "0"));
        assertTrue(kept.needClose(Status.failed("f")));
        assertFalse(kept.needClose(Status.error("e")));
        assertFalse(kept.needClose(Status.passed("p")));
    }

    /** Schedules a close and returns: the timer runs the close and then lets the JVM end. */
    public static class ScheduledClose {
        public static void main(String[] args) {
            // main returns at once, so endsByItself sees "closed" only if the timer still runs the
            // task before the JVM ends.
            Util.scheduleClose(() -> System.out.println("closed"), 100);
        }
    }

    /** An agent JVM whose command arrives while its idle close is due and the timer is still busy. */
    public static class CommandAtIdleTimeout {
        public static void main(String[] args) throws Exception {
            Wrapper wrapper = new Wrapper();
            Util.decodeAllArgs(List.of("-idleTimeout", "1", "-host", "localhost", "-port", "1", "-id", "1"), wrapper);
            // This first task holds the timer for 1000 ms, so the idle close falls due while the
            // timer is busy.
            Util.scheduleClose(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }, 0);
            wrapper.started(null);
            Thread.sleep(200);
            wrapper.execCommand(null, null, "Cmd", null, new String[0]);
            // Reaching this line gives exit code 1, so the test passes only if the close has
            // already ended the JVM with 0.
            System.exit(1);
        }
    }

    /** Runs one of the mains above in a JVM of its own; its output once it ended with 0 by itself, else null. */
    private static String endsByItself(Class<?> main, Path dir) throws Exception {
        File out = dir.resolve(main.getSimpleName() + ".txt").toFile();
        // target/test-classes is added so the nested mains are found. Errors go to the same output
        // file.
        Process p = new ProcessBuilder(JAVA, "-cp", Jvm.CLASS_PATH + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
                main.getName()).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // A JVM still running after 30 s counts as not ending by itself. The finally block
            // kills it, so no JVM outlives the test.
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 ? Files.readString(out.toPath()) : null;
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void timedClosesRunAndLetTheJvmEnd(@TempDir Path dir) throws Exception {
        assertEquals("closed\n", endsByItself(ScheduledClose.class, dir));
        // the close ends the agent JVM; it must not wait for the wrapper that waits for it
        assertNotNull(endsByItself(CommandAtIdleTimeout.class, dir));
    }
}
