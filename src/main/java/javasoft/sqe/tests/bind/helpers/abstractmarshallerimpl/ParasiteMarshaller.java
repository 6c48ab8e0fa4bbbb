/*
 * Makes the abstract helper usable by implementing only marshal(Object, Result), which forwards to
 * a marshaller created from the test's JAXBContext at construction. Properties, the event handler
 * and the other marshal overloads come from AbstractMarshallerImpl, and getJavaEncoding is
 * re-declared public so the tests can call it.
 */
package javasoft.sqe.tests.bind.helpers.abstractmarshallerimpl;

import java.io.UnsupportedEncodingException;

import javasoft.sqe.tests.api.javax.xml.bind.CTTest;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.helpers.AbstractMarshallerImpl;
import javax.xml.transform.Result;

class ParasiteMarshaller extends AbstractMarshallerImpl {
    Marshaller parent;
    public ParasiteMarshaller(CTTest test) throws JAXBException {
        parent = test.getJAXBContext().createMarshaller();
    }
    public void marshal(Object jaxbObject, Result result) throws JAXBException {
        parent.marshal(jaxbObject, result);
    }
    public String getJavaEncoding(String encoding) throws UnsupportedEncodingException {
        return super.getJavaEncoding(encoding);
    }
}
