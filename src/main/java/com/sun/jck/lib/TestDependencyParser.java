/*
 * Computes the resource files a test needs from three properties files under src/testdeps in the
 * suite. libdep.properties maps library ids to files, while testdep.properties and
 * testdata.properties map test names to files or library ids. The constructor reads all three once
 * into maps. getResources then merges a test's data files with its class dependencies, expanding
 * entries that start with "lib.id." one level through the library map.
 */
package com.sun.jck.lib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TestDependencyParser {
    private final Path             suitePath;
    private final Map<String, Set<String>> libraryDependencies;
    private final Map<String, Set<String>> testClassesDataDependencies;
    private final Map<String, Set<String>> testOnlyDataDependencies;

    public TestDependencyParser(Path suitePath) {
        this.suitePath = suitePath;
        // Library entries drop .java files; the two test maps keep them, although getResources
        // later skips .java class dependencies.
        libraryDependencies = dependenciesFrom("libdep.properties", false);

        testClassesDataDependencies = dependenciesFrom("testdep.properties", true);
        testOnlyDataDependencies = dependenciesFrom("testdata.properties", true);
    }

    /**
     * Each value is a colon-separated list; for example "a.txt::b.java" with includeJavaFiles
     * false yields {a.txt}. Empty items are skipped, and a key with nothing left is kept out of
     * the map, so a lookup for it returns null rather than an empty set.
     */
    private Map<String, Set<String>> dependenciesFrom(String dependencyFile, boolean includeJavaFiles) {
        Map<String, Set<String>> dependencies = new HashMap<>();

        for (Map.Entry<Object, Object> entry : propertiesFrom(dependencyFile).entrySet()) {
            String library = entry.getKey().toString();
            String[] resources = entry.getValue().toString().split(":");

            Set<String> dependencySet = new HashSet<>();
            for (String resource : resources) {
                if (resource.isEmpty())
                    continue;

                if (!includeJavaFiles && resource.endsWith(".java"))
                    continue;

                dependencySet.add(resource);
            }

            if (!dependencySet.isEmpty())
                dependencies.put(library, dependencySet);
        }

        return dependencies;
    }

    /**
     * A missing or unreadable file raises a RuntimeException wrapping the IOException, so the
     * constructor fails.
     */
    private Properties propertiesFrom(String dependencyFile) {
        try (InputStream in = inputStreamFrom(dependencyFile)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream inputStreamFrom(String dependencyFile) throws IOException {
        return Files.newInputStream(pathTo(dependencyFile));
    }

    private Path pathTo(String dependencyFile) {
        Path dependencyFilePath = Paths.get("src", "testdeps", dependencyFile);
        return suitePath.resolve(dependencyFilePath);
    }

    /**
     * Returns every testdata entry for the test, plus each testdep entry that is either a library
     * id expanded to its files or a plain file that is neither .java nor already among the test
     * data. An unknown test name yields an empty set.
     */
    public Set<String> getResources(String testName) {
        Set<String> testDependencies = new HashSet<>();

        Set<String> testOnlyData = nullSafe(testOnlyDataDependencies.get(testName));
        testDependencies.addAll(testOnlyData);

        Set<String> testClassesData = nullSafe(testClassesDataDependencies.get(testName));
        for (String dependency : testClassesData) {
            if (isLibrary(dependency)) {
                testDependencies.addAll(resourcesFrom(dependency));
            } else {
                if (testOnlyData.contains(dependency) || dependency.endsWith(".java"))
                    continue;

                testDependencies.add(dependency);
            }
        }
        return testDependencies;
    }

    private Set<String> resourcesFrom(String libraryName) {
        return isLibrary(libraryName) ? libraryDependencies(libraryName)
                : Collections.singleton(libraryName);
    }

    /**
     * Expansion goes one level deep: library ids listed inside a library entry are dropped, not
     * followed. An unknown library gives an empty set.
     */
    private Set<String> libraryDependencies(String library) {
        Set<String> libraryDependencies = new HashSet<>();
        for (String dependency : nullSafe(this.libraryDependencies.get(library))) {
            if (!isLibrary(dependency))
                libraryDependencies.add(dependency);
        }
        return libraryDependencies;
    }

    private boolean isLibrary(String dependency) {
        return dependency.startsWith("lib.id.");
    }

    private static Set<String> nullSafe(Set<String> set) {
        return set == null ? Collections.emptySet() : set;
    }
}
