/*
 * Wraps the parsed response map of the zip-to-address lookup and declares which response and error
 * codes it accepts. The static block fills four shared code sets once per class load, and the
 * overridden getters hand them to BasicOssHttpResponse. The address getters read the map directly
 * through sizeOf and itemOf, which hide whether a key holds one value or several.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reply of SearchAddr (zip code to address): addressCnt, then address and adCd once per match.
 * E3003 comes with E0041 to E0043 (the zip code is refused, shown at the zip-code field); E4000
 * is shown as an alert.
 */
public class AddressConvResponse extends BasicOssHttpResponse {

	/**
	 * The 22 response codes this reply accepts; 23 is only the initial capacity.
	 */
	private static Set<ResponseCode> validCodes = new HashSet<ResponseCode>(23);
	private static Set<ResponseCode> exceptionalCodes = new HashSet<ResponseCode>(1);
	private static Map<ResponseCode, Set<ErrorCode>> allowedErrors = new HashMap<ResponseCode, Set<ErrorCode>>(1);
	private static Set<ErrorCode> exceptionalErrors = new HashSet<ErrorCode>(3);

	static {
		addAll(validCodes, new ResponseCode[] {
				ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, ResponseCode.E0011,
				ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E3003, ResponseCode.E4000, ResponseCode.E9001,
				ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
				ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032,
				ResponseCode.E9033, ResponseCode.E9999
		});
		exceptionalCodes.add(ResponseCode.E4000);
		// One set object does two jobs: it lists the errors allowed with E3003 and it is the
		// exceptional-error set, so adding a code here changes both.
		addAll(exceptionalErrors, new ErrorCode[] { ErrorCode.E0041, ErrorCode.E0042, ErrorCode.E0043 });
		allowedErrors.put(ResponseCode.E3003, exceptionalErrors);
	}

	public AddressConvResponse(HashMap<String, Object> responseMap) {
		super(responseMap);
	}

	/** The count the server states, or null when it sent none. */
	public Integer getNumOfAddrCount() {
		return getIntValue("addressCnt");
	}

	public int getNumOfAddr() {
		return sizeOf("address");
	}

	public int getNumOfAddrCode() {
		return sizeOf("adCd");
	}

	public String getAddress(int i) {
		return itemOf("address", i);
	}

	public String getAddressCode(int i) {
		return itemOf("adCd", i);
	}

	/** A single element is kept as a String, repeated ones as a list (OssXmlHandler). */
	private int sizeOf(String key) {
		Object value = getResponseMap().get(key);
		if (value == null) {
			return 0;
		}
		// Example: one match stores "address" as a String and gives 1. Three matches store a List
		// and give 3. A missing key gives 0.
		return (value instanceof List) ? ((List<?>) value).size() : 1;
	}

	private String itemOf(String key, int i) {
		Object value = getResponseMap().get(key);
		// For a single String the index is ignored, so itemOf("address", 0) and itemOf("address",
		// 4) return the same text. For a List, an index past its end throws
		// IndexOutOfBoundsException.
		return (value instanceof List) ? (String) ((List<?>) value).get(i) : (String) value;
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
