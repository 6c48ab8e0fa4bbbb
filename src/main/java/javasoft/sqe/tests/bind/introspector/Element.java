/*
 * Root element bound by field access, so the private _value field, not the getter and setter, maps
 * to XML; its schema type is named ElementType.
 */
package javasoft.sqe.tests.bind.introspector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ElementType")
public class Element {
    private String _value;

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
