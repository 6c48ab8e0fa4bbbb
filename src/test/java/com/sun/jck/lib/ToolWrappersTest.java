/*
 * Drives the web service and JAXB tool wrappers and the javac invoker end to end. The SEI classes
 * are compiled once into a shared directory. Each test then starts a wrapper's main in a separate
 * JVM through Jvm.run, or calls its run or generate method directly, and checks exit codes, output
 * text and generated files under a per-test temp directory. Error cases confirm how each wrapper
 * reports bad options, a class without @WebService, a missing WSDL, a bad schema, no sources and a
 * compile error.
 */
package com.sun.jck.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wsgen, wsimport, xjc, schemagen and javac jobs, run from their mains or the tool API. */
class ToolWrappersTest {
    /**
     * Shared by all tests and filled once in compileSeis, while dir is a fresh directory for each
     * test.
     */
    @TempDir
    static Path sei;

    @TempDir
    Path dir;

    /** Compiles the web service classes p.A, p.B and the plain class p.C into sei. */
    @BeforeAll
    static void compileSeis() throws Exception {
        Path p = Files.createDirectories(sei.resolve("p"));
        Files.writeString(p.resolve("A.java"), "package p; @javax.jws.WebService public class A {"
                + " public String hello(String n) { return n; } }");
        Files.writeString(p.resolve("B.java"), "package p; @javax.jws.WebService public class B {"
                + " public int add(int a, int b) { return a + b; } }");
        Files.writeString(p.resolve("C.java"), "package p; public class C { public int x() { return 1; } }");
        // Every jar in target/lib goes on the compile class path so the javax.jws.WebService
        // annotation resolves.
        String libs;
        try (Stream<Path> jars = Files.list(Path.of("target/lib"))) {
            libs = jars.map(Path::toString).collect(Collectors.joining(File.pathSeparator));
        }
        // Null streams send compiler output to the process's own console. A result of 0 means all
        // three classes compiled.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", libs, "-d", sei.toString(),
                p.resolve("A.java").toString(), p.resolve("B.java").toString(), p.resolve("C.java").toString());
        assertEquals(0, rc);
    }

    @Test
    void wsgen() throws Exception {
        // -class names the wsgen entry class and -sei a colon-separated list. The bare B after p.A
        // still yields BService.wsdl. The reverse order, a bare first name, fails in wsgenErrors.
        Jvm r = Jvm.run("com.sun.jck.lib.WSGenInvoker", "-class", "com.sun.jck.lib.WSGen", "-sei", "p.A:B",
                "-d", dir.resolve("1").toString(), "-cp", sei.toString());
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(dir.resolve("1/AService.wsdl")) && Files.exists(dir.resolve("1/BService.wsdl")));
        // The generated request wrapper for the hello method was also compiled into the output
        // directory.
        assertTrue(Files.exists(dir.resolve("1/p/jaxws/Hello.class")), r.toString());

        r = Jvm.run("com.sun.jck.lib.WSGenCommand", "-class", "com.sun.jck.lib.WSGen", "-sei", "p.A",
                "-d", dir.resolve("2").toString(), "-cp", sei.toString());
        assertEquals(0, r.exit, r.toString());
        // The WSDL written through WSGenCommand's main describes the hello operation.
        assertTrue(Files.readString(dir.resolve("2/AService.wsdl")).contains("name=\"hello\""));

        // WSGen's own main leaves -cp out of the tool's options: the SEI comes from the JVM's class path
        Path d4 = Files.createDirectories(dir.resolve("4"));
        r = Jvm.run("-cp", Jvm.CLASS_PATH + File.pathSeparator + sei, "com.sun.jck.lib.WSGen",
                "-d", d4.toString(), "-cp", "ignored", "p.A:B");
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(d4.resolve("AService.wsdl")) && Files.exists(d4.resolve("BService.wsdl")));
    }

    @Test
    void wsgenErrors() {
        StringWriter out = new StringWriter();
        String d = dir.toString();
        // Both streams go to one StringWriter so the tool's own messages can be searched
        // afterwards.
        Status s = new WSGenCommand().run(new String[] {"-class", "com.sun.jck.lib.WSGen", "-sei", "A:p.B", "-d", d},
                new PrintWriter(out), new PrintWriter(out));
        // An unqualified first SEI is a test failure rather than an error.
        assertTrue(s.isFailed() && s.getReason().contains("SEI is not fully qualified"), s.toString());

        s = new WSGenCommand().run(new String[] {"-sei", "p.A", "-d", d}, new PrintWriter(out), new PrintWriter(out));
        // A missing -class or -sei option yields an error status whose reason names that option.
        assertTrue(s.isError() && s.getReason().contains("'-class'"), s.toString());
        s = new WSGenCommand().run(new String[] {"-class", "com.sun.jck.lib.WSGen", "-d", d},
                new PrintWriter(out), new PrintWriter(out));
        assertTrue(s.isError() && s.getReason().contains("'-sei'"), s.toString());

        // p.C compiles but lacks @WebService, so the run fails and the tool's message appears in
        // the log.
        s = new WSGenCommand().run(new String[] {"-class", "com.sun.jck.lib.WSGen", "-sei", "p.C", "-d", d,
                "-cp", sei.toString()}, new PrintWriter(out), new PrintWriter(out));
        assertTrue(s.isFailed(), s.toString());
        assertTrue(out.toString().contains("WebService annotation is not present on class: p.C"), out.toString());
    }

    @Test
    void wsimport() throws Exception {
        Path wsdl = dir.resolve("wsdl");
        // AService.wsdl generated from p.A serves as the wsimport input.
        Jvm r = Jvm.run("com.sun.jck.lib.WSGenInvoker", "-class", "com.sun.jck.lib.WSGen", "-sei", "p.A",
                "-d", wsdl.toString(), "-cp", sei.toString());
        assertEquals(0, r.exit, r.toString());
        // The binding file places the generated client classes in package client.
        Path bind = Files.writeString(wsdl.resolve("bind.xml"), "<jaxws:bindings xmlns:jaxws="
                + "\"http://java.sun.com/xml/ns/jaxws\" wsdlLocation=\"AService.wsdl\">"
                + "<jaxws:package name=\"client\"/></jaxws:bindings>");
        String w = wsdl.resolve("AService.wsdl").toString();

        r = Jvm.run("com.sun.jck.lib.WSImportCommand", "-class", "com.sun.jck.lib.WSImport", "-wsdl", w,
                "-b", bind.toString(), "-d", dir.resolve("1").toString());
        // The exit code is not checked here; the output and the compiled AService class show the
        // run went through.
        assertTrue(r.out.contains("Compiling code"), r.toString());
        assertTrue(Files.exists(dir.resolve("1/client/AService.class")), r.toString());

        Path d3 = Files.createDirectories(dir.resolve("3"));
        // WSImport's own main takes the WSDL as its last plain argument.
        r = Jvm.run("com.sun.jck.lib.WSImport", "-b", bind.toString(), "-d", d3.toString(), w);
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(d3.resolve("client/A.class")));

        StringWriter out = new StringWriter();
        Status s = new WSImportCommand().run(new String[] {"-class", "com.sun.jck.lib.WSImport", "-wsdl",
                dir.resolve("none.wsdl").toString(), "-b", bind.toString(), "-d", dir.resolve("4").toString()},
                new PrintWriter(out), new PrintWriter(out));
        // A WSDL path that does not exist gives a failed status, and the log records the tool's
        // return code of 1.
        assertTrue(s.isFailed(), s.toString());
        assertTrue(out.toString().contains("WsImport returned 1."), out.toString());
    }

    @Test
    void xjc() throws Exception {
        String schema = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"order\">"
                + "<xs:complexType><xs:sequence><xs:element name=\"item\" type=\"xs:string\"/></xs:sequence>"
                + "</xs:complexType></xs:element></xs:schema>";
        Path xsd = Files.writeString(dir.resolve("po.xsd"), schema);
        // -p sets the package of the generated classes, so element order becomes
        // gen/po/Order.class.
        Jvm r = Jvm.run("com.sun.jck.lib.Xjc", "-class", "com.sun.jck.lib.SchemaCompiler", "-p", "gen.po",
                "-d", dir.resolve("1").toString(), xsd.toString());
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(dir.resolve("1/gen/po/Order.class")), r.toString());

        r = Jvm.run("com.sun.jck.lib.Xjc", "-class", "com.sun.jck.lib.SchemaCompiler", "-p", "gen.po",
                "-d", dir.resolve("2").toString(), xsd.toString(), "-empty_output");
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(dir.resolve("2/gen/po/Order.java")));
        assertFalse(Files.exists(dir.resolve("2/gen/po/Order.class")));

        // The only change is an item type that names no schema type.
        Path bad = Files.writeString(dir.resolve("bad.xsd"), schema.replace("xs:string", "nosuch"));
        r = Jvm.run("com.sun.jck.lib.Xjc", "-class", "com.sun.jck.lib.SchemaCompiler", "-p", "gen.po",
                "-d", dir.resolve("3").toString(), bad.toString());
        // An unresolvable type makes Xjc exit with 255 and print the schema parser's message.
        assertEquals(255, r.exit, r.toString());
        assertTrue(r.out.contains("Cannot resolve the name 'nosuch'"), r.toString());
    }

    @Test
    void schemagen() throws Exception {
        Path src = Files.writeString(dir.resolve("Item.java"), "@javax.xml.bind.annotation.XmlRootElement"
                + " public class Item { public String name; @javax.xml.bind.annotation.XmlAttribute public int count; }");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Path d = Files.createDirectories(dir.resolve("out"));
        // generate reads the Java source directly and writes schema1.xsd into d, returning 0 on
        // success.
        int rc = new SchemaGen().generate(new String[] {src.toString()}, d.toFile(), new PrintStream(out), new PrintStream(err));
        assertEquals(0, rc, out + "\n" + err);
        String xsd = Files.readString(d.resolve("schema1.xsd"));
        // The root element item takes the class's name, and the @XmlAttribute field count appears
        // as an attribute.
        assertTrue(xsd.contains("<xs:element name=\"item\" type=\"item\"/>") && xsd.contains("name=\"count\""), xsd);

        // With no source files, generate returns 1 and writes its message to the error stream.
        rc = new SchemaGen().generate(new String[0], d.toFile(), new PrintStream(out), new PrintStream(err));
        assertEquals(1, rc);
        assertTrue(err.toString().contains("No java file(s) specified."));
    }

    @Test
    void javacApiInvoker() throws Exception {
        Files.createDirectories(dir.resolve("1/q"));
        Files.writeString(dir.resolve("1/q/Z.java"), "package q; class Z { int x = 1; }");
        // Given only -d, the invoker compiled the source placed under that directory next to it.
        Jvm r = Jvm.run("com.sun.jck.lib.JavacApiInvoker", "-d", dir.resolve("1").toString());
        assertEquals(0, r.exit, r.toString());
        assertTrue(Files.exists(dir.resolve("1/q/Z.class")));

        Files.createDirectories(dir.resolve("2/q"));
        Files.writeString(dir.resolve("2/q/Z.java"), "package q; class Z { int x = \"s\"; }");
        r = Jvm.run("com.sun.jck.lib.JavacApiInvoker", "-d", dir.resolve("2").toString());
        // A type error makes the invoker exit with 255, and javac's diagnostic appears in the
        // output.
        assertEquals(255, r.exit, r.toString());
        assertTrue(r.out.contains("incompatible types"), r.toString());
    }
}
