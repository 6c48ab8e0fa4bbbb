/*
 * Checks which methods CTTest runs as cases, how it merges their results into one status, and how
 * ErrorCollector handles an event when it has no parent.
 */
package javasoft.sqe.tests.api.javax.xml.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import javasoft.sqe.javatest.Status;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.helpers.ValidationEventImpl;
import org.junit.jupiter.api.Test;

class CTTestTest {
    /**
     * Only a, b and c count as cases: the static method and the one returning String are left out,
     * so the run reports three.
     */
    public static class Cases extends CTTest {
        public Status a() { return Status.passed("fine"); }
        public Status b() { return Status.failed("bad"); }
        public Status c() { throw new IllegalStateException("boom"); }
        public static Status notACase() { return Status.failed("static"); }
        public String notACaseEither() { return "x"; }
    }

    /** Every case runs, and one that fails or throws makes the whole run fail. */
    @Test
    void runCollectsEveryCase() {
        StringWriter log = new StringWriter();
        Status s = new Cases().run(new String[0], new PrintWriter(log), new PrintWriter(new StringWriter()));
        assertTrue(s.isFailed(), s.toString());
        // a passes, b fails and c throws, so one of three passes and the reason names b and c in
        // that order.
        assertEquals("1 of 3 test cases passed; failed: [b, c]", s.getReason());
        assertTrue(log.toString().contains("a: Passed. fine") && log.toString().contains("c: Failed. the test case threw java.lang.IllegalStateException: boom"), log.toString());
        // Naming a method that is not a case gives an error status rather than a failure.
        assertTrue(new Cases().run(new String[] {"notACase"}, new PrintWriter(log), new PrintWriter(log)).isError());
    }

    /** Without a parent the collector records the event and lets the operation go on. */
    @Test
    void errorCollectorWithoutParentGoesOn() {
        ErrorCollector eh = new ErrorCollector();
        assertTrue(eh.handleEvent(new ValidationEventImpl(ValidationEvent.ERROR, "wrong", null)));
        assertTrue(eh.hasEvents());
    }
}
