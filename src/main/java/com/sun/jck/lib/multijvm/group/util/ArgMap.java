/*
 * Splits a flat argument list into groups, each opened by a marker made of -M, an enum constant
 * name and an underscore. The arguments after a marker, up to the next marker, are stored under
 * that constant in the order met. Arguments before the first marker go under the null key and are
 * read back with getUnmapped; get never returns null.
 */
package com.sun.jck.lib.multijvm.group.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArgMap<E extends Enum> extends LinkedHashMap<E, List<String>> {

    private final E[] keys;

    public ArgMap(E... keys) {
        this.keys = keys;
    }

    public ArgMap(List<String> args, E... keys) {
        this.keys = keys;
        loadFromList(args);
    }

    public ArgMap(String[] args, E... keys) {
        this.keys = keys;
        loadFromList(Arrays.asList(args));
    }

    /**
     * Builds an anchored alternation of the constant names, so keys must hold at least one
     * constant or keys[0] fails.
     */
    protected Pattern getKeyPattern() {
        StringBuffer keysPattern = new StringBuffer();
        int i = 0;
        while (true) {
            keysPattern.append(keys[i++].toString());
            if (i == keys.length) {
                break;
            } else {
                keysPattern.append('|');
            }
        }

        return Pattern.compile("^-M(" + keysPattern.toString() + ")_$");
    }

    public void loadFromList(List<String> args) {
        Pattern pattern = getKeyPattern();

        E currentArg = null;

        int first = 0;

        // For a, -MX_, b, c this stores null to [a] and X to [b, c]; each group is a subList view
        // of args.
        for (int i = 0; i < args.size(); i++) {
            Matcher m = pattern.matcher(args.get(i));

            if (m.matches()) {
                //no empty unmapped group when the list starts with a key
                if (i != 0) {
                    put(currentArg, args.subList(first, i));
                }
                // The matched name is turned back into a constant through the declaring enum of
                // the first key; a repeated marker replaces the earlier group.
                currentArg = (E) Enum.valueOf((Class) keys[0].getDeclaringClass(), m.group(1));
                first = i + 1;
            }
        }
        //the remaining elements belong to the last key found
        put(currentArg, args.subList(first, args.size()));
    }

    public List<String> get(E key) {
        List<String> args = super.get(key);
        return args == null ? Collections.EMPTY_LIST : args;
    }

    public List<String> getUnmapped() {
        return get(null);
    }
}
