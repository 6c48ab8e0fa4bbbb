/*
 * Runs one API unit test against either a reflected method or a reflected constructor, using data
 * factories supplied by a subclass. run parses "-generator"/"-reporter" argument groups, loads
 * those plug-ins by reflection (defaulting to GridGenerator and PrintReporter), and hands this
 * object and the factories to the generator. runTest performs one call: it predicts the expected
 * exceptions, invokes the member, and either runs the normal post-conditions or matches the thrown
 * exception against the prediction. hardAssert and softAssert are only accepted while those
 * post-condition hooks run. Per-call state lives in instance fields, so runTest calls on one
 * instance must not overlap.
 */
package javasoft.sqe.javatest.lib.apitest;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.Test;

/**
 * This is a test framework that allows for the creation of tests that use
 * other test and data pieces. This class has no main() method.
 */
public abstract class AssertionTest implements Test {
    /**
     * Both writers are handed to reporter.init; log is also where ExpectedException prints its
     * errors.
     */
    protected PrintWriter log;
    protected PrintWriter ref;

    /**
     * The class names and argument arrays below are filled by decodeArg; a null class name makes
     * init fall back to the default generator or reporter.
     */
    protected Generator generator;
    protected String generatorClassName;
    protected String[] generatorArgs;

    protected String reporterClassName;
    protected String[] reporterArgs;
    protected Reporter reporter;

    /**
     * Runs the test. The arguments may contain "-generator" and "-reporter",
     * each followed by a class name and that class's own arguments up to
     * "-end". The reporter and generator are then created and the generator
     * drives the test.
     */
    public Status run(String[] args, PrintWriter log, PrintWriter ref) {
        // Stored before parsing because init passes them on to the reporter.
        this.log = log;
        this.ref = ref;
        try {
            // Parsing must come first, since init reads the class names and argument arrays it
            // fills in.
            decodeAllArgs(args);
            init();
        }
        catch (Fault f) {
            // A parse or load failure returns before any reporter call, so the reporter may still
            // be null here.
            return Status.failed(f.getMessage());
        }

        // methodTest decides which member is reported; the other one is null.
        if(methodTest)
            reporter.reportTestStart(methodUnderTest, dataFactories);
        else
            reporter.reportTestStart(constructorUnderTest, dataFactories);
        // The generator gets this object as well as the factories, and its Status becomes the
        // result of the whole test.
        Status status = generator.run(this, dataFactories);
        reporter.reportTestDone(status);
        return status;
    }

    protected final void decodeAllArgs(String[] args) throws Fault {
        int count;
        // decodeArg returns how many tokens it used, and the loop moves on by that count; a zero
        // count raises a Fault, which also stops the loop from stalling on the same index.
        // Example: {"-generator","G","a","-end"} yields count 4, so i becomes 4 and the loop ends.
        for(int i = 0; i < args.length; i += count) {
            count = decodeArg(args, i);
            if(count == 0) {
                throw new Fault("Argument Unrecognized: "+args[i]);
            }
        }
    }

    /**
     * The reporter is created before the generator, and each one's init runs as soon as it exists;
     * the rethrow keeps only the message.
     */
    protected void init() throws Fault {
        try {
            createReporter(reporterClassName);
            createGenerator(generatorClassName);
        }
        catch (Fault f) {
            throw new Fault(f.getMessage());
        }

    }

    /**
     * Returns the number of tokens used from index i, or 0 when args[i] is neither flag. Example:
     * {"-reporter","R","x","-end"} at i=0 sets reporterClassName "R" and reporterArgs {"x"}, then
     * returns 4.
     */
    protected int decodeArg(String[] args, int i) throws Fault {
        int start = i;
        if(args[i].equals("-generator")) {
            Vector argList = new Vector();
            i++;
            try {
                // If the flag is the last token, this index is out of bounds and the catch below
                // turns it into a Fault.
                generatorClassName = args[i];
                for(;;) {
                    i++;
                    // Every token up to "-end" becomes a generator argument; a repeated
                    // "-generator" group overwrites the earlier one.
                    if(args[i].equals("-end"))
                        break;
                    argList.addElement(args[i]);
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new Fault("There is no -end to the generator "+
                                "parameter list");
            }
          // Steps past "-end" so the returned count includes it.
          i++;
          generatorArgs = new String[argList.size()];
          argList.copyInto(generatorArgs);
        }
        else if(args[i].equals("-reporter")) {
            Vector argList = new Vector();
            i++;
            try {
                reporterClassName = args[i];
                for(;;) {
                    i++;
                    if(args[i].equals("-end"))
                        break;
                    argList.addElement(args[i]);
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new Fault("There is no -end to the reporter parameter "+
                                "list");
            }
          i++;
          reporterArgs = new String[argList.size()];
          argList.copyInto(reporterArgs);
        }
        else {
            //Not recognized as an Argument for this Layer of the Stack
            return 0;
        }
        return i-start;
    }

    /**
     * A named class must implement Generator and is built with its no-arg constructor.
     * generatorArgs is null when no "-generator" group was given.
     */
    private void createGenerator(String className) throws Fault {
        Class cls;
        if(className != null) {
            try {
                cls = Class.forName(className);
                if(!Generator.class.isAssignableFrom(cls)) {
                    throw new Fault("This is not a valid generator class");
                }
                generator = (Generator)cls.newInstance();
            }
            catch (ClassNotFoundException e) {
                throw new Fault(e.toString());
            }
            catch (IllegalAccessException e) {
                throw new Fault(e.toString());
            }
            catch (InstantiationException e) {
                throw new Fault(e.toString());
            }
        }
        else {
            generator = new GridGenerator();
        }

        generator.init(generatorArgs);

    }

    /**
     * Same loading rules as createGenerator, except that the Reporter also receives the log and
     * ref writers.
     */
    private void createReporter(String className) throws Fault {
        Class cls;
        if(className != null) {
            try {
                cls = Class.forName(className);
                if(!Reporter.class.isAssignableFrom(cls)) {
                    throw new Fault("This is not a valid reporter class");
                }
                reporter = (Reporter)cls.newInstance();
            }
            catch (ClassNotFoundException e) {
                throw new Fault(e.toString());
            }
            catch (IllegalAccessException e) {
                throw new Fault(e.toString());
            }
            catch (InstantiationException e) {
                throw new Fault(e.toString());
            }
        }
        else {
            reporter = new PrintReporter();
        }

        reporter.init(reporterArgs, log, ref);
    }

    /**
     * This is the heart of the AssertionTest framework. This method
     * executes the pre-condition, method call or constructor call, exception
     * analysis, and post-conditions.
     */
    public final Status runTest(Object obj, Object[] parameters,
                                int[] elements) {
        // Every per-call field is reset so that the result and flags from a previous call cannot
        // leak into this one.
        objectUnderTest = obj;
        exeParameters = parameters;
        exeSignature = elements;
        result = null;
        canAssertionBeChecked = false;
        didAssertionFail = false;
        Status status = Status.passed("Test Started");
        reporter.reportTestData(obj, parameters, elements);
        try {
            //1) Retrieve and compute the expected Exception Set
            expectedExceptionSet = predictExceptionSet(parameters);

            // Fails setup when a predicted checked exception is not allowed by the member's throws
            // clause.
            if (methodTest) {
                //2) Check expected Exceptions with those on the signature
                checkExceptionSet(expectedExceptionSet,
                                  methodUnderTest.getExceptionTypes());
            }
            else {
                checkExceptionSet(expectedExceptionSet,
                                  constructorUnderTest.getExceptionTypes());
            }

            //3) Save pre-state object if any
            savePreState();

            //4) Execute Test
            try {
                if (methodTest)
                    result = methodUnderTest.invoke(obj, parameters);
                else {
                    // For a constructor the obj argument is unused, and the new instance becomes
                    // the result.
                    result = constructorUnderTest.newInstance(parameters);
                }
                //5-1) Execute Check for Test Passed
                status = analyzeNormally();
            }
            catch (InvocationTargetException e) {
                //5-2) Execute Check for Test Exceptionnaly
                status = analyzeExceptionally(e.getTargetException());
            }
            catch (java.lang.Error e) {
                //5-2) Execute Check for Test Exceptionnaly
                status = analyzeExceptionally(e);
            }
            finally {
                //6) Release pre-state object if any
                releasePreState();
            }
        }
        catch (Fault flt) {
            //Setup Failure
            status = Status.failed(flt.getMessage());
        }
        catch (ThreadDeath td) {
            reporter.reportException(td);
            throw td;
        }
        catch (Throwable t) {
            // Covers reflection failures such as parameters that do not fit the member, and
            // reports them as failures.
            reporter.reportException(t);
            status = Status.failed(t.toString()+" raised.");
        }

        // result stays null when the call threw.
        reporter.reportTestResult(result, status);
        return status;
    }

    /**
     * A normal return passes only when no exception was predicted. Because softAssert only sets a
     * flag, both hooks run to the end and the flag is checked afterwards, while a hardAssert
     * failure ends the call through the Fault.
     */
    private Status analyzeNormally() throws Fault{
        if(expectedExceptionSet.size()==0) {
            try {
                canAssertionBeChecked = true;
                normalPostCondition();
                postCondition();
                canAssertionBeChecked = false;
            }
            catch(Fault f) {
                throw new Fault(f.getMessage());
            }
            if(didAssertionFail)
                return Status.failed("Assertions failed: All Assertions "
                                     +"Checked");
            else
                return Status.passed("Test Passed");
        }
        else
            return Status.failed("An exception was expected but was not raised");
    }
    /**
     * Three cases: nothing predicted, a match, or a mismatch. Example: with IOException predicted,
     * a FileNotFoundException matches that entry; a NullPointerException also counts as expected,
     * because ExceptionSet accepts any RuntimeException or Error when the set is not empty.
     */
    private Status analyzeExceptionally(Throwable ex) throws Fault {
        if(expectedExceptionSet.size() == 0) {
            return Status.failed("Unexpected Exception: "+ex.toString()+
                                 " raised");
        }
        else if (expectedExceptionSet.contains(ex)) {
            try {
                // The post-condition of each matching entry runs first, then the shared
                // postCondition.
                ExpectedException[] exps = expectedExceptionSet.getExceptionList(ex);
                canAssertionBeChecked = true;
                for(int i=0; i<exps.length; i++) {
                    exps[i].exceptionPostCondition();
                }
                postCondition();
                canAssertionBeChecked = false;
            }
            catch(Fault f) {
                throw new Fault(f.getMessage());
            }
            if(didAssertionFail)
                return Status.failed("Assertions failed: All Assertions "
                                     +"Checked");
            else
                return Status.passed("Test Passed");
        }
        else
            return Status.failed("Obtained Exception: "+ex.toString()+
                                 " is NOT an expected exception.");
    }

    public Method getMethod() {
        return methodUnderTest;
    }

    public Constructor getConstructor() {
        return constructorUnderTest;
    }

    /**
     * The first false assertion throws, which skips the remaining hooks, and runTest turns it into
     * a "Assertion Failed" status. An assertion outside the post-condition window is still
     * reported, then rejected.
     */
    public void hardAssert(boolean assertion, String assertMessage)
        throws Fault {
        if(canAssertionBeChecked) {
            if(!assertion) {
                didAssertionFail = true;
                reporter.reportAssertion(assertMessage, assertion);
                throw new Fault("Assertion Failed");
            }
            reporter.reportAssertion(assertMessage, assertion);
        }
        else {
            reporter.reportAssertion(assertMessage, assertion);
            throw new Fault("Assertion checked from a non-postCondition "+
                            "method");
        }
    }

    /**
     * A failure is only recorded, so the later assertions in the same hook are still checked and
     * reported.
     */
    public void softAssert(boolean assertion, String assertMessage)
        throws Fault {
        if(canAssertionBeChecked) {
            if(!assertion) {
                didAssertionFail = true;
            }
            reporter.reportAssertion(assertMessage, assertion);
        }
        else {
            reporter.reportAssertion(assertMessage, assertion);
            throw new Fault("Assertion checked from a non-postCondition "+
                            "method");
        }
    }

    /**
     * Leaves nothing under test; a subclass must call one of the setters before run.
     */
    protected AssertionTest() {}

    protected AssertionTest(Method methodUnderTest, Factory[] factories) {
        this.methodUnderTest = methodUnderTest;
        this.methodTest = true;
        dataFactories = factories;
    }

    protected AssertionTest (Constructor constructorUnderTest,
                             Factory[] factories) {
        this.methodTest = false;
        this.constructorUnderTest = constructorUnderTest;
        dataFactories = factories;
    }

    /**
     * Each member can be set only once, and only one of method or constructor is allowed per test.
     */
    protected void setMethodUnderTest(Method method)
        throws Fault{
        if(methodUnderTest != null) {
            throw new Fault("The method under test is already set.");
        }
        if(constructorUnderTest != null) {
            throw new Fault("A test can test a method or"
                            +" a constructor, but not both");
        }
        methodTest=true;
        methodUnderTest = method;
    }

    protected void setConstructorUnderTest(Constructor constructor)
        throws Fault{
        if(constructorUnderTest != null) {
            throw new Fault("The constructor is already set.");
        }
        if(methodUnderTest != null) {
            throw new Fault("A test can test a method or"
                            +" a constructor, but not both");
        }
        methodTest=false;
        constructorUnderTest = constructor;
    }

    /**
     * Replaces any factories given earlier, with no checks.
     */
    protected void setDataFactories(Factory[] factories) {
        dataFactories = factories;
    }

    /**
     * Default hooks do nothing; the default prediction is an empty set, under which any exception
     * counts as unexpected.
     */
    protected void savePreState() throws Fault {}
    protected void releasePreState() throws Fault {}
    protected void postCondition() throws Fault {}
    protected ExceptionSet predictExceptionSet(Object[] exeParams) {
        return new ExceptionSet();
    }
    protected void normalPostCondition() throws Fault{}


    protected Object getObjectUnderTest() {
        return objectUnderTest;
    }

    protected Object[] getExecutionParameters() {
        return exeParameters;
    }

    /**
     * An index past the end yields null rather than an exception.
     */
    protected Object getExecutionParameter(int i) {
        if(i < exeParameters.length)
            return exeParameters[i];
        else
            return null;
    }

    protected Object getResult() {
        return result;
    }

    private boolean methodTest = true;
    private boolean didAssertionFail = false;
    private Object objectUnderTest;
    private Method methodUnderTest;
    private Constructor constructorUnderTest;
    private Object[] exeParameters;
    private int[] exeSignature;
    private Object result;
    private ExceptionSet expectedExceptionSet;
    private Factory[] dataFactories;
    /**
     * True only while post-condition hooks run; the assert methods check it.
     */
    private boolean canAssertionBeChecked;

    /**
     * This object gets returned by the <@link
     * ExceptionSet.getExceptionList()> method.
     */
    public class ExpectedException {
        /**
         * A class that is not a Throwable is logged, and exceptionClass stays null; a null class
         * is accepted without a message.
         */
        public ExpectedException(Class cls, String message) {
            this.message = message;
            if(cls == null || Throwable.class.isAssignableFrom(cls)) {
                exceptionClass = cls;
            }
            else {
                log.println("Error:"+cls.getName()+" is not a subclass of "+
                            "Throwable");
            }
        }

        /**
         * The message defaults to the class name, so cls must not be null here.
         */
        public ExpectedException(Class cls) {
            this(cls, cls.getName());
        }

        public Class getExceptionClass() {
            return exceptionClass;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Override to check the outcome for this particular exception; it runs while assertions
         * are allowed.
         */
        protected void exceptionPostCondition() throws Fault {}

        private Class exceptionClass;
        private String message;
    };

    /**
     * Use this inner class to add an expected exception to the
     * <@link predictExceptionSet> method
     */
    public class ExceptionSet {
        /**
         * Entries are kept in insertion order, and duplicates are allowed.
         */
        public void addException(ExpectedException exception) {
            exceptionSet.addElement(exception);
        }

        public int size() {
            return exceptionSet.size();
        }

        /**
         * Selects the entries whose class is the thrown class or one of its supertypes. Any
         * RuntimeException or Error selects every entry. Example: entries IOException and
         * SQLException with a FileNotFoundException thrown give only the IOException entry.
         */
        public ExpectedException[] getExceptionList(Throwable exception) {
            Vector expList = new Vector();
            // This placeholder is always replaced inside the loop.
            ExpectedException ep = new ExpectedException(null,null);
            for(int i=0; i<exceptionSet.size(); i++) {
                ep = getException(i);
                if(ep.getExceptionClass().isAssignableFrom(exception
                                                           .getClass()) ||
                   RuntimeException.class.isAssignableFrom(exception
                                                           .getClass())||
                   Error.class.isAssignableFrom(exception
                                                           .getClass()))
                    expList.addElement(ep);
            }
            ExpectedException[] exps = new ExpectedException[expList.size()];
            expList.copyInto(exps);
            return exps;
        }

        public ExpectedException getException(int i) {
            return (ExpectedException)exceptionSet.elementAt(i);
        }

        /**
         * Applies the same rule as getExceptionList, so it is true exactly when that list would
         * not be empty.
         */
        public boolean contains(Throwable exception) {
            for(int i=0; i<exceptionSet.size(); i++) {
                if(getException(i).getExceptionClass()
                   .isAssignableFrom(exception.getClass()) ||
                   RuntimeException.class.isAssignableFrom(exception
                                                           .getClass())||
                   Error.class.isAssignableFrom(exception.getClass()))
                    return true;
            }
            return false;
        }

        private Vector exceptionSet = new Vector();
    }

    /**
     * Each predicted class must be assignable to a declared exception type, or be a
     * RuntimeException or Error; otherwise the Fault message is its class name. Example: with
     * IOException declared, FileNotFoundException passes and SQLException fails; an empty set
     * always passes.
     */
    private void checkExceptionSet(ExceptionSet list,
                                   Class[] exceptions) throws Fault{
        for (int set=0; set < list.size(); set++) {
            Class cl = list.getException(set).getExceptionClass();
            boolean success = false;
            for(int n=0; n<exceptions.length; n++) {
                if(exceptions[n].isAssignableFrom(cl)) {
                    success = true;
                    break;
                }
            }
            if(success == false && RuntimeException.class.isAssignableFrom(cl) == false
               && Error.class.isAssignableFrom(cl) == false) {
                throw new Fault(cl.getName());
            }
        }
    }

    /**
     * Checked exception used for setup errors, plug-in loading errors and hardAssert failures;
     * runTest turns it into a failed status.
     */
    public static class Fault extends Exception {
        public Fault(String message) {
            super(message);
        }
    }

};
