package javasoft.sqe.javatest.lib.apitest.samples;

import javasoft.sqe.javatest.lib.apitest.AssertionTest;
import javasoft.sqe.javatest.lib.apitest.Factory;

/** A data factory over fixed values; counts the elements created and not yet disposed of. */
public class ListFactory implements Factory {
    private final Object[] values;
    public int live;

    public ListFactory(Object... values) {
        this.values = values;
    }

    public int getSize() {
        return values.length;
    }

    public String getName(int index) {
        return String.valueOf(values[index]);
    }

    public Object createElement(int index) throws AssertionTest.Fault {
        // The count rises here and falls in disposeElement, so 0 after a test means every element
        // was disposed of.
        live++;
        return values[index];
    }

    public void disposeElement(Object o) {
        // The argument is ignored; only the count changes.
        live--;
    }
}
