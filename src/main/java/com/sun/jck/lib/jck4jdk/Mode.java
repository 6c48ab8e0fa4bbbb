package com.sun.jck.lib.jck4jdk;

/**
 * Each constant pairs a mode name with an agent setting; property file names use the lowercased
 * constant name, not the mode name, so GROUP gives "jdk_group_noagent".
 */
enum Mode {
    /** multiJVMgroup mode and noagent */
    GROUP("multiJVMgroup", "noagent"),

    /** multiJVM mode and noagent */
    MULTI("multiJVM", "noagent"),

    /** singleJVM mode and agent */
    SINGLE("singleJVM", "agent");

    private final String modeName;
    private final String agentString;

    Mode(String name, String agent) {
        modeName = name;
        agentString = agent;
    }

    /** Return the mode name (e.g. multiJVMgroup). */
    String getModeName() { return modeName; }

    /** Return the base name of the expected properties file. */
    String getJdkPropBaseName() { return "jdk_"+toString().toLowerCase()+"_"+getAgentStr(); }

    /**
     * This value forms the final part of the properties file base name.
     */
    String getAgentStr() { return agentString; }
}
