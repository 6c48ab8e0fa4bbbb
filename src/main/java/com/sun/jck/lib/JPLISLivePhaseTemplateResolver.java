/*
 * Builds the agent class path and options from the same key/value pairs as its parent, but joins
 * them with PARAMS_DELIMETER instead of forming a -javaagent: argument.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestDescription;
import com.sun.javatest.TestEnvironment;

/**
 * Resolves parameters for JPLIS in Live Phase scenario
 */
class JPLISLivePhaseTemplateResolver extends JPLISTemplateResolver {

    public static final String PARAMS_DELIMETER = "\u0085";
    
    @Override
    public String resolveParameter(String param, TestEnvironment env, 
            TestDescription desc) throws ResolveFault {
        // With jar path /s/lib/a.jar and options /t/,x, the result is the path, the delimiter and
        // then the options.
        return resolveTemplate(TEMPLATE_CLASS_PLACE + PARAMS_DELIMETER 
                + TEMPLATE_OPTIONS_PLACE, getParametersKeyValuePairs(param, env, desc));
    }    
}
