/*
 * Supplies fixed code tables for one response type to BasicOssHttpResponse and adds no fields or
 * getters. A static block builds the tables once, and the four protected overrides return them.
 * E3011 is the only key in valueMap and is paired with eight error codes. E4000 is the only
 * exceptional response code. valueSet holds the same eight codes.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TicketSpecC extends BasicOssHttpResponse {
    private static Set<ResponseCode> baseKeys = new HashSet<>(25);
    private static Map<ResponseCode, Set<ErrorCode>> valueMap;
    private static Set<ResponseCode> keySet;
    private static Set<ErrorCode> valueSet;

    public TicketSpecC(HashMap<String, Object> responseMap) {
        super(responseMap);
    }

    // static initializer
    static {

        // Twenty-five codes, including E3011 and E4000, which the other tables refer to. baseKeys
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
                ResponseCode.E3011,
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

        // These eight codes are allowed under E3011.
        Set<ErrorCode> errorCodeSet = new HashSet<>(8);
        ErrorCode[] errorCodes = new ErrorCode[] {
                ErrorCode.E0311,
                ErrorCode.E0312,
                ErrorCode.E0313,
                ErrorCode.E0314,
                ErrorCode.E0321,
                ErrorCode.E0322,
                ErrorCode.E0323,
                ErrorCode.E0324
        };
        addAll(errorCodeSet, errorCodes);

        valueMap  = new HashMap<>(1);
        // The map holds a single entry, which pairs E3011 with the set built above.
        valueMap.put(ResponseCode.E3011, errorCodeSet);

        keySet = new HashSet<>(1);
        keySet.add(ResponseCode.E4000);

        // Same eight codes as errorCodeSet, but a separate set instance, so a change to one leaves
        // the other untouched.
        valueSet = new HashSet<>(8);

        ErrorCode[] valueCodes = new ErrorCode[] {
                ErrorCode.E0311,
                ErrorCode.E0312,
                ErrorCode.E0313,
                ErrorCode.E0314,
                ErrorCode.E0321,
                ErrorCode.E0322,
                ErrorCode.E0323,
                ErrorCode.E0324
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
