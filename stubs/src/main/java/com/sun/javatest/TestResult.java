// Stand-in for the test harness's TestResult (com.sun.javatest.TestResult): the outcome of one
// test, with the outputs of its sections, held in memory.
package com.sun.javatest;

import java.util.LinkedHashMap;
import java.util.Map;

public class TestResult {
    /** One step of a test run, with its own status and its named outputs. */
    public static class Section {
        private final String title;
        private final Status status;
        private final Map<String, String> outputs;

        public Section(String title, Status status, Map<String, String> outputs) {
            this.title = title;
            this.status = status;
            this.outputs = new LinkedHashMap<>(outputs);
        }

        public String getTitle() {
            return title;
        }

        public String[] getOutputNames() {
            return outputs.keySet().toArray(new String[0]);
        }

        public String getOutput(String name) {
            return outputs.get(name);
        }

        public Status getStatus() {
            return status;
        }
    }

    /** A result whose stored parts cannot be read back; this in-memory stand-in never throws it. */
    public static class ReloadFault extends Exception {
    }

    private final TestDescription td;
    private final Status status;
    private final Section[] sections;

    public TestResult(TestDescription td, Status status, Section... sections) {
        this.td = td;
        this.status = status;
        this.sections = sections;
    }

    /** The test's root-relative URL. */
    public String getTestName() {
        return td.getRootRelativeURL();
    }

    /** The path of the test's result file in the work directory: its folder, its name, ".jtr". */
    public String getWorkRelativePath() {
        String path = td.getRootRelativePath();
        return path.substring(0, path.lastIndexOf('/') + 1) + td.getName() + ".jtr";
    }

    public Status getStatus() {
        return status;
    }

    public int getSectionCount() {
        return sections.length;
    }

    public Section getSection(int index) throws ReloadFault {
        return sections[index];
    }
}
