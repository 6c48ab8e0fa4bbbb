/**
 * Assigns the jck-jaxb-test/Introspector namespace to the schema mapped from this package.
 */
@XmlSchema(namespace = "jck-jaxb-test/Introspector")
package javasoft.sqe.tests.bind.introspector;

import javax.xml.bind.annotation.XmlSchema;
