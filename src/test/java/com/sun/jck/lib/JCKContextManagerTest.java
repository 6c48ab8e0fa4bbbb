package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.TestSuite;
import com.sun.javatest.exec.JavaTestMenuManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JMenuItem;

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

    /** Opening a file that exists needs a desktop, so only missing files are chosen here. */
    @Test
    void oneItemPerListedKeyEachOpeningItsFileUnderTheRoot() throws Exception {
        Properties p = new Properties();
        try (InputStream in = JCKContextManager.class.getResourceAsStream("helpmenu.properties")) {
            p.load(in);
        }
        JCKContextManager manager = new JCKContextManager();
        manager.setTestSuite(new TestSuite(dir.toFile()));
        JMenuItem[] items = manager.getMenuManager().getMenuItems(JavaTestMenuManager.HELP_MENU);
        String[] keys = p.getProperty("jck_help_testsuite").split(",");
        assertEquals(keys.length, items.length);
        PrintStream err = System.err;
        for (int i = 0; i < keys.length; i++) {
            assertEquals(p.getProperty(keys[i] + ".btn_txt"), items[i].getText());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            System.setErr(new PrintStream(bytes, true));
            try {
                items[i].doClick();
            } finally {
                System.setErr(err);
            }
            String file = new File(dir.toFile(), p.getProperty(keys[i] + ".path")).getAbsolutePath();
            assertEquals(file + " file doesn't exist." + System.lineSeparator(), bytes.toString());
        }
    }
}
