/*
 * Injects and uses the collection port of a coverage agent given on a process command line.
 * getInstance scans the command list for the first -javaagent: argument and loads the agent's own
 * option classes from that jar to read its port option. If no port is set, it reserves a free one
 * and appends it to that argument. After the run, sendSaveAndExitCommands opens a socket to that
 * port and sends a save command and then an exit-without-save command.
 */
package com.sun.jck.lib;

import com.sun.jck.lib.multijvm.group.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 *  Support JCov remote collection - inject proper port to javaagent command
 *  and send save and exit commands after test execution via socket with this port
 */
public class JCovRemoteSupport {

    public static final String AGENT_PREFIX = "-javaagent:";
    public static final String OPTIONS_CLS = "com.sun.tdk.jcov.tools.Options";
    public static final String DESCR_CLS = "com.sun.tdk.jcov.tools.OptionDescr";
    public static final String AGENT_CLS = "com.sun.tdk.jcov.Agent";
    public static final String VALID_OPTS_FLD = "VALID_OPTIONS";
    public static final String PARSE_METH = "parseAgentString";
    public static final String GETVALUE_METH = "getValue";
    public static final String PORT_OPT = "port";

    public static final String EXIT_CMD = "exit";
    public static final String SAVE_CMD = "save";
    public static final String SAVED_RESP = "saved";
    public static final String AUTOSAVE_DISABLED = "autosave disabled";
    public static final String EXIT_WITHOUT_SAVE = "exitWithoutSave";

    private int port = -1;
    /**
     * Writes byte by byte to System.out, and only while the jck.jcovsupport.debug system property
     * is true; the property is checked on every byte, so logging can be switched on or off at run
     * time.
     */
    private static PrintStream LOG = new PrintStream(new OutputStream() {
        @Override
        public void write(int i) throws IOException {
            if (Boolean.getBoolean("jck.jcovsupport.debug")) {
                System.out.write(i);
            }
        }
    });

    /**
     * True only when getInstance appended a port to the agent argument, so callers can tell their
     * command list was changed.
     */
    private boolean adjusted;

    public boolean wasCommandAdjusted() {
        return adjusted;
    }

    private void adjustProcessCommand(List<String> commands, int commandPosition) {
        // Appends the port as one more agent option, so "-javaagent:a.jar=file=r.xml" with port
        // 5555 becomes "-javaagent:a.jar=file=r.xml,port=5555".
        commands.set(commandPosition, commands.get(commandPosition) + ",port=" + String.valueOf(port));
    }

    /**
     * Returns null when no argument starts with -javaagent:, or when reading its options throws.
     * If Integer.parseInt fails after construction, the instance is returned with port still -1.
     */
    public static JCovRemoteSupport getInstance(List<String> commands) {
        JCovRemoteSupport jcovSupport = null;
        for (int i = 0; i < commands.size(); i++) {
            String arg = commands.get(i);
            if (arg.startsWith(AGENT_PREFIX)) {
                try {
                    String port = extractPortFromString(arg);
                    jcovSupport = new JCovRemoteSupport();
                    if (port != null) {
                        jcovSupport.port = Integer.parseInt(port);
                    } else {
                        jcovSupport.port = getFreePort();
                        jcovSupport.adjustProcessCommand(commands, i);
                        jcovSupport.adjusted = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace(JCovRemoteSupport.LOG);
                }
                // Only the first agent argument is examined, whether or not its parsing succeeded.
                break;
            }
        }
        return jcovSupport;
    }

    private static int getFreePort() {
        try {
            return Util.getFreePort();
        } catch (IOException e) {
            e.printStackTrace(LOG);
            throw new RuntimeException("Unexpected exception!", e);
        }
    }

    public void sendSaveAndExitCommands(String host) {
        Socket s = null;
        try {
            s = new Socket(host, port);
            try {
                sendCommand(s, SAVE_CMD, SAVED_RESP);
                // Save goes first so data is written; exitWithoutSave then stops the agent without
                // a second save on exit. Both use the same connection.
                sendCommand(s, EXIT_WITHOUT_SAVE, AUTOSAVE_DISABLED);
            } finally {
                s.close();
            }
        } catch (IOException | IllegalArgumentException ex) {
            // A port left at -1 by a failed parse is refused by the socket and only logged.
            ex.printStackTrace(JCovRemoteSupport.LOG);
        }
    }

    // Finds port option in jcov agent string using reflection
    private static String extractPortFromString(String arg) throws Exception {
        // The text after the first '=' is the agent's option string; without an '=', substring(0,
        // -1) throws and getInstance logs it and returns null.
        String agentStr = arg.substring(AGENT_PREFIX.length());

        int eqInd = agentStr.indexOf('=');
        String jarName = agentStr.substring(0, eqInd);
        String options = agentStr.substring(eqInd + 1);
        URL jarUrl = new File(jarName).toURI().toURL();
        // A separate loader on the agent jar lets the agent's own parser read its options, so port
        // syntax stays in line with the agent; the try-with-resources closes it after the lookup.
        try (URLClassLoader jarClsLdr = new URLClassLoader(new URL[]{jarUrl})) {
            // get VALID_OPTIONS field from agent class
            Class agentCls = Class.forName(AGENT_CLS, true, jarClsLdr);
            Field validOptsFld = agentCls.getField(VALID_OPTS_FLD);
            Object validOpts = validOptsFld.get(null);
            // create options class
            Class descrArrCls = Array.newInstance(Class.forName(DESCR_CLS, true, jarClsLdr), 0).getClass();
            Class optionsCls = Class.forName(OPTIONS_CLS, true, jarClsLdr);
            Constructor constructor = optionsCls.getConstructor(descrArrCls);
            Object optionsInst = constructor.newInstance(validOpts);
            // specify jcov options. Obtain port value
            Method parseMethod = optionsCls.getMethod(PARSE_METH, new Class[]{String.class});
            parseMethod.invoke(optionsInst, options);
            Method getValueMethod = optionsCls.getMethod(GETVALUE_METH, new Class[]{String.class});
            // Returns null when the port option is absent, which is what makes getInstance pick a
            // free port.
            return (String) getValueMethod.invoke(optionsInst, PORT_OPT);
        }
    }

    private void sendCommand(Socket s, String cmd, String expectedResp) throws IOException {
        LOG.println("Sending " + cmd + " to " + port + "...");
        // This wrapper is not closed, because closing it would close the socket's stream and so
        // the socket before the next command.
        PrintStream ps = new PrintStream(s.getOutputStream());
        // The command is sent with no line terminator; the agent gets exactly these bytes.
        ps.print(cmd);
        ps.flush();
        if (expectedResp == null) {
            LOG.println("Don't wait for response from " + port);
            return;
        }
        InputStream is = s.getInputStream();
        byte[] bresp = new byte[1024];
        // A single read of at most 1024 bytes is taken as the whole reply; -1 (closed stream)
        // leaves resp null.
        int n = is.read(bresp);
        String resp = null;
        if (n != -1) {
            resp = new String(bresp, 0, n);
        }
        LOG.println("Recieved '" + resp + "' from " + cmd + " from " + port);
        // A wrong or missing reply is only logged, so the next command is still sent.
        if (!expectedResp.equals(resp)) {
            LOG.println("Response '" + resp + "' doesn't match with expected '" + expectedResp + "'");
        }
    }

}
