package javasoft.sqe.javatest.lib.apitest;

import javasoft.sqe.javatest.Status;

/**
 * Generators can be used with an AssertionTest to generate the actual
 * operation to check for the unit test.
 */
public interface Generator {
    /**
     * The returned Status is what AssertionTest.run reports and returns.
     */
    Status run(AssertionTest test, Factory[] dataFactories);
    void init(String[] args) throws AssertionTest.Fault;
}
