package com.sun.jck.lib;

/**
 * A template key and the value that replaces it.
 */
class KeyValuePair {
    private final String key;
    private final String value;

    /**
     * Both fields are final, so a pair never changes after it is made.
     */
    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
