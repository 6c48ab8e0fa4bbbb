/*
 * Tests JCKTagTestFinder on a small suite of .java, .jasm and .jcod files: the names and
 * parameters it gives each @test comment, the reverse order, and the rules for the suite root. It
 * also tests how unknown entries and keywords are dropped, and reported only with -verify unless
 * allowed by name.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder.Fault;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCKTagTestFinderTest {
    @TempDir
    Path dir;

    private void write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** A suite with tests in .java, .jasm and .jcod files. */
    private String suite() throws Exception {
        write("testsuite.html", "<html></html>");
        // A.java holds two @test comments, so it yields two tests, named by their @id as A.java#a1
        // and A.java#a2.
        write("api/A.java", "/*\n * @test\n * @id a1\n * @executeClass p.A\n * @keywords negative\n */\n"
                + "class A { }\n/* @test\n * @id a2 */\n");
        // B.jasm has no @id, so its test name has no "#" part.
        write("vm/B.jasm", "/* @test\n   @executeArgs -x y */\n");
        write("vm/C.jcod", "/* @test\n   @id c */\n");
        return dir.toString();
    }

    private static List<String> lines(Jvm r, String prefix) {
        // Keeps only the host's output lines with the given prefix, in order.
        return r.out.lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void hostFindsTheTests() throws Exception {
        Jvm r = Jvm.run("example/Host.java", "find", suite());
        assertEquals(0, r.exit, r::toString);
        assertEquals(List.of("test: api/A.java#a1 {keywords=negative, id=a1, executeClass=p.A}",
                "test: api/A.java#a2 {id=a2}", "test: vm/B.jasm {executeArgs=-x y}", "test: vm/C.jcod#c {id=c}"),
                lines(r, "test: "), r::toString);
    }

    @Test
    void hostReverseFinderReversesTestsAndFiles() throws Exception {
        // With -reverse the files, including the root itself, are visited in reverse order, and
        // the tests come out from C.jcod back to A.java#a1.
        Jvm r = Jvm.run("example/Host.java", "find", "-reverse", suite());
        assertEquals(0, r.exit, r::toString);
        List<String> files = new ArrayList<>(List.of("", "/api", "/api/A.java", "/vm", "/vm/B.jasm", "/vm/C.jcod"));
        Collections.reverse(files);
        assertEquals(files.stream().map(f -> "file: " + dir + f).collect(Collectors.toList()), lines(r, "file: "));
        // The parameter maps are cut off so only the test names are compared.
        assertEquals(List.of("test: vm/C.jcod#c", "test: vm/B.jasm", "test: api/A.java#a2", "test: api/A.java#a1"),
                lines(r, "test: ").stream().map(l -> l.substring(0, l.indexOf(" {"))).collect(Collectors.toList()));
    }

    @Test
    void rootMustHoldTestsuiteHtml() throws Exception {
        suite();
        JCKTagTestFinder f = new JCKTagTestFinder();
        // A folder without testsuite.html is rejected as the root.
        Fault e = assertThrows(Fault.class, () -> f.init(new String[0], dir.resolve("api").toFile(), null));
        assertEquals("Cannot find testsuite.html in the test suite root " + dir.resolve("api"), e.getMessage());
        // A folder named testsuite.html does not count as the file.
        Files.createDirectory(dir.resolve("vm/testsuite.html"));
        assertThrows(Fault.class, () -> f.init(new String[0], dir.resolve("vm").toFile(), null));
        // A file that is not testsuite.html is rejected with a different message.
        e = assertThrows(Fault.class, () -> f.init(new String[0], dir.resolve("api/A.java").toFile(), null));
        assertEquals("The test suite root must be a directory or its testsuite.html file", e.getMessage());
        // Giving the testsuite.html file itself makes its folder the root.
        f.init(new String[0], dir.resolve("testsuite.html").toFile(), null);
        assertEquals(dir.toFile(), f.getRootDir());
    }

    /**
     * Reads the whole suite from its root with the given finder options.
     */
    private JCKTagTestFinder read(String... args) throws Exception {
        JCKTagTestFinder f = new JCKTagTestFinder();
        f.init(args, dir.toFile(), null);
        f.read(f.getRootDir());
        return f;
    }

    @Test
    void unknownEntriesAreDroppedAndReportedOnlyWhenVerifying() throws Exception {
        write("testsuite.html", "");
        // "@Keywords" is spelled with a capital letter, and "@author" is not an entry the finder
        // knows.
        write("T.java", "/* @test\n * @Keywords NEGATIVE odd\n * @author me\n */");
        String file = new File(dir.toFile(), "T.java").toString();

        JCKTagTestFinder plain = read();
        TestDescription td = plain.getTests()[0];
        // Without -verify, the unknown author entry is dropped silently, while the Keywords value
        // is kept as written and no errors are recorded.
        assertNull(td.getParameter("author"));
        assertEquals("NEGATIVE odd", td.getParameter("Keywords"));
        assertEquals(0, plain.getErrors().length);

        // With -verify, "NEGATIVE" is accepted but "odd" is reported, and so is the author entry.
        assertEquals(List.of("Unknown keyword \"odd\" in " + file, "Unknown entry \"author\" in " + file),
                List.of(read("-verify").getErrors()));

        // The allowed names match regardless of case: AUTHOR lets author through and Odd lets odd
        // through, so there are no errors and the author value is kept.
        JCKTagTestFinder allowed = read("-verify", "-allowEntry", "AUTHOR", "-allowKeyword", "Odd");
        assertEquals(0, allowed.getErrors().length);
        assertEquals("me", allowed.getTests()[0].getParameter("author"));
    }
}
