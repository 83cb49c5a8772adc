/*
 * Splits a header value into its comma-separated parts, but only for codes that HeaderTable marks
 * as repeatable, and ignores commas inside double quotes. next then hands the parts out in order.
 */
package sip.header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.dravelix.ConfigurationException;

public class SplitValues {

	private int position = 0;
	private List<String> values;

	public SplitValues(int headerCode, String valueText) throws ConfigurationException {

		// Non-repeatable headers, and values with no comma at all, are kept whole and are not
		// trimmed.
		int valueIndex = HeaderTable.isRepeatable(headerCode) ? valueText.indexOf(",") : -1;
		if (valueIndex < 0) {
			values = Collections.singletonList(valueText);
			return;
		}

		values = new ArrayList<String>(2);

		char[] charArray = valueText.toCharArray();
		boolean quoted = false;
		int offset = 0;

		for (int i = 0; i < charArray.length; i++) {
			char c = (char) charArray[i];
			if (c == '\"') {
				if (quoted)
					quoted = false;
				else
					quoted = true;
			} else if (c == ',' && !quoted) {
				// Example: "a, \"b,c\", d" splits into a, "b,c" and d. The input "a,,b" yields an
				// empty middle element.
				values.add(valueText.substring(offset, i).trim());
				offset = i + 1;
			}
		}
		// A trailing comma adds no empty last element, so "a,b," gives just a and b.
		if (offset < charArray.length)
			values.add(valueText.substring(offset, charArray.length).trim());
	}

	public int count() {
		return values.size();
	}

	public boolean hasMore() {
		return values.size() > position;
	}

	public String next() {
		try {
			// Once every part has been returned, the index error is caught and next returns null.
			return values.get(position++);
		} catch (Exception e) {
			return null;
		}
	}
}
