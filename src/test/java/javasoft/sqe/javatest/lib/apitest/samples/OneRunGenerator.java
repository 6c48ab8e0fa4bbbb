/*
 * Runs exactly one combination: init turns each argument into an element index, and run builds one
 * parameter per factory from its index, then hands them to runTest with a null object.
 */
package javasoft.sqe.javatest.lib.apitest.samples;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.javatest.lib.apitest.AssertionTest;
import javasoft.sqe.javatest.lib.apitest.Factory;
import javasoft.sqe.javatest.lib.apitest.Generator;

/** Runs one combination of a static method's or a constructor's data: the element indices are its arguments. */
public class OneRunGenerator implements Generator {
    private int[] index;

    public void init(String[] args) throws AssertionTest.Fault {
        index = new int[args.length];
        for (int i = 0; i < args.length; i++)
            index[i] = Integer.parseInt(args[i]);
    }

    public Status run(AssertionTest test, Factory[] factories) {
        // index must have at least as many entries as there are factories; a Fault from
        // createElement becomes a failed status carrying its message.
        Object[] params = new Object[factories.length];
        try {
            for (int i = 0; i < params.length; i++)
                params[i] = factories[i].createElement(index[i]);
        } catch (AssertionTest.Fault f) {
            return Status.failed(f.getMessage());
        }
        return test.runTest(null, params, index);
    }
}
