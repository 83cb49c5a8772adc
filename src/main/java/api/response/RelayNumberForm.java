/*
 * Holds a relay number lookup result and validates it. isValid defers to the base class and then
 * checks rNo050 and rDistingId with ResponseValidator. Its static tables accept 32 response codes,
 * tie the error codes E0281 to E0284 to E3008, and report eight E1 codes through
 * getExceptionalResponseCodes. All of these tables are shared by every instance.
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

/**
 * 中継番号参照結果を保持するクラス.
 */
public class RelayNumberForm extends BasicOssHttpResponse {

    /** バリデーション有効状態. */
    private static Set<ResponseCode> validStates = new HashSet<ResponseCode>(32);

    static {
        // The array holds 32 codes, matching the capacity. E2000 and E3008 appear here, while
        // E2001, which FullContractForm accepts, does not.
        ResponseCode[] codes = new ResponseCode[] {
            ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
            ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013,
            ResponseCode.E1012, ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022,
            ResponseCode.E1023, ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033,
            ResponseCode.E1101, ResponseCode.E1102,
            ResponseCode.E2000,
            ResponseCode.E3008,
            ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
            ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
            ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
            ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
        };
        addAll(validStates, codes);
    }

    /** 許容エラーコード. */
    private static Map<ResponseCode, Set<ErrorCode>> ruleMap;

    /** 例外扱いとするレスポンスコード. */
    private static Set<ResponseCode> triggerStates;

    /** 例外扱いとしたエラーコード. */
    private static Set<ErrorCode> requiredItems;

    /**
     * バリデーション対応とするデータ仕様.
     */
    protected static List<ValidationRule> itemSpecs = new ArrayList<ValidationRule>(2);

    static {
        // Only these two items are checked. Their keys carry an r prefix, unlike no050 and
        // distingId in Plus050Form.
        itemSpecs.add(new ValidationRule("rNo050", true, false, 11, 11, CharType.TEL_NO_050));
        itemSpecs.add(new ValidationRule("rDistingId", true, false, 9, 9, CharType.HANKAKU_NUM));
    }

    static {
        Set<ErrorCode> ruleErrorCodes = new HashSet<ErrorCode>(4);
        ErrorCode[] codes = new ErrorCode[] {
                ErrorCode.E0281, ErrorCode.E0282, ErrorCode.E0283, ErrorCode.E0284
        };
        addAll(ruleErrorCodes, codes);
        ruleMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        // E3008 is the only key, and its set holds the four codes E0281 to E0284.
        ruleMap.put(ResponseCode.E3008, ruleErrorCodes);
    }

    static {
        // These eight codes are all also listed in validStates.
        triggerStates = new HashSet<ResponseCode>(8);
        ResponseCode[] codes = new ResponseCode[] {
                ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
                ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033,
                ResponseCode.E1101, ResponseCode.E1102
        };
        addAll(triggerStates, codes);
    }

    static {
        // Holds the same four codes as the E3008 set, but as a separate set, so changing one
        // leaves the other as it is.
        requiredItems = new HashSet<ErrorCode>(4);
        ErrorCode[] codes = new ErrorCode[] {
                ErrorCode.E0281, ErrorCode.E0282, ErrorCode.E0283, ErrorCode.E0284
        };
        addAll(requiredItems, codes);
    }

    /**
     * コンストラクタ.
     *
     * @param response レスポンスデータ
     */
    public RelayNumberForm(HashMap<String, Object> response) {
        super(response);
    }

    /**
     * エラーコードに対応した入力項目のエラー内容.
     */
    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        return ruleMap;
    }

    /**
     * 例外扱いとするエラーコード.
     */
    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return requiredItems;
    }

    /**
     * 入力チェックのエラーを対象とするレスポンスコードのリスト.
     */
    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return triggerStates;
    }

    /**
     * APIレスポンスのレスポンス対応するコードリスト.
     */
    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return validStates;
    }

    /**
     * APIレスポンスのバリデーションを実施.
     *
     * @return バリデーション結果
     */
    @Override
    public boolean isValid() {
        // When the base class check fails, false is returned before the relay items are examined.
        if (!super.isValid()) {
            return false;
        }
        // The validator is rebuilt on each call, so the result reflects the current response map
        // and static rules.
        return new ResponseValidator(itemSpecs, getResponseMap()).validate();
    }

}
