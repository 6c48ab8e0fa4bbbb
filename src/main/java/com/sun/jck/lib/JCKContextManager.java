/*
 * Supplies a JavaTest menu manager that adds help-menu items, one for each help document listed in
 * a helpmenu.properties resource. The constructor reads the comma-separated keys under
 * jck_help_testsuite and looks up each key's relative path and button text. When an item is
 * clicked, its path is resolved against the test suite root and the file is opened with the
 * desktop's default application. If the desktop cannot open files, a dialog shows the path
 * instead.
 */
package com.sun.jck.lib;

import com.sun.javatest.exec.ContextManager;
import com.sun.javatest.exec.JavaTestMenuManager;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class JCKContextManager extends ContextManager {
    
    /**
     * Created once with the context manager and returned by every getMenuManager call.
     */
    private JCKMenuManager menuManager = new JCKMenuManager();
    
    /**
     * Get the menu manager for this context.
     */
    @Override
    public JavaTestMenuManager getMenuManager() {
        return menuManager;
    }
    
    public class JCKMenuManager extends JavaTestMenuManager {
        private static final String HELPMENU_PROPERTIES = "helpmenu.properties";
        private static final String JCK_HELP_TESTSUITE = "jck_help_testsuite";
        private static final String HELP_FILE_PATH = ".path";
        private static final String HELP_FILE_BUTTON_TEXT = ".btn_txt";
        private File suiteRoot;

        public JCKMenuManager() {
            Properties helpmenui = new Properties();
            // The resource name is relative, so it is looked up in the package of JCKMenuManager's
            // class.
            try (InputStream in = this.getClass().getResourceAsStream(HELPMENU_PROPERTIES)) {
                helpmenui.load(in);
            } catch (IOException e) {
                System.err.println("Cannot load " + HELPMENU_PROPERTIES + ": " + e.getMessage());
                e.getStackTrace();
            }
            // For example, a value "guide,notes" gives two items; the first uses the properties
            // guide.path and guide.btn_txt.
            for (String fileKey : helpmenui.getProperty(JCK_HELP_TESTSUITE).split(",")) {
                addHelpMenuItem(helpmenui.getProperty(fileKey + HELP_FILE_PATH),
                        helpmenui.getProperty(fileKey + HELP_FILE_BUTTON_TEXT));
            }
        }

        /**
         * The root is fetched from the current test suite on the first click and cached for later
         * clicks.
         */
        private File getSuiteRoot() {
            if (suiteRoot == null) {
                suiteRoot = getTestSuite().getRootDir();
            }

            return suiteRoot;
        }

        private void addHelpMenuItem(String filePath, String itemName) {
            addMenuItem(15, new JMenuItem(new AbstractAction(itemName) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // filePath from the properties is relative to the suite root, and it is
                    // resolved again on each click.
                    File file = new File(getSuiteRoot(), filePath);
                    if (!file.exists()) {
                        System.err.println(file.getAbsolutePath() + " file doesn't exist.");
                    } else if (!file.canRead()) {
                        System.err.println(file.getAbsolutePath() + " file doesn't have read permissions.");
                    } else {
                        openHelpFile(file, itemName);
                    }
                }
            }));
        }

        private void openHelpFile(File file, String itemName) {
            // When Desktop is unsupported on this platform, the user gets a dialog with the
            // absolute path so the file can be opened by hand.
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(file);
                } catch (IOException ex) {
                    System.err.println("Cannot open " + itemName + ": " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                JOptionPane.showMessageDialog(null, itemName + " cannot be opened on the current "
                        + "platform. You can open it manually: " + file.getAbsolutePath());
            }
        }
    }
}
