/*
 * Counts passed, failed and errored tests as the harness reports each finished test, and writes
 * HTML reports under a work directory read from system properties prefixed with the package name.
 * Each status gets its own list file under jtReport. That file is opened on the first test with
 * that status and kept in a map. Every opened list and the summary results page are completed by
 * JVM shutdown hooks, so the reports are whole only once the JVM exits. Page templates come from
 * classpath resources, and message texts come from report.* keys in the class's resource bundle.
 */
package com.sun.jck.lib.jck4jdk;

import com.sun.javatest.Harness;
import com.sun.javatest.Parameters;
import com.sun.javatest.Status;
import com.sun.javatest.TestResult;
import com.sun.javatest.util.I18NResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple observer for calculating basic results of test run:
 * "33 passed, 3 failed, and 3 didn't complete"
 */
public class HarnessObserver implements Harness.Observer {

    /**
     * Prefix of every property read by getProp; for example workdir is read from
     * com.sun.jck.lib.jck4jdk.workdir.
     */
    public static final String PACKAGE = "com.sun.jck.lib.jck4jdk";

    /**
     * The args array is not read. If the workdir property is unset, new File throws, the trace is
     * printed, and workDir and repDir stay null.
     */
    public HarnessObserver(String[] args) {
        out = new PrintWriter(System.out, true);
        err = new PrintWriter(System.err, true);

        try {
            workDir = new File(getProp("workdir"));
            repDir = new File(workDir, "jtReport");
            repDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace(err);
        }

        // The summary page is written only at shutdown, when the counters hold their final values;
        // an IOException there is only printed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    writeResultsReport();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the list file named by the report.<status>.file entry and writes the prolog filled
     * with the status title. It registers the writer in outMap and adds a shutdown hook that
     * appends the dated epilog and closes the writer. Failures are printed and rethrown unchecked.
     */
    private PrintWriter openTestReport(final String status) {
        String file = getStringFor(status, "file");
        try {
            final PrintWriter o = new PrintWriter(new File(repDir, file));
            String prolog = getResource("html/list_prolog.html");
            o.write(MessageFormat.format(prolog, getStringFor(status, "title")));
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    String epilog = getResource("html/list_epilog.html");
                    o.write(MessageFormat.format(epilog, new Date()));
                    o.close();
                }
            });
            outMap.put(status, o);
            return o;
        } catch (IOException ioe) {
            ioe.printStackTrace(err);
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Appends one line (work-relative path, test name, status) to the list for the status, then
     * may echo the result to stdout.
     */
    private void logTestResult(String status, TestResult tr) {
        String testURL = tr.getTestName();
        PrintWriter o = outMap.get(status);
        if (o == null) o = openTestReport(status); // lazy open
        o.println(getString("line", tr.getWorkRelativePath(),
                testURL, tr.getStatus()));
        o.flush();
        // When verbose.non-pass is true, passes are not echoed; otherwise nothing is echoed unless
        // the verbose property is set at all, with any value, even false.
        if (Boolean.valueOf(getProp("verbose.non-pass")) && "pass".equals(status)) return;
        if (getProp("verbose") == null) return;

        // verbose.jtr true prints every section's output; otherwise a one-line message from
        // report.<status>.status is printed.
        if (Boolean.valueOf(getProp("verbose.jtr"))) {
            writeOutputFromTest(out, tr);
        } else {
            out.println(getStringFor(status, "status", testURL));
        }
        out.flush();
    }

    @Override
    public void startingTestRun(Parameters params) {}

    @Override
    public void stoppingTestRun() {}

    @Override
    public void finishedTesting() {}

    @Override
    public void finishedTestRun(boolean allOK) {}

    @Override
    public synchronized void startingTest(TestResult tr) {}

    /**
     * Synchronized so that the counters and the lazily filled outMap change under one lock; status
     * types other than the three below are neither counted nor logged.
     */
    @Override
    public synchronized void finishedTest(TestResult tr) {
        switch (tr.getStatus().getType()) {
            case Status.PASSED :
                passed++;
                logTestResult("pass", tr);
                break;
            case Status.FAILED :
                failed++;
                logTestResult("fail", tr);
                break;
            case Status.ERROR :
                error++;
                logTestResult("error", tr);
                break;
        }
    }

    @Override
    public void error(String msg) {
        err.println("ERROR : " + msg);
    }


    /**
     * Prints the test name and, for each section, its title, each named output and its status,
     * framed by 80-dash rulers; a section that fails to reload is reported on err and skipped.
     */
    private void writeOutputFromTest(PrintWriter out, TestResult tr) {
        char[] line = new char[80];
        Arrays.fill(line, '-');
        out.println(String.valueOf(line));
        out.println("test: " + tr.getTestName());
        for (int i = 0; i < tr.getSectionCount(); i++) {
            try {
                TestResult.Section s = tr.getSection(i);
                out.println("section: " + s.getTitle());
                for (String outName : s.getOutputNames())
                    out.println(s.getOutput(outName));
                out.println("result: " + s.getStatus());
            } catch (TestResult.ReloadFault ex) {
                ex.printStackTrace(err);
            }
        }
        out.println(String.valueOf(line));
    }

    private void writeResultsReport() throws IOException {
        try (PrintWriter o = new PrintWriter(new File(workDir, "results.html"))) {
            String prolog = getResource("html/results_prolog.html");
            // The start property holds a millisecond timestamp; for example 3725 elapsed seconds
            // format as 1:02:05.
            Date start = new Date(Long.parseLong(getProp("start")));
            long seconds = (System.currentTimeMillis()-start.getTime())/1000;
            String dur = String.format("%d:%02d:%02d", seconds/3600, (seconds%3600)/60, (seconds%60));
            // Prolog arguments 0 to 6 are host name, args, start time, duration, jck, extradir and
            // jtargs.
            o.print(MessageFormat.format(prolog,
                    InetAddress.getLocalHost().getCanonicalHostName(),
                    getProp("args"), start, dur,
                    getProp("jck"), getProp("extradir"), getProp("jtargs")));

            writeResultLine(o, "pass", passed);
            writeResultLine(o, "fail", failed);
            writeResultLine(o, "error", error);

            String epilog = getResource("html/results_epilog.html");
            // The epilog gets the total of the three counts and the finish time.
            o.print(MessageFormat.format(epilog, (passed+failed+error), new Date()));
        }
    }

    /**
     * A status with a zero count gets no summary line, and with it no link to a list file, which
     * is only created once a test with that status is logged.
     */
    private void writeResultLine(PrintWriter o, String status, int count) {
         if (count != 0) o.print(getString("summary.line",
                 getStringFor(status, "title"), getStringFor(status, "file"), count));
    }

    private String getProp(String key) {
        return System.getProperty(PACKAGE + "." + key);
    }

    /**
     * Reads a resource relative to this class's package as UTF-8 text; read failures are printed
     * and rethrown unchecked.
     */
    private String getResource(String name) {
        InputStream is = getClass().getResourceAsStream(name);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int len; (len = is.read(buffer)) != -1;)
                os.write(buffer, 0, len);
            is.close();
            return os.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace(err);
            throw new RuntimeException(ex);
        }
    }


    // Convenient i18n support
    private static I18NResourceBundle i18n = I18NResourceBundle.getBundleForClass(HarnessObserver.class);
    /**
     * Prefixes keys with report., so "line" looks up report.line.
     */
    private String getString(String key, Object... o) {
        return i18n.getString("report." + key, o);
    }
    /**
     * Builds report.<key>.<what>; for example fail and title give report.fail.title.
     */
    private String getStringFor(String key, String what, Object... o) {
        return i18n.getString("report." + key + "." + what, o);
    }

    private PrintWriter out, err;
    /**
     * Open list writer per status string, added on the first test with that status.
     */
    private Map<String,PrintWriter> outMap = new HashMap<String,PrintWriter>();

    private int passed, failed, error;
    private File workDir, repDir;
}
