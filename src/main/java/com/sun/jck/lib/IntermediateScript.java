package com.sun.jck.lib;

import com.sun.javatest.ResourceTable;
import com.sun.javatest.Script;
import com.sun.javatest.Status;
import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestResult;
import com.sun.javatest.util.StringArray;
import com.sun.jck.lib.scriptgen.ScriptGen;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is a sample implementation of an intermediate script, which
 * could be used to extend the features of the base JTHarness Script class.
 */
public abstract class IntermediateScript extends Script {

    /**
     * Initializes the execution of this test. In the generation mode the
     * call is also passed on to the script generator.
     */
    protected void start(String[] args, TestDescription td, TestEnvironment env) {
        // Record the negative keyword before anything is handed to the generator.
        isNegative = td.getKeywordTable().contains("negative");
        if (scriptGen != null) {
            // Product and work directory are passed to the generator before each test's start, so
            // both are current for that test.
            scriptGen.setProduct(product);
            scriptGen.setWorkDirPath(workDir.getPath());
            scriptGen.start(args, td, env);
        }
    }

    /**
     * Concludes the execution of this test. In the generation mode the
     * call is also passed on to the script generator.
     */
    protected void finish(String[] args, TestDescription td, TestEnvironment env) {
        if (scriptGen != null) {
            scriptGen.finish(args, td, env);
        }
    }


    /**
     * Sets the generation mode of this script.  If true, this script is in the
     * generation mode and commands are handed to a script generator.
     */
    public void setScriptGenMode(boolean mode) {
        if (mode) {
            scriptGen = new ScriptGen();
        } else {
            scriptGen = null;
        }
    }

    /**
     * Returns true if this script is in the generation mode.
     */
    public boolean isScriptGenMode() {
        return (scriptGen != null);
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public int getProduct() {
        return product;
    }

    /* (non-Javadoc)
     * @see com.sun.javatest.Script#invokeCommand(java.lang.String)
     */
    protected Status invokeCommand(String cmd) {
        if(scriptGen == null) {
            return super.invokeCommand(cmd);
        }

        // In generation mode the generator's status is what gets returned. The real command also
        // runs only when runJTScript() says so, and its status is dropped.
        Status s = scriptGen.invokeCommand(cmd);
        if(scriptGen.runJTScript()) {
            super.invokeCommand(cmd);
        }
        return s;
    }

    /**
     * Creates the named directory and any necessary but nonexistent parent directories.
     * In the generation mode, the request is handed to the script generator.
     *
     * @param dir A directory path
     * @return <code>true</code> if and only if the directory exists
     * or was created, along with all necessary parent directories;
     * <code>false</code> otherwise
     */
    protected boolean mkdirs(File dir) {
        if(scriptGen == null) {
            return do_mkdirs(dir);
        } else {
            return scriptGen.mkdirs(dir);
        }
    }

    private boolean do_mkdirs(File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        }

        // Using the absolute path keeps the parent chain from ending in null. The recursion stops
        // at an existing ancestor, at the latest the filesystem root.
        File absDir = dir.isAbsolute() ? dir : dir.getAbsoluteFile();
        if (!do_mkdirs(absDir.getParentFile())) {
            return false;
        }
        // mkdir() returns false when something else created the directory in the meantime. The
        // isDirectory() check still counts that as success.
        return absDir.mkdir() || absDir.isDirectory();
    }

    /**
     * In the generation mode, returns the script generator's listing of the
     * files in the specified dir; otherwise returns null.
     *
     * @param dir       the directory in which to search for files
     * @param namePrefix     a string for the filename prefix, or null
     * @param subDirSuffix   a string for a suffix that should be appended to any
     *                       directory to be recursively scanned, or null
     * @param quotedPath true if the names should be quoted
     */
    protected String filesInDir(File dir, String namePrefix, String subDirSuffix,
            boolean quotedPath) {
        if(scriptGen != null) {
            return scriptGen.filesInDir(dir, namePrefix, subDirSuffix, quotedPath);
        }
        return null;
    }

    protected int product;

    private ScriptGen scriptGen = null;
    private boolean isNegative = false;


    /**
     * Unchecked, so it can leave code that declares no exceptions. It carries the Status to report
     * for the skipped test.
     */
    public static class SkipTestException extends RuntimeException {
        private Status status;

        public SkipTestException(Status status) {
            setStatus(status);
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }
    }

    // ----------locking of test execution ----------
    private static ResourceTable lockTable = new ResourceTable();

    protected boolean lockExecution(String[] locks)
        throws InterruptedException {

        // No locks requested means the shared table is never touched.
        if (locks.length == 0) {
            return true;
        }

        // The largest timeout the table accepts, so false here means the wait really timed out.
        return lockTable.acquire(locks, Integer.MAX_VALUE);
    }

    protected void unlockExecution(String[] locks) {
        if (locks.length > 0) {
            lockTable.release(locks);
        }
    }

    public void run() {
        // Duplicate names are dropped so each lock is requested once. The order of the names is
        // not kept.
        String[] locks =
            removeDuplicates(StringArray.split(td.getParameter("executeLocks")));

        try {
            if (!lockExecution(locks)) {
                throw new IllegalStateException("timeout waiting to acquire internal locks on: " + StringArray.join(locks));
            }

            super.run();

        }
        catch (InterruptedException e) {
            // Restore the interrupt flag that was cleared when the exception was thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interuppt waiting to acquire internal locks on: " + StringArray.join(locks) );

        }
        finally {
            unlockExecution(locks);
        }

    }

    // process and remove any duplicates from a array of strings
    public static String[] removeDuplicates(String[] strings) {
        // HashSet removes duplicates but does not keep the input order. For example, {"a","b","a"}
        // gives "a" and "b" in either order.
        Set<String> set = new HashSet<String>(Arrays.asList(strings));
        return set.toArray(new String[]{});
    }


    public void initTestDescription(TestDescription td) {
        super.initTestDescription(td);
        TestResult result = getTestResult();
        // Attached to every test result, so its start and end times get rewritten.
        result.addObserver(new TimeAdjustTestResultObserver());
    }

    /**
     * Overwrites the "start" and "end" properties with the current time whenever they are set.
     */
    class TimeAdjustTestResultObserver implements TestResult.Observer {

        public void completed(TestResult tr) {
        }

        public void createdOutput(TestResult tr, TestResult.Section section, String outputName) {
        }

        public void completedOutput(TestResult tr, TestResult.Section section, String outputName) {
        }

        public void createdSection(TestResult tr, TestResult.Section section) {
        }

        public void completedSection(TestResult tr, TestResult.Section section) {
        }

        public void updatedOutput(
                TestResult tr, TestResult.Section section, String outputName,
                int start, int end, String value) {
        }

        public void updatedProperty(TestResult tr, String name, String value) {
            if ("start".equals(name) || "end".equals(name)) {
                // Detach first so our own putProperty does not call back into this method without
                // end. The finally block re-attaches even if putProperty throws.
                tr.removeObserver(this);
                try {
                    tr.putProperty(name, TestResult.formatDate(new Date()));
                }
                finally {
                    tr.addObserver(this);
                }
            }
        }
    }

}
