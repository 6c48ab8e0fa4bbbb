/*
 * Tests CompilerAPICommand through main in a separate JVM. It covers a normal compile with -srcDir
 * and pass-through options, a type error with its exit code and error count, and an annotation
 * processor that gets its -A options only through setProcessorOpts. It also checks the command
 * line the command reports. The last test runs SharedCompilerAPICmd in this JVM with System.out
 * captured, to see when the shared file manager is closed.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompilerAPICommandTest {
    /** Writes the class named by option n. */
    @SupportedAnnotationTypes("*")
    public static class Gen extends AbstractProcessor {
        /**
         * Set through setProcessorOpts rather than read from processingEnv; it stays null if that
         * setter is never called.
         */
        private Map<String, String> opts;

        public void setProcessorOpts(Map<String, String> opts) {
            this.opts = opts;
        }

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
            // Removing "n" means only the first round generates the class; later rounds get null
            // and do not create the same file again, which the Filer rejects.
            String n = opts.remove("n");
            if (n != null) {
                try (Writer w = processingEnv.getFiler().createSourceFile(n).openWriter()) {
                    w.write("class " + n + " {}");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Returning false leaves the annotations unclaimed for any other processor.
            return false;
        }
    }

    @TempDir
    Path dir;

    /**
     * Creates missing parent folders and gives the absolute path of the written file.
     */
    private String write(String rel, String text) throws Exception {
        Files.createDirectories(dir.resolve(rel).getParent());
        return Files.writeString(dir.resolve(rel), text).toString();
    }

    @Test
    void mainCompilesFailsAndRunsProcessor() throws Exception {
        String main = CompilerAPICommand.class.getName();
        // Files inside out and gen exist only to create those folders before javac is pointed at
        // them with -d and -s.
        write("out/x", "");
        write("gen/x", "");
        write("src/p/A.java", "package p; public class A {}");
        write("src/p/B.java", "package p; class B extends A {}");
        // The relative names resolve against -srcDir, and -g is passed through from between
        // -optStart and -optEnd. B extends A, so out/p/B.class shows that both compiled.
        Jvm run = Jvm.run(main, "-d", dir + "/out", "-srcDir", dir + "/src", "-optStart", "-g", "-optEnd", "p/A.java", "p/B.java");
        assertEquals(0, run.exit, run.toString());
        assertTrue(Files.exists(dir.resolve("out/p/B.class")));

        run = Jvm.run(main, "-d", dir + "/out", write("C.java", "class C { int x = \"no\"; }"));
        assertEquals(1, run.exit, run.toString());
        // A compile error gives exit code 1, the javac diagnostic and an error count in the
        // output.
        assertTrue(run.out.contains("C.java:1: error: incompatible types") && run.out.contains("Number of errors: 1"), run.out);

        // a processor found on -cp only gets the -A options through setProcessorOpts
        run = Jvm.run(main, "-cp", "target/test-classes", "-d", dir + "/out", "-s", dir + "/gen", "-processor",
                Gen.class.getName(), "-An=Made", dir + "/src/p/A.java");
        // Passing means the processor made gen/Made.java and that source was compiled into out.
        assertEquals(0, run.exit, run.toString());
        assertTrue(Files.exists(dir.resolve("gen/Made.java")) && Files.exists(dir.resolve("out/Made.class")));
    }

    @Test
    void commandLine() {
        // The reported line starts with the "{{javac}}" placeholder and keeps the order of the
        // options. It drops -Aflag, which has no "=value", and drops the -optStart and -optEnd
        // markers around -g.
        assertArrayEquals(new String[] {"{{javac}}", "-cp", "l", "-d", "o", "-s", "g", "-processor", "P", "-Ak=v", "-g", "A.java"},
                new CompilerAPICommand().getCommandLine(new String[] {"-cp", "l", "-d", "o", "-s", "g", "-processor", "P",
                        "-Ak=v", "-Aflag", "-optStart", "-g", "-optEnd", "A.java"}));
    }

    /** Runs SharedCompilerAPICmd as the harness would; true when it closed the shared file manager. */
    private boolean shared(String... args) {
        // System.out is swapped for a buffer so the "closed" message can be read, and restored in
        // finally so later output goes to the real stream even if the assert fails.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintWriter log = new PrintWriter(Writer.nullWriter());
        System.setOut(new PrintStream(buf, true));
        try {
            assertTrue(new SharedCompilerAPICmd().run(args, log, log).isPassed());
        } finally {
            System.setOut(old);
        }
        return buf.toString().contains("The File Manager has been closed!");
    }

    @Test
    void sharedFileManagerClosedByThresholdOrModuleSourcePath() throws Exception {
        String[] module = {"-d", dir + "/m", "-optStart", "--module-source-path", dir + "/src", "-optEnd",
                write("src/m/module-info.java", "module m {}")};
        // A compile with --module-source-path closes the file manager every time.
        assertTrue(shared(module));
        assertTrue(shared(module));
        assertTrue(Files.exists(dir.resolve("m/m/module-info.class")));
        String[] counted = {"-Xthreshold", "2", "-d", dir + "/out", write("A.java", "class A {}")};
        // With -Xthreshold 2, the counted runs close it on every second call: false, true, false,
        // true.
        assertFalse(shared(counted));
        assertTrue(shared(counted));
        assertFalse(shared(counted));
        assertTrue(shared(counted));
    }
}
