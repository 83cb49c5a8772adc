/*
 * Comma-separated parameter list whose toString puts a comma before every entry, so two parameters
 * print as ",x,y"; ListHeader strips that first comma.
 */
package sip.header;

import java.util.Iterator;
import sip.SipParameters;

/**
 * パラメータを表すクラスです。
 */
public class ParamList extends SipParameters {
	/*
	 * コンストラクタ
	 */

	public ParamList(String str) {
		super(str, ",");
	}

	public String toString() {
		Iterator keys = parameterIterator();

		if (!keys.hasNext()) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		while (keys.hasNext()) {
			buf.append(",");

			String param = (String) keys.next();
			buf.append(formatParameter(param, getParameter(param)));
		}

		return buf.toString();
	}
}
