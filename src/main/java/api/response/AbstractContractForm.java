package api.response;

import java.util.HashMap;

/**
 * APIレスポンスの契約情報に関する抽象クラス.
 */
public abstract class AbstractContractForm extends BasicOssHttpResponse {

    /**
     * オプションサービスの種別.
     */
    public static enum InternationalCallOption {
        /** 国際電話無効化. */
        DISABLE_INTERNATIONAL_CALL(1),
        /** サービス規定外. */
        INVALID(-1);

        /**
         * コード値.
         */
        private int code;

        /**
         * コンストラクタ.
         *
         * @param code コード値
         */
        private InternationalCallOption(int code) {
            // Each constant keeps a fixed code. Any unrecognised incoming code becomes INVALID, so
            // getCode() on the result returns -1 and not the code that was received.
            this.code = code;
        }

        /**
         * コード値の取得.
         *
         * @return コード値
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * コンストラクタ.
     *
     * @param response レスポンスデータ
     */
    public AbstractContractForm(HashMap<String, Object> response) {
        super(response);
    }

    /**
     * APIレスポンスのカード有効期限を取得.
     *
     * @return カード有効期限
     */
    public String getCreditExpiry() {
        return lookup("creditEx");
    }

    /**
     * APIレスポンスのカード名義を取得.
     *
     * @return カード名義
     */
    public String getCreditHolderName() {
        return lookup("creditNm");
    }

    /**
     * APIレスポンスの契約者氏名(カナ・名)を取得.
     *
     * @return 契約者氏名(カナ・名)
     */
    public String getKanaGivenName() {
        return lookup("kanaMei");
    }

    /**
     * APIレスポンスの契約者氏名(カナ・姓)を取得.
     *
     * @return 契約者氏名(カナ・姓)
     */
    public String getKanaFamilyName() {
        return lookup("kanaSei");
    }

    /**
     * APIレスポンスの契約者氏名(全角・名)を取得.
     *
     * @return 契約者氏名(全角・名)
     */
    public String getGivenName() {
        return lookup("kanjMei");
    }

    /**
     * APIレスポンスの契約者氏名(全角・姓)を取得.
     *
     * @return 契約者氏名(全角・姓)
     */
    public String getFamilyName() {
        return lookup("kanjSei");
    }

    /**
     * APIレスポンスの連絡用メールアドレスを取得.
     *
     * @return 連絡用メールアドレス
     */
    public String getMailAddress() {
        return lookup("mailAd");
    }

    /**
     * APIレスポンスのオプションサービス数を取得.
     *
     * @return オプションサービス数
     */
    public Integer getOptionServiceName() {
        // The key is optServNm, but the value is the number of option services, read as an
        // integer.
        return getIntValue("optServNm");
    }

    /**
     * APIレスポンスのオプションサービス種別を取得.
     *
     * @param idx データ格納インデックス
     * @return オプションサービスコード値
     */
    public InternationalCallOption getOptionServiceType(int idx) {
        // The key is built from the index: idx 2 reads "optServCd2". FullContractForm overrides
        // this because it stores the codes under the single key optServCd.
        return toOptionType(getIntValue("optServCd" + String.valueOf(idx)));
    }

    /**
     * オプションサービスコードに応じたオブジェクトへ変換.
     *
     * @param target オプションサービスコード
     * @return オブジェクト
     */
    protected InternationalCallOption toOptionType(int target) {
        // Only code 1 is recognised. Zero, negative numbers and every other value map to INVALID,
        // and the incoming number is not kept.
        InternationalCallOption type;
        switch (target) {
        case 1:
            type = InternationalCallOption.DISABLE_INTERNATIONAL_CALL;
            break;
        default:
            type = InternationalCallOption.INVALID;
            break;
        }
        return type;
    }

    /**
     * APIレスポンスの050パスワードを取得.
     *
     * @return 050パスワード
     */
    public String getPassword050() {
        return lookup("pw050");
    }

    /**
     * APIレスポンスの決済手段を取得.
     *
     * @return 決済手段
     */
    public String getPayMeans() {
        return lookup("payMeans");
    }

    /**
     * APIレスポンスのセキュリティーコードを取得.
     *
     * @return セキュリティーコード
     */
    public String getSecurityCode() {
        return lookup("secuCd");
    }

    /**
     * APIレスポンスの連絡先電話番号を取得.
     *
     * @return 連絡先電話番号
     */
    public String getContactName() {
        return lookup("contactNm");
    }

    /**
     * APIレスポンスの郵便番号を取得.
     *
     * @return 郵便番号
     */
    public String getPostName() {
        return lookup("postNm");
    }

    /**
     * APIレスポンスの国際電話無効化フラグを取得.
     * 値が "false" 以外(未設定を含む)の場合は true を返す.
     *
     * @return 国際電話無効化フラグ
     */
    public boolean isInternationalCallDisabled() {
        // The match is exact and case-sensitive, so "FALSE", "False" or " false" also count as
        // disabled.
        return !"false".equals(lookup("disableInternationalCall"));
    }

    /**
     * APIレスポンスの住所を設定.
     *
     * @param value 住所
     */
    public void setAddress(String value) {
        // Each setter writes the same key its matching getter reads. For example, setBuildingName
        // and getBuildingName both use "tatenm".
        put("address", value);
    }

    /**
     * APIレスポンスの住所コードを設定.
     *
     * @param value 住所コード
     */
    public void setAdCode(String value) {
        put("adCd", value);
    }

    /**
     * APIレスポンスの番地を設定.
     *
     * @param value 番地
     */
    public void setBanchi(String value) {
        put("banchi", value);
    }

    /**
     * APIレスポンスの建物名称を設定.
     *
     * @param value 建物名称
     */
    public void setBuildingName(String value) {
        put("tatenm", value);
    }

    /**
     * APIリクエストの連絡用メールアドレスを設定.
     *
     * @param value 連絡用メールアドレス
     */
    public void setMailAddress(String value) {
        put("mailAd", value);
    }

    /**
     * APIリクエストの決済手段を設定.
     *
     * @param value 決済手段
     */
    public void setPayMeans(String value) {
        put("payMeans", value);
    }

    /**
     * APIレスポンスの連絡先電話番号の設定.
     *
     * @param value 連絡先電話番号
     */
    public void setContactName(String value) {
        put("contactNm", value);
    }

    /**
     * APIレスポンスの郵便番号の設定.
     *
     * @param value 郵便番号
     */
    public void setPostName(String value) {
        put("postNm", value);
    }

    /**
     * APIレスポンスの050番号を取得.
     *
     * @return 050番号
     */
    public String get050Number() {
        return lookup("no050");
    }

    /**
     * APIレスポンスの住所を取得.
     *
     * @return 住所
     */
    public String getAddress() {
        return lookup("address");
    }

    /**
     * APIレスポンスの住所コードを取得.
     *
     * @return 住所コード
     */
    public String getAdCode() {
        return lookup("adCd");
    }

    /**
     * APIレスポンスの番地を取得.
     *
     * @return 番地
     */
    public String getBanchi() {
        return lookup("banchi");
    }

    /**
     * APIレスポンスの建物名称を取得.
     *
     * @return 建物名称
     */
    public String getBuildingName() {
        return lookup("tatenm");
    }

}
