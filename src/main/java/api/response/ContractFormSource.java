package api.response;

/**
 * API でレスポンスした情報を保持するインターフェース定義.
 */
public interface ContractFormSource {

    /**
     * 契約情報の大項目の説明文を返す.
     *
     * @return 説明文
     */
    String getPrimaryText();

    /**
     * 契約情報の大項目の補足説明を返す.
     *
     * @return 説明文
     */
    String getSecondaryText();

    /**
     * 契約情報で保持している、大項目に対する値を返す.
     *
     * @return データ
     */
    Integer getNumericValue();
}
