/*
 * Runs AbstractMarshallerImpl_CTTests through Jvm.run and checks its exit code and output, once
 * with every case and once with only the named ones.
 */
package javasoft.sqe.tests.bind.helpers.abstractmarshallerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jck.lib.Jvm;
import org.junit.jupiter.api.Test;

class AbstractMarshallerImpl_CTTestsTest {
    static final String CLASS = AbstractMarshallerImpl_CTTests.class.getName();

    @Test
    void mainRunsAllNineCasesAndPasses() throws Exception {
        Jvm r = Jvm.run(CLASS);
        assertEquals(95, r.exit, r.toString());
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts less one is
        // the number of "Passed." markers in the output.
        assertEquals(9, r.out.split("Passed\\.", -1).length - 1, r.toString());
    }

    @Test
    void mainReportsANameThatIsNoCase() throws Exception {
        Jvm r = Jvm.run(CLASS, "Get002", "NoSuchCase");
        assertEquals(98, r.exit, r.toString());
        assertTrue(r.out.contains("Get002: Passed. OK"), r.toString());
        assertTrue(r.out.contains("NoSuchCase: Error. no such test case"), r.toString());
    }
}
