package api.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * API レスポンスのデータを保持するクラス.
 * このデータ構造のみバリデーション機能は用意していない.
 */
public class MapBackedContractForm extends AbstractContractForm {

    /** 契約情報. */
    private HashMap<String, String> values;

    /**
     * コンストラクタ.
     *
     * @param values 契約情報
     */
    public MapBackedContractForm(HashMap<String, String> values) {
        // The base class receives no response map. Every read goes through lookup, which reads
        // from values. A null values map makes lookup throw NullPointerException.
        super(null);
        this.values = values;
    }

    /**
     * パラメータに対するバリデーション.
     * この構造のバリデーションは提供しない.
     *
     * @return 今回は null を返す。
     */
    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        // All validation hooks in this class return null because it carries no validation tables.
        return null;
    }

    /**
     * エラーコードに対応した入力エラーチェック
     *
     * @return 今回は null を返す。.
     */
    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return null;
    }

    /**
     * 入力エラーチェック
     *
     * @return 今回は null を返す。.
     */
    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return null;
    }

    /**
     * @param name
     *            key
     * @return value associated with key as Integer
     */
    @Override
    public Integer getIntValue(String name) {
        // A missing key or non-numeric text makes Integer.parseInt throw NumberFormatException
        // rather than return null.
        return Integer.parseInt(lookup(name));
    }


    /**
     * APIレスポンスの対応しているレスポンスの全コードが格納されています
     *
     * @return 入力エラーチェック（今回はnull）
     */
    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return null;
    }

    /**
     * 契約情報から指定のキーに対応するデータを取得.
     *
     * @param name キー
     *
     * @return データ
     */
    @Override
    public String lookup(String name) {
        return values.get(name);
    }
}
