package app.call.extension;

import java.io.Serializable;

/**
 * 通話履歴情報リクエストデータ
 *
 */
public class CallLogRequest implements Serializable {

    /**
     * 識別情報。
     */
    private long id = (long) 0xFFFFFFFF;

    /**
     * 検索ラベル名
     */
    private String name = null;
    /**
     * 検索文字列
     */
    private String filter = null;
    /**
     * 条件開始時間
     */
    private long from = (long) 0xFFFFFFFF;
    /**
     * 条件終了時間
     */
    private long to = (long) 0xFFFFFFFF;


    /**
     * 識別情報の設定
     *
     * @param id 識別情報
     */
    public void setId(final long id) {
        // Every field defaults to -1 or null; no setter checks its value.
        this.id = id;
    }

    /**
     * 条件開始時間の設定
     *
     * @param from 条件開始時間
     */
    public void setFrom(final long from) {
        this.from = from;
    }

    /**
     * 検索ラベル名の設定
     *
     * @param name 検索ラベル名
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * 検索文字列の設定
     *
     * @param filter 検索文字列
     */
    public void setFilter(final String filter) {
        this.filter = filter;
    }

    /**
     * 条件終了時間の設定
     *
     * @param to 条件終了時間
     */
    public void setTo(final long to) {
        // Nothing enforces from <= to; both start at -1L.
        this.to = to;
    }
}
