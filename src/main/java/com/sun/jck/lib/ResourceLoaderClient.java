/*
 * Copies named classpath resources into a local suite directory and later deletes them. Each
 * resource name serves both as a class-loader resource path and as a path relative to localPath,
 * so installResources and uninstallResources, given the same set, touch the same files.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.logging.Logger;

public class ResourceLoaderClient {
    private static Logger logger = Logger.getLogger(ResourceLoaderClient.class.getCanonicalName());
    private final Path localPath;

    public ResourceLoaderClient(String suiteLocalPath) {
        localPath = Paths.get(suiteLocalPath);
    }

    public void installResources(Set<String> resources) throws IOException {
        for (String resource : resources) {
            try (InputStream classpathInputStream = getClass().getClassLoader().getResourceAsStream(resource)) {
                // A missing resource ends the loop with FileNotFoundException; resources handled
                // earlier in the set stay installed.
                if (classpathInputStream == null)
                    throw new FileNotFoundException("File " + resource + " not found!");

                Path filePath = localPath.resolve(resource);
                logger.fine("Installing file: " + filePath + " ...");
                // Creates any missing directories between localPath and the file; an existing file
                // at filePath is overwritten.
                Files.createDirectories(filePath.getParent());
                Files.copy(classpathInputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
                logger.fine("File " + filePath + " installed successfully!");
            }
        }
    }

    public void uninstallResources(Set<String> resources, boolean removeParents) throws IOException {
        for (String resource : resources) {
            Path filePath = localPath.resolve(resource);
            logger.fine("Removing file: " + filePath);
            // Files.delete throws if the file is already gone, which stops the loop before the
            // remaining resources are removed.
            Files.delete(filePath);
            if (removeParents)
                removeEmptyParents(filePath);
        }
    }

    /**
     * Walks upward from the deleted file's directory, deleting each empty directory until it
     * reaches localPath or a directory that still has entries. For example, after deleting
     * a/b/c.txt while a also holds x.txt, a/b is removed and a is kept; localPath itself is never
     * deleted.
     */
    private void removeEmptyParents(Path currentFile) throws IOException {
        Path parentDir = currentFile.getParent();
        while (!localPath.equals(parentDir)) {
            File[] children = parentDir.toFile().listFiles();
            if (children != null && children.length > 0)
                break;

            logger.fine("Removing directory: " + parentDir);
            Files.delete(parentDir);
            parentDir = parentDir.getParent();
        }
    }

}
