/*
 * Records the stage of a module run at which a test expects a throwable, along with the expected
 * throwable class and, optionally, the class expected as its cause. Each stage-named static
 * factory, such as CLASS(ex, cause), sets both fields on the single enum constant and returns it.
 * The values from the latest call are therefore what every holder of that constant sees.
 * ModuleAccessor calls isCaught on a stage's constant when that stage throws, and isSuitable when
 * it completes, passing the test's expectation as the argument.
 */
package com.oracle.jmpp.lib.module.runner;

/**
 * Expected exceptions for testing purposes
 * The exception could be:
 * MODULE finding a module
 * CLASS loading a class of the root module
 * METHOD(NoSuchMethodException) import of the run(String[],T) method in the root module
 * INVOKE(IllegalAccessException) invoking run(String[],T) method in the root module
 */
public enum ExpectedException {

    MODULE, // expected exception occurs on finding of root module
    CLASS, // expected exception occurs on loading the class of the root module
    METHOD, // expected exception occurs on calling the getMethod from the Class class
    INVOKE, // expected exception occurs on invoking the method of the class found in the root module
    /**
     * In isCaught, ANY matches a throw at any stage, but isSuitable accepts it only for INVOKE, so
     * a clean run reports an unmet ANY once, after invocation.
     */
    ANY, //any expected exception 
    /**
     * NONE has no factory and toString prints it as null.
     */
    NONE; //no expected exception

    /**
     * The single-argument factories clear any cause left by an earlier call on the same constant,
     * so isCaught falls back to checking the exception class.
     */
    public static ExpectedException MODULE(Class<? extends Throwable> exception) {
        return ExpectedException.MODULE.setException(exception).setCause(null);
    }

    public static ExpectedException CLASS(Class<? extends Throwable> exception) {
        return ExpectedException.CLASS.setException(exception).setCause(null);
    }

    public static ExpectedException MODULE(Class<? extends Throwable> exception, Class<? extends Throwable> cause) {
        return ExpectedException.MODULE.setException(exception).setCause(cause);
    }

    public static ExpectedException CLASS(Class<? extends Throwable> exception, Class<? extends Throwable> cause) {
        return ExpectedException.CLASS.setException(exception).setCause(cause);
    }

    public static ExpectedException METHOD(Class<? extends Throwable> exception) {
        return ExpectedException.METHOD.setException(exception).setCause(null);
    }

    public static ExpectedException METHOD(Class<? extends Throwable> exception, Class<? extends Throwable> cause) {
        return ExpectedException.METHOD.setException(exception).setCause(cause);
    }

    public static ExpectedException INVOKE(Class<? extends Throwable> exception) {
        return ExpectedException.INVOKE.setException(exception).setCause(null);
    }

    public static ExpectedException INVOKE(Class<? extends Throwable> exception, Class<? extends Throwable> cause) {
        return ExpectedException.INVOKE.setException(exception).setCause(cause);
    }

    public static ExpectedException ANY(Class<? extends Throwable> exception) {
        return ExpectedException.ANY.setException(exception).setCause(null);
    }

    public static ExpectedException ANY(Class<? extends Throwable> exception, Class<? extends Throwable> cause) {
        return ExpectedException.ANY.setException(exception).setCause(cause);
    }
    
    /**
     * Mutates the shared constant and returns it, which lets the factories chain setCause
     * afterwards.
     */
    public ExpectedException setException(Class<? extends Throwable> exception) {
        this.exception = exception;
        return this;
    }

    public ExpectedException setCause(Class<? extends Throwable> cause) {
        this.cause = cause;
        return this;
    }
    
    /**
     * Renders source-like text: CLASS with ClassNotFoundException and no cause gives
     * ExpectedException.CLASS(java.lang.ClassNotFoundException.class,null).
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (this != NONE) {
            stringBuilder.append("ExpectedException.");
            stringBuilder.append(name()).append('(');
            stringBuilder.append(getExceptionClassAsParam()).append(',');
            stringBuilder.append(getCauseClassAsParam()).append(')');
        } else {
            stringBuilder.append("null");
        }
        return stringBuilder.toString();
    }

    public Class<? extends Throwable> getCause() {
        return cause;
    }

    public Class<? extends Throwable> getException() {
        return exception;
    }
    
    public String getExceptionClassName() {
        return exception == null ? "null" : exception.getCanonicalName();
    }

    public String getCauseClassName() {
        return cause == null ? "null" : cause.getCanonicalName();
    }
    
    public String getExceptionClassAsParam() {
        return exception == null ? "null" : exception.getCanonicalName().concat(".class");
    }

    public String getCauseClassAsParam() {
        return cause == null ? "null" : cause.getCanonicalName().concat(".class");
    }

    /**
     * True only when the expectation is this stage or ANY and the thrown value matches. A non-null
     * cause takes precedence: for INVOKE(InvocationTargetException.class,
     * ArithmeticException.class), only ex.getCause() is tested against ArithmeticException, and
     * the exception class is ignored. With neither class set, the result is false.
     */
    public boolean isCaught(ExpectedException expectedException, Throwable ex, Appendable output) throws ModuleAccessor.OpFailed {
        if (expectedException != null && (expectedException == this || expectedException == ANY)) {
            Class<?> cause = expectedException.getCause();
            Class<?> exception = expectedException.getException();
            if (cause != null) {
                return cause.isInstance(ex.getCause());
            } else if (exception != null) {
                return exception.isInstance(ex);
            }
        }
        return false;
    }
    /**
     * Callers use this after a stage succeeds, to report that the expected throwable did not occur
     * there.
     */
    public boolean isSuitable(ExpectedException expectedException) throws ModuleAccessor.OpFailed {
        return (expectedException != null) && (expectedException == this || (expectedException == ANY && this == INVOKE));
    }
    /**
     * Public and stored on the enum constant itself, so it is shared by every use of that constant
     * in the JVM.
     */
    public Class<? extends Throwable> exception;
    public Class<? extends Throwable> cause;
}
