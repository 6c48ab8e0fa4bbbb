/*
 * Turns a test's agent parameter, a jar name plus optional options, into a -javaagent: argument.
 * The jar is looked up in a lib directory two levels above the test suite root. The test directory
 * URL is always passed to the agent as its first option.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;

import java.io.File;

/**
 * Resolves parameters for JPLIS
 */
class JPLISTemplateResolver extends TemplateResolver {
    
    public static final String OPTS_SEPARATOR_STRING = ",";
    
    public static final String TEMPLATE_CLASS_PLACE = "#";
    public static final String TEMPLATE_OPTIONS_PLACE = "@";
    public static final String NAME_ENV_TESTDIRURL = "testURL";
    public static final String NAME_ENV_JPLIS_OPTION_TEMPLATE = "jplisCmdTemplate";
    public static final String PARAM_SEPARATOR = " ";
    public static final String DIR_TO_PUT_JARS = "lib";

    
    /*
     * Parameters could have following form:
     * - [testname].jar <Options>, where <Options> are optional parameters.
     */
    protected  KeyValuePair[] getParametersKeyValuePairs(String param, TestEnvironment env, 
            TestDescription desc) throws ResolveFault {
        // Cutting at the last occurrence of the root-relative path leaves the suite's test root.
        // For example, "/x/tests/api/a/T.html" with path "api/a/T.html" gives "/x/tests/". A match
        // at index 0 is not cut.
        String testDir = getEnv(env, NAME_ENV_TESTDIRURL);
        int rrpathindex = testDir.lastIndexOf(desc.getRootRelativePath());
        if (rrpathindex > 0) {
            testDir = testDir.substring(0, rrpathindex);
        }
        
        // Only the first two space-separated parts are used: the jar name and one option string;
        // any further parts are ignored.
        String[] params = parseParameter(param, PARAM_SEPARATOR);
        if (params.length < 1) {
            throw new ResolveFault("Invalid parameters are specified in test description table");
        }
     
        // The grandparent of the suite root; a trailing separator is added only when it lacks one,
        // so the lib path never has a doubled separator.
        String parentDir = desc.getRoot().getParentFile().getParent();
        String separator = "" + File.separatorChar;
        String parentDirPrefix = parentDir;
        if (!parentDir.endsWith(separator)) {
            parentDirPrefix += separator;
        }
        String pathToLib = parentDirPrefix + DIR_TO_PUT_JARS + File.separatorChar;
        String path = pathToLib + params[0];
        // The test directory always comes first; given "a.jar opt", options become
        // "/x/tests/,opt".
        String options = testDir;
        if (params.length != 1) {
            options += OPTS_SEPARATOR_STRING + params[1];
        }

        KeyValuePair[] kvp = new KeyValuePair[2];
        kvp[0] = new KeyValuePair(TEMPLATE_CLASS_PLACE, path);
        kvp[1] = new KeyValuePair(TEMPLATE_OPTIONS_PLACE, options);
        
        return kvp;
    }

    @Override
    public String resolveParameter(String param, TestEnvironment env, 
            TestDescription desc) throws ResolveFault {
        // With path /s/lib/a.jar and options /x/tests/,opt, this resolves to
        // "-javaagent:/s/lib/a.jar=/x/tests/,opt".
        return resolveTemplate("-javaagent:" + TEMPLATE_CLASS_PLACE + "=" + TEMPLATE_OPTIONS_PLACE, 
                getParametersKeyValuePairs(param, env, desc));
    }    
}
