/*
 * Runs modFormat00701m001Runner through Jvm.run with -testSuiteModulesDir pointing at a temporary
 * directory. The first test fills its modFormat00701m001 subdirectory with
 * CallerCalleeModules.compile; the second leaves that subdirectory empty.
 */
package javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00701m001;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.jmpp.lib.module.runner.CallerCalleeModules;
import com.sun.jck.lib.Jvm;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class modFormat00701m001RunnerTest {
    private static final String RUNNER = modFormat00701m001Runner.class.getName();

    @Test
    void tracesCallerToCallee(@TempDir Path dir) throws Exception {
        CallerCalleeModules.compile(dir.resolve("modFormat00701m001"));
        Jvm r = Jvm.run(RUNNER, "-testSuiteModulesDir", dir.toString());
        assertEquals(95, r.exit, r.toString());
        // The output traces the call from the runner's unnamed module, through CallerClass.run in
        // CallerModule, to CalleeClass in CalleeModule.
        assertTrue(r.out.contains("[UnnamedModule]::" + RUNNER + "\n----->\n  [CallerModule]::javasoft.sqe.jck.tests.vm.caller.CallerClass"
                + " static void run(String[] args)\n-->\n  [CalleeModule]::javasoft.sqe.jck.tests.vm.callee.CalleeClass"), r.toString());
    }

    @Test
    void missingModulesFail(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("modFormat00701m001"));
        Jvm r = Jvm.run(RUNNER, "-testSuiteModulesDir", dir.toString());
        // 97 is the exit code of a failed status, and the output is only the exception message
        // naming CallerModule.
        assertEquals(97, r.exit, r.toString());
        assertEquals("Exception: Module \"CallerModule\" not found.", r.out.strip());
    }
}
