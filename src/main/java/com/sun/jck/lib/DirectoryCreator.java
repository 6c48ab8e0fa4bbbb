package com.sun.jck.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates directories under a shared lock so that concurrent callers
 * are serialized.
 */
public enum DirectoryCreator {
    INSTANCE;

    private final Object lock = new Object();

    public void createDirectories(Path path) throws IOException {
        // All callers share one lock object, so concurrent directory creations run one at a time.
        synchronized (lock) {
            Files.createDirectories(path);
        }
    }
}
