// Stand-in for the older harness API's Test interface (javasoft.sqe.javatest.Test).
package javasoft.sqe.javatest;

import java.io.PrintWriter;

public interface Test {
    Status run(String[] args, PrintWriter log, PrintWriter ref);
}
