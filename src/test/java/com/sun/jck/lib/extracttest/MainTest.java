/*
 * Runs extracttest.Main in a separate JVM against a temporary TCK root. It checks that a test
 * URL's files, and those of the libraries it uses, are copied to the output directory, with the
 * expected exit codes and messages. Further cases cover an unknown test, a root without dependency
 * files, and -help.
 */
package com.sun.jck.lib.extracttest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jck.lib.Jvm;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    /**
     * The TCK root is dir/root and files are copied to dir/out.
     */
    private Jvm extract(String test) throws Exception {
        return Jvm.run(Main.class.getName(), "-tckRoot", dir + "/root", "-o", dir + "/out", test);
    }

    @Test
    void extractsTestAndLibraryFiles() throws Exception {
        String deps = "root/src/share/testdeps/";
        // Each file holds its own relative path as content, so every copy can be traced to its
        // source.
        for (String f : new String[] {"root/t/A.java", "root/t/a.dat", "root/lib/U.java", "root/lib/V.java", deps + "testdep.properties",
                deps + "libdep.properties", deps + "libdep.properties.1"}) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.writeString(dir.resolve(f), f);
        }
        // These writes replace the placeholder content with the dependency tables.
        Files.writeString(dir.resolve(deps + "testdep.properties"), "t/A.html#A=t/A.java:lib.id.u:t/a.dat\n");
        Files.writeString(dir.resolve(deps + "libdep.properties"), "lib.id.u=lib/U.java\n");
        // a numbered file overrides the base one; a nested library id is not expanded
        Files.writeString(dir.resolve(deps + "libdep.properties.1"), "lib.id.u=lib/U.java:lib/V.java:lib.id.o\nlib.id.o=lib/O.java\n");
        Jvm run = extract("t/A.html#A");
        assertEquals(0, run.exit, run.toString());
        // V.java is copied only because the numbered libdep file is used, while lib/O.java was
        // never created.
        for (String f : new String[] {"t/A.java", "t/a.dat", "lib/U.java", "lib/V.java"}) {
            assertEquals("root/" + f, Files.readString(dir.resolve("out").resolve(f)));
        }
        // An unknown test URL makes Main exit with 1.
        run = extract("t/zz");
        assertEquals(1, run.exit);
        assertTrue(run.out.contains("The specified testURL (t/zz) is not found in the product"), run.out);
    }

    @Test
    void rootWithoutDependencyFilesAndHelp() throws Exception {
        // In this test nothing exists under the root, so Main exits with 1.
        Jvm run = extract("t/A.html");
        assertEquals(1, run.exit);
        assertTrue(run.out.contains("testdep.properties does not exist. Please provide a valid path to the TCK root."), run.out);
        // -help prints usage and exits with 0 even when a test URL follows.
        run = Jvm.run(Main.class.getName(), "-help", "t/A.html");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Usage: java com.sun.jck.lib.extracttest.Main [options] testURL"), run.out);
    }
}
