/*
 * Builds a trace message from args[0], gets a module layer holding CallerModule and CalleeModule,
 * then reflectively calls CalleeClass.run with that message and returns its result. A new layer
 * over the boot layer is made only when this class is not already in one; any exception prints its
 * stack trace and yields 2.
 */
package javasoft.sqe.jck.tests.vm.caller;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Set;

public class CallerClass {

    public static int run(String[] args) {
        try {
            String mssg = "  [UnnamedModule"
                    + "]::" + args[0] + "\n-----" + ">\n"
                    + "  [CallerModule"
                    + "]::" + "javasoft.sqe.jck.tests.vm.caller.CallerClass"
                    + " static void run(String[] args)" + "\n";

            // Null when this class's module is not in a layer, which sends control into resolving
            // both modules below.
            ModuleLayer calleeLayer = CallerClass.class.getModule().getLayer();
            if (calleeLayer == null) {
                // Not loaded in a module layer yet: resolve the modules in a new layer
                ModuleLayer parentLayer = ModuleLayer.boot();
                // args[1] and args[2] are joined into the test's directory, which holds
                // CallerModule and CalleeModule.
                ModuleFinder moduleFinderForCallee =
                       ModuleFinder.of(Paths.get(args[1], args[2], "CallerModule"),
                                       Paths.get(args[1], args[2], "CalleeModule"));
                Configuration cf =
                parentLayer.configuration().resolve(moduleFinderForCallee,
                                    ModuleFinder.of(),
                                    Set.of("CallerModule", "CalleeModule"));
                // Both modules share one loader whose parent is the bootstrap loader, so
                // CallerModule's loader can also load CalleeClass.
                calleeLayer = parentLayer.defineModulesWithOneLoader(cf, null);
            }

            ClassLoader loader = calleeLayer.findLoader("CallerModule");

            Class<?> cls = loader.loadClass("javasoft.sqe.jck.tests.vm.callee.CalleeClass");
            Method m = cls.getMethod("run", new Class<?>[] { String[].class });
            // The outer Object[] keeps mssg as a single String[] argument instead of spreading it
            // as varargs.
            return (Integer) m.invoke(null, new Object[] {new String[] {mssg}});

        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }
}
