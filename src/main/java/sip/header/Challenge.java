/*
 * Holds an authentication challenge: a scheme word followed by a comma-separated parameter list.
 * Getters return parameters with quotes removed, and toString rebuilds "scheme name=value,..." in
 * PARAM_NAMES order.
 */
package sip.header;

import java.util.StringTokenizer;
import parser.ParseException2;
import app.sip.util.ParamUtil;

/**
 * 認証チャレンジを値に持つSIPヘッダを表すクラスです。
 */
public class Challenge extends ListHeader {
	/** パラメータ名のリストです。 */
	private static final String PARAM_NAMES[] = { "realm", "domain", "nonce", "opaque", "stale", "algorithm", "qop", };

	/** スキームです。 */
	private String scheme = null;

	/*
	 * コンストラクタ
	 */

	public Challenge(String str) throws ParseException2 {
		if (str == null) {
			throw new IllegalArgumentException("str is null");
		}

		// Everything before the first space is the scheme; the rest is parsed as the list, e.g.
		// "Digest realm=\"a\",nonce=\"b\"" gives scheme Digest.
		int idx = str.indexOf(" ");
		if (idx <= 0) {
			throw new ParseException2("Illegal challenge. str=[" + str + "]");
		}

		scheme = str.substring(0, idx).trim();

		parseList(str.substring(idx).trim());
	}

	public Object clone() {
		return super.clone();
	}

	public String getAlgorithm() {
		return this.getUnquoted("algorithm");
	}

	/**
	 * Missing algorithm counts as MD5 (1); matching ignores case and uses the same codes as
	 * Credentials.setAlgorithmType; any other name gives -1.
	 */
	public int getAlgorithmType() {
		String algorithm = getAlgorithm();
		if (algorithm == null)
			return 1;
		if ("AKAv1-MD5".equalsIgnoreCase(algorithm))
			return 3;
		if ("AKAv2-MD5".equalsIgnoreCase(algorithm))
			return 4;
		if ("MD5".equalsIgnoreCase(algorithm))
			return 1;
		if ("MD5-sess".equalsIgnoreCase(algorithm))
			return 2;

		// 現時点で非対応アルゴリズムのケース
		return -1;
	}

	public String getNonce() {
		return getUnquoted("nonce");
	}

	public String getOpaque() {
		return getUnquoted("opaque");
	}

	public String getQop() {
		return getUnquoted("qop");
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		// The scheme and space always precede the parameters, so the buffer is never empty when
		// the last character is removed; with no parameters that removes the space, giving just
		// "Digest".
		buf.append(scheme).append(" ");

		for (int i = 0; i < PARAM_NAMES.length; i++) {
			String paramName = PARAM_NAMES[i];

			// algorithm and stale are written bare; all other listed names are quoted unless
			// ParamUtil.isQuoted reports them already quoted.
			if ("algorithm".equals(paramName) || "stale".equals(paramName)) {
				String val = getParam(paramName);
				if (val != null) {
					buf.append(paramName).append("=").append(val).append(",");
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

		buf.deleteCharAt(buf.length() - 1); // Remove the last comma.

		return buf.toString();
	}

	/**
	 * Bit 1 marks auth and bit 2 marks auth-int, compared ignoring case; e.g. "auth,auth-int"
	 * gives 3, and unknown tokens add nothing.
	 */
	public int getQopFlags() {
		String qop = getQop();
		if (qop == null || qop.length() == 0) {
			return 0x00;
		}

		int flag = 0x00;
		StringTokenizer st = new StringTokenizer(qop, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if ("auth".equalsIgnoreCase(token)) {
				flag = flag | 1;
			} else if ("auth-int".equalsIgnoreCase(token)) {
				flag = flag | 2;
			}
		}

		return flag;
	}

	public String getRealm() {
		return getUnquoted("realm");
	}

	public boolean isStale() {
		String stale = getUnquoted("stale");
		if (stale == null) { // stale は null かもしれない。
			return false;
		}

		// Only a value equal to "true", ignoring case, yields true.
		return Boolean.parseBoolean(stale); // nullの場合 false になる。
	}
}
