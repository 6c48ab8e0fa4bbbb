package com.sun.jck.lib;

/**
 * Base of the wrappers of a tool that may come under one of several class
 * names (in a library of its own, or inside the JDK).
 */
public abstract class MultiInstanceTool {

    /**
     * Returns the first of the named classes that loads.
     *
     * @param classNames Candidate class names, in the order they are tried
     * @throws ClassNotFoundException if none of them loads; the message names them all
     */
    protected Class getToolClass(String[] classNames) throws ClassNotFoundException {
        for (String name : classNames) {
            try {
                // Class.forName loads through this class's loader and initializes the class. Once
                // one name loads, later names are never tried.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        throw new ClassNotFoundException("None of the tool classes could be loaded: "
                + String.join(", ", classNames));
    }
}
