/*
 * Drives ModuleAccessor through each of its stages: finding the module, loading the class, looking
 * up the method and invoking it. Each case sets an expected exception for one stage and checks the
 * log and the outcome. When the exception occurs, report gives the "caught" message. When the
 * stage passes instead, the log notes it and the call goes on to its result. All tests share the
 * modules compiled once into the static temp folder.
 */
package com.oracle.jmpp.lib.module.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.module.FindException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleAccessorTest {
    private static final String CALLER = "javasoft.sqe.jck.tests.vm.caller.CallerClass";
    private static final String CALLEE = "javasoft.sqe.jck.tests.vm.callee.CalleeClass";
    /**
     * One argument for the callee's run. With an empty array instead, run throws: an
     * InvocationTargetException whose cause is ArrayIndexOutOfBoundsException, as the asserts
     * below show.
     */
    private static final String[] TRACE = {"test"};
    private static final String NL = System.lineSeparator();

    @TempDir
    static Path dir;

    @BeforeAll
    static void modules() throws Exception {
        // Folder "t" holds the two valid modules; the tests pass "t" as the folder to run from.
        CallerCalleeModules.compile(dir.resolve("t"));
        // Folder "bad" gets a module-info.class of three bytes that are not a valid class file, so
        // finding the module there fails with FindException.
        Files.write(Files.createDirectories(dir.resolve("bad/Broken")).resolve("module-info.class"), new byte[] {1, 2, 3});
    }

    /** Runs className.method(args) from CallerModule's test folder (or the broken one) and gives the log and the outcome. */
    private static String report(String folder, String className, String method, String[] args, ExpectedException expected) {
        StringBuilder log = new StringBuilder();
        // Only CalleeClass is looked up from CalleeModule; every other name, including the missing
        // x.Nope, is looked up from CallerModule.
        String module = className.equals(CALLEE) ? "CalleeModule" : "CallerModule";
        ModuleAccessor accessor = new ModuleAccessor.Builder().logTo(log).rootModuleName(module).className(className)
                .of(new String[] {"-testSuiteModulesDir", dir.toString()}, folder).build();
        try {
            // The array is wrapped in an Object[] so it reaches the method as its one String[]
            // parameter and is not spread as separate arguments.
            Object result = accessor.runStaticMethod(method, new Class<?>[] {String[].class}, new Object[] {args}, expected);
            // On success the log may already hold a "passed without expected exception" line,
            // followed here by the returned value.
            return log + "returned " + result;
        } catch (ModuleAccessor.OpFailed e) {
            return log + e.getMessage();
        }
    }

    private static String caught(Class<?> c) {
        return "Expected exception " + c.getName() + " is caught.";
    }

    private static String passed(Class<?> c) {
        return "Operation has passed without expected exception: " + c.getName() + NL;
    }

    /**
     * One pair per stage: first the stage throws and the expectation is caught, then the stage
     * succeeds and the call goes on. After an unmet METHOD expectation the result reported is
     * null; after unmet MODULE, CLASS and INVOKE expectations it is the 0 that run returns.
     */
    @Test
    void reportsEachStage() {
        assertEquals(caught(FindException.class), report("bad", CALLER, "run", TRACE, ExpectedException.MODULE(FindException.class)));
        assertEquals(passed(FindException.class) + "returned 0", report("t", CALLER, "run", TRACE,
                ExpectedException.MODULE(FindException.class)));
        assertEquals(caught(ClassNotFoundException.class), report("t", "x.Nope", "run", TRACE, ExpectedException.CLASS(ClassNotFoundException.class)));
        assertEquals(passed(ClassNotFoundException.class) + "returned 0", report("t", CALLEE, "run", TRACE,
                ExpectedException.CLASS(ClassNotFoundException.class)));
        assertEquals(caught(NoSuchMethodException.class), report("t", CALLEE, "nope", TRACE, ExpectedException.METHOD(NoSuchMethodException.class)));
        assertEquals(passed(NoSuchMethodException.class) + "returned null", report("t", CALLEE, "run", TRACE,
                ExpectedException.METHOD(NoSuchMethodException.class)));
        assertEquals(caught(InvocationTargetException.class), report("t", CALLEE, "run", new String[0],
                ExpectedException.INVOKE(InvocationTargetException.class)));
        assertEquals(passed(InvocationTargetException.class) + "returned 0", report("t", CALLEE, "run", TRACE,
                ExpectedException.INVOKE(InvocationTargetException.class)));
    }

    /**
     * ANY matches whichever stage throws. In the two-argument form the first argument is the
     * exception and the second its cause; a null exception prints as "null" in the caught message.
     */
    @Test
    void anyCatchesAtEveryStage() {
        assertEquals(caught(FindException.class), report("bad", CALLER, "run", TRACE, ExpectedException.ANY(FindException.class)));
        assertEquals(caught(ClassNotFoundException.class), report("t", "x.Nope", "run", TRACE, ExpectedException.ANY(ClassNotFoundException.class)));
        assertEquals(caught(NoSuchMethodException.class), report("t", CALLEE, "nope", TRACE, ExpectedException.ANY(NoSuchMethodException.class)));
        assertEquals("Expected exception null is caught.", report("t", CALLEE, "run", new String[0],
                ExpectedException.ANY(null, ArrayIndexOutOfBoundsException.class)));
        // The cause was expected but the call succeeded, so the log says the cause was missing and
        // the result 0 still comes back.
        assertEquals("Operation has passed without expected cause: java.lang.ArrayIndexOutOfBoundsException" + NL + "returned 0",
                report("t", CALLEE, "run", TRACE, ExpectedException.ANY(null, ArrayIndexOutOfBoundsException.class)));
    }

    @Test
    void failsWithoutTheExpectedException() {
        // Invoking throws InvocationTargetException, not the expected IllegalAccessException, so
        // the run fails instead of reporting a catch.
        assertEquals("Operation has failed without expected exception: java.lang.IllegalAccessException.",
                report("t", CALLEE, "run", new String[0], ExpectedException.INVOKE(IllegalAccessException.class)));
        // With no expectation at all, a missing class or a missing method fails the run, and the
        // expected exception is named as null.
        assertEquals("Operation has failed without expected exception: null.", report("t", "x.Nope", "run", TRACE, null));
        assertEquals("Operation has failed without expected exception: null.", report("t", CALLEE, "nope", TRACE, null));
    }
}
