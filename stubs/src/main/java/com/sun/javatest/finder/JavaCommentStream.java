// Stand-in for the test harness's JavaCommentStream (com.sun.javatest.finder.JavaCommentStream):
// gives the block comments of a source in Java syntax, one at a time, skipping line comments and
// string and character literals.
package com.sun.javatest.finder;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class JavaCommentStream {
    private PushbackReader in;

    public void init(Reader r) {
        in = new PushbackReader(r);
    }

    /** The text between the next slash-star and star-slash, or null when no comment is left. */
    public String readComment() throws IOException {
        int c;
        while ((c = in.read()) != -1) {
            if (c == '"' || c == '\'') {
                skipLiteral(c);
            } else if (c == '/') {
                int d = in.read();
                if (d == '*') {
                    return readBlock();
                } else if (d == '/') {
                    while ((d = in.read()) != -1 && d != '\n') {
                    }
                } else if (d != -1) {
                    in.unread(d);
                }
            }
        }
        return null;
    }

    public void close() throws IOException {
        in.close();
    }

    /** Skips to the closing quote, or to the end of the line when there is none. */
    private void skipLiteral(int quote) throws IOException {
        int c;
        while ((c = in.read()) != -1 && c != quote && c != '\n') {
            if (c == '\\') {
                in.read();
            }
        }
    }

    /** Reads up to the end of the comment; null when the input ends first. */
    private String readBlock() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '*') {
                int d = in.read();
                if (d == '/') {
                    return sb.toString();
                }
                if (d != -1) {
                    in.unread(d);
                }
            }
            sb.append((char) c);
        }
        return null;
    }
}
