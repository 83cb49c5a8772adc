/*
 * Wraps a response map that lists 050 telephone numbers along with their count. Static tables of
 * accepted response and error codes go to the BasicOssHttpResponse superclass through four
 * overrides. isValid then applies the two field rules to no050Cnt and no050. The no050 key holds
 * one String when there is one number and a list otherwise, and getNo050 picks the form from
 * no050Cnt.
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

public class Tel050Record extends BasicOssHttpResponse {
	
	private static Set<ResponseCode> allItemIds;
	private static Set<ResponseCode> conditionalItemIds;
	private static Map<ResponseCode, Set<ErrorCode>> dependentRules;
	private static Set<ErrorCode> checkRules;
	
	protected static List<ValidationRule> fieldDefinitions;

	static {
		
    	// Holds 22 codes: N0000, six E00xx codes, E3002, E4000, twelve E90xx codes and E9999.
    	allItemIds = new HashSet<ResponseCode>(22);
		BasicOssHttpResponse.addAll(allItemIds, new ResponseCode[] {
    			ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011, ResponseCode.E0012,
    			ResponseCode.E0013, ResponseCode.E3002, ResponseCode.E4000, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
    			ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
    			ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
		});
    	
		ErrorCode check0071 = ErrorCode.E0071;
		ErrorCode check0072 = ErrorCode.E0072;
		ErrorCode check0021 = ErrorCode.E0021;
		ErrorCode check0022 = ErrorCode.E0022;
		ErrorCode check0023 = ErrorCode.E0023;
		ErrorCode check0035 = ErrorCode.E0035;
		ErrorCode check0036 = ErrorCode.E0036;
    	// The seven error codes that depend on E3002, mapped below.
    	Set<ErrorCode> conditionalErrorCodes = new HashSet<ErrorCode>(7);
    	BasicOssHttpResponse.addAll(conditionalErrorCodes, new ErrorCode[] {
    			check0071, check0072, check0021, check0022,
    			check0023, check0035, check0036
    	});

    	dependentRules = new HashMap<ResponseCode, Set<ErrorCode>>(1);
    	dependentRules.put(ResponseCode.E3002, conditionalErrorCodes);
    	
    	// E4000 is the only exceptional response code.
    	conditionalItemIds = new HashSet<ResponseCode>(1);
    	BasicOssHttpResponse.addAll(conditionalItemIds, new ResponseCode[] {
    			ResponseCode.E4000
    	});
		
		// The same seven codes as conditionalErrorCodes, in a separate set so the two tables do
		// not share one object.
		checkRules = new HashSet<ErrorCode>(7);
		BasicOssHttpResponse.addAll(checkRules, new ErrorCode[] {
    			check0071, check0072, check0021, check0022,
    			check0023, check0035, check0036
		});
    	
    	// Only two keys are checked: the count and the numbers, which use the TEL_NO_050 character
    	// class.
    	fieldDefinitions = new ArrayList<ValidationRule>(2);
		fieldDefinitions.add(new ValidationRule("no050Cnt", true, false, 1, 2, CharType.HANKAKU_NUM));
		fieldDefinitions.add(new ValidationRule("no050", true, false, 11, 11, CharType.TEL_NO_050));
	}
	
	public Tel050Record(HashMap<String, Object> mapValues) {
		super(mapValues);
	}

	/**
	 * When i is 0 and no050Cnt is 1, the single String is read through lookup. Otherwise the entry
	 * must be an ArrayList holding index i, or the cast or get throws. A null count throws
	 * NullPointerException on unboxing when i is 0.
	 */
	public String getNo050(int i) {
		String value;
		String responseKey = "no050";
		if (i == 0 && getNo050Cnt() == 1) {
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
	 * Counts what is stored under no050 rather than trusting no050Cnt: absent gives 0, a String
	 * gives 1, and a list gives its size.
	 */
	public int getNo050Size() {
		Object obj = getResponseMap().get("no050");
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
	
	public Integer getNo050Cnt() {
		return getIntValue("no050Cnt");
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
	 * The field rules run only after the superclass check passes.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		ResponseValidator validator = new ResponseValidator(fieldDefinitions, getResponseMap());
		return validator.validate();
	}

}
