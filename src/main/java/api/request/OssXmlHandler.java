package api.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import util.Logger;

/**
 * Default XML Handler
 * 
 * @description
 * SAX handler which collects the text of each element into a value map.
 * This class has debug mode to log element/characters/etc callback methods.
 */
public class OssXmlHandler extends DefaultHandler {

	// flag to print xml parse debug
	protected boolean debug = false;

	// map for all parsed values
	private Map<String, Object> values = new HashMap<String,Object>();

	// XML document element stack
	private Stack<ElementEntry> elementStack = new Stack<ElementEntry>();

	/**
	 * Get document element stack.
	 * 
	 * @return document element stack.
	 */
	protected Stack<ElementEntry> getElementStack() {
		return elementStack;
	}

	/**
	 * Mapping method to convert an input name to the specified name.
	 * This method may be overridden by derived classes.
	 * 
	 * @param localName XML local name.
	 * @param name      XML qName.
	 * 
	 * @return converted name.
	 */
	protected String mapElementName(String localName, String name) {
		// By default the qName is used and localName is ignored.
		return name;
	}

	/**
	 * Get parsing result map.
	 * 
	 * @return parsing result map.
	 */
	protected Map<String, Object> getValueMap() {
		return values;
	}

	/**
	 * Handle characters.
	 * 
	 * @param ch     read character
	 * @param start  start position of the character array
	 * @param length length of the added character
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		/*
		 * If this method was called multiple times in a single element,
		 * each times' characters are connected. If the same element name
		 * appears again, its value is stored as a new entry of a list.
		 */

		String newValue = new String(ch, start, length);

		// get current element name from tag stack
		ElementEntry elem = getElementStack().peek();
		// A startElement must already have pushed an entry; peek on an empty stack throws
		// EmptyStackException.
		String elementName = elem.getName();

		if (debug) Logger.debug("DefaultOssXmlHandler", "characters. " +
		                    "element=[" + elementName + "],value=[" + newValue + "]");

		// get value map and store read value
		Map<String,Object> values = getValueMap();
		// Values are keyed by element name only, not by path, so same-named elements at any depth
		// share one entry. For example, <a>x</a><a>y</a> first stores "x" and then the list
		// ["x","y"].
		if (values.containsKey(elementName)) {
			// this element has saved value.
			if (values.get(elementName) instanceof String) {
				// get old value from cache
				String oldValue = (String)values.get(elementName);

				// A count of 0 means this is the first chunk of a new occurrence, so an existing
				// String belongs to an earlier occurrence.
				if (elem.getCount() == 0) {
					// this is the second element. create string list to store.
					List<String> valuesList = new ArrayList<String>();
					valuesList.add(oldValue);
					valuesList.add(newValue);

					// save as list
					values.put(elementName, valuesList);
				} else {
					// connect string value.
					values.put(elementName, oldValue + newValue);
				}
			} else {
				// this element has save value, and it is in list
				@SuppressWarnings("unchecked")
				List<String> valuesList = (List<String>)values.get(elementName);
				if (elem.getCount() == 0) {
					// new element, just add to the last.
					valuesList.add(newValue);
				} else {
					// character's method called multiple callbacks,
					// so merge the value to the last string.
					int last = valuesList.size() - 1;
					// The parser may split one text node across several calls, so later chunks are
					// appended to the newest entry.
					valuesList.set(last, valuesList.get(last) + newValue);
				}
			}
		} else {
			values.put(elementName, newValue);
		}

		// The increment comes after storing, so the next chunk of the same occurrence is joined
		// rather than added as a new entry.
		elem.increment();
	}
	
	
	public Map<String, Object> getParsedValues() {
		return values;
	}

	/**
	 * Handle end of a XML document.
	 */
	@Override
	public void endDocument() {
		if (debug) Logger.debug("DefaultOssXmlHandler", "end document");
	}

	/**
	 * Handle end of a element.
	 * 
	 * @param uri       Schema uri  
	 * @param localName XML local name
	 * @param name      XML qName
	 */
	@Override
	public void endElement(String uri, String localName, String name) {

		// get mapped element name
		String elementName = mapElementName(localName, name);

		if (debug) Logger.debug("DefaultOssXmlHandler", "end element. " +
		                    "elementName=[" + elementName + "]");

		// get last entry and remove from stack
		ElementEntry elem = getElementStack().pop();

		// process document
		Object value;
		Map<String,Object> values = getValueMap();
		value = values.get(elementName);
		// An element with no stored value and no text, such as <elemname/>, is recorded as "".
		if (value == null) {
			// Do nothing is there is no pair in values.
			if (elem.getCount() == 0) {
				// XML element was: <elemname/>
				values.put(elementName, "");
			}
			return;
		}

		// A name that already has a value but received no text in this occurrence gets an ""
		// entry, so <a>x</a><a/> yields ["x",""].
		if (elem.getCount() == 0) {

			if (value instanceof String) {
				// store new list of string in list
				List<String> valuesList = new ArrayList<String>();
				valuesList.add((String)value);            // old value
				valuesList.add("");                       // empty value
				values.put(elementName, valuesList);
				// The map is re-read so that the trimming below works on the new list rather than
				// on the old String.
				value = values.get(elementName);
			} else {
				@SuppressWarnings("unchecked")
				List<String> valueList = (List<String>)value;
				valueList.add("");
			}

		}

		// remove empty string value
		if (value instanceof String) {
			// Whitespace-only text, such as indentation between child elements stored under the
			// parent name, is normalised to "". Other text is left untrimmed.
			if (((String)value).trim().length() == 0) {
				values.put(elementName, "");
			}
		} else {
			@SuppressWarnings("unchecked")
			List<String> valueList = (List<String>)value;
			int last = valueList.size() - 1;
			String lastValue = valueList.get(last);
			if (lastValue.trim().length() == 0) {
				valueList.set(last, "");
			}
		}
	}

	/**
	 * Handle start of the document.
	 */
	@Override
	public void startDocument() {
		if (debug) Logger.debug("DefaultOssXmlHandler", "start document");
	}

	/**
	 * Handle start of a element.
	 * 
	 * @param uri       Schema uri  
	 * @param localName XML local name
	 * @param name      XML qName
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {

		// get mapped element name
		String elementName = mapElementName(localName, name);

		if (debug) Logger.debug("DefaultOssXmlHandler", "start element. " +
		                    "elementName=[" + elementName + "]");

		// add element info stack
		getElementStack().push(new ElementEntry(elementName));
	}

	/**
	 * The element data class for XML document.
	 */
	protected class ElementEntry {

		// XML element name
		private String name;

		// counting of character calling.
		private int count;

		/**
		 * Constructor
		 * 
		 * @param name XML element name.
		 */
		public ElementEntry(String name) {
			this.name = name;
			this.count = 0;
		}

		/**
		 * plus one to access count.
		 */
		public void increment() {
			count++;
		}

		/**
		 * Get XML element name.
		 * 
		 * @return XML element name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get access count. 
		 * 
		 * @return access count. 
		 */
		public int getCount() {
			return count;
		}
	}

}
