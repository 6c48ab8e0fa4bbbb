/*
 * Runs ResourceLoaderCmd around the delegate command Show inside a temporary suite directory. Show
 * reports which -resource files exist while it runs, and the test then checks which remain for
 * each -resourcesRemovingStrategy value. Also checks the in-memory mode and a missing resource. A
 * second test builds dependency property files and checks which data files ResourceDefiner assigns
 * to each test id.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLoaderCmdTest {
    /**
     * Static because Show is built by the command from its class name and can reach the suite only
     * through a static field.
     */
    @TempDir
    static Path suite;

    /** Logs its arguments and which of the suite's rlc files are there. */
    public static class Show extends Command {
        @Override
        public Status run(String[] args, PrintWriter log, PrintWriter ref) {
            log.print(String.join(" ", args));
            for (String f : new String[] {"a.txt", "sub/b.txt", "c.txt"}) {
                log.print(Files.exists(suite.resolve("rlc").resolve(f)) ? " " + f : "");
            }
            return Status.passed("shown");
        }
    }

    private final StringWriter log = new StringWriter();

    private String run(String... tail) {
        // rlc/a.txt is listed twice, and rlc/c.txt already exists in the suite. The first element
        // of tail becomes the value of -resourcesRemovingStrategy.
        List<String> args = new ArrayList<>(List.of("-suite", suite.toString(), "-resource", "rlc/sub/b.txt", "-resource",
                "rlc/a.txt", "-resource", "rlc/c.txt", "-resource", "rlc/a.txt", "-resourcesRemovingStrategy"));
        args.addAll(List.of(tail));
        // The shared log is cleared for every run, so the returned "status log" string holds only
        // this run's output.
        log.getBuffer().setLength(0);
        PrintWriter w = new PrintWriter(log, true);
        return new ResourceLoaderCmd().run(args.toArray(new String[0]), w, w) + " " + log;
    }

    @Test
    void installsMissingResourcesAroundDelegate() throws Exception {
        // c.txt is present before the run with its own content; the command must neither replace
        // nor remove it.
        Files.writeString(Files.createDirectories(suite.resolve("rlc")).resolve("c.txt"), "suite's own");
        // All three resources exist while the delegate runs, and the arguments after the delegate
        // class ("x") reach it.
        assertEquals("Passed. shown x a.txt sub/b.txt c.txt", run("filesAndParents", Show.class.getName(), "x"));
        // filesAndParents removes the files it installed and also the rlc/sub directory it had to
        // create.
        assertFalse(Files.exists(suite.resolve("rlc/sub")) || Files.exists(suite.resolve("rlc/a.txt")));
        assertEquals("suite's own", Files.readString(suite.resolve("rlc/c.txt")));
        run("filesOnly", Show.class.getName());
        // filesOnly removes the installed files but leaves the created rlc/sub directory.
        assertTrue(Files.isDirectory(suite.resolve("rlc/sub")) && !Files.exists(suite.resolve("rlc/sub/b.txt")));
        run("no", Show.class.getName());
        // With "no", the installed a.txt stays in place, holding "one".
        assertEquals("one", Files.readString(suite.resolve("rlc/a.txt")).trim());

        // With -loadResourcesIntoMemory true, the delegate receives -resourcesBaseDir plus each
        // resource once, in sorted order, after its own arguments.
        assertTrue(run("no", "-loadResourcesIntoMemory", "true", Show.class.getName(), "x").startsWith("Passed. shown x -resourcesBaseDir "
                + suite + " -resource rlc/a.txt -resource rlc/c.txt -resource rlc/sub/b.txt"), log.toString());
        // A resource path that does not exist is reported by name in the output.
        assertTrue(run("no", "-resource", "rlc/none.txt", Show.class.getName()).contains("File rlc/none.txt not found!"));
    }

    @Test
    void testResourcesFromSuiteDependencyFiles(@TempDir Path root) throws Exception {
        Path deps = Files.createDirectories(root.resolve("src/testdeps"));
        // lib.id.u lists a source file, a data file, an empty entry and the library id lib.id.o.
        Files.writeString(deps.resolve("libdep.properties"), "lib.id.u=lib/U.java:lib/u.dat::lib.id.o\nlib.id.o=o.dat\n");
        Files.writeString(deps.resolve("testdep.properties"), "T1=T1.java:lib.id.u:t1.dat:s.dat\nT2=lib.id.none\n");
        Files.writeString(deps.resolve("testdata.properties"), "T1=s.dat:only.dat\nT3=t3.dat\n");
        ResourceDefiner definer = new ResourceDefiner(root.toString());
        // T1 gets its own data files, its testdata entries and library u's data file. Java
        // sources, the empty entry and lib.id.o's o.dat are left out, and s.dat is counted once.
        assertEquals(Set.of("only.dat", "s.dat", "t1.dat", "lib/u.dat"), definer.getTestResources("T1"));
        // A test whose only dependency is an unknown library id gets no resources.
        assertEquals(Set.of(), definer.getTestResources("T2"));
        // A test listed only in testdata.properties still gets its files.
        assertEquals(Set.of("t3.dat"), definer.getTestResources("T3"));
    }
}
