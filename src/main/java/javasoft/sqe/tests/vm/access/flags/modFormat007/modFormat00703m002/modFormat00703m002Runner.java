/*
 * Runs one module access check: a ModuleAccessor built from the arguments, logging to out and
 * rooted at CallerModule, invokes a static run(String[]) with this runner's class name, argv[1]
 * and the test name, and the integer it returns becomes the status.
 */
package javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00703m002;

import com.oracle.jmpp.lib.module.runner.ModuleAccessor;

import java.io.PrintStream;

public class modFormat00703m002Runner {

    public static int run(String[] argv, PrintStream out) {
        ModuleAccessor ma = new ModuleAccessor.Builder()
                .logTo(out)
                .rootModuleName("CallerModule")
                .className("javasoft.sqe.jck.tests.vm.caller.CallerClass")
                .of(argv, "modFormat00703m002")
                .build();


        String startClassName = "javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00703m002.modFormat00703m002Runner";
        String mainMethodName = "run";

        int status = 0;
        try {
            // argv must hold at least two entries because argv[1] is passed on, and the returned
            // object is cast to Integer.
            status = (Integer) ma.runStaticMethod(mainMethodName,
                    new Class[]{String[].class},
                    new Object[]{new String[]{startClassName, argv[1],
                            "modFormat00703m002"
                    }}, null);


        } catch (ModuleAccessor.OpFailed e) {
            out.println(e.toString());
            status = 2;
        }
        return status;
    }

    public static void main(String[] argv) {
        // The status is offset by 95, so the status of 2 set on OpFailed exits with 97.
        System.exit(run(argv, System.out) + 95);
    }

}
