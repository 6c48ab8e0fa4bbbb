/*
 * Prints one line, the caller's message from args[0] followed by text naming Callee1024Module and
 * this class, then returns 0.
 */
package javasoft.sqe.jck.tests.vm.callee1024;

public class Callee1024Class {
    public static int run(String[] args) {
        System.out.println(args[0]+"-->\n"+
                "  [Callee1024Module"
                + "]::" + "javasoft.sqe.jck.tests.vm.callee1024.Callee1024Class"
                + " static void run(String... args)");
        return 0;
    }
}
