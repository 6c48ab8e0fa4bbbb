/*
 * Tests that a JAXBContext from getJAXBContext creates working marshallers, unmarshallers, binders
 * and introspectors, using this package's root element and the JAXBContext.xml document. Tests
 * that install an ErrorCollector as event handler print its events to ref in a finally block, so
 * the events are logged whether the test passes, fails or throws. The unmarshaller and binder
 * tests pass only when the operation completes and the collector holds no events.
 */
package javasoft.sqe.tests.bind.jaxbcontext;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.tests.api.javax.xml.bind.CTTest;
import javasoft.sqe.tests.api.javax.xml.bind.ErrorCollector;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JAXBContext_CTTests extends CTTest {
	public static void main(String[] argv) {
		JAXBContext_CTTests x = new JAXBContext_CTTests();
		PrintWriter _ref = new PrintWriter(System.err, true);
		PrintWriter _out = new PrintWriter(System.out, true);
		Status s = x.run(argv, _ref, _out);
		_ref.flush();
		_out.flush();
		s.exit();
	}

	public Status createMarshaller001() {
		ErrorCollector eh = new ErrorCollector();
		try {
			JAXBContext c = getJAXBContext();
			JAXBElement e = new ObjectFactory().createRoot("createMarshaller001");
			Marshaller m = c.createMarshaller();
			if (m == null) {
				return Status.failed("createMarshaller returns null");
			}
			m.setEventHandler(eh);
			// Success requires only that marshal returns; collected events are printed but not
			// checked.
			m.marshal(e, getOut());
			return Status.passed("OK");
		} catch (JAXBException e) {
			e.printStackTrace(ref);
			return Status.failed(e.toString());
		} finally {
			eh.printEvents(ref);
		}
	}

	public Status createUnmarshaller001() {
		ErrorCollector eh = new ErrorCollector();
		try {
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			// The unmarshaller's current handler is handed to the collector as its parent before
			// it is replaced.
			eh.setParent(u.getEventHandler());
			// Unmarshalling validates against the inherited schema field when that field is
			// non-null.
			u.setSchema(schema);
			u.setEventHandler(eh);
			u.unmarshal(getDocumentURL("JAXBContext.xml"));
			if (!eh.hasEvents()) {
				return Status.passed("OKAY");
			}
			return Status.failed("No exception is thrown but some error events are handled");
		} catch (JAXBException e) {
			// Both branches fail; they differ only in whether the exception came with reported
			// events.
			if (!eh.hasEvents()) {
				return Status.failed("no error events are handled but " + e + " is thrown");
			}
			return Status.failed(e.toString());
		} finally {
			eh.printEvents(ref);
		}
	}

	public Status createBinder001() {
		ErrorCollector eh = new ErrorCollector();
		try {
			Binder b = getJAXBContext().createBinder();
			eh.setParent(b.getEventHandler());
			b.setEventHandler(eh);
			URL src = getDocumentURL("JAXBContext.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// JAXB matches elements by namespace, so the DOM must be parsed namespace-aware for
			// the root in api/JAXBContext to be recognized.
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			// try-with-resources closes the stream even when parsing fails.
			try (InputStream in = src.openStream()) {
				doc = db.parse(in);
			}
			// Round trip: unmarshal binds the DOM to objects, updateXML writes the objects back
			// into the same nodes, and updateJAXB then refreshes the objects from the DOM.
			b.updateXML(b.unmarshal(doc));
			b.updateJAXB(doc);
			if (!eh.hasEvents()) {
				return Status.passed("OK");
			}
			return Status.failed("No exception is thrown but some error events are handled");
		} catch (JAXBException e) {
			e.printStackTrace(ref);
			if (!eh.hasEvents()) {
				return Status.failed("no error events are handled but " + e + " is thrown");
			}
			return Status.failed(e.toString());
		} catch (Exception e2) {
			e2.printStackTrace(ref);
			return Status.failed(e2.toString());
		} finally {
			eh.printEvents(ref);
		}
	}

	public Status createBinder002() {
		try {
			JAXBContext c = getJAXBContext();
			// Reference comparison: two calls with the same DOM type must yield distinct Binder
			// instances.
			if (c.createBinder(Node.class) == c.createBinder(Node.class)) {
				return Status.failed("public <T> Binder<T> createBinder(Class<T> domType) returns same object twice");
			}
			return Status.passed("OK");
		} catch (Exception e2) {
			e2.printStackTrace(ref);
			return Status.failed(e2.toString());
		}
	}

	public Status createJAXBIntrospector001() {
		JAXBContext ctx;
		try {
			ctx = getJAXBContext();
		} catch (JAXBException e) {
			e.printStackTrace(ref);
			return Status.failed("Unable to create valid context");
		}
		JAXBIntrospector intr = ctx.createJAXBIntrospector();
		if (intr == null) {
			return Status.failed("JAXBIntrospector is not created");
		}
		// The document's root is expected to be the api/JAXBContext root element holding the text
		// createUnmarshaller001.
		Object element = unmarshal("JAXBContext.xml");
		if (!intr.isElement(element)) {
			return Status.failed("Introspector is created successfully, but it does not recognize root of unmarshalled object tree as element.");
		}
		// getElementName is reached only after isElement has accepted the object, so it should not
		// return null here.
		QName elementName = intr.getElementName(element);
		if (!"root".equals(elementName.getLocalPart()) || !"api/JAXBContext".equals(elementName.getNamespaceURI())) {
			return Status.failed("Introspector returns invalid element name.");
		}
		// The static getValue unwraps a JAXBElement to its value, so this compares the root's text
		// content.
		if (!"createUnmarshaller001".equals(JAXBIntrospector.getValue(element))) {
			return Status.failed("Introspector returns invalid element value.");
		}
		return Status.passed("Ok");
	}
}
