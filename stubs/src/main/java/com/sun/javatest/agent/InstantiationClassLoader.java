// Stand-in for the test harness's InstantiationClassLoader (com.sun.javatest.agent): a class
// loader, set on a command by the harness's agent, that can make a new instance of itself.
package com.sun.javatest.agent;

public interface InstantiationClassLoader {

    class InstantiationStateException extends Exception {
        public InstantiationStateException(String msg) {
            super(msg);
        }
    }

    /** A new instance of this loader, with the given parent. */
    ClassLoader newClassLoaderInstance(ClassLoader parent) throws InstantiationStateException;
}
