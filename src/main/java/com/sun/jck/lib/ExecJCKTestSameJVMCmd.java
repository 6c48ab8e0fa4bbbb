/*
 * Runs one test class inside the current JVM. run reads the leading options into a list of class
 * locations, module settings, a repeat count and a finalize flag, builds a class loader from them
 * and hands the class name and its remaining arguments to execute. execute loads the class, makes
 * the chosen loader the thread's context loader and wraps the class in an adapter. SimpleTest
 * handles a static run method returning an int; Version2Test and Version3Test handle classes that
 * implement one of two Test interfaces found by name. The urls field is state shared by the two
 * methods: run may fill it, and execute reuses it for a fallback loader.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;
import com.sun.javatest.Test;
import com.sun.javatest.agent.InstantiationClassLoader;
import com.sun.javatest.util.WriterStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Commands to load a class and execute
 * it's run method with array of String.  Print the results returned as
 * required by the JCK tests. Executes in the same java VM.
 */
public class ExecJCKTestSameJVMCmd extends Command {
    /**
     * Text printed before each test run, in the layout of "java -version" output, or null if
     * nothing could be collected.
     */
    private static final String JAVA_VERSION;
    /**
     * Shared by the reflective getType and getReason lookups, which take no parameters.
     */
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    static {
        // Any Throwable while reading the properties is swallowed, so class initialization never
        // fails; whatever was appended before the failure is kept.
        StringBuilder buffer = new StringBuilder();
        try {
            String version = System.getProperty("java.version");
            buffer.append("java version \"").append(version).append("\"\n");

            String runtimeName = System.getProperty("java.runtime.name");
            String runtimeVersion = System.getProperty("java.runtime.version");
            // The runtime line is added only when both the name and the version are present and
            // non-empty.
            if (runtimeName != null && runtimeName.length() > 0
                    && runtimeVersion != null && runtimeVersion.length() > 0) {
                buffer.append(runtimeName).append(" (build ").append(runtimeVersion).append(")\n");
            }

            String vmName = System.getProperty("java.vm.name");
            String vmVersion = System.getProperty("java.vm.version");
            String vmInfo = System.getProperty("java.vm.info");
            buffer.append(vmName).append(" (build ").append(vmVersion);
            // The VM info is appended inside the build parentheses only when it is present and
            // non-empty.
            if (vmInfo != null && vmInfo.length() > 0)
                buffer.append(", ").append(vmInfo);
            buffer.append(")\n");
        }
        catch (Throwable t) {
        }
        // An empty buffer, which can happen only if the very first property read threw, is turned
        // into null so that execute prints nothing.
        JAVA_VERSION = (buffer.length() == 0 ? null : buffer.toString());
    }

    /**
     * Main for use from the command line to run the command with only
     * boot classes.
     *
     * @param args The arguments to pass to the run method.
     */
    public static void main(String[] args) {
        // Uses only the options given on the command line, with stdout and stderr wrapped as
        // writers.
        Command cmd = new ExecJCKTestSameJVMCmd();
        PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        Status s = cmd.run(args, err, out);
        // The writers are flushed before exit, because s.exit() ends the JVM and would otherwise
        // lose buffered output.
        err.flush();
        out.flush();
        s.exit();
    }

    /**
     * Turns a reflective call's failure into a failed Status, printing the stack trace to the
     * given log. The test's own exception (the cause) is preferred, and its message is used, or
     * its toString when it has none. The wrapper itself is used only when there is no cause.
     */
    private static Status createStatusFailedFromITE(InvocationTargetException e, PrintWriter log) {
        Throwable cause = e.getCause();
        Status s;
        if (cause != null) {
            cause.printStackTrace(log);
            s = Status.failed(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } else {
            e.printStackTrace(log);
            s = Status.failed(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return s;
    }

    /**
     * Invoke a test class.
     *
     * @param args Array of arguments<br>
     *		- options of javatest.jar or <tt>null</tt>, if there are
     *		  no options<br>
     *		- test class name<br>
     *		- test arguments or <tt>null</tt>, if there are no test
     *		  arguments
     * @return Status object as the run method of the
     *		<tt>javasoft.sqe.javatest.Test</tt> interface
     */
    @SuppressWarnings("unchecked")
    public Status run(String args[], PrintWriter err, PrintWriter out) {
        // Options are read until the first argument not starting with "-"; that argument is the
        // test class, and everything after it is passed to the test. Options are matched ignoring
        // case. An option that needs a value but comes last, such as a trailing "-repeat", does
        // not match its branch and reaches the final else, which throws an Error.
        int repeat = 1;
        boolean finalizeWhenDone = false;
        String executeClass = null;
        String[] executeArgs = new String[0];
        // Entries from -loadDir and -loadImpl are collected in the order given; this order becomes
        // the search order of the URLClassLoader.
        List<URL> locations = new ArrayList();  // for test classes, test implementation classes
        // The module named by --module is kept at index 0, because the loader is later looked up
        // for the first root module.
        List<String> rootModules = new ArrayList<>();
        ModuleFinder testModuleFinder = null;
        String testModuleName = null;

        int argCount;
        // argCount must survive the loop, because it marks where the class name and the test
        // arguments start.
        for (argCount = 0; argCount < args.length; argCount++) {
            if (!args[argCount].startsWith("-"))
                break;
            if ("-loadDir".equalsIgnoreCase(args[argCount]) && (argCount + 1 < args.length)) {
                try {
                    String loadDirs = args[++argCount];
                    // A bad path is reported by throwing a RuntimeException whose message is the
                    // path element. The lambda cannot throw the checked MalformedURLException, so
                    // the catch below turns it into an error Status.
                    Arrays.stream(loadDirs.split(File.pathSeparator)).forEach(pathElement -> {
                        try {
                            locations.add(new File(pathElement).toURI().toURL());
                        } catch (MalformedURLException  urlE) {
                            throw new RuntimeException(pathElement);
                        }
                    });
                } catch (RuntimeException rex) {
                    return Status.error("Unable to get URL for File " + rex.getMessage() + " (test classes): " + rex);
                }
            } else if ("-repeat".equalsIgnoreCase(args[argCount]) && (argCount + 1 < args.length)) {
                try {
                    repeat = Integer.parseInt(args[++argCount]);
                    // Zero or a negative count is rejected, which guarantees the repeat loop in
                    // execute runs at least once.
                    if (repeat < 1) {
                        return Status.error("Unexpected number of repetitions: " + repeat);
                    }
                } catch (NumberFormatException nfe) {
                    return Status.error("Unrecognized number of repetitions: " + args[argCount]);
                }
            } else if ("-finalizeWhenDone".equalsIgnoreCase(args[argCount])) {
                finalizeWhenDone = true;
            } else if ("-loadImpl".equalsIgnoreCase(args[argCount]) && (argCount + 1 < args.length)) {
                // Does the same as -loadDir, but reports a bad path directly from the loop and
                // names it as an implementation location.
                String implDirs = args[++argCount];
                StringTokenizer tok = new StringTokenizer(implDirs, File.pathSeparator);
                while (tok.hasMoreTokens()) {
                    File file = null;
                    try {
                        file = new File(tok.nextToken());
                        locations.add(file.toURI().toURL());
                    } catch (MalformedURLException  urlE) {
                        return Status.error("Unable to get URL for File " + file + " (implementation classes location): " + urlE);
                    }
                }
            } else if ("--module-path".equalsIgnoreCase(args[argCount])) {
                 // The value is split on the platform path separator; each element becomes a Path
                 // searched by the ModuleFinder.
                 String modulePath = args[++argCount];
                 List<Path> pl = Arrays.stream(modulePath.split(File.pathSeparator))
                         .map(s -> Paths.get(s))
                         .collect(Collectors.toList());
                 out.println("testModuleFinder will look in " + pl);
                 testModuleFinder = ModuleFinder.of(pl.toArray(new Path[pl.size()]));
            } else if ("--add-modules".equalsIgnoreCase(args[argCount])) {
                // Collecting into a set drops duplicate names, but the order in which they are
                // added is not kept.
                rootModules.addAll(Arrays.stream(args[++argCount].split(",")).collect(Collectors.toSet()));
            } else if ("--module".equalsIgnoreCase(args[argCount])) {
                // The value has the form module/class. For example, "m/p.Test" gives
                // testModuleName "m" and executeClass "p.Test".
                String[] bits = args[++argCount].split("/");
                testModuleName = bits[0];
                executeClass = bits[1];
                rootModules.add(0, testModuleName);
                // The for loop's own increment is skipped by break, so argCount is advanced here
                // to point past the module/class value. For arguments "--module m/p.Test x",
                // argCount ends at 2 and executeArgs becomes ["x"].
                argCount++;
                break;
            } else {
                // An unknown option aborts by throwing an Error rather than returning a Status.
                throw new Error("unrecognized argument to " + getClass().getName() + ": " + args[argCount]);
            }
        }
        // The chosen settings are echoed to the test output, which helps trace which loader a test
        // actually used.
        out.println("testModuleFinder = " + testModuleFinder);
        out.println("testModuleName = " + testModuleName);
        out.println("rootModules = " + rootModules);
        out.println("locations = " + locations);

        ClassLoader loader;
        if (testModuleFinder == null) {
            // Module options without --module-path cannot be resolved, so they are rejected by
            // throwing an exception.
            if (!rootModules.isEmpty()) {
                throw new IllegalArgumentException("No --module-path was supplied, yet --module or --add-modules were used");
            }
            // Without modules, the loader searches the collected locations first and delegates to
            // the default parent loader.
            urls = locations.toArray(new URL[locations.size()]);
            loader = new URLClassLoader(urls);
        } else {
            if (rootModules.isEmpty()) {
                throw new IllegalArgumentException("--module-path was supplied, yet no root modules were defined via --module or --add-modules");
            }
            // The root modules are resolved, with service binding, against the boot layer's
            // configuration and the given finder; the empty second finder adds no extra search
            // locations.
            Configuration conf = ModuleLayer.boot().configuration().resolveAndBind(testModuleFinder, ModuleFinder.of(), rootModules);
            String firstRootModule = rootModules.get(0);
            // Every resolved module is defined in a single loader; that loader is found through
            // the first root module.
            loader = ModuleLayer.boot().defineModulesWithOneLoader(conf, null).findLoader(firstRootModule);
            // When no --module was given, the test class is found through -loadDir or -loadImpl. A
            // URLClassLoader over those locations is layered on top of the module loader.
            if (testModuleName == null) {
                urls = locations.toArray(new URL[locations.size()]);
                loader = new URLClassLoader(urls, loader);
                // If this command was loaded by an InstantiationClassLoader, that loader is
                // re-created with the new loader as its parent and then used as the test loader;
                // failure to re-create it ends the run with an error.
                if (getClassLoader() instanceof InstantiationClassLoader) {
                    try {
                        setClassLoader(((InstantiationClassLoader) getClassLoader()).
                                newClassLoaderInstance(loader));
                        loader = getClassLoader();
                    } catch (InstantiationClassLoader.InstantiationStateException e) {
                        e.printStackTrace();
                        return Status.error("Failed to create a new instance of the command's class loader.");
                    }
                }
            }
        }
        out.println("chosen loader = " + loader);
        out.println("chosen loader's parent = " + loader.getParent());

        // With --module the class name has already been taken from the module/class value;
        // otherwise it is the first argument after the options.
        if (testModuleName == null) {
            if (argCount >= args.length) {
                return Status.failed("No executeClass specified");
            }
            executeClass = args[argCount++];
        }
        // Whatever follows the class name is copied as the test's arguments. With no arguments
        // left, the empty array set at the start is kept.
        if (argCount < args.length) {
            executeArgs = new String[args.length - argCount];
            System.arraycopy(args, argCount, executeArgs, 0, executeArgs.length);
        }
        out.println("executeArgs = " + Arrays.toString(executeArgs));
        try {
            return execute(loader, executeClass, executeArgs, err, out, repeat);
        } finally {
            // Garbage collection and finalization run after execute returns or throws, and only
            // when -finalizeWhenDone was given.
            if (finalizeWhenDone) {
                System.gc();
                System.runFinalization();
            }
        }
    }

    /**
     * Locations saved by run and reused by execute's fallback loader.
     */
    private URL[] urls;

    /**
     * Loads and classifies the test class, then runs it repeat times. Every repetition must give
     * the same Status type; otherwise the repetition is turned into an error and returned. For
     * example, with repeat 3, results passed, passed, failed give the error "changed at
     * repetition: 3". Otherwise the last repetition's Status is returned.
     */
    @SuppressWarnings("unchecked")
    private Status execute(ClassLoader loader, String executeClass, String[] executeArgs,
                           PrintWriter err, PrintWriter out, int repeat) {
        if (JAVA_VERSION != null) {
            out.println(JAVA_VERSION);
        }

        Test test;
        Class testClass;
        Object testObject = null;

        try {
            try {
                testClass = loader.loadClass(executeClass);
                // Classes with a static int run method are not instantiated. Other classes get
                // their no-arg constructor called here, so any failure there triggers the fallback
                // below.
                if (!SimpleTest.accepts(testClass))
                    testObject = testClass.getConstructor().newInstance();
            } catch (java.lang.Throwable t) {
                // Any failure in loading or constructing is retried once with a URLClassLoader
                // over the saved locations, parented by this command's own loader. testObject is
                // reset to null, so StandardTest will construct the instance later.
                if (loader instanceof URLClassLoader) {
                    loader = new URLClassLoader(urls, getClass().getClassLoader());
                    testClass = loader.loadClass(executeClass);
                    testObject = null;
                } else {
                    throw t;
                }
            }
            // The context loader is set under a lock on System.class, so the change is serialized
            // with other code that locks the same object.
            synchronized(System.class) {
                Thread.currentThread().setContextClassLoader(loader);
            }
        } catch (java.lang.ClassNotFoundException e) {
            // VerifyError is caught before LinkageError, its superclass, so that it gets its own
            // message.
            return Status.failed("Can't load test: " + e);
        } catch (VerifyError e) {
            return Status.failed("Class verification error while trying to load test class \"" +
                        executeClass + "\": " + e);
        } catch (LinkageError e) {
            return Status.failed("Class linking error while trying to load test class \"" +
                        executeClass + "\": " + e);
        } catch (ThreadDeath e) {
            // ThreadDeath is rethrown rather than reported, so that a thread being stopped still
            // ends.
            throw (ThreadDeath) e.fillInStackTrace();
        } catch (java.lang.Throwable e) {
            // Any other failure prints its stack trace to err and becomes an error Status, not a
            // failed one, since the test never ran.
            String kind = (e instanceof Exception ? "exception" : "error");
            PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
            e.printStackTrace(ps);
            ps.close();
            return Status.error("Unexpected " + kind + " trying to load test class \"" +
                        executeClass + "\": " + e);
        }

        // The order of these checks matters: a class that implements the older interface is
        // treated as Version2Test, even if it also has a static run method.
        if (Version2Test.accepts(testClass, loader)) {
            test = new Version2Test(testClass, testObject);
        } else if (SimpleTest.accepts(testClass)) {
            test = new SimpleTest(testClass);
        } else if (Version3Test.accepts(testClass, loader)) {
            test = new Version3Test(testClass, testObject);
        } else {
            return Status.error("Test class not recognized: \"" + executeClass + "\"");
        }

        Status status = null;
        // The same adapter is reused on every repetition, so a Standard test's instance, once
        // made, is shared across repetitions.
        for (int i = 0; i < repeat; ++i) {
            if (repeat > 1) {
                err.println("iteration: " + (i + 1));
            }

            Status st = test.run(executeArgs, err, out);
            if (repeat > 1) {
                err.println("   " + st);
            }

            // Compares each result's type with the previous repetition's; the first repetition has
            // nothing to compare with.
            if (status != null && st.getType() != status.getType()) {
                st = Status.error("Return status type changed at repetition: " + (i + 1));
            }

            // An error stops the loop at once, including the error made when the type changes.
            if (st.isError()) {
                return st;
            }

            status = st;
        }

        // Never null here, since repeat is at least 1.
        return status;
    }

    /**
     * Adapter for classes with a static run(String[], PrintStream) method that returns an int.
     */
    private static class SimpleTest implements Test {
        private static final Class[] runParamTypes = {String[].class, PrintStream.class};

        SimpleTest(Class<?> c) {
            testClass = c;
            try {
                runMethod = testClass.getMethod("run", runParamTypes);
            } catch (Throwable t) {
                // Any failure to find run becomes a plain IllegalArgumentException; execute calls
                // this constructor only after accepts has returned true.
                throw new IllegalArgumentException();
            }
        }

        /**
         * Accepts only a public run method, found by getMethod, that is static and returns int or
         * Integer; any lookup failure means no.
         */
        static boolean accepts(Class<?> c) {
            try {
                Method m = c.getMethod("run", runParamTypes);
                return (Modifier.isStatic(m.getModifiers())
                    && (m.getReturnType().equals(Integer.class) ||
                    m.getReturnType().equals(int.class)));
            } catch (Throwable t) {
            }
            return false;
        }

        /**
         * Only err is given to the test, wrapped as a PrintStream; out is not used.
         */
        public Status run(String[] args, PrintWriter err, PrintWriter out) {
            try {
                final PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                try {
                    Object[] params = {args, ps};
                    Object returnValue = runMethod.invoke(null, params);
                    // Exit code 0 passes and 2 fails. Any other code fails with the code in the
                    // reason, for example "Unexpected exit code: 1". A null return fails to unbox
                    // and reaches the Throwable handler, which gives an error.
                    switch ((Integer) returnValue) {
                        case 0:
                            return Status.passed("");
                        case 2:
                            return Status.failed("");
                        default:
                            return Status.failed("Unexpected exit code: " + returnValue);
                    }                } finally {
                    ps.close();
                }
            } catch (ClassCastException e) {
                return Status.failed("\"run\" method did not return an integer result");
            } catch (IllegalAccessException e) {
                return Status.failed("Illegal access to test: " + e);
            } catch (InvocationTargetException e) {
                // An exception thrown by the test itself counts as a test failure, with its stack
                // trace printed to err.
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                e.getTargetException().printStackTrace(ps);
                ps.close();
                return Status.failed("Exception thrown from \"run\" method: " +
                                e.getTargetException());
            } catch (ThreadDeath e) {
                throw (ThreadDeath) e.fillInStackTrace();
            } catch (java.lang.Throwable e) {
                String kind = (e instanceof Exception ? "exception" : "error");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                e.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + kind + " trying to invoke " +
                                    "\"run\" method in \"" + testClass.getName() +
                                    "\": " + e);
            }
        }

        private final Class testClass;
        private Method runMethod;
    }

    /**
     * Base for tests that run on an instance. It creates the instance on first use when execute
     * has not made one, keeps it for later runs, and maps failures in construction or in execute
     * to Status values.
     */
    private static abstract class StandardTest implements Test {
        StandardTest(Class c, Object o) {
            testClass = c;
            testObject = o;
        }

        public Status run(String args[], PrintWriter err, PrintWriter out) {
            try {
                // testObject is null when execute skipped construction or fell back to the second
                // loader.
                if (testObject == null)
                    testObject = testClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                return Status.error("Can't instantiate test: " + e);
            } catch (IllegalAccessException e) {
                return Status.error("Illegal access to test: " + e);
            } catch (ThreadDeath e) {
                throw (ThreadDeath) e.fillInStackTrace();
            } catch (VerifyError e) {
                return Status.failed("Class verification error trying to instantiate test class \"" +
                        testClass.getName() + "\": " + e);
            } catch (LinkageError e) {
                return Status.failed("Class linking error trying to instantiate test class \"" +
                        testClass.getName() + "\": " + e);
            } catch (java.lang.Throwable e) {
                String kind = (e instanceof Exception ? "exception" : "error");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                e.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + kind + " trying to instantiate test class \"" +
                        testClass.getName() + "\": " + e);
            }
            // Errors in the subclass's execute are mapped as for construction, but their messages
            // say "execute" instead of "instantiate".
            try {
                return execute(args, err, out);
            } catch (ThreadDeath e) {
                throw (ThreadDeath) e.fillInStackTrace();
            } catch (VerifyError e) {
                return Status.failed("Class verification error trying to execute test class \"" +
                        testClass.getName() + "\": " + e);
            } catch (LinkageError e) {
                return Status.failed("Class linking error trying to execute test class \"" +
                        testClass.getName() + "\": " + e);
            } catch (java.lang.Throwable e) {
                String kind = (e instanceof Exception ? "exception" : "error");
                PrintStream ps = Deprecated.createPrintStream(new WriterStream(err));
                e.printStackTrace(ps);
                ps.close();
                return Status.error("Unexpected " + kind + " trying to execute test class \"" +
                        testClass.getName() + "\": " + e);
            }
        }

        abstract Status execute(String args[], PrintWriter err, PrintWriter out);


        final Class<?> testClass;
        Object testObject;
    }

    /**
     * Runs tests written against the javasoft.sqe.javatest.Test interface. Reflection is used
     * throughout, so the test's Status type need not be this harness's Status class.
     */
    @SuppressWarnings("unchecked")
    private static class Version2Test extends StandardTest {
        private static final Class[] RUN_METHOD_ARG_TYPES = { String[].class, PrintWriter.class, PrintWriter.class };

        Version2Test(Class c, Object o) {
            super(c, o);
        }

        /**
         * The interface is looked up through the test's own loader, so the type check is made
         * against the interface as that loader sees it; if the loader cannot find it, the class is
         * not accepted.
         */
        static boolean accepts(Class c, ClassLoader loader) {
            try {
                Class testInterfaceClass = loader.loadClass("javasoft.sqe.javatest.Test");
                return testInterfaceClass.isAssignableFrom(c);
            } catch (java.lang.ClassNotFoundException e) {
            }
            return false;
        }

        Status execute(String args[], PrintWriter err, PrintWriter out) {
            try {
                // run is looked up on the instance's runtime class, with the same (String[],
                // PrintWriter, PrintWriter) signature as the harness's Test.run.
                Method runMethod = testObject.getClass().getMethod("run", RUN_METHOD_ARG_TYPES);
                Object result = runMethod.invoke(testObject, args, err, out);

                // The returned object is read through getType and getReason by reflection, then
                // rebuilt as this harness's Status with the same type and reason.
                Method getTypeMethod = result.getClass().getMethod("getType", EMPTY_CLASS_ARRAY);
                Object typeResult = getTypeMethod.invoke(result, EMPTY_OBJECT_ARRAY);
                int type = (Integer) typeResult;

                Method getReasonMethod = result.getClass().getMethod("getReason", EMPTY_CLASS_ARRAY);
                Object reasonResult = getReasonMethod.invoke(result, EMPTY_OBJECT_ARRAY);
                String reason = (String) reasonResult;

                return new Status(type, reason);
            } catch (InvocationTargetException e) {
                // Stack traces from these reflective failures go to out, not err.
                return createStatusFailedFromITE(e, out);
            } catch (Exception e) {
                // Other failures, such as a missing method or a null result, print to out and
                // become failed results.
                e.printStackTrace(out);
                return Status.failed(e.toString());
            }
        }
    }

    /**
     * Same as Version2Test, but for tests written against com.sun.javatest.Test; execute checks
     * this only after Version2Test and SimpleTest have declined the class.
     */
    @SuppressWarnings("unchecked")
    private static class Version3Test extends StandardTest {
        private static final Class[] RUN_METHOD_ARG_TYPES = { String[].class, PrintWriter.class, PrintWriter.class };

        Version3Test(Class c, Object o) {
            super(c, o);
        }

        /**
         * As in Version2Test, the interface is found through the test's loader; a
         * ClassNotFoundException means the class is not accepted.
         */
        static boolean accepts(Class c, ClassLoader loader) {
            try {
                Class testInterfaceClass = loader.loadClass("com.sun.javatest.Test");
                return testInterfaceClass.isAssignableFrom(c);
            } catch (java.lang.ClassNotFoundException e) {
            }
            return false;
        }

        Status execute(String args[], PrintWriter err, PrintWriter out) {
            try {
                Method runMethod = testObject.getClass().getMethod("run", RUN_METHOD_ARG_TYPES);
                Object result = runMethod.invoke(testObject, args, err, out);

                Method getTypeMethod = result.getClass().getMethod("getType", EMPTY_CLASS_ARRAY);
                Object typeResult = getTypeMethod.invoke(result, EMPTY_OBJECT_ARRAY);
                int type = (Integer) typeResult;

                Method getReasonMethod = result.getClass().getMethod("getReason", EMPTY_CLASS_ARRAY);
                Object reasonResult = getReasonMethod.invoke(result, EMPTY_OBJECT_ARRAY);
                String reason = (String) reasonResult;

                return new Status(type, reason);
            } catch (InvocationTargetException e) {
                return createStatusFailedFromITE(e, out);
            } catch (Exception e) {
                e.printStackTrace(out);
                return Status.failed(e.toString());
            }
        }
    }
}
