package app.call.extension;

import java.io.Serializable;

/**
 * 通話履歴情報データ
 *
 */
public class CallLogEntry implements Serializable {

    /**
     * 識別情報。
     */
    private long id = (long) 0xFFFFFFFF;

    /**
     * 通話履歴の種別。
     */
    private int type = 0xFFFFFFFF;

    /**
     * 電話番号。
     */
    private String number = null;

    /**
     * 発着信日時。
     */
    private String date = null;

    /**
     * 登録名。
     */
    private String name = null;

    /**
     * 電話番号ID。
     */
    private long phoneKey = (long) 0xFFFFFFFF;

    /**
     * 登録名の取得
     *
     * @return String 登録名を返す
     */
    public String getName() {
        // May be null; the field starts null and setName stores null as given.
        return name;
    }

    /**
     * 電話番号の取得
     *
     * @return String 電話番号が返される
     */
    public String getNumber() {
        return number;
    }

    /**
     * 電話番号IDの取得
     *
     * @return long 電話番号ID。
     */
    public long getPhoneId() {
        // Reads phoneKey; it is -1 until setPhoneId is called, because 0xFFFFFFFF is the int -1
        // and casting gives -1L, not 4294967295.
        return phoneKey;
    }

    /**
     * 発着信日時の設定
     *
     * @param date 発着信日時
     */
    public void setDate(final String date) {
        this.date = date;
    }

    /**
     * 識別情報の設定
     *
     * @param id 識別情報
     */
    public void setId(final long id) {
        // No check is made; any long, including the -1 default, is accepted.
        this.id = id;
    }

    /**
     * 登録名の設定
     *
     * @param name 登録名
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * 電話番号の設定
     *
     * @param number 電話番号
     */
    public void setNumber(final String number) {
        this.number = number;
    }

    /**
     * 電話番号IDの設定
     *
     * @param phoneKey 電話番号ID。
     */
    public void setPhoneId(final long phoneKey) {
        this.phoneKey = phoneKey;
    }

    /**
     * 発着信種別の設定
     *
     * @param type 種別
     */
    public void setType(final int type) {
        // The type field defaults to -1, since 0xFFFFFFFF as an int literal is -1.
        this.type = type;
    }

    /**
     * デバッグ用文字列の生成
     *
     * @return String デバッグ用文字列データ
     */
    @Override
    public String toString() {
        // Null fields print as "null", for example Number=[null].
        return "Id=[" + this.id + "],Type=[" + this.type + "],Number=[" + this.number + "],Date=[" + this.date + "]," +
                "Name=[" + this.name + "],PhoneId=[" + this.phoneKey + "],";
    }
}
