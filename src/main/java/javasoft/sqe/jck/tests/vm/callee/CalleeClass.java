/*
 * Prints one line, the caller's message from args[0] followed by text naming CalleeModule and this
 * class, then returns 0.
 */
package javasoft.sqe.jck.tests.vm.callee;

public class CalleeClass {
    public static int run(String[] args) {
        System.out.println(args[0]+"-->\n"+
                "  [CalleeModule"
                + "]::" + "javasoft.sqe.jck.tests.vm.callee.CalleeClass"
                + " static void run(String... args)");
        return 0;
    }
}
