package app.call.extension;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 連絡先情報データクラス
 *
 */
public class Contact implements Serializable {

    /**
     * 電話帳の登録アドレスID。
     */
    private long contactId = (long) 0xFFFFFFFF;

    /**
     * 電話帳の登録名。
     */
    private String name = null;

    /**
     * 電話帳の登録写真ID。
     */
    private long photoId = (long) 0xFFFFFFFF;

    /**
     * 電話帳並び替え用。
     */
    private String sortKey = null;

    /**
     * 電話番号IDの配列。
     */
    private ArrayList<Long> phoneIds = new ArrayList<>();

    /**
     * 電話帳の登録電話番号の配列。
     */
    private ArrayList<String> numbers = new ArrayList<>();

    /**
     * 電話番号の表示名の配列。
     */
    private ArrayList<String> labels = new ArrayList<>();

    /**
     * 電話番号の表示名の追加
     *
     * @param label 電話番号の表示名
     */
    public void addLabel(final String label) {
        // The three lists grow independently; nothing keeps labels, numbers and phone IDs the same
        // length or aligned by index.
        this.labels.add(label);
    }

    /**
     * 電話帳の登録電話番号の追加
     *
     * @param number 電話帳の登録電話番号
     */
    public void addNumber(final String number) {
        // Duplicates and null are stored as given.
        this.numbers.add(number);
    }

    /**
     * 電話番号IDの追加
     *
     * @param phoneKey 電話番号ID
     */
    public void addPhoneId(final long phoneKey) {
        // Autoboxed into the Long list.
        this.phoneIds.add(phoneKey);
    }

    /**
     * 電話帳の登録アドレスIDの取得
     *
     * @return long 電話帳の登録アドレスIDを返す
     */
    public long getContactId() {
        return this.contactId;
    }

    /**
     * 電話帳の登録電話番号の配列を取得
     *
     * @return 電話帳の登録電話番号の配列を返す
     */
    public ArrayList<String> getNumbers() {
        // Returns the live list, not a copy, so changes by the caller change this contact.
        return this.numbers;
    }

    /**
     * 電話帳の登録名の取得
     *
     * @return 電話帳の登録名
     */
    public String getName() {
        return this.name;
    }

    /**
     * 電話帳の登録写真IDの取得
     *
     * @return long 電話帳の登録写真IDを返す
     */
    public long getPhotoId() {
        return this.photoId;
    }

    /**
     * 電話帳の登録アドレスIDの設定
     *
     * @param contactId 電話帳の登録アドレスID
     */
    public void setContactId(final long contactId) {
        // The contactId default is -1L because 0xFFFFFFFF is the int -1 before widening.
        this.contactId = contactId;
    }

    /**
     * 電話帳の登録名の設定
     *
     * @param name 電話帳の登録名
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * 電話帳の登録写真IDの設定
     *
     * @param photoId 電話帳の登録写真ID
     */
    public void setPhotoId(final long photoId) {
        this.photoId = photoId;
    }

    /**
     * 連絡先情報の電話帳並び替え用の設定
     *
     * @param sortKey 連絡先情報の電話帳並び替え用
     */
    public void setSortKey(final String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * デバッグ用文字列の生成
     *
     * @return String デバッグ用文字列データ
     */
    @Override
    public String toString() {
        // The lists print through ArrayList.toString, for example ListNumber=[[123, 456]], or [[]]
        // when empty.
        return "ContactId=[" + this.contactId + "],Name=[" + this.name + "],PhotoId=[" + this.photoId + "],SortKey=[" + this.sortKey + "],ListPhoneId=[" + this.phoneIds + "],ListNumber=[" + this.numbers + "],ListLabel=[" + this.labels + "],";
    }
}
