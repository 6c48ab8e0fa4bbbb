package javasoft.sqe.tests.api.javax.xml.bind;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.Test;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Base of the binding conformance tests. Each public method without arguments that returns a
 * Status is a test case; run executes the cases named in its arguments, or all of them when none
 * is named, writes each case's result to the reference log and returns one Status, passed only
 * when every case passed.
 */
public abstract class CTTest implements Test {
    /**
     * The name of the schema of the test class's package, looked up beside the test class.
     */
    public static final String SCHEMA_NAME = "schema.xsd";

    /**
     * The log: results, stack traces and validation events are written here.
     */
    protected PrintWriter ref;

    /**
     * The schema of the test class's package, or null when the package ships none.
     */
    protected Schema schema;

    /**
     * The test output, null until run sets it.
     */
    private PrintWriter out;
    /**
     * Built on first use by getJAXBContext and kept for later calls.
     */
    private JAXBContext context;

    /**
     * A schema that ships but cannot be read ends the run with an error before any case runs. A
     * missing schema leaves schema null.
     */
    public Status run(String[] argv, PrintWriter ref, PrintWriter out) {
        this.ref = ref;
        this.out = out;
        URL schemaURL = getClass().getResource(SCHEMA_NAME);
        if (schemaURL != null) {
            try {
                schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaURL);
            } catch (SAXException e) {
                e.printStackTrace(ref);
                return Status.error("cannot read the schema " + schemaURL + ": " + e);
            }
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and names may be added
        // below.
        List<String> names = new ArrayList<String>(Arrays.asList(argv));
        // With no names given, every test case runs in name order.
        if (names.isEmpty()) {
            for (Method m : testCases()) {
                names.add(m.getName());
            }
        }
        List<String> failed = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();
        // A name given twice runs twice and is counted twice.
        for (String name : names) {
            Status s = runTestCase(name);
            ref.println(name + ": " + s);
            // Errors are kept apart from failures, and any error outranks all failures in the
            // final status.
            if (s.isError()) {
                errors.add(name);
            } else if (!s.isPassed()) {
                failed.add(name);
            }
        }
        ref.flush();
        out.flush();
        // For example, 5 names with 1 failed and 1 error give 3 passed.
        int passed = names.size() - failed.size() - errors.size();
        if (!errors.isEmpty()) {
            return Status.error(passed + " of " + names.size() + " test cases passed; error: " + errors + "; failed: " + failed);
        }
        if (!failed.isEmpty()) {
            return Status.failed(passed + " of " + names.size() + " test cases passed; failed: " + failed);
        }
        return Status.passed(passed + " test cases passed");
    }

    /**
     * The test cases of this class in name order.
     */
    private List<Method> testCases() {
        List<Method> cases = new ArrayList<Method>();
        for (Method m : getClass().getMethods()) {
            if (isTestCase(m)) {
                cases.add(m);
            }
        }
        // Sorted because getMethods returns methods in no particular order.
        cases.sort(Comparator.comparing(Method::getName));
        return cases;
    }

    /**
     * Only public methods reach here, through getMethods or getMethod. The return type must be
     * exactly Status, not a subtype.
     */
    private static boolean isTestCase(Method m) {
        return m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                && m.getReturnType() == Status.class;
    }

    private Status runTestCase(String name) {
        Method m;
        try {
            // getMethod also finds inherited public methods such as getOut, so isTestCase checks
            // the result again below.
            m = getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return Status.error("no such test case");
        }
        if (!isTestCase(m)) {
            return Status.error("no such test case");
        }
        try {
            // A null result counts as a failure, never as a pass.
            Status s = (Status) m.invoke(this);
            return s == null ? Status.failed("the test case returned no status") : s;
        } catch (InvocationTargetException e) {
            // The case's own exception is unwrapped and logged, and makes the case fail rather
            // than err.
            e.getCause().printStackTrace(ref);
            return Status.failed("the test case threw " + e.getCause());
        } catch (IllegalAccessException e) {
            return Status.error("cannot call the test case: " + e);
        }
    }

    /**
     * The context of the test class's package, whose ObjectFactory is its registry.
     */
    public JAXBContext getJAXBContext() throws JAXBException {
        if (context == null) {
            // The test class's loader is passed so the package's ObjectFactory can be located.
            context = JAXBContext.newInstance(getClass().getPackage().getName(), getClass().getClassLoader());
        }
        return context;
    }

    /**
     * The test's output, where the cases write documents.
     */
    public PrintWriter getOut() {
        return out;
    }

    /**
     * The document of the given name that ships beside the test class.
     */
    public URL getDocumentURL(String name) {
        URL url = getClass().getResource(name);
        // A missing document throws instead of returning null, so cases need no null check.
        if (url == null) {
            throw new IllegalArgumentException("no document " + name + " beside " + getClass().getName());
        }
        return url;
    }

    /**
     * The content tree of the document of the given name that ships beside the test class.
     */
    public Object unmarshal(String name) {
        try {
            return getJAXBContext().createUnmarshaller().unmarshal(getDocumentURL(name));
        } catch (JAXBException e) {
            // Rethrown unchecked with the cause kept, so test cases need not declare
            // JAXBException.
            throw new IllegalStateException("cannot unmarshal " + name + ": " + e, e);
        }
    }
}
