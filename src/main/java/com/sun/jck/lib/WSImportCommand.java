package com.sun.jck.lib;

import com.sun.javatest.Status;

import java.io.PrintWriter;

/**
 *  Automated test execution command for Javatest environment.
 *  Uses wsimport stub generation tool as a kind of javac.
 *  Implemented by extending InvokerCommand to wrap WsImportInvoker class.
 */
public class WSImportCommand extends InvokerCommand {

    /* (non-Javadoc)
     * @see com.sun.jck.lib.InvokerCommand#getInvoker(java.lang.String[])
     */
    @Override
    public Invoker getInvoker(String[] args) {
        // Argument handling and execution are delegated to InvokerCommand through this invoker.
        return new WSImportInvoker(args);
    }

    /**
     * Entry point.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        WSImportCommand cmd = new WSImportCommand();
        Status status = cmd.run(args, new PrintWriter(System.err), new 
            PrintWriter(System.out));
        // Ends the process with an exit code derived from the returned status.
        status.exit();
    }

}
