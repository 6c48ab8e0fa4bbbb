/*
 * Runs one module test: a ModuleAccessor rooted at CallerModule invokes CallerClass.run(String[]),
 * and its integer result becomes the status; an accessor failure is printed and gives 2.
 */
package javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00701m004;

import com.oracle.jmpp.lib.module.runner.ModuleAccessor;

import java.io.PrintStream;

/**
 *
 * This is a runner for modFormat00701m004 test. It instantiates
 * ModuleAccessor, loads CallerClass from the caller module and executes
 * its static method run().
 */
public class modFormat00701m004Runner {
    public static int run(String args[], PrintStream out) {
        ModuleAccessor myModule =
                new ModuleAccessor.Builder()
                .logTo(out)
                .rootModuleName("CallerModule")
                .className("javasoft.sqe.jck.tests.vm.caller.CallerClass")
                .of(args, "modFormat00701m004").build();
        try {
            // CallerClass reads args[0] for its trace message, and joins args[1] with the test
            // name to find its module directories.
            return (Integer) myModule.runStaticMethod("run",
                    new Class<?>[] {String[].class},
                    new Object[] {new String[] {"javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00701m004.modFormat00701m004Runner",
                            args[1], "modFormat00701m004"}},
                    null);

        } catch(ModuleAccessor.OpFailed e) {
            out.println(e.toString());
            return 2;
        }
    }

    public static void main(String args[]) {
        // The status is offset by 95, so a result of 0 exits with 95 and 2 exits with 97.
        System.exit(run(args, System.out) + 95);
    }
}
