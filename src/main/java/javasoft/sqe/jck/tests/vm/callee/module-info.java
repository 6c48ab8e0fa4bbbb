/**
 * Declares a module exporting the callee test package to other modules.
 */
module CalleeModule {
    exports javasoft.sqe.jck.tests.vm.callee;
}
