/*
 * Wraps a contract lookup response held as a map and decides whether it is acceptable. isValid
 * first defers to the base class check, then accepts a successful response that has no userInfo
 * without further checks, then runs ResponseValidator over itemSpecs, and finally ties skyNNo to
 * the payment means. Multi-valued items such as optServCd, contractUm, campCd and campNm may be
 * stored either as one String or as a List of String, so the count and index accessors branch on
 * that shape. The static code sets are shared by every instance and are reported to the base class
 * through the overridden getters. itemSpecs is likewise one static list, which updateContactName
 * rewrites for all instances.
 */
package api.response;

import app.http.BaseHttpClient;
import api.request.OssHttpException;
import app.settings.CharTypeLookup.CharType;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API レスポンスの契約情報を保持するクラス.
 */
public class FullContractForm extends AbstractContractForm {

    /** バリデーション有効状態. */
    private static Set<ResponseCode> validStates = new HashSet<ResponseCode>(31);

    static {
        // The array holds 31 codes, matching the initial capacity of validStates, and they are
        // added once when the class loads.
        ResponseCode[] codes = new ResponseCode[] {
            ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
            ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013,
            ResponseCode.E1012, ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022,
            ResponseCode.E1023, ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033,
            ResponseCode.E1101, ResponseCode.E1102, ResponseCode.E2001,
            ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
            ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
            ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
            ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
        };
        addAll(validStates, codes);
    }

    /** 許容エラーコード. */
    private static Map<ResponseCode, Set<ErrorCode>> ruleMap = null;

    /** 例外扱いとするレスポンスコード. */
    private static Set<ResponseCode> triggerStates = new HashSet<ResponseCode>(9);

    static {
        // These nine codes are what getExceptionalResponseCodes reports, and each of them is also
        // listed in validStates.
        ResponseCode[] codes = new ResponseCode[] {
            ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
            ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033,
            ResponseCode.E1101, ResponseCode.E1102, ResponseCode.E2001
        };
        addAll(triggerStates, codes);
    }

    /**
     * 例外扱いとしたエラーコード.
     */
    private static Set<ErrorCode> requiredItems;

    /**
     * バリデーション対応とするデータ仕様.
     */
    protected static List<ValidationRule> itemSpecs = new ArrayList<ValidationRule>();

    static {
        // Rules keep insertion order and are matched by item name in replaceItem, so each name
        // should appear once. A trailing String array passes fixed candidate values to the rule,
        // such as 01 and 02 for chargPlan.
        itemSpecs.add(new ValidationRule("userDv", true, false, 1, 1, CharType.HANKAKU_NUM,
            new String[] { "1" }));
        itemSpecs.add(new ValidationRule("chargPlan", true, false, 2, 2, CharType.HANKAKU_NUM,
            new String[] { "01", "02" }));
        itemSpecs.add(new ValidationRule("optServNm", true, false, 1, 1, CharType.HANKAKU_NUM));
        // optServCd and contractUm get one rule each, even though the response may carry them as a
        // List. The accessors below handle both shapes.
        itemSpecs.add(new ValidationRule("optServCd", false, false, 1, 1, CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("contractUm", false, false, 1, 1, CharType.HANKAKU_NUM,
            new String[] { "0", "1" }));
        itemSpecs.add(new ValidationRule("campCdNm", true, false, 1, 1, CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("campNm", false, false, 1, 50, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("campCd", false, false, 4, 4,
            CharType.HANKAKU_ALPHA_NUM));
        itemSpecs.add(new ValidationRule("no050", true, false, 11, 11, CharType.TEL_NO_050));
        itemSpecs.add(new ValidationRule("kanjSei", true, false, 1, 19, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("kanjMei", true, false, 1, 19, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("kanaSei", true, false, 1, 17, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("kanaMei", true, false, 1, 17, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("postNm", true, false, 7, 7, CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("adCd", true, false, 11, 11, CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("address", true, false, 1, 46, CharType.ZENKAKU));
        // banchi and tatenm pass true as the third argument and 0 as the fourth, unlike the name
        // and address rules above them.
        itemSpecs.add(new ValidationRule("banchi", true, true, 0, 14, CharType.ZENKAKU));
        itemSpecs.add(new ValidationRule("tatenm", true, true, 0, 20, CharType.ZENKAKU));
        // This is the contactNm rule that updateContactName swaps for a copy whose fourth argument
        // is 10 instead of 11.
        itemSpecs.add(new ValidationRule("contactNm", true, false, 11, 11, CharType.TEL_NO));
        itemSpecs.add(new ValidationRule("mailAd", true, false, 1, 255, CharType.MAIL_ADDR));
        itemSpecs.add(new ValidationRule("reqNoticeMail", true, false, 1, 1,
            CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("payMeans", true, false, 2, 2, CharType.HANKAKU_NUM,
            new String[] { "01", "02", "03", "99" }));
        itemSpecs.add(new ValidationRule("agentCd", true, true, 8, 8, CharType.HANKAKU_ALPHA_NUM));
        itemSpecs.add(new ValidationRule("rDistingId", true, false, 9, 9, CharType.HANKAKU_NUM));
        itemSpecs.add(new ValidationRule("chargReferID", true, false, 16, 16,
            CharType.HANKAKU_ALPHA_NUM));
        itemSpecs.add(new ValidationRule("demdBaseYM", true, false, 6, 6, CharType.HANKAKU_NUM));
        // Apart from this rule, isValid separately requires skyNNo to be non-empty when payMeans
        // is 02 and empty for any other payMeans.
        itemSpecs.add(new ValidationRule("skyNNo", true, true, 10, 10, CharType.HANKAKU_ALPHA_NUM));
    }

    /**
     * コンストラクタ.
     *
     * @param response レスポンスデータ
     */
    public FullContractForm(HashMap<String, Object> response) {
        super(response);
    }

    /**
     * バリデーションルールを置換する.
     *
     * @param rule ルール
     */
    private void replaceItem(ValidationRule rule) {
        // Walks the shared static list by position. The first rule whose name equals the new
        // rule's name is overwritten in place and the loop stops; if no name matches, the list is
        // left unchanged. Because itemSpecs is static, the replacement affects validation in every
        // instance from then on.
        Iterator<ValidationRule> rules = itemSpecs.iterator();
        int pos = 0;
        while (rules.hasNext()) {
            ValidationRule vrule = rules.next();
            if (vrule.getName().equals(rule.getName())) {
                itemSpecs.set(pos, rule);
                break;
            }
            ++pos;
        }
    }

    /**
     * @param index
     *            index in option service data array
     * @return constant value of option service type
     */
    @Override
    public InternationalCallOption getOptionServiceType(int index) {
        // With exactly one option service, the code is stored as a single value, so index 0 reads
        // it through getIntValue. Otherwise optServCd is read as a List of String and the element
        // at index is parsed. For example, optServNm 2 with optServCd 1 and 3 gives 3 at index 1,
        // which toOptionType maps to INVALID.
        if (index == 0 && getOptionServiceName() == 1) {
            return toOptionType(getIntValue("optServCd"));
        } else {
            return toOptionType(Integer.valueOf(((List<String>)
                getResponseMap().get("optServCd")).get(index)));
        }
    }

    /**
     * 契約情報にユーザ情報が含まれているかを確認.
     *
     * @return 契約情報にユーザ情報が含まれていれば true、そうでなければ false
     *
     */
    public boolean hasUserInfo() {
        // Only the presence of the userInfo key counts, not its content. isValid relies on this to
        // decide whether to skip the item checks.
        return lookup("userInfo") != null;
    }

    /**
     * APIレスポンスの請求基準月をGregorianCalendarタイプで取得.
     * demdBaseYMがはじめから"000000"だった場合、nullを返す.
     */
    public GregorianCalendar getBillBaseMonth() throws OssHttpException {
        // A value of six zeros means there is no billing month, and null is returned before any
        // parsing.
        String yyyyMM = lookup("demdBaseYM");
        if ("000000".equals(yyyyMM)) {
            return null;
        }
        Date demdBaseYM;
        // The formatter is created per call, which keeps it out of shared state, since
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        try {
            demdBaseYM = format.parse(yyyyMM);
        } catch (ParseException e) {
            // A value that fails to parse is reported as CRITICAL_ERROR, with the raw text
            // included in the message.
            throw new OssHttpException(BaseHttpClient.ResultCode.CRITICAL_ERROR,
                "Failed to parse bill base month(" + yyyyMM + ").", e);
        }
        GregorianCalendar date = new GregorianCalendar();
        // clear() resets every field and setTime then fixes the instant. The calendar ends up at
        // midnight on the first day of the parsed month in the default time zone.
        date.clear();
        date.setTime(demdBaseYM);
        return date;
    }

    /**
     * APIレスポンスの課金参照IDを取得.
     *
     * @return 課金参照ID
     */
    public String getChargeReferId() {
        return lookup("chargReferID");
    }

    /**
     * APIレスポンスのキャンペーンコード数を取得.
     *
     * @return キャンペーンコード数
     */
    public Integer getCampCdName() {
        return getIntValue("campCdNm");
    }

    /**
     * キャンペーンコードの数を取得.
     *
     * @return キャンペーンコードの数
     */
    public int getCampCdCount() {
        // campCd arrives as a String for one code and as a List for several. So null gives 0, a
        // String gives 1 and a List gives its size; for example, two campaign codes give 2.
        Object value = getResponseMap().get("campCd");
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return 1;
        } else {
            return ((List<String>) value).size();
        }
    }

    /**
     * キャンペーンコード名称の数を取得.
     *
     * @return キャンペーンコード名称の数
     */
    public int getCampNmCount() {
        // Same String-or-List rule as getCampCdCount, applied to campNm.
        Object value = getResponseMap().get("campNm");
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return 1;
        } else {
            return ((List<String>) value).size();
        }
    }

    /**
     * オプションサービスコードの数を取得.
     *
     * @return オプションサービスコードの数
     */
    public int getOptServCdCount() {
        // Same String-or-List rule, applied to optServCd. It can be compared with
        // getOptionServiceName before indexing into the list.
        Object value = getResponseMap().get("optServCd");
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return 1;
        } else {
            return ((List<String>) value).size();
        }
    }

    /**
     * オプションサービス個別契約有無の数を取得.
     *
     * @return オプションサービス個別契約有無の数
     */
    public int getContractUmCount() {
        // Same String-or-List rule, applied to contractUm.
        Object value = getResponseMap().get("contractUm");
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return 1;
        } else {
            return ((List<String>) value).size();
        }
    }

    /**
     * エラーコードに対応した入力項目のエラー内容.
     */
    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        return ruleMap;
    }

    /**
     * APIレスポンスの skyNNo を取得.
     * 決済手段が "02" の場合に必須となる.
     */
    public String getSkyNNo() {
        return lookup("skyNNo");
    }

    /**
     * @param index
     *            index in option service data array
     * @return value of {@code contractUm} constant value of option service
     *         type
     */
    public int getContractUm(int index) {
        // Follows the same single-value versus List rule as getOptionServiceType, but returns the
        // raw contractUm number at the given index instead of an enum.
        if (index == 0 && getOptionServiceName() == 1) {
            return getIntValue("contractUm");
        } else {
            return Integer.valueOf(((List<String>)
                getResponseMap().get("contractUm")).get(index));
        }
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
     * 連絡用電話番号のチェック条件を変更.
     */
    public void updateContactName() {
        // Rebuilds the contactNm rule with the fourth argument lowered from 11 to 10 and swaps it
        // in through replaceItem. The change is made on the static list, so it lasts for every
        // later instance.
        replaceItem(new ValidationRule("contactNm", true, false, 10, 11, CharType.TEL_NO));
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
     * レスポンスコードが N0000 かつ {@link #hasUserInfo()} の戻り値が false の場合、
     * 他のチェックルールを無視する
     *
     * @return バリデーション結果
     */
    @Override
    public boolean isValid() {
        // The base class check runs first, so a response rejected there never reaches the item
        // rules.
        if (!super.isValid()) {
            return false;
        }
        // A successful N0000 response without a userInfo key is accepted here, skipping both the
        // item rules and the skyNNo check below.
        if (getResponseCode() == ResponseCode.N0000 && !hasUserInfo()) {
            return true;
        }
        // A new validator is built per call over the shared rules and this response's map.
        boolean isValid = new ResponseValidator(itemSpecs, getResponseMap()).validate();
        if (isValid) {
            // skyNNo must be non-empty when payMeans is 02, and null or empty for any other
            // payMeans. For example, payMeans 01 with a skyNNo present makes the response invalid
            // even if every item rule passed.
            if ("02".equals(getPayMeans())) {
                isValid = (getSkyNNo() == null || getSkyNNo().length() == 0) ? false : true;
            } else {
                isValid = (getSkyNNo() == null || getSkyNNo().length() == 0) ? true : false;
            }
        }
        return isValid;
    }
}
