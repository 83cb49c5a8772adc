/*
 * Ordered string map in which every accessor locks the instance. Name lists are handed out as
 * copies, so callers never iterate the live map.
 */
package net.dravelix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Named parameters (of a URI or a header) in the order they were set. Setting a name again
 * replaces its value in place; a clone holds its own copy of the entries.
 */
public class ParameterMap implements Cloneable {

	/**
	 * Putting an existing key replaces its value but keeps its first position; LinkedHashMap also
	 * accepts null names and values.
	 */
	private LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	public synchronized String getParameter(String name) {
		return parameters.get(name);
	}

	public synchronized void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public synchronized void removeParameter(String name) {
		parameters.remove(name);
	}

	/**
	 * A snapshot of the names, so the map may change while the caller walks it.
	 */
	public synchronized List<String> getParameterNames() {
		return new ArrayList<String>(parameters.keySet());
	}

	/**
	 * Not locked itself, but it walks the copy from getParameterNames, so later changes never
	 * reach the iterator, and removing through it leaves the map untouched.
	 */
	public Iterator<String> parameterIterator() {
		return getParameterNames().iterator();
	}

	@Override
	public synchronized Object clone() {
		try {
			// super.clone copies only the field reference; without the next line the original and
			// the copy would share one LinkedHashMap.
			ParameterMap copy = (ParameterMap) super.clone();
			copy.parameters = new LinkedHashMap<String, String>(parameters);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
