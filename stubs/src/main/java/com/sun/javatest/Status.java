// Stand-in for the test harness's Status (com.sun.javatest.Status): the outcome of a test or a
// command. The type numbers are the same as in javasoft.sqe.javatest.Status.
package com.sun.javatest;

public class Status {
    public static final int PASSED = 0;
    public static final int FAILED = 1;
    public static final int ERROR = 2;
    public static final int NOT_RUN = 3;

    private static final String[] TEXTS = {"Passed.", "Failed.", "Error.", "Not run."};
    private static final int[] EXIT_CODES = {95, 97, 98, 99};

    private final int type;
    private final String reason;

    public Status(int type, String reason) {
        // The type is not checked here; the harness's Status rejects a bad type with
        // IllegalArgumentException.
        this.type = type;
        this.reason = reason == null ? "" : reason;
    }

    public static Status passed(String reason) {
        return new Status(PASSED, reason);
    }

    public static Status failed(String reason) {
        return new Status(FAILED, reason);
    }

    public static Status error(String reason) {
        return new Status(ERROR, reason);
    }

    public int getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public boolean isPassed() {
        return type == PASSED;
    }

    public boolean isFailed() {
        return type == FAILED;
    }

    public boolean isError() {
        return type == ERROR;
    }

    /** Ends the JVM with the exit code of this status's type. */
    public void exit() {
        System.exit(EXIT_CODES[type]);
    }

    @Override
    public String toString() {
        return reason.isEmpty() ? TEXTS[type] : TEXTS[type] + " " + reason;
    }
}
