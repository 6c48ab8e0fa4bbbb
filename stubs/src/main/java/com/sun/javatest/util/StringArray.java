// Stand-in for the test harness's StringArray (com.sun.javatest.util.StringArray): splits a
// string into its whitespace-separated words.
package com.sun.javatest.util;

public class StringArray {
    /** The words of s; none when s is null or blank. */
    public static String[] split(String s) {
        if (s == null || s.isBlank()) {
            return new String[0];
        }
        return s.trim().split("\\s+");
    }
}
