// Stand-in for the test harness's TestDescription (com.sun.javatest.TestDescription): the
// parameters of one test, read from a file under a test suite's root.
package com.sun.javatest;

import java.io.File;
import java.util.Map;

public class TestDescription {
    private final File root;
    private final File file;
    private final Map<String, String> params;

    public TestDescription(File root, File file, Map<String, String> params) {
        this.root = root;
        this.file = file;
        this.params = params;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public File getRoot() {
        return root;
    }

    public File getFile() {
        return file;
    }

    public File getDir() {
        return file.getParentFile();
    }

    /** The path of the file from the root on, with '/' between names. */
    public String getRootRelativePath() {
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    public String getId() {
        return params.get("id");
    }

    /** The root-relative path of the file, followed by "#id" when the test has an id. */
    public String getRootRelativeURL() {
        String id = getId();
        return id == null ? getRootRelativePath() : getRootRelativePath() + "#" + id;
    }

    /** The file's name less its extension, followed by "_id" when the test has an id. */
    public String getName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String id = getId();
        return id == null ? name : name + "_" + id;
    }
}
