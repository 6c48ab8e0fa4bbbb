// Stand-in for the test harness's Parameters (com.sun.javatest.Parameters): the settings of a test
// run, handed to observers; this project reads none of them.
package com.sun.javatest;

/**
 * It declares no methods, unlike the harness's.
 */
public interface Parameters {
}
