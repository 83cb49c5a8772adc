/*
 * Holds the parameters of an authentication-info value, parsed from comma-separated name=value
 * text and written back by toString in the fixed PARAM_NAMES order, with quotes added on output
 * where needed.
 */
package sip.header;

import app.sip.util.ParamUtil;

/**
 * 認証情報を表すクラスです。
 */
public class AuthenticationInfo extends ListHeader {
	/** パラメータ名のリストです。 */
	private static final String PARAM_NAMES[] = { "nextnonce", "qop", "rspauth", "cnonce", "nc", };

	/*
	 * コンストラクタ
	 */

	public AuthenticationInfo() {
	}

	public AuthenticationInfo(String str) {
		if (str == null) {
			throw new IllegalArgumentException("str is null");
		}

		// Surrounding whitespace is trimmed before the list is split at commas.
		parseList(str.trim());
	}

	public Object clone() {
		return super.clone();
	}

	/**
	 * Returns -1 when nc is absent or not a hexadecimal number; toString then leaves nc out.
	 */
	public long getNonceCount() {
		try {
			return Long.parseLong(getParam("nc"), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		// Only names in PARAM_NAMES are written; any other parsed parameter is left out of the
		// output.
		for (int i = 0; i < PARAM_NAMES.length; i++) {
			String paramName = PARAM_NAMES[i];

			if ("qop".equals(paramName)) { // qop-value を dquote しない。
				String val = getParam(paramName);
				if (val != null) {
					buf.append(paramName).append("=").append(val).append(",");
				}
			} else if ("nc".equals(paramName)) {
				long l = getNonceCount();
				if (l >= 0) {
					// For example, a stored nc of "1a" parses to 26 and is written as nc=0000001a.
					buf.append("nc").append("=").append(String.format("%08x", l)).append(",");
				}
			} else {
				String val = getParam(paramName);
				if (val != null) {
					if (ParamUtil.isQuoted(val)) {
						buf.append(paramName).append("=").append(val).append(",");
					} else {
						buf.append(paramName).append("=").append("\"").append(val).append(
								"\"").append(",");
					}
				}
			}
		}

		// With no parameters nothing was appended, so the trailing comma is removed only when the
		// buffer is not empty.
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1); // Remove the last comma.
		}

		return buf.toString();
	}
}
