// Stand-in for the test harness's TestEnvironment (com.sun.javatest.TestEnvironment): named
// values, each looked up as its whitespace-separated words.
package com.sun.javatest;

import java.util.Map;

public class TestEnvironment {
    public static class Fault extends Exception {
        public Fault(String msg) {
            super(msg);
        }
    }

    private final Map<String, String> values;

    public TestEnvironment(Map<String, String> values) {
        this.values = values;
    }

    /** The words of the value of key, or null when it is not defined. */
    public String[] lookup(String key) throws Fault {
        String value = values.get(key);
        if (value == null) {
            return null;
        }
        // Values are split as they stand; '$' references to other entries, which the harness's
        // TestEnvironment resolves, stay unexpanded.
        value = value.trim();
        return value.isEmpty() ? new String[0] : value.split("\\s+");
    }
}
