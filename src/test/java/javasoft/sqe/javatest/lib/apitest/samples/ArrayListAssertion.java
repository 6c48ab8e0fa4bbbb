/*
 * Tests the ArrayList(int) constructor with capacities 0, -1 and 10, giving three runs.
 */
package javasoft.sqe.javatest.lib.apitest.samples;

import java.util.ArrayList;
import javasoft.sqe.javatest.lib.apitest.AssertionTest;
import javasoft.sqe.javatest.lib.apitest.Factory;

/** Assertions on the constructor ArrayList(int initialCapacity). */
public class ArrayListAssertion extends AssertionTest {
    public ArrayListAssertion() throws Exception {
        super(ArrayList.class.getConstructor(int.class), new Factory[] {new ListFactory(0, -1, 10)});
    }

    protected ExceptionSet predictExceptionSet(Object[] p) {
        ExceptionSet set = new ExceptionSet();
        // A negative capacity, here -1, is predicted to throw IllegalArgumentException, and its
        // post-condition checks that no result was produced; the other values get an empty set, so
        // they must return normally.
        if ((Integer) p[0] < 0) {
            set.addException(new ExpectedException(IllegalArgumentException.class) {
                protected void exceptionPostCondition() throws Fault {
                    hardAssert(getResult() == null, "no list was made");
                }
            });
        }
        return set;
    }

    protected void normalPostCondition() throws Fault {
        hardAssert(((ArrayList) getResult()).isEmpty(), "a new list is empty");
    }
}
