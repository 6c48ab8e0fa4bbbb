// Stand-in for the test harness's TagTestFinder (com.sun.javatest.finder.TagTestFinder): finds
// tests in the comments of source files. A comment holding the tag "@test" is a test; each other
// line of it that starts with "@name" gives the entry name with the rest of the line as its value.
// Lines may start with '*'. Directories are read in name order.
package com.sun.javatest.finder;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagTestFinder extends TestFinder {
    private static final String TEST_TAG = "test";

    private final Map<String, Class<? extends JavaCommentStream>> extensions = new HashMap<>();

    public TagTestFinder() {
        addExtension(".java", JavaCommentStream.class);
    }

    /** Files whose names end with ext are read with a comment stream of the given class. */
    public void addExtension(String ext, Class<? extends JavaCommentStream> commentStreamClass) {
        extensions.put(ext, commentStreamClass);
    }

    @Override
    protected void scan(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                error("cannot list directory " + file);
                return;
            }
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() || streamClassFor(child) != null) {
                    read(child);
                }
            }
        } else {
            Class<? extends JavaCommentStream> c = streamClassFor(file);
            if (c != null) {
                scanFile(file, c);
            }
        }
    }

    private Class<? extends JavaCommentStream> streamClassFor(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : extensions.get(name.substring(dot));
    }

    private void scanFile(File file, Class<? extends JavaCommentStream> c) {
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            JavaCommentStream cs = c.getDeclaredConstructor().newInstance();
            cs.init(r);
            String comment;
            while ((comment = cs.readComment()) != null) {
                List<String[]> tags = tags(comment);
                if (tags.stream().anyMatch(t -> t[0].equals(TEST_TAG))) {
                    Map<String, String> entries = new LinkedHashMap<>();
                    for (String[] t : tags) {
                        if (!t[0].equals(TEST_TAG)) {
                            processEntry(entries, t[0], t[1]);
                        }
                    }
                    foundTestDescription(new TestDescription(getRootDir(), file, entries));
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            error("cannot read " + file + ": " + e);
        }
    }

    /** The name and value of each line that starts with '@'. */
    private static List<String[]> tags(String comment) {
        List<String[]> tags = new ArrayList<>();
        for (String line : comment.split("\n")) {
            String s = line.strip();
            while (s.startsWith("*")) {
                s = s.substring(1).strip();
            }
            // Lines without '@' are dropped here. The harness's TagTestFinder instead joins them
            // to the value of the tag above.
            if (s.startsWith("@")) {
                String[] nv = s.substring(1).split("\\s+", 2);
                tags.add(new String[] {nv[0], nv.length > 1 ? nv[1].strip() : ""});
            }
        }
        return tags;
    }
}
