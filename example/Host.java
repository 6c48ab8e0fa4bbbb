// The example host: does the test harness's part for this project's plug-ins, and no more.
// Start: java -cp 'target/classes:target/lib/*' example/Host.java MODE ...
//   command CLASS ARGS...   runs a command class as the harness would and prints its Status
import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.PrintWriter;
import java.util.Arrays;

public class Host {
    public static void main(String[] args) throws Exception {
        String mode = args.length == 0 ? "" : args[0];
        switch (mode) {
            case "command" -> command(args[1], Arrays.copyOfRange(args, 2, args.length));
            default -> {
                System.err.println("usage: Host command CLASS ARGS...");
                System.exit(2);
            }
        }
    }

    /** Creates the command, runs it with the log on standard output and the reference output on standard error. */
    static void command(String className, String[] args) throws Exception {
        Command command = (Command) Class.forName(className).getDeclaredConstructor().newInstance();
        PrintWriter log = new PrintWriter(System.out, true);
        PrintWriter ref = new PrintWriter(System.err, true);
        Status status = command.run(args, log, ref);
        log.flush();
        ref.flush();
        System.out.println("STATUS: " + status);
        status.exit();
    }
}
