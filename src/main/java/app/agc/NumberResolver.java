/*
 * Derives a caller display string from a From header and a privacy header. The quoted display name
 * of the From header is tried first, as a special category, then a normalized number, then a
 * dialable string. With privacy selection on, only the privacy header's quoted display name is
 * tried, and a miss gives the anonymous marker. Otherwise the privacy header's SIP user is tried,
 * then its quoted display name, and finally the unavailable marker.
 */
package app.agc;

public class NumberResolver {
	

	public static String resolveRemoteName(String fromHeader, String privacyHeader, boolean usePrivacySelection) {
		String displayPart = extractDisplayPart(fromHeader);
		if (!isEmpty(displayPart) && isQuoted(displayPart)) {
			String special = mapSpecialCategory(unquote(displayPart));
			if (!isEmpty(special)) {
				return special;
			}

			String displayNumber = normalizeNumber(unquote(displayPart));
			if (!isEmpty(displayNumber)) {
				return displayNumber;
			}

			String displayAlphabet = unquote(displayPart);
			if (isDialableNumber(displayAlphabet)) {
				return displayAlphabet;
			}
		}

		// In this branch the SIP user is never consulted. A special category found here gets the
		// ":O" suffix, which the From-header branch does not add.
		if (usePrivacySelection) {
			String privacyDisplayPart = extractDisplayPart(privacyHeader);
			if (!isEmpty(privacyDisplayPart) && isQuoted(privacyDisplayPart)) {
				String special = mapSpecialCategory(unquote(privacyDisplayPart));
				if (!isEmpty(special)) {
					return special + ":O";
				}
				String alphabet = unquote(privacyDisplayPart);
				if (isDialableNumber(alphabet)) {
					return alphabet;
				}
			}

			return "RESOLVE_ANONYMOUS:O";
		}

		String sipUser = normalizeNumber(extractSipUser(privacyHeader));
		if (!isEmpty(sipUser)) {
			return sipUser;
		}

		String displayPartFallback = extractDisplayPart(privacyHeader);
		if (!isEmpty(displayPartFallback) && isQuoted(displayPartFallback)) {
			String special = mapSpecialCategory(unquote(displayPartFallback));
			if (!isEmpty(special)) {
				return special;
			}

			String displayNumber = normalizeNumber(unquote(displayPartFallback));
			if (!isEmpty(displayNumber)) {
				return displayNumber;
			}

			String displayAlphabet = unquote(displayPartFallback);
			if (isDialableNumber(displayAlphabet)) {
				return displayAlphabet;
			}
		}

		return "RESOLVE_UNAVAILABLE:O";
	}
	
	private static String extractDisplayPart(String header) {
		if (isEmpty(header)) {
			return null;
		}
		
		// For example, "\"Anonymous\" <sip:x@host>" yields "\"Anonymous\"" after trimming. A
		// header that starts with "<" or has no "<" yields null.
		int index = header.indexOf("<");
		if (index == 0 || index == -1) {
			return null;
		}
		
		return trimOrNull(header.substring(0, index));
	}
	
	private static String extractSipUser(String header) {
		if (isEmpty(header)) {
			return null;
		}
		
		int startIndex = header.indexOf("sip:");
		if (startIndex == -1) {
			return null;
		}
		
		// endIndex counts from the "sip:" start, so adding startIndex gives the absolute "@"
		// position. For example, "<sip:0312345678@host>" yields "0312345678".
		int endIndex = header.substring(startIndex).indexOf("@");
		if (endIndex == -1) {
			return null;
		}
		
		return header.substring(startIndex+"sip:".length(), startIndex + endIndex);
	}
	
	/**
	 * Plain digits pass through unchanged, and null, empty or any other text gives null. The +81
	 * check must come before the general international check, because +81 numbers also match that
	 * one. For example, "+81312345678" becomes "0312345678" and "+442071234567" becomes
	 * "010442071234567".
	 */
	public static String normalizeNumber(String number) {
		
		
		if (isDigits(number)) {
			return number;
		}
		
		if (number == null) {
			return null;
		}
		
		// +81 numbers become domestic numbers with a leading 0
		if (isJapanNumber(number)) {
			return "0" + number.substring(3);
		}
		
		// other international numbers get the 010 prefix
		if (isInternationalNumber(number)) {
			return "010" + number.substring(1);
		}
		
		
		return null;
	}
	
	private static String mapSpecialCategory(String value) {
		// Matches are whole-string and ignore case. Callers pass only the unquoted form of a
		// non-empty quoted value, so value is never null here.
		if (value.compareToIgnoreCase("Anonymous")==0) {
			return "RESOLVE_ANONYMOUS";
		} else if (value.compareToIgnoreCase("Coin line/payphone")==0) {
			return "RESOLVE_COINLINE";
		} else if (value.compareToIgnoreCase("Interaction with other service")==0) {
			return "RESOLVE_INTERACTION";
		} else if (value.compareToIgnoreCase("Unavailable")==0) {
			return "RESOLVE_UNAVAILABLE";
		}
		
		return null;
	}
	
	private static boolean isQuoted(String value) {
		// A single quote character fails the length check, so "\"" does not count as quoted, while
		// "\"\"" does and unquotes to an empty string.
		if (value == null || value.length() < 2) {
			return false;
		}
		
		if (!value.startsWith("\"")) {
			return false;
		}
		
		if (!value.endsWith("\"")) {
			return false;
		}
		
		return true;		
	}
	
	private static String unquote(String value) {
		if (isQuoted(value)) {
			return value.substring(1, value.length()-1);
		}
		
		return value;
	}
	
    private static String trimOrNull(String str) {
    	if (str == null) {
    		return null;
    	}
    	
        return str.trim();
    }

    private static boolean isEmpty(String str) {
    	if(str == null) {
    		return true;
    	}
    	if(str.length() == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    private static boolean isInternationalNumber(String number) {
    	if (number.length() < 2) {
    		return false;
    	}
    	
    	if (!number.startsWith("+")) {
    		return false;
    	}
    	
    	return number.substring(1).matches("[0-9]+");
    }
    
    private static boolean isJapanNumber(String number) {
    	if (number.length() < 4) {
    		return false;
    	}
    	
    	if (!number.startsWith("+81")) {
    		return false;
    	}
    	
    	return number.substring(3).matches("[0-9]+");
    }
    
    private static boolean isDigits(String number) {
    	if (!isEmpty(number)) {
    		return number.matches("[0-9]+");
    	}
    	
    	return false;
    }

	private static boolean isDialableNumber(String value) {
    	if (!isEmpty(value)) {
    		// Plus, star, hash and digits are accepted in any order. For example, "*67#" passes,
    		// but "+81-3" fails because of the hyphen.
    		return value.matches("[+*#0-9]+");
    	}

    	return false;
    }
}
