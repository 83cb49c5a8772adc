/*
 * Holds authorization credentials: a scheme word and a parameter list, filled either by parsing
 * header text or through the setters. toString writes "scheme name=value,..." in PARAM_NAMES
 * order, quoting most values and writing nc as fixed-width hex.
 */
package sip.header;

import parser.ParseException2;
import app.sip.util.ParamUtil;

/**
 * 認証クレデンシャルを表すクラスです。
 */
public class Credentials extends ListHeader {
	/** パラメータ名のリストです。 */
	private static final String PARAM_NAMES[] = { "username", "realm", "nonce", "uri", "response", "algorithm", "cnonce", "opaque", "qop", "nc", "auts" };

	/** スキームです。 */
	private String scheme;

	/*
	 * コンストラクタ
	 */

	public Credentials() {
	}

	/**
	 * The first space splits the scheme from the comma-separated parameters, as in Challenge.
	 */
	public Credentials(String str) throws ParseException2 {
		if (str == null) {
			throw new IllegalArgumentException("str is null");
		}

		int idx = str.indexOf(" ");
		if (idx <= 0) {
			throw new ParseException2("Illegal credentail. str=[" + str + "]");
		}

		scheme = str.substring(0, idx).trim();

		parseList(str.substring(idx).trim());
	}

	public void setResponse(String response) {
		setParam("response", response);
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setUri(String str) {
		setParam("uri", str);
	}

	public void setUsername(String username) {
		setParam("username", username);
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

	public void setAlgorithm(String algorithm) {
		setParam("algorithm", algorithm);
	}

	/**
	 * Inverse of Challenge.getAlgorithmType, so a code read from a challenge can be echoed back;
	 * codes other than 1 to 4 are refused.
	 */
	public void setAlgorithmType(int algorithmType) {
		switch (algorithmType) {
		case 1:
			setAlgorithm("MD5");
			break;
		case 2:
			setAlgorithm("MD5-sess");
			break;
		case 3:
			setAlgorithm("AKAv1-MD5");
			break;
		case 4:
			setAlgorithm("AKAv2-MD5");
			break;
		default:
			throw new IllegalArgumentException("unknown algorithm type");
		}
	}

	public void setAuts(String auts) {
		setParam("auts", auts);
	}

	public void setCnonce(String cnonce) {
		setParam("cnonce", cnonce);
	}

	/**
	 * The scheme must be set first, by parsing or setScheme; otherwise the word null is written in
	 * its place.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(scheme).append(" ");

		for (int i = 0; i < PARAM_NAMES.length; i++) {
			String paramName = PARAM_NAMES[i];

			// algorithm and qop are written bare, while the other names in PARAM_NAMES are quoted
			// unless ParamUtil.isQuoted reports them already quoted, and names outside PARAM_NAMES
			// are not written.
			if ("algorithm".equals(paramName) || "qop".equals(paramName)) {
				String val = getParam(paramName);
				if (val != null) {
					buf.append(paramName).append("=").append(val).append(",");
				}
			} else if ("nc".equals(paramName)) {
				// Printed as 8 lowercase hex digits, so a count of 1 becomes nc=00000001.
				long l = getNonceCount();
				if (l >= 0) {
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

		// Safe on an empty parameter list because the scheme and space are always written first.
		buf.deleteCharAt(buf.length() - 1); // Remove the last comma.

		return buf.toString();
	}

	public void setNonce(String nonce) {
		setParam("nonce", nonce);
	}

	/**
	 * Stored as 8 hex digits, the same form toString writes.
	 */
	public void setNonceCount(long l) {
		setParam("nc", String.format("%08x", l));
	}

	public void setOpaque(String opaque) {
		setParam("opaque", opaque);
	}

	public void setQop(String qop) {
		setParam("qop", qop);
	}

	public void setRealm(String realm) {
		setParam("realm", realm);
	}
}
