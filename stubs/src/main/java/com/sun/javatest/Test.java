// Stand-in for the test harness's Test interface (com.sun.javatest.Test).
package com.sun.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}
