/*
 * Describes one ticket response: the response codes it accepts, nine field rules and typed getters
 * over the fields. The static block fills the class-wide tables once, and the four protected
 * overrides give them to BasicOssHttpResponse. isValid applies ResponseValidator over fieldSpecs3,
 * but only after the base check passes. Getters read raw values through lookup and getIntValue.
 * getAccessDTime parses a timestamp, and getCancelCode maps "cancelUm" to CancelStatus. The
 * ContractFormSource methods expose "tranGwAd", "nicNm" and "payTranGwPNm".
 */
package api.response;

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
import app.settings.CharTypeLookup;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;

public class TicketResponseSpec extends BasicOssHttpResponse implements ContractFormSource {
    // standard response codes:
    private static Set<ResponseCode> baseKeys = new HashSet<>(30);
    private static Map<ResponseCode, Set<ErrorCode>> valueMap = null;
    private static Set<ResponseCode> keySet;
    private static Set<ErrorCode> valueSet;
    protected static List<ValidationRule> fieldSpecs3;

    /**
     * The numbers match the values allowed for "cancelUm" (1, 3 and 4); INVALID stands for a value
     * that is missing, empty or any other number.
     */
    public enum CancelStatus {
        IN_SERVICE(1),
        CANCELED(3),
        OUT_OF_SERVICE(4),
        INVALID(-1);

        private int code;

        CancelStatus(int code) {
            this.code = code;
        }
    };

    public TicketResponseSpec(HashMap<String, Object> responseMap) {
        super(responseMap);
    }

    // static initializer
    static {
        // These are the same thirty codes as in AuthStatusSpec. baseKeys is created at its
        // declaration, before this block runs, so addAll has a non-null set to fill.
        ResponseCode[] validResponseCodes = new ResponseCode[] {
                ResponseCode.N0000,
                ResponseCode.E0001,
                ResponseCode.E0002,
                ResponseCode.E0003,
                ResponseCode.E0011,
                ResponseCode.E0012,
                ResponseCode.E0013,
                ResponseCode.E1012,
                ResponseCode.E1013,
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000,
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

        addAll(baseKeys, validResponseCodes);

        // valueMap stays null and valueSet is never assigned, so getAllowedErrorCodes and
        // getExceptionalErrorCodes both return null.
        valueMap  = null;

        keySet = new HashSet<>(10);

        // Ten exceptional codes: E1012 and E1013 plus the eight that AuthStatusSpec uses; each one
        // is also in validResponseCodes.
        ResponseCode[] exceptionalCodes = new ResponseCode[] {
                ResponseCode.E1012,
                ResponseCode.E1013,
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000
        };
        addAll(keySet, exceptionalCodes);

        // spec of response fields
        fieldSpecs3 = new ArrayList<>();

        // Only "0" and "1" are allowed; isFrdCdMailIn reports true only for 1.
        fieldSpecs3.add(new ValidationRule("frdCdMailInFlg", true, false,
                1, 1, CharTypeLookup.CharType.HANKAKU_NUM, new String[]{"0", "1"}));
        fieldSpecs3.add(new ValidationRule("tranGwAd", true, false,
                1, 128, CharTypeLookup.CharType.ANY));
        fieldSpecs3.add(new ValidationRule("payTranGwPNm", true, false,
                1, 5, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs3.add(new ValidationRule("freeTranGwPNm", true, false,
                1, 5, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs3.add(new ValidationRule("nicNm", true, false,
                11, 11, CharTypeLookup.CharType.HANKAKU_ALPHA_NUM));
        fieldSpecs3.add(new ValidationRule("pingTm", true, false,
                1, 6, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs3.add(new ValidationRule("pongTm", true, false,
                1, 6, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs3.add(new ValidationRule("cancelUm", true, false,
                1, 1, CharTypeLookup.CharType.HANKAKU_NUM, new String[]{"1", "3", "4"}));
        // The numeric arguments 14 and 14 match the fourteen characters of the yyyyMMddHHmmss
        // pattern that getAccessDTime parses.
        fieldSpecs3.add(new ValidationRule("accessDTime", true, false,
                14, 14, CharTypeLookup.CharType.HANKAKU_NUM));
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        return valueMap;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return valueSet;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return keySet;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return baseKeys;
    }

    ////////////////////// EXTERNALLY VISIBLE FIELDS and UTILITY METHODS
    // :START//////////////////////

    @Override
    public String toString() {
        // For a base string X the result is "PublishTicketResult=[OssTicketResp=[X],]", with the
        // trailing comma inside the outer brackets.
        String str = "OssTicketResp=[" + super.toString() + "],";

        return "PublishTicketResult=[" + str + "]";
    }

    @Override
    public boolean isValid() {
        // The base check runs first, and the nine field rules run only if it passes.
        if(!super.isValid()) {
            return false;
        }

        ResponseValidator validator = new ResponseValidator(fieldSpecs3,
                this.getResponseMap());
        return validator.validate();
    }

    public boolean isFrdCdMailIn() {
        // Any value other than 1, such as 0, gives false.
        return  (getIntValue("frdCdMailInFlg") == 1);
    }

    public GregorianCalendar getAccessDTime() throws ParseException {
        String straccessDTime = lookup("accessDTime");
        String dateformat = "yyyyMMddHHmmss";
        // SimpleDateFormat uses the default time zone and is lenient by default, so out-of-range
        // fields roll over instead of failing. Text that does not match the pattern throws
        // ParseException, and a null from lookup makes parse throw NullPointerException. Each call
        // builds its own formatter, so no instance is shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
        Date date = sdf.parse(straccessDTime);
        GregorianCalendar calendar = new GregorianCalendar();
        // After clear, setTime leaves the calendar holding exactly the parsed instant in the
        // default time zone.
        calendar.clear();
        calendar.setTime(date);

        return calendar;
    }

    @Override
    public String getPrimaryText() {
        return lookup("tranGwAd");
    }

    @Override
    public String getSecondaryText() {
        return lookup("nicNm");
    }

    @Override
    public Integer getNumericValue() {
        return getIntValue("payTranGwPNm");
    }

    private CancelStatus mapCancelCode(Integer code) {
        // The switch unboxes code; getCancelCode passes only the result of parseInt, so code is
        // never null here. Any number other than 1, 3 or 4, such as 2, falls to INVALID.
        switch (code) {
            case 1:
                return CancelStatus.IN_SERVICE;
            case 3:
                return CancelStatus.CANCELED;
            case 4:
                return CancelStatus.OUT_OF_SERVICE;
            default:
                return CancelStatus.INVALID;
        }
    }

    public CancelStatus getCancelCode() {
        String cancelUm = lookup("cancelUm");
        // A missing or empty value becomes INVALID before parsing, since parseInt would throw on
        // both.
        if(null == cancelUm || 0 == cancelUm.length()) {
            return CancelStatus.INVALID;
        }
        // Non-numeric text such as "x" throws NumberFormatException here; "3" leads to CANCELED
        // and "2" to INVALID.
        Integer code = Integer.parseInt(cancelUm);
        return mapCancelCode(code);
    }
}
