package com.sun.jck.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the invokers that compile the Java sources found under the output
 * directory (-d) into that same directory.
 */
public abstract class JavacInvoker extends Invoker {

    public JavacInvoker(String[] args) {
        super(args);
    }

    public JavacInvoker(Arguments args) {
        super(args);
    }

    /**
     * Sets the arguments to "-d <outDir>" followed by every .java file under outDir.
     */
    @Override
    protected void processArguments() throws ArgumentException {
        // outDir is read only after the base processing has run.
        super.processArguments();

        List<String> sources;
        try (Stream<Path> files = Files.walk(outDir.toPath())) {
            // The walk is recursive, so sources in subdirectories are included. Sorting gives
            // javac the same file order on every run.
            sources = files.filter(f -> f.toString().endsWith(".java") && Files.isRegularFile(f))
                    .map(Path::toString).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new ArgumentException(e);
        }
        // An empty tree is an argument error rather than a javac call with no sources.
        if (sources.isEmpty()) {
            throw new ArgumentException("No java source files found in " + outDir);
        }

        List<String> javacArgs = new ArrayList<String>();
        javacArgs.add("-d");
        javacArgs.add(outDir.getPath());
        javacArgs.addAll(sources);
        args.setArgs(javacArgs.toArray(new String[javacArgs.size()]));
    }
}
