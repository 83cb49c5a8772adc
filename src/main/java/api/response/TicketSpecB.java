/*
 * Supplies fixed code tables for one response type to BasicOssHttpResponse and adds no fields or
 * getters. A static block builds the tables once, and the four protected overrides return them.
 * E3010 is the only key in valueMap and is paired with twenty-five error codes. E4000 is the only
 * exceptional response code. valueSet holds twenty of those twenty-five codes.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TicketSpecB extends BasicOssHttpResponse {
    private static Set<ResponseCode> baseKeys = new HashSet<>(25);
    private static Map<ResponseCode, Set<ErrorCode>> valueMap;
    private static Set<ResponseCode> keySet;
    private static Set<ErrorCode> valueSet;

    public TicketSpecB(HashMap<String, Object> responseMap) {
        super(responseMap);
    }

    // static initializer
    static {

        // Twenty-five codes, including E3010 and E4000, which the other tables refer to. baseKeys
        // is initialized before this block runs.
        ResponseCode[] validResponseCodes = new ResponseCode[] {
                ResponseCode.N0000,
                ResponseCode.E0001,
                ResponseCode.E0002,
                ResponseCode.E0003,
                ResponseCode.E0011,
                ResponseCode.E0012,
                ResponseCode.E0013,
                ResponseCode.E2000,
                ResponseCode.E3010,
                ResponseCode.E4000,
                ResponseCode.E5000,
                ResponseCode.E6000,
                ResponseCode.E9001,
                ResponseCode.E9002,
                ResponseCode.E9003,
                ResponseCode.E9011,
                ResponseCode.E9012,
                ResponseCode.E9013,
                ResponseCode.E9021,
                ResponseCode.E9022,
                ResponseCode.E9023,
                ResponseCode.E9031,
                ResponseCode.E9032,
                ResponseCode.E9033,
                ResponseCode.E9999
        };

        BasicOssHttpResponse.addAll(baseKeys, validResponseCodes);

        // These twenty-five codes are allowed under E3010.
        Set<ErrorCode> errorCodeSet = new HashSet<>(25);
        ErrorCode[] errorCodes = new ErrorCode[]{
                ErrorCode.E0041,
                ErrorCode.E0042,
                ErrorCode.E0043,
                ErrorCode.E0045,
                ErrorCode.E0121,
                ErrorCode.E0122,
                ErrorCode.E0123,
                ErrorCode.E0124,
                ErrorCode.E0131,
                ErrorCode.E0132,
                ErrorCode.E0134,
                ErrorCode.E0141,
                ErrorCode.E0142,
                ErrorCode.E0151,
                ErrorCode.E0152,
                ErrorCode.E0161,
                ErrorCode.E0162,
                ErrorCode.E0163,
                ErrorCode.E0164,
                ErrorCode.E0171,
                ErrorCode.E0172,
                ErrorCode.E0173,
                ErrorCode.E0175,
                ErrorCode.E0191,
                ErrorCode.E0192
        };
        addAll(errorCodeSet, errorCodes);

        // The map holds a single entry, which pairs E3010 with the set built above.
        valueMap  = new HashMap<>(1);
        valueMap.put(ResponseCode.E3010, errorCodeSet);

        keySet = new HashSet<>(1);
        // E4000 is the only exceptional response code for this type.
        keySet.add(ResponseCode.E4000);

        // Twenty codes: errorCodes without E0121, E0122, E0123, E0191 and E0192. This set is
        // separate from errorCodeSet, so a change to one leaves the other untouched.
        valueSet = new HashSet<>(20);

        ErrorCode[] valueCodes = new ErrorCode[]{
                ErrorCode.E0041,
                ErrorCode.E0042,
                ErrorCode.E0043,
                ErrorCode.E0045,
                ErrorCode.E0124,
                ErrorCode.E0131,
                ErrorCode.E0132,
                ErrorCode.E0134,
                ErrorCode.E0141,
                ErrorCode.E0142,
                ErrorCode.E0151,
                ErrorCode.E0152,
                ErrorCode.E0161,
                ErrorCode.E0162,
                ErrorCode.E0163,
                ErrorCode.E0164,
                ErrorCode.E0171,
                ErrorCode.E0172,
                ErrorCode.E0173,
                ErrorCode.E0175
        };
        addAll(valueSet, valueCodes);

    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        return valueMap;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return keySet;
    }


    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return baseKeys;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return valueSet;
    }
}
