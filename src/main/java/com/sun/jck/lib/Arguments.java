package com.sun.jck.lib;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The argument list the invokers share: options are looked up, read and
 * removed by name, and what is left is handed on to the tool.
 */
public class Arguments extends AbstractCollection<String> implements Cloneable {

    private List<String> args;

    public Arguments(String[] args) {
        // The arguments are copied into a resizable list because removeArgs clears a sub-list,
        // which the fixed-size list from Arrays.asList would reject with
        // UnsupportedOperationException.
        this.args = new ArrayList<String>(Arrays.asList(args));
    }

    @Override
    public Object clone() {
        try {
            Arguments copy = (Arguments) super.clone();
            // The copy gets its own list, so removing or adding arguments on one instance never
            // changes the other.
            copy.args = new ArrayList<String>(args);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return args.iterator();
    }

    @Override
    public int size() {
        return args.size();
    }

    /**
     * Returns the argument after the first occurrence of the option, or null
     * if the option is not there or is the last argument.
     */
    public String getValue(String option) {
        int i = args.indexOf(option);
        return (i < 0 || i + 1 >= args.size()) ? null : args.get(i + 1);
    }

    /**
     * Removes the first occurrence of the option together with the arguments
     * that follow it, count arguments in all (fewer at the end of the list).
     */
    public void removeArgs(String option, int count) {
        int i = args.indexOf(option);
        if (i >= 0) {
            // The end index is capped at the list size. For example, in [a, -x, b],
            // removeArgs("-x", 3) removes only -x and b. A count of zero removes nothing.
            args.subList(i, Math.min(i + count, args.size())).clear();
        }
    }

    /**
     * Removes the first occurrence of the option alone.
     */
    public void removeArgs(String option) {
        removeArgs(option, 1);
    }

    /**
     * Appends the given arguments.
     */
    public void addArgs(String... newArgs) {
        args.addAll(Arrays.asList(newArgs));
    }

    public String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }

    public void setArgs(String[] newArgs) {
        args = new ArrayList<String>(Arrays.asList(newArgs));
    }

    /**
     * Returns the arguments from the first one that starts with the prefix
     * on, or from the one after it when afterMatch is true; an empty array
     * when none starts with the prefix.
     */
    public String[] getTail(String prefix, boolean afterMatch) {
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).startsWith(prefix)) {
                // When the match is the last argument and afterMatch is true, the sub-list is
                // empty and an empty array is returned.
                List<String> tail = args.subList(afterMatch ? i + 1 : i, args.size());
                return tail.toArray(new String[tail.size()]);
            }
        }
        return new String[0];
    }
}
