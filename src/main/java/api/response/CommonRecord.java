/*
 * Declares which response codes and error codes are accepted for a common response and hands those
 * tables to the BasicOssHttpResponse superclass through four overrides. It has no field rules and
 * no readers of its own, so it adds no checks beyond what the superclass derives from these
 * tables.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommonRecord extends BasicOssHttpResponse {
	
	private static Set<ResponseCode> allItemIds;
	private static Set<ResponseCode> conditionalItemIds;
	private static Map<ResponseCode, Set<ErrorCode>> dependentRules;
	private static Set<ErrorCode> checkRules;
	
	static {
		
    	// Kept in locals because these codes appear both in allItemIds and in the conditional or
    	// dependent tables.
    	ResponseCode valid1012 = ResponseCode.E1012;
    	ResponseCode valid1013 = ResponseCode.E1013;
    	ResponseCode valid1021 = ResponseCode.E1021;
    	ResponseCode valid1022 = ResponseCode.E1022;
    	ResponseCode valid1023 = ResponseCode.E1023;
    	ResponseCode valid1101 = ResponseCode.E1101;
    	ResponseCode valid1102 = ResponseCode.E1102;
    	ResponseCode valid2000 = ResponseCode.E2000;
		ResponseCode valid2001 = ResponseCode.E2001;
    	ResponseCode valid3019 = ResponseCode.E3019;

    	// Holds 30 codes: N0000, six E00xx codes, the ten codes named above, twelve E90xx codes
    	// and E9999.
    	allItemIds = new HashSet<ResponseCode>(30);
    	
		BasicOssHttpResponse.addAll(allItemIds, new ResponseCode[] {
    			ResponseCode.N0000,
    			ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013,
    			valid1012, valid1013, valid1021, valid1022, valid1023, valid1101, valid1102, valid2000, valid2001,
    			valid3019,
    			ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
    			ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033,
    			ResponseCode.E9999
		});
    	
    	// Nine of the named codes are exceptional; E3019 is left out here and gets dependent error
    	// codes instead.
    	conditionalItemIds = new HashSet<ResponseCode>(9);
    	BasicOssHttpResponse.addAll(conditionalItemIds, new ResponseCode[] {
    			valid1012, valid1013, valid1021, valid1022, valid1023, valid1101, valid1102, valid2000, valid2001
    	});
    	
    	ErrorCode check0171 = ErrorCode.E0171;
    	ErrorCode check0172 = ErrorCode.E0172;
    	ErrorCode check0173 = ErrorCode.E0173;
    	ErrorCode check0175 = ErrorCode.E0175;
    	Set<ErrorCode> conditionalErrorCodes = new HashSet<ErrorCode>(4);
    	BasicOssHttpResponse.addAll(conditionalErrorCodes, new ErrorCode[] {
    			check0171, check0172, check0173, check0175
    	});

    	// E3019 is the only key, mapped to E0171, E0172, E0173 and E0175.
    	dependentRules = new HashMap<ResponseCode, Set<ErrorCode>>(1);
    	dependentRules.put(valid3019, conditionalErrorCodes);
    	
    	// Holds the same four codes as conditionalErrorCodes but as a separate set, so a change to
    	// one set does not reach the other.
    	checkRules = new HashSet<ErrorCode>(4);
    	BasicOssHttpResponse.addAll(checkRules, new ErrorCode[] {
    			check0171, check0172, check0173, check0175
    	});
	}
	
	public CommonRecord(HashMap<String, Object> mapValues) {
		super(mapValues);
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

}
