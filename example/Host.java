// The example host: does the test harness's part for this project's plug-ins, and no more.
// Start: java -cp 'target/classes:target/lib/*' example/Host.java MODE ...
//   command CLASS ARGS...          runs a command class as the harness would and prints its Status
//   find [-reverse] ROOT ARGS...   reads the suite at ROOT with JCKTagTestFinder (given ARGS), or
//                                  with JCKReverseTestFinder around it, and prints the files read,
//                                  the tests found with their entries, and the finder's errors
//   observe CLASS ROOT ARGS...     creates the observer CLASS with ARGS, finds the tests at ROOT,
//                                  runs each one's executeClass as a command with its executeArgs
//                                  and tells the observer of the run
//   menu CLASS ROOT [ITEM]         creates the context manager CLASS for the suite at ROOT, prints
//                                  its Help menu items, then chooses ITEM, or without ITEM shows
//                                  the items in the Help menu of a window
import com.sun.javatest.Command;
import com.sun.javatest.Harness;
import com.sun.javatest.Status;
import com.sun.javatest.TestDescription;
import com.sun.javatest.TestFinder;
import com.sun.javatest.TestResult;
import com.sun.javatest.TestSuite;
import com.sun.javatest.exec.ContextManager;
import com.sun.javatest.exec.JavaTestMenuManager;
import com.sun.javatest.util.StringArray;
import com.sun.jck.lib.JCKTagTestFinder;
import com.sun.jck.lib.JCKTestSuite;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Host {
    public static void main(String[] args) throws Exception {
        // With no arguments the mode is empty and falls to the usage branch with exit code 2. A
        // known mode given too few arguments throws ArrayIndexOutOfBoundsException instead.
        String mode = args.length == 0 ? "" : args[0];
        switch (mode) {
            case "command" -> command(args[1], Arrays.copyOfRange(args, 2, args.length));
            case "find" -> find(Arrays.copyOfRange(args, 1, args.length));
            case "observe" -> {
                observe(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
                // Threads that a command left behind (the agent group's timer) must not keep the host alive.
                System.exit(0);
            }
            case "menu" -> menu(args[1], args[2], args.length > 3 ? args[3] : null);
            default -> {
                System.err.println("usage: Host command CLASS ARGS... | find [-reverse] ROOT ARGS..."
                        + " | observe CLASS ROOT ARGS... | menu CLASS ROOT [ITEM]");
                System.exit(2);
            }
        }
    }

    /** Creates the command, runs it with the log on standard output and the reference output on standard error. */
    static void command(String className, String[] args) throws Exception {
        // The command class needs a no-argument constructor and must be a Command, or this throws
        // before anything runs.
        Command command = (Command) Class.forName(className).getDeclaredConstructor().newInstance();
        PrintWriter log = new PrintWriter(System.out, true);
        PrintWriter ref = new PrintWriter(System.err, true);
        Status status = command.run(args, log, ref);
        // Flushing before the STATUS line keeps text the command printed without a newline ahead
        // of it, since autoflush acts only on println.
        log.flush();
        ref.flush();
        System.out.println("STATUS: " + status);
        // This ends the host with an exit code taken from the status, so nothing after it runs.
        status.exit();
    }

    /** Reads the suite and prints what the finder found; a Fault ends the host with exit code 1. */
    static void find(String[] args) throws Exception {
        // The flag is recognised only as the first argument. With no arguments at all, this throws
        // ArrayIndexOutOfBoundsException.
        boolean reverse = args[0].equals("-reverse");
        int rootIndex = reverse ? 1 : 0;
        JCKTagTestFinder tagFinder = findTests(args[rootIndex], Arrays.copyOfRange(args, rootIndex + 1, args.length));
        TestFinder finder = tagFinder;
        if (reverse) {
            // The reverse finder is built around the tag finder, so files and tests below come
            // from it but errors still come from tagFinder.
            finder = JCKTestSuite.createReverseTestFinder(tagFinder);
        }
        finder.read(finder.getRootDir());
        for (File f : finder.getFiles()) {
            System.out.println("file: " + f);
        }
        for (TestDescription td : finder.getTests()) {
            Map<String, String> entries = new LinkedHashMap<>();
            // Entries print in the order of getValidEntries, and names the description does not
            // set are left out.
            for (String name : JCKTestSuite.getValidEntries()) {
                if (td.getParameter(name) != null) {
                    entries.put(name, td.getParameter(name));
                }
            }
            System.out.println("test: " + td.getRootRelativeURL() + " " + entries);
        }
        // Errors are always read from the tag finder, in reverse mode too.
        for (String e : tagFinder.getErrors()) {
            System.out.println("error: " + e);
        }
    }

    /** A JCKTagTestFinder set up for the root; a Fault ends the host with exit code 1. */
    static JCKTagTestFinder findTests(String root, String[] args) {
        JCKTagTestFinder finder = new JCKTagTestFinder();
        try {
            // On a Fault the host exits here, so callers never get an uninitialised finder.
            finder.init(args, new File(root), null);
        } catch (TestFinder.Fault e) {
            System.out.println("Fault: " + e.getMessage());
            System.exit(1);
        }
        return finder;
    }

    /** Runs the tests found at the root, telling the observer of each one as the harness would. */
    static void observe(String className, String root, String[] args) throws Exception {
        // The observer needs a public constructor taking String[]. The cast to Object passes the
        // whole array as that one argument instead of spreading it as varargs.
        Harness.Observer observer = (Harness.Observer) Class.forName(className)
                .getConstructor(String[].class).newInstance((Object) args);
        JCKTagTestFinder finder = findTests(root, new String[0]);
        finder.read(finder.getRootDir());
        // Finder errors reach the observer before startingTestRun, as the harness reports them
        // while reading.
        for (String e : finder.getErrors()) {
            observer.error(e);
        }
        observer.startingTestRun(null);
        boolean allOK = true;
        for (TestDescription td : finder.getTests()) {
            // The start of a test carries a NOT_RUN status. The real status comes only with
            // finishedTest.
            observer.startingTest(new TestResult(td, new Status(Status.NOT_RUN, null)));
            StringWriter log = new StringWriter();
            StringWriter ref = new StringWriter();
            Status status;
            try {
                Command command = (Command) Class.forName(td.getParameter("executeClass"))
                        .getDeclaredConstructor().newInstance();
                status = command.run(StringArray.split(td.getParameter("executeArgs")),
                        new PrintWriter(log, true), new PrintWriter(ref, true));
            } catch (Exception e) {
                // A missing class, a bad executeArgs value or a throwing command becomes an error
                // status for that test, so the run goes on with the next one.
                status = Status.error("cannot run " + td.getParameter("executeClass") + ": " + e);
            }
            // One error or failure makes the whole run not OK.
            allOK &= status.isPassed();
            // The TreeMap orders the outputs by name, so "log" always comes before "ref".
            Map<String, String> outputs = new TreeMap<>(Map.of("log", log.toString(), "ref", ref.toString()));
            observer.finishedTest(new TestResult(td, status, new TestResult.Section("execute", status, outputs)));
        }
        // finishedTesting comes before finishedTestRun, the order the observer sees from the
        // harness.
        observer.finishedTesting();
        observer.finishedTestRun(allOK);
    }

    /** Prints the Help menu items of the context manager, then chooses one or shows them in a window. */
    static void menu(String className, String root, String choice) throws Exception {
        ContextManager manager = (ContextManager) Class.forName(className).getDeclaredConstructor().newInstance();
        manager.setTestSuite(new TestSuite(new File(root)));
        JMenuItem[] items = manager.getMenuManager().getMenuItems(JavaTestMenuManager.HELP_MENU);
        for (JMenuItem item : items) {
            System.out.println("item: " + item.getText());
        }
        if (choice != null) {
            for (JMenuItem item : items) {
                // The match is exact and case-sensitive, and the first item with that text wins.
                if (item.getText().equals(choice)) {
                    item.doClick();
                    return;
                }
            }
            System.out.println("no item: " + choice);
            // An unknown item ends the host with exit code 1 after the list has been printed.
            System.exit(1);
        }
        // Swing components are built on the event dispatch thread. Closing the window ends the
        // host.
        SwingUtilities.invokeLater(() -> {
            JMenu help = new JMenu("Help");
            for (JMenuItem item : items) {
                help.add(item);
            }
            JMenuBar bar = new JMenuBar();
            bar.add(help);
            JFrame frame = new JFrame("Host: " + className);
            frame.setJMenuBar(bar);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(480, 320);
            frame.setVisible(true);
        });
    }
}
