package javasoft.sqe.javatest.lib.apitest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javasoft.sqe.javatest.Status;

/**
 * The default Generator of AssertionTest. It runs the test once for each
 * combination of the elements of the data factories. For an instance method
 * the first factory supplies the object under test and the others the
 * parameters, in order; for a static method or a constructor every factory
 * supplies a parameter. The elements of each run are created for that run
 * and disposed of after it.
 */
public class GridGenerator implements Generator {
    public void init(String[] args) throws AssertionTest.Fault {}

    public Status run(AssertionTest test, Factory[] dataFactories) {
        Factory[] factories = (dataFactories == null ? new Factory[0]
                               : dataFactories);
        Method method = test.getMethod();
        // first is 1 only for an instance method, whose first element is the receiver rather than
        // a parameter.
        int first = (method != null && !Modifier.isStatic(method.getModifiers())
                     ? 1 : 0);
        int[] index = new int[factories.length];
        int runs = 0;
        int failed = 0;
        // A factory with no elements leaves no combinations to run, so the test fails early. With
        // no factories at all, exactly one run is made with no parameters.
        for (int f = 0; f < factories.length; f++) {
            if (factories[f].getSize() == 0)
                return Status.failed("No runs: data factory " + f
                                     + " has no elements");
        }

        for (;;) {
            Object[] elements = new Object[factories.length];
            int created = 0;
            Status status;
            try {
                // created counts only elements that were made, so the finally block disposes of
                // just those.
                for (; created < factories.length; created++) {
                    elements[created] =
                        factories[created].createElement(index[created]);
                }
                Object[] parameters = new Object[factories.length - first];
                System.arraycopy(elements, first, parameters, 0,
                                 parameters.length);
                // The index is cloned because stepping below would otherwise change what the
                // reporter received.
                status = test.runTest(first == 1 ? elements[0] : null,
                                      parameters, index.clone());
            }
            catch (AssertionTest.Fault f) {
                // A Fault here comes from creating an element, because runTest turns its own
                // Faults into a Status.
                status = Status.failed(f.getMessage());
                test.reporter.reportException(f);
            }
            finally {
                for (int i = 0; i < created; i++)
                    factories[i].disposeElement(elements[i]);
            }
            runs++;
            if (!status.isPassed())
                failed++;

            // Step to the next combination, the last factory turning fastest.
            int f = factories.length - 1;
            // Example: with sizes 2 and 3, the index goes {0,0},{0,1},{0,2},{1,0} and so on
            // through {1,2}, giving 6 runs.
            while (f >= 0 && ++index[f] == factories[f].getSize()) {
                index[f] = 0;
                f--;
            }
            if (f < 0)
                break;
        }

        if (failed == 0)
            return Status.passed("All " + runs + " runs passed");
        else
            return Status.failed(failed + " of " + runs + " runs failed");
    }
}
