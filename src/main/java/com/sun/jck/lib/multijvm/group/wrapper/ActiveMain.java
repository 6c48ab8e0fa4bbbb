package com.sun.jck.lib.multijvm.group.wrapper;

import com.sun.javatest.agent.Agent;
import com.sun.jck.lib.multijvm.group.util.Util;

import java.util.Arrays;

/**
 * The main of each agent JVM that AgentTask starts: decodes the arguments into a Wrapper and runs
 * an agent in active mode toward the task manager, watched by the Wrapper.
 */
public class ActiveMain {

    public static void main(String[] args) throws Exception {
        Wrapper wrapper = new Wrapper();
        Util.decodeAllArgs(Arrays.asList(args), wrapper);
        // Validates the arguments before they are used to build the agent arguments.
        wrapper.init();
        Agent agent = new Agent(wrapper.generateAgentArgs());
        // Attached before run() so that started() arms the idle timer.
        wrapper.setAgent(agent);
        agent.run();
    }
}
