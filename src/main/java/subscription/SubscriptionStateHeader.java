/*
 * Parses a TokenParamHeader into a subscription status, an optional reason, and expires and
 * retry-after numbers. fromMessage reads the header's main value and its reason, expires and
 * retry-after parameters once and stores the results, and the getters only return them. The two
 * nested classes map known tokens case-insensitively to integer codes and keep any other token
 * verbatim under a catch-all code.
 */
package subscription;

import sip.header.TokenParamHeader;

public class SubscriptionStateHeader {
	public static final class SubscriptionStatus {
		private int code;
		private String unknownValue;

		public SubscriptionStatus(String value) {
			// Case-insensitive, so "ACTIVE" gives code 1 and prints as "active", while "waiting"
			// gives code 4 and prints as "waiting"; a null value also lands in code 4, so toString
			// then returns null.
			if ("active".equalsIgnoreCase(value)) {
				code = 1;
			} else if ("pending".equalsIgnoreCase(value)) {
				code = 2;
			} else if ("terminated".equalsIgnoreCase(value)) {
				code = 3;
			} else {
				code = 4;
				unknownValue = value;
			}
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			switch (code) {
				case 1:
				return "active";
				case 2:
				return "pending";
				case 3:
				return "terminated";
				case 4:
				return unknownValue;
			}
			return "<unknown>";
		}
	}

	public static final class SubscriptionReason {
		private int code;
		private String unknownReason;

		public SubscriptionReason(String value) {
			// Same scheme as the status: six known reasons get codes 1 to 6, and anything else
			// gets code 7 with its original text.
			if ("deactivated".equalsIgnoreCase(value)) {
				code = 1;
			} else if ("probation".equalsIgnoreCase(value)) {
				code = 2;
			} else if ("rejected".equalsIgnoreCase(value)) {
				code = 3;
			} else if ("timeout".equalsIgnoreCase(value)) {
				code = 4;
			} else if ("giveup".equalsIgnoreCase(value)) {
				code = 5;
			} else if ("noresource".equalsIgnoreCase(value)) {
				code = 6;
			} else {
				code = 7;
				unknownReason = value;
			}
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			switch (code) {
				case 1:
				return "deactivated";
				case 2:
				return "probation";
				case 3:
				return "rejected";
				case 4:
				return "timeout";
				case 5:
				return "giveup";
				case 6:
				return "noresource";
				case 7:
				return unknownReason;
			}
			return "<unknown>";
		}
	}

	private TokenParamHeader message;
	private SubscriptionStatus state;
	private long expires;
	private SubscriptionReason reason;
	private long retryAfter;

	public static SubscriptionStateHeader fromMessage(TokenParamHeader msg) {
		SubscriptionStateHeader retval;
		retval = new SubscriptionStateHeader();
		retval.message = msg;
		// msg must not be null; its main value becomes the status.
		retval.state = new SubscriptionStatus(msg.getValue());
		String reason;
		reason = msg.getText("reason");
		// Without a reason parameter the reason stays null, so callers of getReason must handle
		// null.
		if (reason != null) {
			retval.reason = new SubscriptionReason(reason);
		} else {
			retval.reason = null;
		}
		// An absent parameter gives -1 through the default, and a value that raises
		// NumberFormatException also gives -1, so callers cannot tell the two cases apart.
		try {
			retval.expires = msg.getLongOrDefault("expires", -1L);
		} catch (NumberFormatException e) {
			retval.expires = -1L;
		}
		try {
			retval.retryAfter = msg.getLongOrDefault("retry-after", -1L);
		} catch (NumberFormatException e) {
			retval.retryAfter = -1L;
		}
		return retval;
	}

	public long getExpires() {
		return expires;
	}

	public SubscriptionReason getReason() {
		return reason;
	}

	public long getRetryAfter() {
		return retryAfter;
	}

	public SubscriptionStatus getState() {
		return state;
	}
}
