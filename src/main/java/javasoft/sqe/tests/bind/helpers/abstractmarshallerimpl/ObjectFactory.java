/*
 * Registry through which JAXBContext learns the global root element in namespace
 * api/helpers/AbstractMarshallerImpl; createRoot wraps a String in a JAXBElement with that name
 * and no scope.
 */
package javasoft.sqe.tests.bind.helpers.abstractmarshallerimpl;

import javax.xml.namespace.QName;

@javax.xml.bind.annotation.XmlRegistry
public class ObjectFactory {
	private final static QName _Root_QNAME = new QName("api/helpers/AbstractMarshallerImpl", "root");

	@javax.xml.bind.annotation.XmlElementDecl(namespace = "api/helpers/AbstractMarshallerImpl", name = "root")
	public javax.xml.bind.JAXBElement<String> createRoot(String value) {
		return new javax.xml.bind.JAXBElement<String>(_Root_QNAME, String.class, null, value);
	}
}
