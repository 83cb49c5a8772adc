/*
 * Declares the response and error codes accepted for the pass-code submission and exposes them
 * through the four overridden getters. The sets are static and filled once in the static block.
 * The reply has no payload, so no value getters exist.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reply of IpDnwBngAuth (the 4-digit pass code for the verification call). It carries the codes
 * only: E3005 comes with E0271 to E0273 (a wrong pass code, shown at the field) or E0902 (the
 * verification call is already on its way), all four handled by the screen.
 */
public class AuthTelNoResponse extends BasicOssHttpResponse {

	private static Set<ResponseCode> validCodes = new HashSet<ResponseCode>(23);
	private static Set<ResponseCode> exceptionalCodes = new HashSet<ResponseCode>(1);
	private static Map<ResponseCode, Set<ErrorCode>> allowedErrors = new HashMap<ResponseCode, Set<ErrorCode>>(1);
	private static Set<ErrorCode> exceptionalErrors = new HashSet<ErrorCode>(4);

	static {
		// These are the same 22 codes AddressConvResponse accepts, except that E3005 takes the
		// place of E3003.
		addAll(validCodes, new ResponseCode[] {
				ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011,
				ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E3005, ResponseCode.E4000, ResponseCode.E9001,
				ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
				ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032,
				ResponseCode.E9033, ResponseCode.E9999
		});
		exceptionalCodes.add(ResponseCode.E4000);
		// This one set is both the errors allowed with E3005 and the exceptional-error set, so it
		// must list every code the screen handles itself.
		addAll(exceptionalErrors, new ErrorCode[] {
				ErrorCode.E0271, ErrorCode.E0272, ErrorCode.E0273, ErrorCode.E0902
		});
		allowedErrors.put(ResponseCode.E3005, exceptionalErrors);
	}

	public AuthTelNoResponse(HashMap<String, Object> responseMap) {
		super(responseMap);
	}

	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
		return allowedErrors;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return exceptionalErrors;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return exceptionalCodes;
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return validCodes;
	}
}
