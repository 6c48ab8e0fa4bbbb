// Stand-in for the test harness's WriterStream (com.sun.javatest.util.WriterStream): an output
// stream that writes what it is given, decoded, to a writer.
package com.sun.javatest.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

public class WriterStream extends OutputStream {
    private final Writer writer;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public WriterStream(Writer writer) {
        this.writer = writer;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        pending.write(b);
        if (b == '\n') {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        writer.write(pending.toString(Charset.defaultCharset()));
        pending.reset();
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
