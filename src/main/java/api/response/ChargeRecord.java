/*
 * Wraps a response map for a charge query and gives typed readers over its keys. The accepted
 * response codes and error-code tables are built once in the static block and handed to the
 * BasicOssHttpResponse superclass through four overrides. A repeating key holds either one String
 * or a list under the same key, and the count fields in the map decide which form a reader
 * expects. isValid runs the superclass check first, then the field rules in fieldDefinitions.
 */
package api.response;

import app.settings.CharTypeLookup.CharType;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChargeRecord extends BasicOssHttpResponse {
	
	private static Set<ResponseCode> allItemIds;
	private static Set<ResponseCode> conditionalItemIds;
	private static Map<ResponseCode, Set<ErrorCode>> dependentRules;
	private static Set<ErrorCode> checkRules;
	
	protected static List<ValidationRule> fieldDefinitions;

	static {
		
		// Kept in locals because each of these codes goes into more than one table below.
		ResponseCode valid3001 = ResponseCode.E3001;
		ResponseCode valid0000 = ResponseCode.W0000;
		
    	// The argument is only an initial capacity; the set grows to hold all the codes listed.
    	allItemIds = new HashSet<ResponseCode>(22);
		BasicOssHttpResponse.addAll(allItemIds, new ResponseCode[] {
			ResponseCode.N0000,
			ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013,
    		ResponseCode.E2000, valid3001, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011,
    		ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031,
    		ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999, valid0000
		});
    	
		ErrorCode check0301 = ErrorCode.E0301;
		ErrorCode check0302 = ErrorCode.E0302;
		ErrorCode check0303 = ErrorCode.E0303;
		ErrorCode check0304 = ErrorCode.E0304;
    	Set<ErrorCode> conditionalErrorCodes = new HashSet<ErrorCode>(5);
    	BasicOssHttpResponse.addAll(conditionalErrorCodes, new ErrorCode[] {
    			check0301, check0302, check0303, check0304
    	});

    	// E3001 is the only response code given a dependent error-code set here, made of E0301 to
    	// E0304.
    	dependentRules = new HashMap<ResponseCode, Set<ErrorCode>>(1);
    	dependentRules.put(valid3001, conditionalErrorCodes);
    	
		// W0000 is also in allItemIds and is the only member of the exceptional response set.
		conditionalItemIds = new HashSet<ResponseCode>(1);
		conditionalItemIds.add(valid0000);
		
		// Static and protected, so every instance and any subclass shares this one list. chargeCd
		// and frdCdShowFlg also carry an explicit list of values.
		fieldDefinitions = new ArrayList<ValidationRule>(7);
		fieldDefinitions.add(new ValidationRule("impDt", true, true, 0, -1, CharType.ANY));
		fieldDefinitions.add(new ValidationRule("chargeCd", true, false, 2, 2, CharType.HANKAKU_NUM, new String[] {"01", "02"}));
		fieldDefinitions.add(new ValidationRule("optServNm", true, false, 1, 1, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("optServCd", false, false, 1, 1, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("selectNmPtNm", true, false, 1, 1, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("selectNmPt", false, false, 1, 1, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("frdCdShowFlg", true, false, 1, 1, CharType.HANKAKU_NUM, new String[] {"0", "1"}));
	}
	
	public ChargeRecord(HashMap<String, Object> mapValues) {
		super(mapValues);
	}
	
	/**
	 * True only when the value is exactly "1". The null test keeps equals from being called on
	 * null, and "0" or an empty string gives false.
	 */
	public boolean isFrdCdShown() {
		String value = lookup("frdCdShowFlg");
		return (value != null) && (value.length() != 0) && value.equals("1");
	}

	public String getImpDate() {
		return lookup("impDt");
	}
	
	public ChargeType getChargeCode() {
		String value = lookup("chargeCd");
		return parseChargeType(value);
	}
	
	/**
	 * Uses the single form only when i is 0 and selectNmPtNm is 1, for example one entry read
	 * through lookup. In every other case the entry must be an ArrayList holding index i, or the
	 * cast or get throws. The Integer count is unboxed for the comparison, so a null count throws
	 * NullPointerException when i is 0.
	 */
	public ListMode getSelectNmPt(int i) {
		String value;
		String responseKey = "selectNmPt";
		if (i == 0 && getSelectNmPtNmCount() == 1) {
			value = lookup(responseKey);
		}
		else {
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) getResponseMap().get(responseKey);
			value = list.get(i);
		}
		return parseListMode(value);
	}
	
	/**
	 * Counts from the shape of the stored value, not from selectNmPtNm: absent gives 0, a lone
	 * String gives 1, and a list gives its size.
	 */
	public int getSelectNmPtCount() {
		Object obj = getResponseMap().get("selectNmPt");
		if (obj == null) {
			return 0;
		}
		else if (obj instanceof String) {
			return 1;
		}
		else {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) obj;
			return list.size();
		}
	}
	
	public Integer getSelectNmPtNmCount() {
		return getIntValue("selectNmPtNm");
	}
	
	public Integer getOptServNmCount() {
		return getIntValue("optServNm");
	}
	
	/**
	 * Same single-or-list choice as getSelectNmPt, keyed on the optServNm count, and it returns
	 * the raw string without parsing.
	 */
	public String getOptServCd(int i) {
		String value;
		String responseKey = "optServCd";
		if (i == 0 && getOptServNmCount() == 1) {
			value = lookup(responseKey);
		}
		else {
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) getResponseMap().get(responseKey);
			value = list.get(i);
		}
		return value;
	}
	
	/**
	 * These four overrides return the static tables themselves, so every instance sees the same
	 * objects.
	 */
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
	 * Short-circuits, so the field rules run only when the superclass check passes. A new
	 * validator is built over the current map on each call.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		ResponseValidator validator = new ResponseValidator(fieldDefinitions, getResponseMap());
		return validator.validate();
	}
}
