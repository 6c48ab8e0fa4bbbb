/*
 * Contract for a wsimport runner; compile returns an exit code, zero meaning success.
 */
package com.sun.jck.lib;

import java.io.File;
import java.io.PrintStream;

public interface WSImportTool {

    public int compile(String[] wsdlFiles, String[] bindingFiles,
            File destinationDir, String[] options, PrintStream out, PrintStream err);
}
