/*
 * Tests String.substring(int, int) with each string of the first factory as the object, begins -1,
 * 0, 2 and ends 0, 3, 9. Bounds that are out of range are predicted to throw
 * IndexOutOfBoundsException; for any other bounds normalPostCondition checks the result.
 */
package javasoft.sqe.javatest.lib.apitest.samples;

import javasoft.sqe.javatest.lib.apitest.AssertionTest;

/** Assertions on String.substring(int, int). */
public class SubstringAssertion extends AssertionTest {
    public final ListFactory[] factories = {
        new ListFactory("", "abc", "hello"), new ListFactory(-1, 0, 2), new ListFactory(0, 3, 9)};

    public SubstringAssertion() throws Exception {
        setMethodUnderTest(String.class.getMethod("substring", int.class, int.class));
        setDataFactories(factories);
    }

    protected ExceptionSet predictExceptionSet(Object[] p) {
        ExceptionSet set = new ExceptionSet();
        String s = (String) getObjectUnderTest();
        int begin = (Integer) p[0], end = (Integer) p[1];
        // For "abc", begin 2 with end 0 gives begin > end, and begin 0 with end 9 passes the
        // length 3; both predict the exception.
        if (begin < 0 || end > s.length() || begin > end)
            set.addException(new ExpectedException(IndexOutOfBoundsException.class));
        return set;
    }

    protected void normalPostCondition() throws Fault {
        String s = (String) getObjectUnderTest(), r = (String) getResult();
        int begin = (Integer) getExecutionParameter(0), end = (Integer) getExecutionParameter(1);
        // For "hello" with bounds 0 and 3, the result "hel" has length 3.
        hardAssert(r.length() == end - begin, "length is end - begin");
        hardAssert(s.regionMatches(begin, r, 0, r.length()), "result is the region of the string");
    }
}
