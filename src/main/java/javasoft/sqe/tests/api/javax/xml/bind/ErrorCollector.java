package javasoft.sqe.tests.api.javax.xml.bind;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

/**
 * Records every validation event it is given. With a parent it answers as the parent does;
 * without one it lets the operation go on.
 */
public class ErrorCollector implements ValidationEventHandler {
    /**
     * Indexed by the ValidationEvent severity constants: WARNING 0, ERROR 1, FATAL_ERROR 2.
     */
    private static final String[] SEVERITIES = {"WARNING", "ERROR", "FATAL_ERROR"};

    private final List<ValidationEvent> events = new ArrayList<ValidationEvent>();
    private ValidationEventHandler parent;

    public void setParent(ValidationEventHandler parent) {
        this.parent = parent;
    }

    public boolean handleEvent(ValidationEvent event) {
        events.add(event);
        // The event is recorded before the parent decides. true lets the operation go on.
        return parent == null || parent.handleEvent(event);
    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }

    /**
     * Writes one line for each recorded event: its severity, message and place.
     */
    public void printEvents(PrintWriter out) {
        for (ValidationEvent e : events) {
            int severity = e.getSeverity();
            // A value outside the table prints as, for example, "SEVERITY 7".
            out.print((severity >= 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : "SEVERITY " + severity)
                    + ": " + e.getMessage());
            ValidationEventLocator l = e.getLocator();
            // A line number of -1 means the place is unknown, so no place is printed.
            if (l != null && l.getLineNumber() != -1) {
                out.print(" (" + (l.getURL() == null ? "" : l.getURL() + " ") + "line " + l.getLineNumber()
                        + ", column " + l.getColumnNumber() + ")");
            }
            out.println();
        }
        out.flush();
    }
}
