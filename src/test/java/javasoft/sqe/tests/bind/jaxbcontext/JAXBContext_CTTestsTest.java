/*
 * Runs JAXBContext_CTTests as a whole through Jvm.run, and runs its createUnmarshaller001 case in
 * this JVM against a document written to a temporary directory.
 */
package javasoft.sqe.tests.bind.jaxbcontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.jck.lib.Jvm;
import javasoft.sqe.javatest.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JAXBContext_CTTestsTest {
    static final String CLASS = JAXBContext_CTTests.class.getName();

    @Test
    void mainRunsAllFiveCasesAndPasses() throws Exception {
        Jvm r = Jvm.run(CLASS);
        assertEquals(95, r.exit, r.toString());
        // One "Passed." per case, counted with the same split trick; the output must also hold the
        // document that createMarshaller001 marshalled.
        assertEquals(5, r.out.split("Passed\\.", -1).length - 1, r.toString());
        assertTrue(r.out.contains("<root xmlns=\"api/JAXBContext\">createMarshaller001</root>"), r.toString());
    }

    /** A document the schema does not allow: the case fails and the log shows the events. */
    @Test
    void unmarshallerValidatesAgainstTheSchema(@TempDir Path dir) throws Exception {
        Path doc = Files.writeString(dir.resolve("bad.xml"), "<root xmlns=\"api/JAXBContext\"><x/></root>");
        // Overriding getDocumentURL sends every document lookup of the case to the temporary file,
        // whatever name it asks for.
        JAXBContext_CTTests t = new JAXBContext_CTTests() {
            public URL getDocumentURL(String name) {
                try {
                    return doc.toUri().toURL();
                } catch (Exception e) {
                    // toURL declares a checked exception that the override cannot throw, so it is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
        };
        StringWriter log = new StringWriter();
        Status s = t.run(new String[] {"createUnmarshaller001"}, new PrintWriter(log), new PrintWriter(new StringWriter()));
        assertTrue(s.isFailed(), s + "\n" + log);
        // The validator's cvc-type.3.1.2 code must reach the log.
        assertTrue(log.toString().contains("cvc-type.3.1.2"), log.toString());
    }
}
