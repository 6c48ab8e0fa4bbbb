package com.sun.jck.lib;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Keeps the uses of deprecated API in one place.
 */
public class Deprecated {

    /**
     * Returns a print stream that writes to the given stream.
     */
    public static PrintStream createPrintStream(OutputStream out) {
        // This constructor does not flush automatically and encodes with the platform default
        // charset.
        return new PrintStream(out);
    }
}
