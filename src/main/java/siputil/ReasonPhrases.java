/*
 * Maps a SIP status code to reason-phrase text for responses. Listed codes get their own phrase;
 * any other code falls back to the phrase for its hundred.
 */
package siputil;

/**
 * The reason phrases RFC 3261 (and RFC 3262, 3265, 3903, 4028, 4412) give for SIP status codes.
 */
public final class ReasonPhrases {

	/**
	 * Only static lookup, so the class cannot be instantiated.
	 */
	private ReasonPhrases() {
	}

	/**
	 * An unlisted code gets the generic phrase of its class.
	 */
	public static String get(int code) {
		// Exact matches come first, so a listed code such as 486 gives "Busy Here" and not its
		// class phrase "Bad Request".
		switch (code) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 181: return "Call Is Being Forwarded";
		case 182: return "Queued";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 202: return "Accepted";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 305: return "Use Proxy";
		case 380: return "Alternative Service";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 410: return "Gone";
		case 412: return "Conditional Request Failed";
		case 413: return "Request Entity Too Large";
		case 414: return "Request-URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Unsupported URI Scheme";
		case 417: return "Unknown Resource-Priority";
		case 420: return "Bad Extension";
		case 421: return "Extension Required";
		case 422: return "Session Interval Too Small";
		case 423: return "Interval Too Brief";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 482: return "Loop Detected";
		case 483: return "Too Many Hops";
		case 484: return "Address Incomplete";
		case 485: return "Ambiguous";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 489: return "Bad Event";
		case 491: return "Request Pending";
		case 493: return "Undecipherable";
		case 500: return "Server Internal Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Server Time-out";
		case 505: return "Version Not Supported";
		case 513: return "Message Too Large";
		case 580: return "Precondition Failure";
		case 600: return "Busy Everywhere";
		case 603: return "Decline";
		case 604: return "Does Not Exist Anywhere";
		case 606: return "Not Acceptable";
		}
		// The fallback checks ranges in rising order, so each test only needs an upper bound.
		// Tracing: 199 gives "Session Progress", 299 gives "OK", 499 gives "Bad Request" and 599
		// gives "Server Internal Error". Anything under 100, negatives included, also gives
		// "Session Progress", and 700 or more gives "Busy Everywhere".
		if (code < 200) return "Session Progress";
		if (code < 300) return "OK";
		if (code < 400) return "Multiple Choices";
		if (code < 500) return "Bad Request";
		if (code < 600) return "Server Internal Error";
		return "Busy Everywhere";
	}
}
