// Stand-in for the test harness's agent Connection (com.sun.javatest.agent.Connection): the two
// streams of one link between the harness and an agent.
package com.sun.javatest.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
