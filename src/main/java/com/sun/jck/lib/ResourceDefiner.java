/*
 * Answers which resource files a named test needs, through one TestDependencyParser shared by the
 * whole JVM and built from the first suite root given.
 */
package com.sun.jck.lib;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class ResourceDefiner {
    private static Path testSuiteRoot = null;
    private static TestDependencyParser testDependencyParser = null;

    public ResourceDefiner(String suiteRoot) {
        // Locking on the class stops two concurrent first constructions from both building a
        // parser; later instances ignore their suiteRoot argument.
        synchronized (ResourceDefiner.class) {
            if (testSuiteRoot == null) {
                testSuiteRoot = Paths.get(suiteRoot);
                testDependencyParser = new TestDependencyParser(testSuiteRoot);
            }
        }
    }

    public Set<String> getTestResources(String testName) {
        return testDependencyParser.getResources(testName);
    }

}
