// Stand-in for the coverage agent's options (com.sun.tdk.jcov.tools.Options): reads an agent
// string "name=value,name=value" against the valid options.
package com.sun.tdk.jcov.tools;

import java.util.HashMap;
import java.util.Map;

public class Options {
    private final OptionDescr[] valid;
    private final Map<String, String> values = new HashMap<String, String>();

    public Options(OptionDescr[] valid) {
        this.valid = valid;
    }

    public void parseAgentString(String s) {
        for (String part : s.split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq == -1 || find(part.substring(0, eq)) == null) {
                throw new IllegalArgumentException("Bad agent option: " + part);
            }
            values.put(part.substring(0, eq), part.substring(eq + 1));
        }
    }

    /** The value given for the option, else its default; null for an unknown option. */
    public String getValue(String name) {
        OptionDescr d = find(name);
        if (d == null) {
            return null;
        }
        return values.containsKey(name) ? values.get(name) : d.defaultValue;
    }

    private OptionDescr find(String name) {
        for (OptionDescr d : valid) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }
}
