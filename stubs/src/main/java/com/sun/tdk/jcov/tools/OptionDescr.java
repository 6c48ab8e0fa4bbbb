// Stand-in for the coverage agent's option description (com.sun.tdk.jcov.tools.OptionDescr): an
// option's name and its default value.
package com.sun.tdk.jcov.tools;

public class OptionDescr {
    final String name;
    final String defaultValue;

    public OptionDescr(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
