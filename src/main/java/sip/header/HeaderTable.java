/*
 * Maps SIP header names to integer header codes and back. codeOf sends one-letter names to the
 * compact-form switch and longer names to knownCodes, lowercasing them first; a name found in
 * neither is registered once as a dynamic code and stored in two maps so nameOf can reverse it.
 * nameOf first uses the low 16 bits of a code as an index into HEADER_NAMES and only then consults
 * the dynamic maps. isMultiValued and isRepeatable each read a single flag bit of the code, and
 * SplitValues uses the repeatable bit to decide whether to split on commas. The dynamic state is
 * static and shared by all callers, and it is guarded by the lock on dynamicByName.
 */
package sip.header;

import java.util.HashMap;

public class HeaderTable {
	/**
	 * Indexed by the low 16 bits of a header code. Slot 0 is null, and nameOf skips index 0, so a
	 * code whose low 16 bits are zero never resolves through this table.
	 */
	private final static String[] HEADER_NAMES = { null, "Accept", "Accept-Contact", "Accept-Encoding",
			"Accept-Language", "Accept-Resource-Priority", "Alert-Info", "Allow", "Allow-Events", "Authentication-Info",
			"Authorization", "Call-ID", "Call-Info", "Contact", "Content-Disposition", "Content-Encoding",
			"Content-Language", "Content-Length", "Content-Type", "CSeq", "Date", "Encryption", "Error-Info", "Event",
			"Expires", "From", "Hide", "History-Info", "Identity", "Identity-Info", "In-Reply-To", "Join",
			"Max-Forwards", "MIME-Version", "Min-Expires", "Min-SE", "Organization", "P-Access-Network-Info",
			"P-Answer-State", "P-Asserted-Identity", "P-Associated-URI", "P-Called-Party-ID",
			"P-Charging-Function-Addresses", "P-Charging-Vector", "P-Early-Media", "P-Media-Authorization",
			"P-Preferred-Identity", "P-Profile-Key", "P-User-Database", "P-Visited-Network-ID", "Path", "Priority",
			"Privacy", "Proxy-Authenticate", "Proxy-Authorization", "Proxy-Require", "RAck", "Reason", "Record-Route",
			"Refer-Sub", "Refer-To", "Referred-By", "Reject-Contact", "Replaces", "Reply-To", "Request-Disposition",
			"Require", "Resource-Priority", "Response-Key", "Retry-After", "Route", "RSeq", "Security-Client",
			"Security-Server", "Security-Verify", "Server", "Service-Route", "Session-Expires", "SIP-ETag",
			"SIP-If-Match", "Subject", "Subscription-State", "Supported", "Target-Dialog", "Timestamp", "To",
			"Unsupported", "User-Agent", "Via", "Warning", "WWW-Authenticate", "P-Asserted-Service",
			"P-Preferred-Service", "P-Call-Type", "P-Call-Identifier" };

	/**
	 * Keys are lowercase because codeOfName lowercases the name before looking it up, so
	 * "Call-ID", "CALL-ID" and "call-id" all yield the same code.
	 */
	private static final HashMap<String, Integer> knownCodes = new HashMap<String, Integer>();
	static {
		// Make sure that headers included in knownCodes also exist in
		// HEADER_NAMES.
		knownCodes.put("accept", Integer.valueOf(201523201));
		knownCodes.put("accept-contact", Integer.valueOf(235077634));
		knownCodes.put("accept-encoding", Integer.valueOf(201523203));
		knownCodes.put("accept-language", Integer.valueOf(201523204));
		knownCodes.put("accept-resource-priority", Integer.valueOf(201457669));
		knownCodes.put("alert-info", Integer.valueOf(201785350));
		knownCodes.put("allow", Integer.valueOf(201457671));
		knownCodes.put("allow-events", Integer.valueOf(235012104));
		knownCodes.put("authentication-info", Integer.valueOf(65545));
		knownCodes.put("authorization", Integer.valueOf(65546));
		knownCodes.put("call-id", Integer.valueOf(50462731));
		knownCodes.put("call-info", Integer.valueOf(201785356));
		knownCodes.put("contact", Integer.valueOf(235274253));
		knownCodes.put("content-disposition", Integer.valueOf(196622));
		knownCodes.put("content-encoding", Integer.valueOf(235012111));
		knownCodes.put("content-language", Integer.valueOf(201457680));
		knownCodes.put("content-length", Integer.valueOf(50855953));
		knownCodes.put("content-type", Integer.valueOf(50528274));
		knownCodes.put("cseq", Integer.valueOf(16842771));
		knownCodes.put("date", Integer.valueOf(16908308));
		knownCodes.put("error-info", Integer.valueOf(201785366));
		knownCodes.put("event", Integer.valueOf(33751063));
		knownCodes.put("expires", Integer.valueOf(17301528));
		knownCodes.put("from", Integer.valueOf(50724889));
		knownCodes.put("history-info", Integer.valueOf(458779));
		knownCodes.put("identity", Integer.valueOf(50462748));
		knownCodes.put("identity-info", Integer.valueOf(50790429));
		knownCodes.put("in-reply-to", Integer.valueOf(201457694));
		knownCodes.put("join", Integer.valueOf(196639));
		knownCodes.put("max-forwards", Integer.valueOf(17301536));
		knownCodes.put("mime-version", Integer.valueOf(131105));
		knownCodes.put("min-expires", Integer.valueOf(17301538));
		knownCodes.put("min-se", Integer.valueOf(17367075));
		knownCodes.put("organization", Integer.valueOf(131108));
		knownCodes.put("p-access-network-info", Integer.valueOf(16908325));
		knownCodes.put("p-answer-state", Integer.valueOf(16973862));
		knownCodes.put("p-asserted-identity", Integer.valueOf(201719847));
		knownCodes.put("p-associated-uri", Integer.valueOf(201785384));
		knownCodes.put("p-called-party-id", Integer.valueOf(17236009));
		knownCodes.put("p-charging-function-addresses", Integer.valueOf(262186));
		knownCodes.put("p-charging-vector", Integer.valueOf(16973867));
		knownCodes.put("p-early-media", Integer.valueOf(201457708));
		knownCodes.put("p-media-authorization", Integer.valueOf(201457709));
		knownCodes.put("p-preferred-identity", Integer.valueOf(201719854));
		knownCodes.put("p-profile-key", Integer.valueOf(393263));
		knownCodes.put("p-user-database", Integer.valueOf(196656));
		knownCodes.put("p-visited-network-id", Integer.valueOf(201523249));
		knownCodes.put("path", Integer.valueOf(201785394));
		knownCodes.put("priority", Integer.valueOf(131123));
		knownCodes.put("privacy", Integer.valueOf(262196));
		knownCodes.put("proxy-authenticate", Integer.valueOf(65589));
		knownCodes.put("proxy-authorization", Integer.valueOf(65590));
		knownCodes.put("proxy-require", Integer.valueOf(201457719));
		knownCodes.put("rack", Integer.valueOf(16842808));
		knownCodes.put("reason", Integer.valueOf(67305529));
		knownCodes.put("record-route", Integer.valueOf(201785402));
		knownCodes.put("refer-sub", Integer.valueOf(196667));
		knownCodes.put("refer-to", Integer.valueOf(33947708));
		knownCodes.put("referred-by", Integer.valueOf(33947709));
		knownCodes.put("reject-contact", Integer.valueOf(235077694));
		knownCodes.put("replaces", Integer.valueOf(196671));
		knownCodes.put("reply-to", Integer.valueOf(393280));
		knownCodes.put("request-disposition", Integer.valueOf(235012161));
		knownCodes.put("require", Integer.valueOf(201457730));
		knownCodes.put("resource-priority", Integer.valueOf(201457731));
		knownCodes.put("retry-after", Integer.valueOf(65605));
		knownCodes.put("route", Integer.valueOf(201785414));
		knownCodes.put("rseq", Integer.valueOf(17301575));
		knownCodes.put("security-client", Integer.valueOf(201523272));
		knownCodes.put("security-server", Integer.valueOf(201523273));
		knownCodes.put("security-verify", Integer.valueOf(201523274));
		knownCodes.put("server", Integer.valueOf(131147));
		knownCodes.put("service-route", Integer.valueOf(201785420));
		knownCodes.put("session-expires", Integer.valueOf(50921549));
		knownCodes.put("sip-etag", Integer.valueOf(131150));
		knownCodes.put("sip-if-match", Integer.valueOf(131151));
		knownCodes.put("subject", Integer.valueOf(33685584));
		knownCodes.put("subscription-state", Integer.valueOf(196689));
		knownCodes.put("supported", Integer.valueOf(235012178));
		knownCodes.put("target-dialog", Integer.valueOf(196691));
		knownCodes.put("timestamp", Integer.valueOf(131156));
		knownCodes.put("to", Integer.valueOf(50724949));
		knownCodes.put("unsupported", Integer.valueOf(201457750));
		knownCodes.put("user-agent", Integer.valueOf(131159));
		knownCodes.put("via", Integer.valueOf(100728920));
		knownCodes.put("warning", Integer.valueOf(67174489));
		knownCodes.put("www-authenticate", Integer.valueOf(65626));
		knownCodes.put("p-asserted-service", Integer.valueOf(201457755));
		knownCodes.put("p-preferred-service", Integer.valueOf(201457756));
		knownCodes.put("p-call-type", Integer.valueOf(131165));
		knownCodes.put("p-call-identifier", Integer.valueOf(131166));
	}

	/**
	 * Next low-16-bit value handed to a dynamic header. It starts at 0x8000, above every
	 * HEADER_NAMES index, and it is only incremented inside the DynamicHeaderId constructor, which
	 * runs under the dynamicByName lock. codeOfName stops issuing ids once it passes 0xFFFF, which
	 * leaves 0x8000 (32768) possible dynamic headers.
	 */
	private static int nextDynamicId = 0x8000;

	/**
	 * Keyed by the lowercased name. It is read and written only while holding the lock on this
	 * map.
	 */
	private static final HashMap<String, DynamicHeaderId> dynamicByName = new HashMap<>();

	/**
	 * Reverse of dynamicByName, keyed by the full code. It is guarded by the lock on
	 * dynamicByName, not by its own lock.
	 */
	private static final HashMap<Integer, DynamicHeaderId> dynamicById = new HashMap<>();

	/**
	 * Returns true if header value is multivalued. Otherwise returns false.
	 *
	 * @param headerCode header code.
	 * @return true if header value is multivalued. Otherwise returns false.
	 */
	public static boolean isMultiValued(int headerCode) {
		// Dynamic codes fall between 0x28000 and 0x2FFFF, so this bit is never set for them and
		// they always count as single-valued.
		return (headerCode & 0x8000000) != 0;
	}

	/**
	 * Returns header name.
	 *
	 * @param headerCode header code.
	 * @return header name.
	 */
	public static String nameOf(int headerCode) {

		// Keeps only the low 16 bits. For example, dynamic code 0x28000 gives 0x8000, which is
		// past the end of HEADER_NAMES, so the lookup falls through to the dynamic map.
		int extCode = 0x0000FFFF & headerCode;

		if (extCode > 0 && extCode < HEADER_NAMES.length)
			return HEADER_NAMES[extCode];

		// return name for dynamic header entry.
		DynamicHeaderId dynamicId;
		// Uses the same lock as codeOfName, so a code registered by another thread is visible here
		// once its registration has finished.
		synchronized (dynamicByName) {
			dynamicId = dynamicById.get(headerCode);
		}
		if (dynamicId != null)
			return dynamicId.getName();

		// no header name is found
		return null;
	}

	/**
	 * SplitValues splits a value on commas only when this bit is set. Dynamic codes never carry
	 * it, so values of unknown headers stay whole.
	 */
	public static boolean isRepeatable(int headerCode) {
		return (headerCode & 0x4000000) != 0;
	}

	/**
	 * Returns header code for one character token value.
	 *
	 * @param headerName header name started by one character.
	 * @return header name code.
	 */
	private static int compactCode(String headerName) {
		// Only the first character is examined and it is lowercased first, so "F" and "f" both
		// give the From code. The caller sends only names of length 1 here.
		char firstc = headerName.toLowerCase().charAt(0);
		switch (firstc) {
		case 'f':
			return 50724889; // From
		case 'v':
			return 100728920; // Via
		case 'i':
			return 50462731; // Call-ID
		case 'm':
			return 235274253; // Contact
		case 'e':
			return 235012111; // Content-Encoding
		case 'c':
			return 50528274; // Content-Type
		case 't':
			return 50724949; // To
		case 'l':
			return 50855953; // Content-Length
		case 's':
			return 33685584; // Subject
		case 'r':
			return 33947708; // Refer-To
		case 'x':
			return 50921549; // Session-Expires
		case 'd':
			return 235012161; // Request-Disposition
		case 'y':
			return 50462748; // Identity
		case 'n':
			return 50790429; // Identity-Info
		case 'j':
			return 235077694; // Reject-Contact
		case 'k':
			return 235012178; // Supported
		case 'a':
			return 235077634; // Accept-Contact
		case 'b':
			return 33947709; // Referred-By
		case 'u':
			return 235012104; // Allow-Events
		case 'o':
			return 33751063; // Event
		default:
			// Any letter outside the compact set is rejected rather than being registered as a
			// dynamic header.
			throw new IllegalArgumentException("illegal compact name. name=[" + headerName + "]");
		}
	}

	/**
	 * Returns header code.
	 *
	 * @param headerName header name.
	 * @return header name code.
	 */
	public static int codeOf(String headerName) {
		if (headerName == null)
			throw new IllegalArgumentException("name is null");

		int len = headerName.length();
		// A one-letter name is always treated as a compact form. It never reaches knownCodes or
		// the dynamic registry.
		if (len == 1) {
			return compactCode(headerName);
		}
		return codeOfName(headerName);
	}

	private static int codeOfName(String headerName) {
		String name = headerName.toLowerCase();
		// For a name that is not in knownCodes, get returns null, and the NullPointerException
		// thrown by intValue sends control into the catch block, which takes the dynamic path.
		try {
			Integer exCode = knownCodes.get(name);
			return exCode.intValue();
		} catch (Exception e) {
			// The lookup and the registration share one critical section, so two threads asking
			// for the same unknown name get the same code, and the counter is never advanced twice
			// for it.
			synchronized (dynamicByName) {
				DynamicHeaderId dynamicId = dynamicByName.get(name);
				if (dynamicId != null)
					return dynamicId.getCode();

				// dynamic codes must keep their lower 16 bits apart from HEADER_NAMES indexes
				if (nextDynamicId > 0xFFFF)
					throw new IllegalArgumentException("no header code left. name=[" + headerName + "]");

				// Stores the name with its original case for nameOf, while the map key is
				// lowercased. Example: the first unknown name "X-Foo" gets code 0x8000 + 0x20000 =
				// 0x28000; after that codeOf("x-foo") returns 0x28000 and nameOf(0x28000) returns
				// "X-Foo".
				dynamicId = new DynamicHeaderId(headerName);

				dynamicByName.put(name, dynamicId);
				dynamicById.put(Integer.valueOf(dynamicId.getCode()), dynamicId);

				return dynamicId.getCode();
			}
		}
	}

	/**
	 * Its constructor reads and advances the static nextDynamicId, so it may only be created while
	 * holding the dynamicByName lock, as codeOfName does.
	 */
	private static final class DynamicHeaderId {
		private String name;
		private int code;

		public DynamicHeaderId(String name) {
			this.name = name;
			// dynamically assigned codes are offset by 0x20000
			code = nextDynamicId + 0x20000;
			nextDynamicId++;
		}

		public String getName() {
			return name;
		}

		public int getCode() {
			return code;
		}
	}
}
