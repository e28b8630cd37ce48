/*
 * Stand-in for ksoap2's SoapObject (the library is not served by Maven Central): an XML element
 * with named properties, each a nested SoapObject, a SoapPrimitive, a String or null.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property of that name, or null when there is none. */
	public Object getProperty(String name) {
		// A name with no property gives null in this stub, unlike ksoap2, whose
		// getProperty(String) throws a RuntimeException.
		int index = names.indexOf(name);
		return index < 0 ? null : values.get(index);
	}

	public String getPropertyAsString(int index) {
		return values.get(index).toString();
	}

	@Override
	public String toString() {
		return name + values;
	}
}
