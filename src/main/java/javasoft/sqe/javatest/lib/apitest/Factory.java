package javasoft.sqe.javatest.lib.apitest;

/**
 * Supplies the data elements used by the AssertionTest framework;
 * getSize() elements, each created by createElement(index).
 */
public interface Factory
{
  int getSize();
  String getName(int index);
  /**
   * A failure to build the element is signalled with AssertionTest.Fault.
   */
  Object createElement(int index) throws AssertionTest.Fault;
  void disposeElement(Object o);
}
