/*
 * Holds a Warning value: a numeric code, an agent and a text. Parsing splits on whitespace into at
 * most three parts, so the text keeps its inner spaces. toString quotes the text unless it is
 * already quoted, and caches the built string after the first call.
 */
package sip.header;

import parser.ParseException2;
import app.sip.util.ParamUtil;

public class WarningHeader extends HeaderValueBase {

	private int code;
	private String agent;
	private String text;

	private String cachedValue = null;
	private boolean valueDirty = true;

	public WarningHeader(String warningValue) throws ParseException2 {
		super();

		// A null value leaves code at 0 and agent and text null.
		if (warningValue == null)
			return;

		try {
			// Example: "399 host \"Bad media\"" gives 399, "host" and "\"Bad media\"". Fewer than
			// three parts, or a non-numeric code, ends up as a ParseException2.
			String[] values = warningValue.trim().split("[\\s]+", 3);
			this.code = Integer.parseInt(values[0]);
			this.agent = values[1];
			this.text = values[2];
		} catch (Exception e) {
			throw new ParseException2("Illegal Warning Header value : " + e.getMessage());
		}
	}

	public WarningHeader(int code, String agent, String text) {
		super();
		this.code = code;
		this.agent = agent;
		this.text = text;
	}

	@Override
	public synchronized String toString() {
		// No method shown sets valueDirty back to true, so the string built on the first call is
		// returned on every later call.
		if (valueDirty) {
			String string;
			if (ParamUtil.isQuoted(text)) {
				string = text;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("\"");
				sb.append(text);
				sb.append("\"");
				string = sb.toString();
			}

			this.cachedValue = new StringBuilder().append(code).append(" ").append(agent).append(" ").append(string)
					.toString();
			valueDirty = false;
		}

		return cachedValue;
	}
}
