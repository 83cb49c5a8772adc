/*
 * Converts SIP method names to the integer method codes tested by SipMessage's isInvite, isPrack
 * and similar checks, and converts codes back to names. Both directions cover the same fourteen
 * methods with codes 0 to 13, so any name parseMethod accepts round-trips through methodName in
 * upper case.
 */
package sip;

import parser.ParseException2;

public class SipMethods {

	public static int parseMethod(String source) throws ParseException2 {
		if (source == null)
			throw new IllegalArgumentException("parse target is null");
		// Switching on length first means each name is compared only against the few names of that
		// length. Matching ignores case, so "invite" yields 2. A listed length with an unlisted
		// name, such as "FOO" at length 3, breaks out of the switch and throws.
		switch (source.length()) {
		case 3:
			if ("ACK".equalsIgnoreCase(source))
				return 3;
			if ("BYE".equalsIgnoreCase(source))
				return 5;
			break;
		case 4:
			if ("INFO".equalsIgnoreCase(source))
				return 0;
			break;
		case 5:
			if ("REFER".equalsIgnoreCase(source))
				return 12;
			if ("PRACK".equalsIgnoreCase(source))
				return 7;
			break;
		case 6:
			if ("INVITE".equalsIgnoreCase(source))
				return 2;
			if ("CANCEL".equalsIgnoreCase(source))
				return 4;
			if ("NOTIFY".equalsIgnoreCase(source))
				return 9;
			if ("UPDATE".equalsIgnoreCase(source))
				return 10;
			break;
		case 7:
			if ("OPTIONS".equalsIgnoreCase(source))
				return 6;
			if ("MESSAGE".equalsIgnoreCase(source))
				return 11;
			if ("PUBLISH".equalsIgnoreCase(source))
				return 13;
			break;
		case 8:
			if ("REGISTER".equalsIgnoreCase(source))
				return 1;
			break;
		// This is the last case, so falling out of it also reaches the throw.
		case 9:
			if ("SUBSCRIBE".equalsIgnoreCase(source))
				return 8;
		}
		throw new ParseException2("Unknown method: [" + source + "]");
	}

	/**
	 * 指定のSIPメソッドのメソッド名を返します。
	 * 
	 * @param type
	 *            メソッドタイプ
	 * @return 文字列表現のメソッド名。
	 */
	public static String methodName(int type) {
		// Unlike parseMethod, this never throws. Any code outside 0 to 13, such as -1, returns
		// "<UNKNOWN>".
		switch (type) {
		case 1:
			return "REGISTER";
		case 2:
			return "INVITE";
		case 3:
			return "ACK";
		case 4:
			return "CANCEL";
		case 5:
			return "BYE";
		case 6:
			return "OPTIONS";
		case 0:
			return "INFO";
		case 8:
			return "SUBSCRIBE";
		case 9:
			return "NOTIFY";
		case 12:
			return "REFER";
		case 11:
			return "MESSAGE";
		case 7:
			return "PRACK";
		case 10:
			return "UPDATE";
		case 13:
			return "PUBLISH";
		}
		return "<UNKNOWN>";
	}
}
