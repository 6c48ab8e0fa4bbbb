/*
 * Resolves command templates into runnable command lines: createCmdStrs splits a command into
 * lines and passes each to the subclass's resolveParameter, which can use the helpers here.
 * resolveTemplate substitutes keys into text, getEnv and getEnvArray fetch test environment values
 * and reject missing or empty ones, concatenateStrings joins values and parseParameter splits them
 * into tokens.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;

import java.util.StringTokenizer;

/**
 * Template resolver class template. Intended for resolving of test run command
 * template.
 */

public abstract class TemplateResolver {
    /**
     * Resolve template with respect to given (already resolved) key-value pairs
     *
     * @param template       command template
     * @param keyValuePairs  array of key-value templates
     */
   String resolveTemplate(String template, KeyValuePair[] keyValuePairs) {
        String result = "", resultBuffer = "", key = "";
        int index = 0;
        // Pairs apply in array order, each to the text left by the earlier ones, so a value that
        // contains a later key is itself rewritten.
        for (int i = 0; i < keyValuePairs.length; i++) {
            result = (i == 0) ? template : result;
            key = keyValuePairs[i].getKey();
            String value = keyValuePairs[i].getValue();
            // Every occurrence is replaced, rescanning from the start each time; for example "run
            // $A $A" with the pair ($A, "x") becomes "run x x".
            while ((index = result.indexOf(key)) >= 0) {
                result = result.substring(0, index) + value +
                        result.substring(index + key.length());
            }
        }
        return result;
    }

   String concatenateStrings(String[] parameter, String separator) {
       String separatorSaved = "", result = "";
       for (int i = 0; i < parameter.length; i++) {
           // The separator goes only between elements: {"a","b","c"} with ":" gives "a:b:c", and
           // an empty array gives an empty string.
           separatorSaved = (i > 0) ? separator : separatorSaved;
           result += separatorSaved + parameter[i];
       }
       return result;
   }

    String[] getEnvArray(TestEnvironment env, String key)
            throws ResolveFault {
        String[] result = null;
        try {
            result = env.lookup(key);
        } catch (TestEnvironment.Fault f) {
            throw new ResolveFault("No environment variable " + key);
        }
        // Callers never receive null or an empty array; both become a fault, as does a failed
        // lookup.
        if (result == null || result.length == 0) {
            throw new ResolveFault("Empty environment variable " + key);
        }
        return result;
    }

    String getEnv(TestEnvironment env, String key, String separator) throws ResolveFault {
            return concatenateStrings(getEnvArray(env, key), separator);
    }

    String getEnv(TestEnvironment env, String key) throws ResolveFault {
            // An empty separator runs the values together, so {"a","b"} yields "ab".
            return getEnv(env, key, "");
    }

    String[] parseParameter(String value, String separators) {
        StringTokenizer tokenizer = new StringTokenizer(value, separators);
        // Sized from countTokens before reading, so the array fits exactly; runs of separators
        // produce no empty tokens.
        String[] result = new String[tokenizer.countTokens()];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            result[index++] = tokenizer.nextToken();
        }
        return result;
    }

    public String[] createCmdStrs(String command, TestEnvironment env, TestDescription desc)
            throws ResolveFault {
        return createCmdStrs(JCKScriptUtils.splitIntoLines(command), env, desc);
    }

    public String[] createCmdStrs(String[] lines, TestEnvironment env, TestDescription desc)
            throws ResolveFault {
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Output keeps the line order, and the first ResolveFault stops the whole run.
            result[i] = resolveParameter(lines[i], env, desc);
        }
        return result;
    }

    /**
     * Resolve parameter with respect to specific test environment key-value pairs.
     *
     * @param command       not yet resolved command
     * @param env           test environment containing key-value pairs
     */

    public abstract String resolveParameter(String command, TestEnvironment env,
                                            TestDescription desc) throws ResolveFault;
}
