/*
 * Conformance tests for javax.xml.bind.helpers.AbstractMarshallerImpl, run through
 * ParasiteMarshaller, a subclass that supplies only marshal(Object, Result) by forwarding to a
 * real marshaller from the test's JAXBContext. The Marshal tests call the inherited overloads for
 * a SAX ContentHandler, a DOM Node, an OutputStream and a Writer. The base class turns each target
 * into a Result, so every check shows that the conversion reached the delegate and produced
 * output. The Get and Set tests exercise the base class's own event handler, encoding and property
 * handling. Each test reports through a returned Status, and stack traces of JAXB failures go to
 * ref.
 */
package javasoft.sqe.tests.bind.helpers.abstractmarshallerimpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javasoft.sqe.javatest.Status;
import javasoft.sqe.tests.api.javax.xml.bind.CTTest;
import javasoft.sqe.tests.api.javax.xml.bind.ErrorCollector;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.helpers.DefaultValidationEventHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractMarshallerImpl_CTTests extends CTTest {
    /**
     * Records only the start and end of the document as lines in log, so Marshal001 can tell that
     * marshalling drove a complete SAX event stream; every other event falls through to
     * DefaultHandler.
     */
    static class CustomHandler extends DefaultHandler{
        public StringBuffer log = new StringBuffer();
        public void startDocument() throws SAXException {
            this.log.append("startDocument();\n");
            super.startDocument();
        }
        public void endDocument() throws SAXException {
            this.log.append("endDocument();\n");
            super.endDocument();
        }
    }
    /**
     * Keeps each written byte as one char, so multi-byte encoded text is split into separate
     * chars; the tests only search for ASCII markers, which stay intact.
     */
    static class StringBufferOutputStream extends OutputStream {
        public StringBuffer buffer = new StringBuffer();
        public void write(int b) throws IOException {
            buffer.append((char)b);
        }
    }
    public Status Get001() {
        try {
            // No handler has been set on this fresh marshaller, so this reads the base class's
            // default.
            ValidationEventHandler handler = new ParasiteMarshaller(this).getEventHandler();
            if (handler == null) {
                return Status.failed("getEventHandler() returns null");
            }
            if (!(handler instanceof DefaultValidationEventHandler)) {
                return Status.failed("what getEventHandler() returns is not an instance of DefaultValidationEventHandler, returned is " + handler.getClass().getName());
            }
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Get002() {
        try {
            // UnsupportedEncodingException is an IOException, not a JAXBException, so it needs its
            // own catch, and reaching it is the passing outcome.
            String enc = new ParasiteMarshaller(this).getJavaEncoding("unexistentEncoding");
            return Status.failed("getJavaEncoding(\"unexistentEncoding\") returns " + enc + ", but should throw UnsupportedEncodingException");
        } catch (UnsupportedEncodingException e) {
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Get003() {
        try {
            Object property = new ParasiteMarshaller(this).getProperty("unexistentProperty");
            return Status.failed("getProperty(\"unexistentProperty\") returns " + property + ", but should throw PropertyException");
        } catch (PropertyException e) {
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Get004() {
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            // JAXB_ENCODING is a property the base class stores itself, so the value set here
            // should read back unchanged.
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            Object property = m.getProperty(Marshaller.JAXB_ENCODING);
            if (property == null || !property.equals("UTF-8")) {
                return Status.failed("what getProperty(\"" + Marshaller.JAXB_ENCODING + "\") returns " + property + " instead of \"UTF-8\"");
            }
            return Status.passed("OK");
        } catch (PropertyException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Marshal001() {
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            CustomHandler sh = new CustomHandler();
            // The ContentHandler overload wraps sh in a SAXResult before reaching
            // ParasiteMarshaller.marshal(Object, Result).
            m.marshal(new ObjectFactory().createRoot("test"), sh);
            if (sh.log.toString().indexOf("startDocument();") == -1) {
                // The whole log is printed on failure to show which events did arrive.
                this.ref.println("Marshal001: " + sh.log);
                return Status.failed("no startDocument() event is logged.");
            }
            if (sh.log.toString().indexOf("endDocument();") == -1) {
                this.ref.println("Marshal001: " + sh.log);
                return Status.failed("no endDocument() event is logged.");
            }
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Marshal002() {
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            // An empty Document has no children, so any child found afterwards must be the
            // marshalled root element.
            Node doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            m.marshal(new ObjectFactory().createRoot("test"), doc);
            if (!doc.hasChildNodes()) {
                return Status.failed("the node gets no child nodes.");
            }
            return Status.passed("OK");
        } catch (FactoryConfigurationError e) {
            return Status.failed(e.toString());
        } catch (ParserConfigurationException e2) {
            return Status.failed(e2.toString());
        } catch (JAXBException e3) {
            e3.printStackTrace(ref);
            return Status.failed(e3.toString());
        }
    }
    public Status Marshal003() {
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            StringBufferOutputStream o = new StringBufferOutputStream();
            // The marker is the element's text content, so finding it among the written bytes
            // shows that the element reached the stream.
            m.marshal(new ObjectFactory().createRoot("test.Marshal003"), o);
            if (o.buffer.toString().indexOf("test.Marshal003") == -1) {
                return Status.failed("cannot find string \"test.Marshal003\" in the marshalled document: " + o.buffer);
            }
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Marshal004() {
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            StringWriter o = new StringWriter();
            m.marshal(new ObjectFactory().createRoot("test.Marshal004"), o);
            // As in Marshal003, the element's text is expected somewhere in the written
            // characters.
            if (o.getBuffer().toString().indexOf("test.Marshal004") == -1) {
                return Status.failed("cannot find string \"test.Marshal004\" in the marshalled document: " + o.toString());
            }
            return Status.passed("OK");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }
    public Status Set001() {
        ErrorCollector eh = new ErrorCollector();
        try {
            ParasiteMarshaller m = new ParasiteMarshaller(this);
            m.setEventHandler(eh);
            // Reference comparison: the getter must return the very instance that was set, not an
            // equal or wrapped handler.
            if (m.getEventHandler() != eh) {
                return Status.failed("getEventHandler() returns " + m.getEventHandler() + " instead of " + eh);
            }
            return Status.passed("OKAY");
        } catch (JAXBException e) {
            e.printStackTrace(ref);
            return Status.failed(e.toString());
        }
    }

    /**
     * Standalone entry point that passes argv to run, with ref on stderr and output on stdout,
     * both auto-flushing, then exits through the returned Status.
     */
    public static void main(String[] argv) {
        AbstractMarshallerImpl_CTTests x = new AbstractMarshallerImpl_CTTests();
        PrintWriter _ref = new PrintWriter(System.err, true);
        PrintWriter _out = new PrintWriter(System.out, true);
        Status s = x.run(argv, _ref, _out);
        _ref.flush();
        _out.flush();
        s.exit();
    }
}
