/*
 * Supplies fixed code tables for one response type to BasicOssHttpResponse and adds no fields or
 * getters. A static block builds the tables once, and the four protected overrides return them.
 * E3014 is the only key in valueMap and is paired with fifteen error codes. E4000 is the only
 * exceptional response code. valueSet holds thirteen of those fifteen error codes.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TicketSpecA extends BasicOssHttpResponse {
    private static Set<ResponseCode> baseKeys = new HashSet<>(25);
    private static Map<ResponseCode, Set<ErrorCode>> valueMap;
    private static Set<ResponseCode> keySet;
    private static Set<ErrorCode> valueSet;

    public TicketSpecA(HashMap<String, Object> responseMap) {
        super(responseMap);
    }

    // static initializer
    static {

        // Twenty-five codes, including E3014 and E4000, which the other tables refer to. baseKeys
        // exists before this block runs because its initializer comes first.
        ResponseCode[] validResponseCodes = new ResponseCode[] {
                ResponseCode.N0000,
                ResponseCode.E0001,
                ResponseCode.E0002,
                ResponseCode.E0003,
                ResponseCode.E0011,
                ResponseCode.E0012,
                ResponseCode.E0013,
                ResponseCode.E2000,
                ResponseCode.E3014,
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

        // These fifteen codes are allowed under E3014.
        Set<ErrorCode> errorCodeSet = new HashSet<>(15);
        ErrorCode[] errorCodes = new ErrorCode[]{
                ErrorCode.E0211,
                ErrorCode.E0212,
                ErrorCode.E0213,
                ErrorCode.E0221,
                ErrorCode.E0222,
                ErrorCode.E0223,
                ErrorCode.E0231,
                ErrorCode.E0232,
                ErrorCode.E0233,
                ErrorCode.E0234,
                ErrorCode.E0341,
                ErrorCode.E0342,
                ErrorCode.E0343,
                ErrorCode.E0344,
                ErrorCode.E0901
        };
        addAll(errorCodeSet, errorCodes);

        // The set instance built above is stored as the map's only value.
        valueMap  = new HashMap<>(1);
        valueMap.put(ResponseCode.E3014, errorCodeSet);

        keySet = new HashSet<>(1);
        addAll(keySet, new ResponseCode[]{
                ResponseCode.E4000,
        });

        // Thirteen codes: errorCodes without E0344 and E0901. This is a separate set from
        // errorCodeSet, so a change to one leaves the other untouched.
        valueSet = new HashSet<>(13);
        ErrorCode[] valueCodes = new ErrorCode[]{
                ErrorCode.E0211,
                ErrorCode.E0212,
                ErrorCode.E0213,
                ErrorCode.E0221,
                ErrorCode.E0222,
                ErrorCode.E0223,
                ErrorCode.E0231,
                ErrorCode.E0232,
                ErrorCode.E0233,
                ErrorCode.E0234,
                ErrorCode.E0341,
                ErrorCode.E0342,
                ErrorCode.E0343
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
