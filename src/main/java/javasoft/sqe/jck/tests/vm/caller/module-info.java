/**
 * Declares a module exporting the caller test package to other modules.
 */
module CallerModule {
    exports javasoft.sqe.jck.tests.vm.caller;
}
