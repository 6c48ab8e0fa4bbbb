// Stand-in for the test harness's TestFinder (com.sun.javatest.TestFinder): reads the files under
// a test suite's root and collects the test descriptions they hold, with the errors it met.
package com.sun.javatest;

import com.sun.javatest.util.I18NResourceBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TestFinder {
    /** A problem with the finder's arguments or root. */
    public static class Fault extends Exception {
        public Fault(I18NResourceBundle i18n, String key, Object... args) {
            super(i18n.getString(key, args));
        }

        public Fault(String msg) {
            super(msg);
        }
    }

    private File root;
    private File currentFile;
    private final List<File> files = new ArrayList<>();
    private final List<TestDescription> tests = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Decodes the arguments one by one through decodeArg, then takes the root. */
    public void init(String[] args, File testSuiteRoot, TestEnvironment env) throws Fault {
        if (args != null) {
            for (int i = 0; i < args.length; ) {
                int used = decodeArg(args, i);
                if (used == 0) {
                    throw new Fault("bad argument for test finder: " + args[i]);
                }
                i += used;
            }
        }
        root = testSuiteRoot;
    }

    /** Decodes the argument at i; returns how many arguments it used, 0 when it is unknown. */
    protected int decodeArg(String[] args, int i) throws Fault {
        return 0;
    }

    /** The root given to init. */
    public File getRoot() {
        return root;
    }

    /** The root when it is a directory, else the directory holding it. */
    public File getRootDir() {
        return root.isDirectory() ? root : root.getParentFile();
    }

    /** Records the file as read and scans it; what it holds is added to the tests found so far. */
    public void read(File file) {
        File previous = currentFile;
        currentFile = file;
        files.add(file);
        try {
            scan(file);
        } finally {
            currentFile = previous;
        }
    }

    /** Scans a file or a directory for tests. */
    protected abstract void scan(File file);

    /** The file being read, or null. */
    protected File getCurrentFile() {
        return currentFile;
    }

    /** Stores one entry of a test description. */
    protected void processEntry(Map<String, String> entries, String name, String value) {
        entries.put(name, value);
    }

    protected void foundTestDescription(TestDescription td) {
        tests.add(td);
    }

    /** Records an error, formatted from the bundle. */
    protected void error(I18NResourceBundle i18n, String key, Object... args) {
        errors.add(i18n.getString(key, args));
    }

    /** Records an error of the finder itself. */
    protected void error(String msg) {
        errors.add(msg);
    }

    /** The tests found so far, in the order found. */
    public TestDescription[] getTests() {
        return tests.toArray(new TestDescription[0]);
    }

    /** The files read so far, in the order read. */
    public File[] getFiles() {
        return files.toArray(new File[0]);
    }

    /** The errors recorded so far. */
    public String[] getErrors() {
        return errors.toArray(new String[0]);
    }
}
