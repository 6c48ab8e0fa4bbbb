/*
 * Exercises the AssertionTest driver through the sample subclasses. Each test runs a sample with a
 * log writer and a ref writer, then checks the returned Status, its reason and the text each
 * writer received. The cases cover the default run over all combinations, a failed post-condition,
 * an expected exception, a generator and reporter chosen by name, bad arguments, and a run through
 * ExecJCKTestSameJVMCmd via Jvm.run.
 */
package javasoft.sqe.javatest.lib.apitest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jck.lib.Jvm;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.lib.apitest.samples.AbsAssertion;
import javasoft.sqe.javatest.lib.apitest.samples.ArrayListAssertion;
import javasoft.sqe.javatest.lib.apitest.samples.ListFactory;
import javasoft.sqe.javatest.lib.apitest.samples.SubstringAssertion;
import org.junit.jupiter.api.Test;

class AssertionTestTest {
    private static final String SAMPLES = "javasoft.sqe.javatest.lib.apitest.samples.";
    private final StringWriter log = new StringWriter();
    private final StringWriter ref = new StringWriter();

    /**
     * Both writers flush on each println, so log and ref hold all the run wrote once it returns.
     */
    private Status run(AssertionTest test, String... args) {
        return test.run(args, new PrintWriter(log, true), new PrintWriter(ref, true));
    }

    @Test
    void methodPassesOverEveryCombinationAndDisposesOfEachElement() throws Exception {
        SubstringAssertion test = new SubstringAssertion();
        // Three factories of three values give 3 × 3 × 3 = 27 runs: every string as the object,
        // with every begin and every end.
        Status s = run(test);
        assertTrue(s.isPassed(), s + "\n" + log);
        assertEquals("All 27 runs passed", s.getReason());
        // A live count of zero in each factory means every element created for a run was disposed
        // of again.
        for (ListFactory f : test.factories)
            assertEquals(0, f.live);
        // an expected exception: no result of its own, not the one of the run before
        assertTrue(log.toString().contains("Data: object=hello parameters=[2, 9] elements=[2, 2, 2]"
                + System.lineSeparator() + "Result: null -> Passed. Test Passed"), log.toString());
        // The ref writer receives only the final status and no output for each run.
        assertEquals("Passed. All 27 runs passed" + System.lineSeparator(), ref.toString());
    }

    @Test
    void methodFailsWhenAPostConditionDoesNotHold() throws Exception {
        // Of the four values only Integer.MIN_VALUE fails, because abs of it stays negative, so
        // one of four runs fails.
        Status s = run(new AbsAssertion());
        assertEquals("1 of 4 runs failed", s.getReason());
        assertTrue(s.isFailed());
        assertTrue(log.toString().contains("Assertion FAILED: abs(-2147483648) is not negative"), log.toString());
        // The same value must also log the held x-or-minus-x check, so a failed softAssert does
        // not stop the checks after it.
        assertTrue(log.toString().contains("Assertion held: abs(-2147483648) is x or -x"), log.toString());
    }

    @Test
    void constructorWithAnExpectedException() throws Exception {
        Status s = run(new ArrayListAssertion());
        assertTrue(s.isPassed(), s + "\n" + log);
        assertEquals("All 3 runs passed", s.getReason());
        assertTrue(log.toString().contains("Testing constructor: public java.util.ArrayList(int)"), log.toString());
        assertTrue(log.toString().contains("Assertion held: no list was made"), log.toString());
    }

    @Test
    void generatorAndReporterChosenByName() throws Exception {
        // OneRunGenerator with index 3 runs only Integer.MIN_VALUE, and TallyReporter, labelled
        // abs, counts its one held and one failed assertion.
        Status s = run(new AbsAssertion(), "-generator", SAMPLES + "OneRunGenerator", "3", "-end",
                "-reporter", SAMPLES + "TallyReporter", "abs", "-end");
        assertEquals("Assertions failed: All Assertions Checked", s.getReason());
        assertEquals("abs: 1 held, 1 failed; Failed. Assertions failed: All Assertions Checked"
                + System.lineSeparator(), ref.toString());
        assertEquals("", log.toString());
    }

    @Test
    void badArgumentsAndClassNamesFailWithTheirReason() throws Exception {
        // Each row holds the expected reason, followed by the arguments passed to the run.
        String[][] cases = {
            {"java.lang.ClassNotFoundException: no.such.Gen", "-generator", "no.such.Gen", "-end"},
            {"This is not a valid generator class", "-generator", "java.lang.String", "-end"},
            {"This is not a valid reporter class", "-reporter", SAMPLES + "OneRunGenerator", "-end"},
            {"There is no -end to the generator parameter list", "-generator", SAMPLES + "OneRunGenerator", "1"},
            {"Argument Unrecognized: -verbose", "-verbose"},
        };
        for (String[] c : cases) {
            Status s = run(new AbsAssertion(), java.util.Arrays.copyOfRange(c, 1, c.length));
            assertTrue(s.isFailed(), c[1]);
            assertEquals(c[0], s.getReason());
        }
        // A rejected argument list leaves both writers empty.
        assertEquals("", log.toString() + ref);
    }

    @Test
    void runsThroughExecJCKTestSameJVMCmd() throws Exception {
        Jvm r = Jvm.run("com.sun.jck.lib.ExecJCKTestSameJVMCmd", "-loadDir",
                new File("target/test-classes").getAbsolutePath(), SAMPLES + "ArrayListAssertion");
        // 95 is the exit code of a passed status.
        assertEquals(95, r.exit, r.toString());
        assertTrue(r.out.contains("Test done: Passed. All 3 runs passed"), r.toString());
    }
}
