/*
 * Runs the example host's menu mode for JCKContextManager headless, with a test suite folder that
 * has no docs. Choosing "User Guide" must list both items and report that doc/guide.html does not
 * exist, while the process still exits with 0.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCKContextManagerTest {
    @TempDir
    Path dir;

    @Test
    void hostMenuSaysAChosenFileIsMissing() throws Exception {
        Jvm r = Jvm.run("-Djava.awt.headless=true", "example/Host.java", "menu",
                JCKContextManager.class.getName(), dir.toString(), "User Guide");
        assertEquals(0, r.exit, r::toString);
        assertTrue(r.out.contains("item: Test Suite Overview\nitem: User Guide\n"), r::toString);
        assertTrue(r.out.contains(dir.resolve("doc/guide.html") + " file doesn't exist."), r::toString);
    }
}
