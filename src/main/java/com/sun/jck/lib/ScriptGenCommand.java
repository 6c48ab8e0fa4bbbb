package com.sun.jck.lib;

/**
 * A command that can give the command line a generated script runs in its place.
 */
public interface ScriptGenCommand {

    /**
     * Returns the command line that does what the command does with the given arguments.
     */
    String[] getCommandLine(String[] args);
}
