/*
 * Runs a public static method of a class in a module loaded from chosen directories, checking at
 * each stage whether a test's expected throwable occurred. Builder gathers the directories, the
 * root module and class names and an output Appendable, and build wraps the directories in a
 * ModuleFinder. A run call passes through runStaticMethod, load and find. find locates the root
 * module, load resolves a new configuration over the boot layer and loads the class from a fresh
 * layer, and then the method is looked up and invoked. At each stage a throw becomes an OpFailed
 * whose message says whether the ExpectedException matched, and a clean pass at an expected stage
 * is logged to output.
 */
package com.oracle.jmpp.lib.module.runner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A class to access and run classes in modules.
 */
public class ModuleAccessor {

    /**
     * Static, so it is shared by every accessor; each Builder.of call sets it to true or false
     * from its own arguments, overriding earlier calls.
     */
    private static boolean debug = false;// prints some diagnostics in the std out
    /**
     * Being true, getAllFoundRoots always makes every observable module a resolution root.
     */
    private final boolean attachAllFoundRoots = true;
    private final ModuleFinder moduleFinder;
    private String rootModuleName;
    private final String className;
    /**
     * Read only by getModuleSetNames for display; it does not affect which modules are found or
     * resolved.
     */
    private final Set<String> moduleSetNames;
    private final Appendable output;//System.out by default

    //A constructor is used by the nested Builder to build a ModuleAccessor instance 
    private ModuleAccessor(Set<String> moduleSetNames, String rootModuleName, String className, ModuleFinder moduleFinder, Appendable output) {
        this.moduleSetNames = moduleSetNames;
        this.rootModuleName = rootModuleName;
        this.className = className;
        this.moduleFinder = moduleFinder;
        this.output = output;
    }

    public String getRootModuleName() {
        return rootModuleName;
    }

    public void setRootModuleName(String rootModuleName) {
        this.rootModuleName = rootModuleName;
    }

    public String getClassName() {
        return className;
    }

    /**
     * For a set holding a and b, this gives "a", "b" in set iteration order; a null or empty set
     * gives "null" in quotes.
     */
    public String getModuleSetNames() {
        return String.format("%s", (moduleSetNames != null && !moduleSetNames.isEmpty())
                ? moduleSetNames.stream().map((str) -> String.format("\"%s\"", str)).collect(Collectors.joining(", "))
                : "\"null\"");
    }

    /**
     * A throw from the finder always ends in OpFailed, and only the message tells an expected
     * failure from an unexpected one. An empty result also ends in OpFailed. A success at a stage
     * where MODULE was expected is only logged, and the found reference is still returned.
     */
    private ModuleReference find(String moduleName, ExpectedException expectedException) throws OpFailed {
        ModuleReference moduleReference = null;
        Optional<ModuleReference> optional = null;
        Throwable th = null;
        if (debug) {
            printAllFoundModules();
        }
        try {
            optional = moduleFinder.find(moduleName);
        } catch (Throwable ex) {
            th = ex;
            if (debug) {
                th.printStackTrace(System.out);
            }
            // ModuleFinder.find can throw FindException, for example on a malformed module in a
            // searched directory, and that is what gets matched against MODULE here.
            if (ExpectedException.MODULE.isCaught(expectedException, th, output)) {
                throw new OpFailed(String.format("Expected exception %s is caught.", expectedException.getExceptionClassName()));
            } else {
                throw new OpFailed(String.format("Operation has failed without expected exception: %s.", expectedException == null ? "null" : expectedException.getExceptionClassName()));
            }
        }
        // Logging only: finding the module despite a MODULE expectation does not fail this step.
        if (ExpectedException.MODULE.isSuitable(expectedException)) {
            printf("Operation has passed without expected exception: %s", expectedException.getExceptionClassName());
        }
        if (th == null && optional != null && optional.isPresent()) {
            moduleReference = optional.get();
            if (debug) {
                printf("Module \"%s\" found", moduleName);
            }
        } else {
            throw new OpFailed(String.format("Module \"%s\" not found.", moduleName));
        }
        return moduleReference;
    }

    /**
     * Lists each observable module name on its own line. Any Throwable, including an IOException
     * from output, is swallowed so that diagnostics cannot break a run.
     */
    void printAllFoundModules() {
        try {
            Set<ModuleReference> moduleReferences = moduleFinder.findAll();
            output.append("Observable modules:").append(System.lineSeparator());
            if (moduleReferences.isEmpty()) {
                output.append("none").append(System.lineSeparator());
            } else {
                try (ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                         Writer out = new OutputStreamWriter(bout, "UTF-8");) {
                         out.write(moduleReferences.stream().map(
                     moduleReference -> moduleReference.descriptor().name())
                     .collect(Collectors.joining(System.lineSeparator())));
                         out.flush();
                         output.append(bout.toString("UTF-8")).append(System.lineSeparator());
                     }
            }
        } catch (Throwable ex) {
            //do nothing
        }
    }

    /**
     * Finds the root module in the set of modules associated with this module accessor
     *
     * @param expectedException
     * @return the root module reference associate with the module accessor
     */
    public ModuleReference find(ExpectedException expectedException) throws OpFailed {
        // A missing root name raises NullPointerException rather than OpFailed, so it never
        // reaches the ExpectedException checks.
        Objects.requireNonNull(rootModuleName, "module name expected");
        return find(rootModuleName, expectedException);
    }

    /**
     * Finds the root module in the set of modules associated with this module accessor
     *
     * @return the root module reference
     * @throw OpFailed
     */
    public ModuleReference find() throws OpFailed {
        // With no expectation, any failure is reported as failed without expected exception: null.
        return find(null);
    }

    /**
     * Every call repeats find and defines a new layer with its own class loader, so two loads of
     * the same name yield distinct Class objects.
     */
    private Class<?> load(String moduleName, String className, ExpectedException expectedException) throws OpFailed {
        Class<?> cls = null;
        ModuleReference moduleReference = find(moduleName, expectedException);
        if (moduleReference != null) {
            try {
                ModuleLayer bootLayer = ModuleLayer.boot();
                // The root module and its dependencies are resolved from moduleFinder first, then
                // from the boot configuration, with an empty after-finder. The null parent loader
                // makes the bootstrap loader the parent. Resolution, layer-definition and
                // ClassNotFoundException failures all land in the catch below.
                cls = bootLayer.defineModulesWithOneLoader(
                       bootLayer.configuration().resolve(
                            moduleFinder, ModuleFinder.of(), getAllFoundRoots(moduleName)), null) //Specifies the parent class loader for the module
                       .findLoader(moduleName)
                       .loadClass(className);//loads a class in the module
            } catch (Throwable ex) {
                if (debug) {
                    ex.printStackTrace(System.out);
                }
                // The CLASS stage covers everything from resolution to loadClass, not only the
                // class lookup itself.
                if (ExpectedException.CLASS.isCaught(expectedException, ex, output)) {
                    throw new OpFailed(String.format("Expected exception %s is caught.", expectedException.getExceptionClassName()));
                } else {
                    throw new OpFailed(String.format("Operation has failed without expected exception: %s.", expectedException == null ? "null" : expectedException.getExceptionClassName()));
                }
            }
            if (ExpectedException.CLASS.isSuitable(expectedException)) {
                printf("Operation has passed without expected exception: %s", expectedException.getExceptionClassName());
            }
            if (cls != null) {
                if (debug) {
                    printf("Class \"%s\" of the module \"%s\" is loaded", className, moduleName);
                }
            } else {
                throw new OpFailed(String.format("Class \"%s\" of the module \"%s\" is not loaded.", className, moduleName));
            }
        }
        return cls;
    }

    /**
     * Because every module in the directories becomes a root, an unresolvable module that the root
     * module never requires still makes load fail.
     */
    private Set<String> getAllFoundRoots(String rootModuleName) {
        Set<String> moduleNames = new HashSet();
        if (attachAllFoundRoots) {
            Set<ModuleReference> moduleReferences = moduleFinder.findAll();
            moduleReferences.stream().map(
                moduleReference -> moduleReference.descriptor().name()).forEach(moduleNames::add);
        } else {
            moduleNames.add(rootModuleName);
        }
        return moduleNames;
    }
    
    public Class<?> load(ExpectedException expectedException) throws OpFailed {
        Objects.requireNonNull(className, "class name expected");
        return load(rootModuleName, className, expectedException);
    }

    public Class<?> load() throws OpFailed {
        return load(null);
    }

    public boolean run(ExpectedException expectedException, String[] args) {
        return run(expectedException, args, output);
    }

    /**
     * The second parameter type is the runtime class of output, and getMethod matches types
     * exactly. With System.out, the target must declare run(String[], PrintStream); with a
     * StringBuilder, it must declare run(String[], StringBuilder). Without an expectation, success
     * means the method returned 0. With an expectation, success means no stage threw, so a caught
     * expected exception gives false.
     */
    private boolean run(ExpectedException expectedException, String[] args, Appendable output) {
        boolean status = false;
        Class<?>[] parameterTypes = new Class<?>[]{String[].class, output.getClass()};
        Object[] params = new Object[]{args, output};
        if (expectedException == null) {
            Integer ret;
            try {
                ret = (Integer) runStaticMethod("run", parameterTypes, params);
            } catch (OpFailed ex) {
                return status;
            }
            if (ret != 0) {
                printf("Failed: method run(String[], T) of class \"%s\" in module \"%s\" returned %s", className, rootModuleName, ret);
            } else {
                status = true;
                if (debug) {
                    printf("method run(String[], T) returned %s", ret);
                }
            }
        } else {
            try {
                runStaticMethod("run", parameterTypes, params, expectedException);
            } catch (OpFailed ex) {
                return status;
            }
            status = true;
        }
        return status;
    }

    /**
     * A null parameterTypes is treated by getMethod as an empty array, so this targets a
     * no-argument method.
     */
    public Object runStaticMethod(String methodName) throws OpFailed {
        return runStaticMethod(methodName, null, null, null);
    }

    public Object runStaticMethod(String methodName, Class<?>[] parameterTypes, Object[] params) throws OpFailed {
        return runStaticMethod(methodName, parameterTypes, params, null);
    }

    public Object runStaticMethod(String methodName, Class<?>[] parameterTypes, Object[] params, ExpectedException expectedException) throws OpFailed {
        return runStaticMethod(rootModuleName, className, methodName, parameterTypes, params, expectedException);
    }

    /**
     * The method can only be looked up after load returns the class. When METHOD was expected and
     * the lookup succeeds, null is returned without invoking the method. When INVOKE or ANY was
     * expected and the invocation succeeds, the real return value is returned after logging.
     */
    private Object runStaticMethod(String moduleName, String className, String methodName, Class<?>[] parameterTypes, Object[] params, ExpectedException expectedException) throws OpFailed {
        Object retValue = null;
        Class<?> cls = load(moduleName, className, expectedException);//loads the class of the root module
        Method method;
        boolean noSuchMethodThrew = false;
        try {
            // getMethod finds public methods, including inherited ones; nothing here checks that
            // the method is static.
            method = cls.getMethod(methodName, parameterTypes);// gets the named public method of the cls
        } catch (Throwable ex) {
            noSuchMethodThrew = true;
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (ExpectedException.METHOD.isCaught(expectedException, ex, output)) {
                throw new OpFailed(String.format("Expected exception %s is caught.", expectedException.getExceptionClassName()));
            } else {
                throw new OpFailed(String.format("Operation has failed without expected exception: %s.", expectedException == null ? "null" : expectedException.getExceptionClassName()));
            }
        }
        // Used only in messages; String[].class and PrintStream.class become [Ljava.lang.String;,
        // java.io.PrintStream.
        String paramStr = parameterTypes != null ? Arrays.asList(parameterTypes).stream()
                .map((cl) -> cl.toString().replace("class ", ""))
                .collect(Collectors.joining(", ")) : "";
        if (ExpectedException.METHOD.isSuitable(expectedException)) {
            printf(String.format("Operation has passed without expected exception: %s", expectedException.getExceptionClassName()));
            return retValue;
        }
        if (cls != null && noSuchMethodThrew == false) {
            if (debug) {
                printf("Method %s(%s) of the class \"%s\" in the module \"%s\" is received.", methodName, paramStr, className, moduleName);
            }
            boolean invokeExceptionThrown = false;
            Throwable th = null;
            try {
                // A throw from the target arrives wrapped in InvocationTargetException, so a
                // cause-based expectation is compared with the target's own throwable.
                retValue = method.invoke(null, params);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                th = ex;
                invokeExceptionThrown = true;
                if (debug) {
                    th.printStackTrace(System.out);
                }
                if (ExpectedException.INVOKE.isCaught(expectedException, th, output)) {
                    throw new OpFailed(String.format("Expected exception %s is caught.", expectedException.getExceptionClassName()));
                } else {
                    throw new OpFailed(String.format("Operation has failed without expected exception: %s.", expectedException == null ? "null" : expectedException.getExceptionClassName()));
                }
            }
            // The message names the cause when one was expected, matching the precedence isCaught
            // gives to the cause.
            if (ExpectedException.INVOKE.isSuitable(expectedException)) {
                if (expectedException.getCause() != null) {
                    printf(String.format("Operation has passed without expected cause: %s", expectedException.getCauseClassName()));
                } else {
                    printf(String.format("Operation has passed without expected exception: %s", expectedException.getExceptionClassName()));
                }
                return retValue;
            }
            if (debug) {
                printf("Method %s(%s) of the class \"%s\" in the module \"%s\" is invoked.", methodName, paramStr, className, moduleName);
            }
        } else {
            throw new OpFailed(String.format("Method %s(%s) of the class \"%s\" in the module \"%s\" is not received.", methodName, paramStr, className, moduleName));
        }
        return retValue;
    }

    /**
     * Appends one formatted line. An IOException from output goes to standard error and is not
     * rethrown, so logging never changes the outcome.
     */
    private void printf(String fmt, Object... args) {
        try {
            output.append(String.format(fmt, args)).append(System.lineSeparator());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * toString replaces the class-name prefix before the first colon. For example,
     * ModuleAccessor$OpFailed: Module "m" not found. becomes Exception: Module "m" not found. With
     * no message there is no colon, and the full class name is kept.
     */
    public static class OpFailed extends Exception {

        public OpFailed(String message) { super(message); }
        public OpFailed() { super(); }

        @Override
        public String toString() {
            String s = super.toString();
            int i = s.indexOf(':');
            if (i > 0) {
                s = "Exception" + s.substring(i);
            }
            return s;
        }
    }

    /**
     * A builder class for ModuleAccessor
     */
    public static class Builder {
        //testSuiteModulesDir parameter argument defines a path to test suite modules directory  
        private static final String MODULES_DIR_PARAM = "-testSuiteModulesDir";

        /**
         * Default sink; logTo replaces it, and the accessor then passes that object to the target
         * method's run.
         */
        private Appendable output = System.out;
        private HashSet<String> moduleSetNames = new HashSet<>();
        private String rootModuleName;
        private String className;
        /**
         * Accumulates across calls to of, and build searches the directories in this set's
         * iteration order.
         */
        private Set<Path> dirs = new HashSet<>();

        public Builder() {
        }

        /**
         * Sets a list of paths to the directories where the required modules
         * are located.
         *
         * @param args command line arguments.
         * @param dirNames a list of the directory names
         * @return builder
         * @throws IllegalArgumentException
         */
        public Builder of(String[] args, String... dirNames) throws IllegalArgumentException {
            // The flag search excludes the last index, so the flag needs a following value. For
            // args -testSuiteModulesDir /t -debug, the flag is at index 0 and modulesDir is /t. A
            // trailing flag, or none, leaves modulesDir empty, so names resolve against the
            // working directory.
            String[] argList = args == null ? new String[0] : args;
            
            OptionalInt optInt = IntStream.range(0, argList.length - 1)
                    .filter(i -> argList[i].equals(MODULES_DIR_PARAM))
                    .findFirst();
            //testSuiteModulesDir parameter argument defines a path to test suite modules directory  
            String modulesDir = optInt.isPresent() ? argList[optInt.getAsInt() + 1] : "";
            
            debug = IntStream.range(0, argList.length)
                    .filter(i -> argList[i].equalsIgnoreCase("-debug"))
                    .findFirst().isPresent();
            // Calling of(args) with no names passes an empty array, not null, so it takes this
            // branch. It then throws unless earlier calls already added directories.
            // Non-directories are dropped silently.
            if (dirNames != null) {
                List<Path> paths = Arrays.asList(dirNames).stream()
                        .map(str -> Paths.get(modulesDir, str))
                        .filter(dir -> Files.isDirectory(dir))
                        .collect(Collectors.toList());
                paths.forEach(dirs::add);
                if (dirs.isEmpty()) {
                    throw new IllegalArgumentException((String.format("There are no directories found in [%s]",
                            Arrays.asList(dirNames).stream()
                            .map(str -> Paths.get(modulesDir, str).toString())
                            .collect(Collectors.joining(",")))));
                }
            } else {
                // Reached only when null is passed explicitly for dirNames; then the modules
                // directory argument itself must be a directory.
                if (modulesDir.isEmpty()) {
                    throw new IllegalArgumentException("List of directories is empty");
                } else if (!Files.isDirectory(Paths.get(modulesDir))) {
                    throw new IllegalArgumentException(String.format("%s is not directory", Paths.get(modulesDir)));
                } else {
                    dirs.add(Paths.get(modulesDir));
                }
            }
            return this;
        }

        /**
         * Joins with a dot, so ("p", "Main") gives p.Main.
         */
        public Builder className(String packageName, String className) {
            this.className = String.format("%s.%s", packageName, className);
            return this;
        }

        public Builder className(String className) {
            this.className = className;
            return this;
        }

        /**
         * Names collect in a set, so duplicates collapse.
         */
        public Builder moduleSetNames(String... moduleNames) {
            moduleSetNames.addAll(Arrays.asList(moduleNames));
            return this;
        }

        public Builder moduleSetNames(List<String> listStr) {
            moduleSetNames.addAll(listStr);
            return this;
        }

        public Builder rootModuleName(String moduleName) {
            this.rootModuleName = moduleName;
            return this;
        }

        public Builder logTo(Appendable output) {
            this.output = output;
            return this;
        }

        /**
         * The directories are fixed here. The name set is handed over without a copy, so later
         * moduleSetNames calls on this builder show up in the built accessor. If the same module
         * sits in two directories, the first in the set's iteration order wins.
         */
        public ModuleAccessor build() {
            //Gets a ModuleFinder which finds the set of specified modules located in specified directories
            ModuleFinder moduleFinder = ModuleFinder.of(dirs.toArray(new Path[dirs.size()]));
            //Creates a ModuleAccessor instance for the module name
            return new ModuleAccessor(moduleSetNames, rootModuleName, className, moduleFinder, output);
        }
    }
}
