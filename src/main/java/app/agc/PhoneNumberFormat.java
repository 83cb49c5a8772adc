/*
 * Formats and normalizes phone numbers, treating Japan as the default country, using pattern lists
 * read from three XML assets. init must run first: it fills the static tables japanFormats,
 * globalFormats and countryCodes, which the formatters read without null checks. normalizeNumber
 * is the main entry: it peels off call prefixes such as 184/186, 0033 and 010, then sends a number
 * either to formatJapanese, keyed by the first digit after its prefix, or to toDialOutFormat,
 * which looks up a country code and formats with formatWithGlobalPattern. Both formatters try
 * patterns in file order and keep the first one that consumes the whole number.
 */
package app.agc;

import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.Logger;

public class PhoneNumberFormat {
	private static final String TAG = "PhoneNumberFormat";
	/**
	 * Pattern lists keyed by the single character that follows the prefix formatJapanese strips,
	 * e.g. "3" for "0312345678".
	 */
	private static HashMap<String, ArrayList<String>> japanFormats = null;
	/**
	 * Pattern lists keyed by the value findCountryCode returns for a number.
	 */
	private static HashMap<String, ArrayList<String>> globalFormats = null;
	/**
	 * One list per key element: the key text first, then the strings of the array after it;
	 * findCountryCode reads only positions 0 and 1.
	 */
	private static ArrayList<ArrayList<String>> countryCodes = null;
	
	/**
	 * Walks the children of the first dict in document order; whitespace text nodes match neither
	 * name check and are skipped. A key's text opens the current list, the next array's strings
	 * are appended, and the list is then stored and a fresh one started.
	 */
	private static ArrayList<ArrayList<String>> parseCountryCodes(final Context c, InputStream is) {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		ArrayList<ArrayList<String>> formatMap = new ArrayList<ArrayList<String>>();
		ArrayList<String> formatArray = new ArrayList<String>();
		try {
			DocumentBuilder builder = f.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();	
			NodeList list0 = root.getElementsByTagName("dict");
			// "-1" means no key has been seen since the last stored entry; an array in that state
			// is not stored, and its strings stay in formatArray ahead of the next key.
			String numPatternLimit = "-1";
			Node dictNode = list0.item(0); //only get the first dict
			NodeList list1 = dictNode.getChildNodes();
			for (int i = 0; i < list1.getLength(); i++) {
				Node node1 = list1.item(i);
				if (node1.getNodeName().equals("key")) {
					Node key1 = node1.getFirstChild();
					String value = key1.getNodeValue();
					formatArray.add(value);
					numPatternLimit = key1.getNodeValue();
				} else if (node1.getNodeName().equals("array")) {
					NodeList list2 = node1.getChildNodes();
					for (int j = 0; j < list2.getLength(); j++) {
						Node node2 = list2.item(j);
						if (node2.getNodeName().equals("string")) {
							Node text = node2.getFirstChild();
							formatArray.add(text.getNodeValue());
						}
					}
					if (!numPatternLimit.equals("-1")) { 
						formatMap.add(formatArray);
						formatArray = new ArrayList<String>();
						numPatternLimit = "-1";
					} 
				}
			} //dict loop
		} catch (Exception ex) {
			// Any failure is rethrown unchecked out of init, including a missing dict or an empty
			// key or string element whose first child is null.
			throw new RuntimeException(ex);
		}

		return formatMap;
	}
	
	private static ArrayList<ArrayList<String>> loadCountryCodes(Context context) {
		InputStream is = openCountryCodesStream(context);
		if (is != null) {
			return parseCountryCodes(context, is);
		} else {
			// A missing asset leaves countryCodes null, so the next init call loads all three
			// tables again.
			return null;
		}	
	}
	
	public static boolean isSameNumber(String number1, String number2) {
		// Only dial characters are compared, so "03-1234-5678" and "(03) 1234 5678" are equal; two
		// nulls are equal, and one null against a number gives false.
		number1 = digitsOnly(number1);
		number2 = digitsOnly(number2);
		if (number1 == null) {
			return (number2 == null);
		}
		return number1.equals(number2);
	}

	private static String findCountryCode(String phoneNumber) {
		// International call prefixes are rewritten to "+": "0033010" and "010" followed by digits
		// both become "+" and those digits. A number with neither prefix and no "+" has no country
		// code.
		if (phoneNumber.startsWith("0033010"))
			phoneNumber = "+" + phoneNumber.substring(7);
		else
			if (phoneNumber.startsWith("010"))
				phoneNumber = "+" + phoneNumber.substring(3);
			else {
				if (!phoneNumber.startsWith("+")) {
					return null;
				}
			}
		// init must have loaded countryCodes. The first entry whose key is a prefix of the
		// rewritten number wins, so file order decides between overlapping keys.
		for (int i = 0; i < countryCodes.size(); i++) {
			ArrayList<String> array = countryCodes.get(i);
			String code = array.get(0);
			if (phoneNumber.startsWith(code)) {
				return array.get(1);
			}
		}
		return null;
	}

	public static String normalizeNumber(String phoneNumber, String countryCode) {
		String normalized = null;
		if (phoneNumber != null && phoneNumber.length() > 1) {
			// A null country code counts as "jp"; the comparison is case-sensitive, so "JP" takes
			// the toDialOutFormat path. Null and one-character input come back unchanged.
			if ("jp".compareTo(countryCode == null ? new String("jp") : countryCode) == 0) {
				String arsPrefix = null;
				// 184 and 186 are removed here and put back at the end; a remainder of at most one
				// character is returned joined to them, e.g. "1845" stays "1845".
				if (phoneNumber.startsWith("184") || phoneNumber.startsWith("186")) {
					arsPrefix = phoneNumber.substring(0, 3);
					String phoneNumberMinusPrefix = phoneNumber.substring(3);
					if (phoneNumberMinusPrefix == null || phoneNumberMinusPrefix.length() <= 1) {
						return arsPrefix + phoneNumberMinusPrefix;
					}
					normalized = phoneNumber = phoneNumberMinusPrefix;
				}
				// The prefix tests run from longest to shortest ("003301081" before "0033010"
				// before "00330", and "01081" before "010") so the more specific case wins. A
				// number that followed a 184/186 prefix and starts with "+" is kept as it is.
				if (phoneNumber.startsWith("+81"))
					if (arsPrefix == null)
						normalized = formatJapanese(phoneNumber);
					else
						normalized = phoneNumber;
				else
					if (phoneNumber.startsWith("+"))
						if (arsPrefix == null)
							normalized = toDialOutFormat(phoneNumber);
						else
							normalized = phoneNumber;
					else
						if (phoneNumber.startsWith("003301081"))
							normalized = formatJapanese(phoneNumber);
						else
							if (phoneNumber.startsWith("0033010"))
								normalized = toDialOutFormat(phoneNumber);
							else
								if (phoneNumber.startsWith("00330"))
									normalized = formatJapanese(phoneNumber);
								else
									if (phoneNumber.startsWith("01081"))
										normalized = formatJapanese(phoneNumber);
									else
										if (phoneNumber.startsWith("010"))
											normalized = toDialOutFormat(phoneNumber);
										else
											normalized = formatJapanese(phoneNumber);
				// The prefix is joined with a dash only if the formatted number has one: "184" and
				// "03-1234-5678" give "184-03-1234-5678", while an unformatted "0312345678" gives
				// "1840312345678".
				if (arsPrefix != null) {
					if (normalized.indexOf("-") == -1)
						normalized = arsPrefix + normalized;
					else
						normalized = arsPrefix + "-" + normalized;
				}
				return normalized;
			} else {
				phoneNumber = toDialOutFormat(phoneNumber);
			}
		}
		return phoneNumber;
	}

	
	private static String toDialOutFormat(String phoneNumber) {
		// Strips a leading "0033", then one dash, then "010", so "0033-010441234" leaves "441234"
		// with both flags set. Either flag turns the rest into a "+" number for
		// formatWithGlobalPattern, and the stripped parts come back as a dashed prefix such as
		// "0033-010-". A number with neither prefix is passed on unchanged, so it gets formatted
		// only if it already starts with "+".
		phoneNumber = phoneNumber.trim();
		boolean hasDialOut = false;
		boolean hasJPCityCode = false;
		if (phoneNumber.startsWith("0033")) {
			hasDialOut = true;
			phoneNumber = phoneNumber.substring(4);
		}
		phoneNumber = phoneNumber.trim();
		if (phoneNumber.startsWith("-"))
			phoneNumber = phoneNumber.substring(1);
		phoneNumber = phoneNumber.trim();
		if (phoneNumber.startsWith("010")) {
			hasJPCityCode = true;
			phoneNumber = phoneNumber.substring(3);
		}
		phoneNumber = phoneNumber.trim();
		if (hasDialOut || hasJPCityCode)
			phoneNumber = "+" + phoneNumber;
		StringBuffer sb = new StringBuffer();
		if (hasDialOut && hasJPCityCode)
			sb.append("0033-010-");
		else if (hasDialOut)
			sb.append("0033-");
		else if (hasJPCityCode)
			sb.append("010-");
		
		String formattedNumber = formatWithGlobalPattern(phoneNumber);
		// The dashed prefix takes the place of the "+", e.g. a formatted "+441234" after "010-"
		// yields "010-441234".
		if ((hasDialOut || hasJPCityCode) && formattedNumber.startsWith("+")) {
			//for dialout format, it should not have + sign after country and city code
			sb.append(formattedNumber.substring(1)); 
		} else {
			sb.append(formattedNumber);
		}
		
		return sb.toString();
	}
	
	//formats with the country of the default locale
	public static String formatForDisplay(Context context,String phoneNumber) {
		// formatNumber returns null when it cannot format the number for that country, and the
		// input is then returned unchanged.
		String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
		if (formatted != null) {
			return formatted;
		}
		return phoneNumber;
	}
	
	public static String stripDashes(@NonNull String number) {
		// Only '-' is removed; spaces and parentheses stay.
		return number.replace("-","");
	}

	private static InputStream openCountryCodesStream(final Context c) {
		// Returns null after logging when the asset cannot be opened, and the loader then returns
		// a null table; the two stream helpers below work the same way.
		AssetManager am = c.getAssets();
		InputStream is = null;
		try {
			is = am.open("CountryCodes.xml");
		} catch (IOException e) {
			Logger.error(TAG,"failed to load CountryCodes.xml", e);
		}
		return is;
	}
	
	private static InputStream openGlobalFormatsStream(final Context c) {
		AssetManager am = c.getAssets();
		InputStream is = null;
		try {
			is = am.open("GlobalPhoneFormats.xml");
		} catch (IOException e) {
			Logger.error(TAG,"failed to load GlobalPhoneFormats.xml", e);
		}
		return is;
	}
	
	private static InputStream openJapaneseFormatsStream(final Context c) {
		AssetManager am = c.getAssets();
		InputStream is = null;
		try {
			is = am.open("JapanesePhoneFormats.xml");
		} catch (IOException e) {
			Logger.error(TAG,"failed to load JapanesePhoneFormats.xml", e);
		}
		return is;
	}
	
	private static String formatWithGlobalPattern(String phoneNumber) {
		// The number must carry a country code that findCountryCode can resolve and that has
		// patterns in globalFormats; otherwise the input comes back unchanged.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return phoneNumber;
		}
		String ccode = findCountryCode(phoneNumber);
		if (ccode == null) {
			Logger.debug(TAG,"findCoutryCode ccode=NULL");
			return phoneNumber;
		}
		ArrayList<String> formatArray = globalFormats.get(ccode);
		if (formatArray == null) {
			Logger.warn(TAG,"globalMap.get(ccode) formatArray=NULL");
			return phoneNumber;
		}
		phoneNumber = phoneNumber.trim();
		
		String retval = null;
		loo: 
		for (String pattern : formatArray) {
			int digitIndex = 0; //current phonenumber input
			StringBuffer sb = new StringBuffer("");
			// A pattern stops when it is rejected (sb set to null), when the number runs out, or
			// when the pattern runs out. Running out of number first still counts, so trailing
			// pattern characters are dropped: "+##-####" against "+441" gives "+44-1".
			for (int i = 0; sb != null && digitIndex < phoneNumber.length() && i < pattern.length(); i++) {
				char patternChar = pattern.charAt(i);
				char phoneNumberChar = phoneNumber.charAt(digitIndex);
				if ('#' == patternChar) {
					/* '#' in the pattern takes one digit of the phone number;
					 * anything else drops this pattern
					 */
					if (phoneNumberChar >= '0' && phoneNumberChar <= '9') {
					  sb.append(phoneNumberChar);
					  digitIndex++;
					} else {
						sb = null;
					}
					continue;
				}
				if ('$' == patternChar) {
					// i-- keeps the pattern on '$', so every remaining character of the number is
					// copied, digits or not, and the pattern is then always accepted.
					i--;
					sb.append(phoneNumberChar);
					digitIndex++;
					continue;
				}
				if (isDialChar(patternChar)) {
					//dial chars of the pattern must match the phone number exactly
					if (phoneNumberChar == patternChar) {
						sb.append(phoneNumberChar);
						digitIndex++;
					} else {
						sb = null;
					}
					continue;
				}
				//separator from the pattern, skipped in the phone number if it is there
				sb.append(patternChar);
				if (phoneNumberChar == patternChar) {
					digitIndex++;
				}
			} //end loop 
			// Only a pattern that used every character of the number is kept, and the first such
			// pattern in file order wins.
			if (digitIndex == phoneNumber.length()) {
				/*
				 * make sure there is no leftover digits!!
				 * discard the one that has leftover before returning
				 */
				retval = sb.toString();
				break loo;
			}
		}
		if (retval == null || retval.length() == 0) {
			return phoneNumber;
		} else {
			return retval;
		}
		
	}
	
	private static HashMap<String, ArrayList<String>> loadGlobalFormats(Context context) {
		InputStream is = openGlobalFormatsStream(context);
		if (is != null) {
			return parseFormatMap(context, is);
		} else {
			return null;
		}
	}

	/*
	 * get Xml from assets and parse them according to its Map
	 */
	public static void init(Context context) {
		Logger.debug(TAG, "init phone format data");
		// All three tables are loaded again whenever any one of them is null, so a missing asset
		// causes a full reload on every call; once all three have loaded, later calls do nothing.
		if (japanFormats == null || globalFormats == null || countryCodes == null) {
			japanFormats = loadJapaneseFormats(context); 
			globalFormats = loadGlobalFormats(context);
			countryCodes = loadCountryCodes(context);
			Logger.debug(TAG, "init done");
		} else {
			Logger.debug(TAG, "init skipped");
		}
	}
	
    /**
     * Returns true if every char of address is dialable, or a separator when ignoreSeparators is set
     */
    public static boolean isDialable(String address, boolean ignoreSeparators) {
        // An empty address counts as dialable.
        for (int i = 0, count = address.length(); i < count; i++) {
            char c = address.charAt(i);
            if (!isDialableChar(c) && !(ignoreSeparators && isSeparator(c))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns true if every char of address is dialable
     */
    public static boolean isDialable(String address) {
        for (int i = 0, count = address.length(); i < count; i++) {
            char c = address.charAt(i);
            if (!isDialableChar(c)) {
                return false;
            }
        }
        return true;
    }
    

    /** True if c is one of 0-9, *, # or +
     */
    public static boolean isDialableChar(char c) {
        if ((c >= '0' && c <= '9') || c == '#' || c == '*' || c=='+') {
            return true;
        }
        return false;
    }
    
    public static boolean isSeparator(char ch) {
        // Separators are space, dash and parentheses.
        return " -()".indexOf(ch) >= 0;
    }
    
    private static boolean isDialChar(char c) {
    	// Same character set as isDialableChar. The pattern loops test '#' before this, so there
    	// it decides only for '+', '*' and digits.
    	if (c == '+' || c == '*' || c == '#' || (c >= '0' && c <= '9')) {
    		return true;
    	}
    	return false;
    }
    	

	/*
	 * formats a Japanese number with the patterns keyed by
	 * the first digit after its prefix
	 */
	
	private static String formatJapanese(String phoneNumber) {
		// The leading part is emitted as a fixed prefix, and digitIndex marks where the patterns
		// start: "00330" gives "0033-0", "003301081" gives "0033-010-81-", "01081" gives
		// "010-81-", any other leading 0 gives "0", and "+81" gives "+81-". A bare "00330",
		// "003301081" or "01081" returns its dashed form, and a number that starts with neither 0
		// nor + is returned unchanged.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return phoneNumber;
		}
		String seg = null;//key into the japanese formats
		String prefix = null;//formatted leading part
		int digitIndex = -1; //based on the leading of phoneNumber and
		                     //prefix, we don't process leading from phoneNumber
		if (phoneNumber.charAt(0) == '0') {
			if (phoneNumber.startsWith("00330")) 
			{
				if (phoneNumber.length() == 5) {
					return "0033-0";
				}
				
				
				if (phoneNumber.startsWith("003301081")) {
					if (phoneNumber.length() == 9) {
						return "0033-010-81";
					}
					prefix = "0033-010-81-";
					digitIndex = 9; 
				} else {
					prefix = "0033-0";
					digitIndex = 5;
				}
			} else if (phoneNumber.startsWith("01081"))
			{ 
				if (phoneNumber.length() == 5) {
					return "010-81";
				}
				digitIndex = 5;
				prefix = "010-81-"; 
			} 
			else { 
				if (phoneNumber.length() < 2) return phoneNumber; //at least have 2 digits 
				digitIndex = 1;
				prefix = "0"; 
			}
		} else if (phoneNumber.charAt(0) == '+') {
			if (phoneNumber.length() < 4) {
				return phoneNumber;
				
			}
			if (!phoneNumber.startsWith("+81")) {
				return phoneNumber;
			}
			digitIndex = 3; //skip over +81 process the rest
			prefix = "+81-";
		} 
		
		if (digitIndex < 0) {
			return phoneNumber;
		}
		
		// The character after the prefix selects the list, so "0312345678" and "+81312345678" both
		// use the list under "3"; if that list held "#-####-####" they would give "03-1234-5678"
		// and "+81-3-1234-5678".
		seg = phoneNumber.substring(digitIndex, digitIndex + 1);
		ArrayList<String> formatArray = japanFormats.get(seg);
		
		// init must have loaded japanFormats; a leading digit with no list leaves the number
		// unformatted.
		if (formatArray == null) {
			Logger.warn(TAG,"formatArray=null");
			return phoneNumber;
		}

		phoneNumber = phoneNumber.trim();
		
		String retval = null;
		loo: 
		for (String pattern : formatArray) {
			StringBuffer sb = new StringBuffer(prefix);
			boolean criticalError = false;
			int index = digitIndex; //every pattern starts right after the prefix
			for (int i = 0; !criticalError && index < phoneNumber.length() && i < pattern.length(); i++) {
				char patternChar = pattern.charAt(i);
				boolean isDialChar = isDialChar(patternChar);
				char phoneNumberChar = phoneNumber.charAt(index);
				if ('#' == patternChar) {
					/* '#' in the pattern takes one digit of the phone number;
					 * anything else drops this pattern
					 */
					if (phoneNumberChar >= '0' && phoneNumberChar <= '9') {
					  sb.append(phoneNumberChar);
					  index++;
					} else {
						criticalError = true;
					}
					continue;
				}
				if ('$' == patternChar) {
					//'$' copies the rest of the phone number as it is
					i--;
					sb.append(phoneNumberChar);
					index++;
					continue;
				}
				if (!isDialChar) {
					//separator from the pattern, skipped in the phone number if it is there
					sb.append(patternChar);
					if (phoneNumberChar == patternChar) {
						index++;
					}
				} else {
					//dial chars of the pattern must match the phone number exactly
					if (phoneNumberChar == patternChar) {
						sb.append(phoneNumberChar);
						index++;
					} else {
						criticalError = true;
					}
				}
			} //end loop 
			// A number shorter than the pattern keeps only the part that matched, e.g. "0312"
			// gives "03-12" with the pattern above.
			if (index == phoneNumber.length()) {
				/*
				 * make sure there is no leftover digits!!
				 * discard the one that has leftover before returning
				 */
				retval = sb.toString();
				break loo;
			}
		}
		if (retval == null || retval.length() == 0) {
			return phoneNumber;
		} else {

			return retval;
		}
	}

	private static HashMap<String, ArrayList<String>> loadJapaneseFormats(Context context)	{
		InputStream is = openJapaneseFormatsStream(context);
		if (is != null) {
			return parseFormatMap(context, is);
		} else {
			return null;
		}
	}
	
	/**
	 * Pairs each key element in the first dict with the strings of the array that follows it. An
	 * array with no key before it is dropped, and a repeated key keeps only its last array because
	 * put replaces the entry.
	 */
	private static HashMap<String,ArrayList<String>> parseFormatMap(final Context c, InputStream is) {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		HashMap<String,ArrayList<String>> formatMap = new HashMap<String,ArrayList<String>>();
		try {
			DocumentBuilder builder = f.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();	
			NodeList list0 = root.getElementsByTagName("dict");
			/* body should look like below
			 * element    children
			 * dict array string
			 * textnodes textnodes
			 */
			String numPatternLimit = "-1";
			Node dictNode = list0.item(0); //only get the first dict
			NodeList list1 = dictNode.getChildNodes();
			for (int i = 0; i < list1.getLength(); i++) {
				Node node1 = list1.item(i);
				if (node1.getNodeName().equals("key")) {
					Node key1 = node1.getFirstChild();
					numPatternLimit = key1.getNodeValue();
				} else if (node1.getNodeName().equals("array")) {
					NodeList list2 = node1.getChildNodes();
					ArrayList<String> formatArray = new ArrayList<String>();
					for (int j = 0; j < list2.getLength(); j++) {
						Node node2 = list2.item(j);
						if (node2.getNodeName().equals("string")) {
							Node text = node2.getFirstChild();
							formatArray.add(text.getNodeValue());
						}
					}
					if (!numPatternLimit.equals("-1")) { 
						formatMap.put(numPatternLimit, formatArray);
						numPatternLimit = "-1";
					}
				}
			} //dict loop
		} catch (Exception ex) {
			// Parse errors, a missing dict and empty key or string elements all reach init as a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	
		return formatMap;
	}

	//keeps only the dial chars of phoneNumber
	public static String digitsOnly(String phoneNumber) {
		// Strings of length 0 or 1 come back unchanged, so "-" stays "-" while "--" becomes "";
		// longer input such as "+81 (3) 1234" becomes "+8131234".
		if (phoneNumber != null && phoneNumber.length() > 1) {
			StringBuffer value = new StringBuffer("");
			for (int j = 0; j < phoneNumber.length(); j++) {
				char c = phoneNumber.charAt(j);
				if (PhoneNumberFormat.isDialChar(c)) {
					value.append(c);
				}
			}
			phoneNumber = value.toString();
		}
		return phoneNumber;
	}
}
