/*
 * Holds the response carrying a 050 number and an identifier, and checks it in two stages. isValid
 * first runs the base class check, then runs ResponseValidator over the two itemSpecs rules for
 * no050 and distingId. The accepted response codes, the error codes tied to E3004, the response
 * code E4000 and a second error code set are static tables built once at class load. They are
 * reported to the base class through the overridden getters. getNo050 and getDistingId read the
 * same keys that the rules check.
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
 * 050番号と識別IDのレスポンス結果を保持するクラス.
 */
public class Plus050Form extends BasicOssHttpResponse {

    /** バリデーション有効状態. */
    private static Set<ResponseCode> validStates = new HashSet<ResponseCode>(22);

    static {
        // The array holds 22 codes, matching the capacity. E3004 and E4000 are included here; they
        // are the codes keyed in ruleMap and stored in triggerStates below.
        ResponseCode[] codes = new ResponseCode[] {
            ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
            ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E3004,
            ResponseCode.E4000,
            ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011,
            ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022,
            ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033,
            ResponseCode.E9999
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
        // The rules are keyed by the names the getters below read, so renaming a key means
        // changing both places.
        itemSpecs.add(new ValidationRule("no050", true, false, 11, 11, CharType.TEL_NO_050));
        itemSpecs.add(new ValidationRule("distingId", true, false, 9, 9, CharType.HANKAKU_NUM));
    }

    static {
        // These 84 error codes, matching the capacity, become the set stored under E3004.
        Set<ErrorCode> ruleErrorCodes = new HashSet<ErrorCode>(84);
        ErrorCode[] codes = new ErrorCode[] {
            ErrorCode.E0071, ErrorCode.E0072, ErrorCode.E0031, ErrorCode.E0032,
            ErrorCode.E0033, ErrorCode.E0034, ErrorCode.E0037, ErrorCode.E0038,
            ErrorCode.E0041, ErrorCode.E0042, ErrorCode.E0043, ErrorCode.E0045,
            ErrorCode.E0051, ErrorCode.E0052, ErrorCode.E0061, ErrorCode.E0062,
            ErrorCode.E0067, ErrorCode.E0068, ErrorCode.E0081, ErrorCode.E0082,
            ErrorCode.E0091, ErrorCode.E0092, ErrorCode.E0093, ErrorCode.E0101,
            ErrorCode.E0102, ErrorCode.E0111, ErrorCode.E0112, ErrorCode.E0113,
            ErrorCode.E0121, ErrorCode.E0122, ErrorCode.E0123, ErrorCode.E0124,
            ErrorCode.E0131, ErrorCode.E0132, ErrorCode.E0134, ErrorCode.E0141,
            ErrorCode.E0142, ErrorCode.E0151, ErrorCode.E0152, ErrorCode.E0161,
            ErrorCode.E0162, ErrorCode.E0163, ErrorCode.E0164, ErrorCode.E0165,
            ErrorCode.E0171, ErrorCode.E0172, ErrorCode.E0173, ErrorCode.E0175,
            ErrorCode.E0181, ErrorCode.E0182, ErrorCode.E0183, ErrorCode.E0191,
            ErrorCode.E0192, ErrorCode.E0201, ErrorCode.E0202, ErrorCode.E0211,
            ErrorCode.E0212, ErrorCode.E0213, ErrorCode.E0221, ErrorCode.E0222,
            ErrorCode.E0223, ErrorCode.E0231, ErrorCode.E0232, ErrorCode.E0233,
            ErrorCode.E0234, ErrorCode.E0241, ErrorCode.E0242, ErrorCode.E0243,
            ErrorCode.E0251, ErrorCode.E0252, ErrorCode.E0253, ErrorCode.E0254,
            ErrorCode.E0342, ErrorCode.E0343, ErrorCode.E0344, ErrorCode.E0471,
            ErrorCode.E0472, ErrorCode.E0473, ErrorCode.E0481, ErrorCode.E0482,
            ErrorCode.E0483, ErrorCode.E0484, ErrorCode.E0491, ErrorCode.E0903
        };
        addAll(ruleErrorCodes, codes);
        // ruleMap has exactly one key, so getAllowedErrorCodes reports error codes for E3004 only.
        ruleMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        ruleMap.put(ResponseCode.E3004, ruleErrorCodes);
    }

    static {
        triggerStates = new HashSet<ResponseCode>(1);
        // E4000 is the only code returned by getExceptionalResponseCodes.
        triggerStates.add(ResponseCode.E4000);
    }

    static {
        // This set holds 54 codes and is built separately from ruleErrorCodes, so editing one list
        // does not change the other.
        requiredItems = new HashSet<ErrorCode>(54);
        ErrorCode[] codes = new ErrorCode[] {
            ErrorCode.E0041, ErrorCode.E0042, ErrorCode.E0043, ErrorCode.E0045,
            ErrorCode.E0081, ErrorCode.E0082, ErrorCode.E0091, ErrorCode.E0092,
            ErrorCode.E0093, ErrorCode.E0101, ErrorCode.E0102, ErrorCode.E0111,
            ErrorCode.E0112, ErrorCode.E0113, ErrorCode.E0124, ErrorCode.E0131,
            ErrorCode.E0132, ErrorCode.E0134, ErrorCode.E0141, ErrorCode.E0142,
            ErrorCode.E0151, ErrorCode.E0152, ErrorCode.E0161, ErrorCode.E0162,
            ErrorCode.E0163, ErrorCode.E0164, ErrorCode.E0165, ErrorCode.E0171,
            ErrorCode.E0172, ErrorCode.E0173, ErrorCode.E0175, ErrorCode.E0181,
            ErrorCode.E0182, ErrorCode.E0183, ErrorCode.E0211, ErrorCode.E0212,
            ErrorCode.E0213, ErrorCode.E0221, ErrorCode.E0222, ErrorCode.E0223,
            ErrorCode.E0231, ErrorCode.E0232, ErrorCode.E0233, ErrorCode.E0234,
            ErrorCode.E0241, ErrorCode.E0242, ErrorCode.E0243, ErrorCode.E0251,
            ErrorCode.E0252, ErrorCode.E0253, ErrorCode.E0342, ErrorCode.E0343,
            ErrorCode.E0491, ErrorCode.E0903
        };
        addAll(requiredItems, codes);
    }

    /**
     * コンストラクタ.
     *
     * @param response レスポンスデータ
     */
    public Plus050Form(HashMap<String, Object> response) {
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
        // Item rules run only after the base class check passes. A failure there returns false
        // without reading no050 or distingId.
        if (!super.isValid()) {
            return false;
        }
        // A new validator is built per call over the static rules and this response's map. Unlike
        // FullContractForm, no userInfo or payment-means exception applies here.
        return new ResponseValidator(itemSpecs, getResponseMap()).validate();
    }

    // APIレスポンスの050番号
    public String getNo050() {
        // Reads the key that the first itemSpecs rule checks.
        return lookup("no050");
    }

    // APIレスポンスの識別ID
    public String getDistingId() {
        // Reads the key that the second itemSpecs rule checks.
        return lookup("distingId");
    }
}
