/*
 * Registry through which JAXBContext learns the global root element in namespace api/JAXBContext;
 * createRoot wraps a String in a JAXBElement with that name, String as its declared type and no
 * scope.
 */
package javasoft.sqe.tests.bind.jaxbcontext;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private final static QName _Root_QNAME = new QName("api/JAXBContext", "root");

    @XmlElementDecl(namespace = "api/JAXBContext", name = "root")
    public JAXBElement<String> createRoot(String value) {
        return new JAXBElement<String>(_Root_QNAME, String.class, null, value);
    }
}
