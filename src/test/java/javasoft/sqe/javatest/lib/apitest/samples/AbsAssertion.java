/*
 * Tests Math.abs(int) with four values, one run each. normalPostCondition soft-asserts that the
 * result is not negative and that it equals x or -x, so for Integer.MIN_VALUE the first check
 * fails while the second holds.
 */
package javasoft.sqe.javatest.lib.apitest.samples;

import javasoft.sqe.javatest.lib.apitest.AssertionTest;
import javasoft.sqe.javatest.lib.apitest.Factory;

/** Assertions on Math.abs(int): its result is never negative (it is, for Integer.MIN_VALUE). */
public class AbsAssertion extends AssertionTest {
    public AbsAssertion() throws Exception {
        super(Math.class.getMethod("abs", int.class),
              new Factory[] {new ListFactory(-3, 0, 4, Integer.MIN_VALUE)});
    }

    protected void normalPostCondition() throws Fault {
        int x = (Integer) getExecutionParameter(0), r = (Integer) getResult();
        softAssert(r >= 0, "abs(" + x + ") is not negative");
        softAssert(r == x || r == -x, "abs(" + x + ") is x or -x");
    }
}
