package com.sun.jck.lib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a program in a JVM of its own, with the built classes and their libraries, as the README does. */
public final class Jvm {
    /**
     * The trailing "*" is passed to the java launcher, which expands it to the jars in target/lib.
     */
    public static final String CLASS_PATH = new File("target/classes").getAbsolutePath()
            + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";

    public final int exit;
    public final String out;

    private Jvm(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    /** Runs java with the class path and the given arguments (a main class or a source file first); stdout and stderr together. */
    public static Jvm run(String... args) throws Exception {
        // The child uses the running JDK, so it matches the JDK of the tests.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", CLASS_PATH));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a child with a lot of output cannot block
        // on a full pipe. Stderr is merged into the same stream.
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + cmd);
        }
        return new Jvm(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "exit " + exit + ":\n" + out;
    }
}
