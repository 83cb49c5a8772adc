/*
 * Turns a result code into a label: zero and negative codes get status labels, and positive ones
 * get response-code labels such as BUSY for 486.
 */
package app.sdp;

public final class ErrorNames {
	public static String describeError(int code) {
		switch (code) {
		case 0: return "NONE";
		case -1: return "UNKNOWN";
		case -2: return "NETWORK";
		case -3: return "NOT_REG";
		case -4: return "FRAMEWORK";
		case -5: return "USER";
		case -6: return "TXN_TIMEOUT";
		// Message return code.
		case 200: return "OK";
		case 400: return "BAD_REQUEST";
		case 404: return "NOT_FOUND";
		case 408: return "TIMEOUT";
		case 480: return "REJECTED";
		case 484: return "ADDRESS_INCOMPLETE";
		case 486: return "BUSY";
		case 487: return "CANCELED";
		case 500: return "SERVER_ERROR";
		case 600: return "BUSY_EVERYWHERE";
		case 603: return "REJECTE";
		case -99: return "OTHER";
		}
		// An unmatched code keeps its number in the text, so 302 gives "<UNKNOWN(302)>".
		return "<UNKNOWN(" + code + ")>";
	}
}
