package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;
import com.sun.javatest.TestFinder;
import com.sun.javatest.finder.JavaCommentStream;
import com.sun.javatest.finder.TagTestFinder;
import com.sun.javatest.util.I18NResourceBundle;
import com.sun.javatest.util.StringArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom test finder to process JCK tests.
 */
public class JCKTagTestFinder extends TagTestFinder {
/*
 * Check to make sure the root directory is valid. Look at the the
 * root directory passed in and find the top tests directory for this
 * testsuite. If the testsuite.html file can be found let the TagTestFinder
 * class initialize the object.
 */
    @Override
    public void init(String[] args, File rootDir, TestEnvironment env)
            throws Fault {

        if (rootDir.isDirectory()) {
            File tsFile = new File(rootDir, TESTSUITE_HTML);
            // A root directory is accepted only if it holds a readable regular file named
            // testsuite.html.
            if (!tsFile.exists() || tsFile.isDirectory() || !tsFile.canRead()) {
                throw new Fault(i18n, "jckFinder.badRootDir", // NOI18N
                        new Object[]{TESTSUITE_HTML, rootDir.getPath()});
            }
        } else {
            // A path to testsuite.html itself is accepted and replaced by its parent directory.
            if (rootDir.getName().equals(TESTSUITE_HTML)) {
                rootDir = new File(rootDir.getParent());
            } else {
                throw new Fault(i18n, "jckFinder.badRootFile"); // NOI18N
            }
        }

        // Now that we have adjusted the root directory to point to the correct
        // location invoke the init routine in the super class.
        super.init(args, rootDir, env);
    }

/*
 * Permit flags to be overrided on the command line. Properly
 * formated JCK testsuites do not need to modify the validEntries or the
 * validKeywords.
 */

    @Override
    protected int decodeArg(String[] args, int i) throws Fault {
        // The return value is the number of arguments used: 1 for a bare flag, 2 for a flag with a
        // value.
        if (args[i].equals("-verify")) {
            verify = true;
            return 1;
        }
        if (args[i].equals("-allowEntry")) {
            // Needs a value after the flag. The key is lower-cased so lookups ignore case, and the
            // original spelling is kept as the value.
            String e = args[i + 1];
            validEntries.put(e.toLowerCase(), e);
            return 2;
        }
        if (args[i].equals("-allowKeyword")) {
            String k = args[i + 1];
            validKeywords.put(k.toLowerCase(), k);
            return 2;
        }
        return super.decodeArg(args, i);
    }

    @Override
    protected void processEntry(Map m, String name, String value) {
        // Unknown entries are always dropped. They are reported only when -verify is set.
        boolean valid = (validEntries.get(name.toLowerCase()) != null);
        if (verify) {
            if (!valid) {
                error(i18n, "jckFinder.unknownEntry", // NOI18N
                        new Object[]{name, getCurrentFile()});
            }
            // Keywords are checked only in verify mode, and the case of a keyword does not matter.
            if (name.equalsIgnoreCase("keywords")) {
                String[] keywords = StringArray.split(value);
                if (keywords != null) {
                    for (int j = 0; j < keywords.length; ++j) {
                        String k = keywords[j];
                        if (validKeywords.get(k.toLowerCase()) == null) {
                            error(i18n, "jckFinder.unknownKeyword", // NOI18N
                                    new Object[]{k, getCurrentFile()});
                        }
                    }
                }
            }
        }
        if (valid) {
            super.processEntry(m, name, value);
        }
    }

    /**
     * Maps each lower-cased name to its original spelling, so later lookups ignore case.
     */
    private static Map initTable(String[] names) {
        Map table = new HashMap();
        for (int i = 0; i < names.length; ++i) {
            table.put(names[i].toLowerCase(), names[i]);
        }
        return table;
    }

    public JCKTagTestFinder() {
        // .jasm and .jcod files are scanned for test descriptions using Java comment syntax.
        addExtension(".jasm", JavaCommentStream.class); // NOI18N
        addExtension(".jcod", JavaCommentStream.class); // NOI18N

        verify = false;
        validEntries = initTable(JCKTestSuite.getValidEntries());
        validKeywords = initTable(JCKTestSuite.getValidKeywords());
    }
    private boolean verify;
    private Map validEntries;
    private Map validKeywords;
    private static final String TESTSUITE_HTML = "testsuite.html"; // NOI18N
    private static I18NResourceBundle i18n =
            I18NResourceBundle.getBundleForClass(JCKTagTestFinder.class);
}
