/*
 * Wraps a response map for a billing demand: a year-month, totals, and a variable number of detail
 * lines. Static tables of accepted response and error codes go to the BasicOssHttpResponse
 * superclass through four overrides, and fieldDefinitions adds per-key checks in isValid. The
 * detail keys demdSum, demdName, taxName and showOrder each hold one String or a list. The indexed
 * readers choose the form from demdCnt, while the count methods measure what is actually stored.
 * Callers should check isValid before reading, since the readers assume the shapes the rules
 * accept.
 */
package api.response;

import app.settings.CharTypeLookup.CharType;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DemandRecord extends BasicOssHttpResponse {
	
	private static Set<ResponseCode> allItemIds;
	private static Set<ResponseCode> conditionalItemIds;
	private static Map<ResponseCode, Set<ErrorCode>> dependentRules;
	private static Set<ErrorCode> checkRules;
	
	protected static List<ValidationRule> fieldDefinitions;

	static {
		
		// Held in locals because each code is used in allItemIds and in one of the conditional
		// tables.
		ResponseCode valid3018 = ResponseCode.E3018;
		ResponseCode valid4000 = ResponseCode.E4000;
		
    	// Holds 23 codes: N0000, six E00xx codes, E2000, E3018, E4000, twelve E90xx codes and
    	// E9999.
    	allItemIds = new HashSet<ResponseCode>(23);
		BasicOssHttpResponse.addAll(allItemIds, new ResponseCode[] {
    			ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011, ResponseCode.E0012,
    			ResponseCode.E0013, ResponseCode.E2000, valid3018, valid4000, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
    			ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
    			ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
		});
    	
		ErrorCode check0501 = ErrorCode.E0501;
		ErrorCode check0502 = ErrorCode.E0502;
		ErrorCode check0503 = ErrorCode.E0503;
		ErrorCode check0511 = ErrorCode.E0511;
		ErrorCode check0512 = ErrorCode.E0512;
		ErrorCode check0513 = ErrorCode.E0513;
		ErrorCode check0514 = ErrorCode.E0514;
		ErrorCode check0515 = ErrorCode.E0515;
		ErrorCode check0516 = ErrorCode.E0516;
    	// The nine error codes that depend on E3018, mapped below.
    	Set<ErrorCode> conditionalErrorCodes = new HashSet<ErrorCode>(9);
    	BasicOssHttpResponse.addAll(conditionalErrorCodes, new ErrorCode[] {
    			check0501, check0502, check0503, check0511, check0512,
    			check0513, check0514, check0515, check0516
    	});

    	dependentRules = new HashMap<ResponseCode, Set<ErrorCode>>(1);
    	dependentRules.put(valid3018, conditionalErrorCodes);
    	
    	// E4000 is the only exceptional response code here.
    	conditionalItemIds = new HashSet<ResponseCode>(1);
    	BasicOssHttpResponse.addAll(conditionalItemIds, new ResponseCode[] {
    			valid4000
    	});
		
		// A separate set with only E0515 and E0516, both also among the nine E3018 codes.
		checkRules = new HashSet<ErrorCode>(2);
		BasicOssHttpResponse.addAll(checkRules, new ErrorCode[] {check0515, check0516});
    	
    	// Starts at default capacity. The repeating detail keys are listed last, after the header
    	// keys.
    	fieldDefinitions = new ArrayList<ValidationRule>();
		fieldDefinitions.add(new ValidationRule("demdYM", true, false, 6, 6, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("demdNo", true, false, 12, 12, CharType.ANY));
		fieldDefinitions.add(new ValidationRule("chargReferID", true, false, 16, 16, CharType.HANKAKU_ALPHA_NUM));
		fieldDefinitions.add(new ValidationRule("demdTotal", true, false, 1, 10, CharType.ANY));
		fieldDefinitions.add(new ValidationRule("demdCnt", true, false, 1, 2, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("showOrder", false, true, 0, 2, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("demdName", false, true, 0, 18, CharType.ZENKAKU));
		fieldDefinitions.add(new ValidationRule("taxName", false, true, 0, 18, CharType.ZENKAKU));
		fieldDefinitions.add(new ValidationRule("demdSum", false, false, 1, 10, CharType.ANY));
	}
	
	public DemandRecord(HashMap<String, Object> mapValues) {
		super(mapValues);
	}
	
	/**
	 * Parses demdYM as a "yyyyMM" pattern with SimpleDateFormat in the default time zone and
	 * locale, so the result is the start of that month. SimpleDateFormat is lenient by default, so
	 * an out-of-range month rolls over instead of failing. Unparseable text throws ParseException.
	 */
	public GregorianCalendar getDemandMonth() throws ParseException {
		String yearMonth = getDemandYearMonth();
		Date date = new SimpleDateFormat("yyyyMM").parse(yearMonth);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.clear();
		calendar.setTime(date);
		return calendar;
	}
	
	public String getDemandYearMonth() {
		return lookup("demdYM");
	}
	
	public String getDemandNo() {
		return lookup("demdNo");
	}
	
	public String getDemandTotal() {
		return lookup("demdTotal");
	}
	
	/**
	 * The list entry is cast to List, not ArrayList, so any List works. The single form is used
	 * only when i is 0 and demdCnt is 1, and a null count throws NullPointerException on unboxing.
	 */
	public String getDemandSum(int i) {
		String responseKey = "demdSum";
		String value;
		if (i == 0 && getDemandCount() == 1) {
			value = lookup(responseKey);
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) getResponseMap().get(responseKey);
			value = list.get(i);
		}
		return value;
	}
	
	/**
	 * Follows the same demdCnt rule as getDemandSum, so a single name is read through lookup and
	 * several are read by index.
	 */
	public String getDemandName(int i) {
		String responseKey = "demdName";
		String value;
		if (i == 0 && getDemandCount() == 1) {
			value = lookup(responseKey);
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) getResponseMap().get(responseKey);
			value = list.get(i);
		}
		return value;
	}
	
	public String getTaxName(int i) {
		String responseKey = "taxName";
		String value;
		if (i == 0 && getDemandCount() == 1) {
			value = lookup(responseKey);
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) getResponseMap().get(responseKey);
			value = list.get(i);
		}
		return value;
	}
	
	/**
	 * Number of detail lines, which getDemandSum, getDemandName, getTaxName and getShowOrder use
	 * to pick the single or list form.
	 */
	public Integer getDemandCount() {
		return getIntValue("demdCnt");
	}
	
	/**
	 * Absent gives 0, a lone String gives 1, and a list gives its size. This can differ from
	 * demdCnt when the key is left out.
	 */
	public int getDemandNameCount() {
		Object object = getResponseMap().get("demdName");
		if (object == null) {
			return 0;
		}
		else if (object instanceof String) {
			return 1;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) object;
			return list.size();
		}
	}
	
	public int getTaxNameCount() {
		Object object = getResponseMap().get("taxName");
		if (object == null) {
			return 0;
		}
		else if (object instanceof String) {
			return 1;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) object;
			return list.size();
		}
	}
	
	public int getDemandSumCount() {
		Object object = getResponseMap().get("demdSum");
		if (object == null) {
			return 0;
		}
		else if (object instanceof String) {
			return 1;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) object;
			return list.size();
		}
	}
	
	public int getShowOrderCount() {
		Object object = getResponseMap().get("showOrder");
		if (object == null) {
			return 0;
		}
		else if (object instanceof String) {
			return 1;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) object;
			return list.size();
		}
	}
	
	/**
	 * A missing or empty order becomes Integer.MAX_VALUE. For example, the list ["2", ""] gives 2
	 * at i 0 and Integer.MAX_VALUE at i 1. Text that is not a number throws NumberFormatException
	 * from parseInt, and a null list element throws NullPointerException on length.
	 */
	public Integer getShowOrder(int i) {
		Integer showOrder;
		String responseKey = "showOrder";
		int defaultValue = Integer.MAX_VALUE;
		if (i == 0 && getDemandCount() == 1) {
			Integer value = getIntValue(responseKey);
			showOrder = (value != null) ? value : defaultValue;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) getResponseMap().get(responseKey);
			String value = list.get(i);
			showOrder = (value.length() != 0) ? Integer.parseInt(value) : defaultValue;
		}
		return showOrder;
	}
	
	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
		return dependentRules;
	}
	
	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return checkRules;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return conditionalItemIds;
	}
	
	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return allItemIds;
	}
	
	/**
	 * Field rules run only after the superclass check passes, with a fresh validator over the
	 * current map.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		ResponseValidator validator = new ResponseValidator(fieldDefinitions, getResponseMap());
		return validator.validate();
	}

}
