/*
 * Builds a ModuleAccessor from the arguments, logging to out with CallerModule as root module, and
 * has it invoke a static run(String[]) method, passing this runner's class name, argv[1] and the
 * test name; the returned integer is the status.
 */
package javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00703m003;

import com.oracle.jmpp.lib.module.runner.ModuleAccessor;

import java.io.PrintStream;

public class modFormat00703m003Runner {

    public static int run(String[] argv, PrintStream out) {
        ModuleAccessor ma = new ModuleAccessor.Builder()
                .logTo(out)
                .rootModuleName("CallerModule")
                .className("javasoft.sqe.jck.tests.vm.caller.CallerClass")
                .of(argv, "modFormat00703m003")
                .build();


        String startClassName = "javasoft.sqe.tests.vm.access.flags.modFormat007.modFormat00703m003.modFormat00703m003Runner";
        String mainMethodName = "run";

        int status = 0;
        try {
            // At least two arguments are required since argv[1] is read here, and the result is
            // cast to Integer before it becomes the status.
            status = (Integer) ma.runStaticMethod(mainMethodName,
                    new Class[]{String[].class},
                    new Object[]{new String[]{startClassName, argv[1],
                            "modFormat00703m003"
                    }}, null);


        } catch (ModuleAccessor.OpFailed e) {
            out.println(e.toString());
            status = 2;
        }
        return status;
    }

    public static void main(String[] argv) {
        // Adding 95 shifts every status, so 0 exits with 95 and an OpFailed status of 2 exits with
        // 97.
        System.exit(run(argv, System.out) + 95);
    }

}
