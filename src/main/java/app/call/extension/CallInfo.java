package app.call.extension;

import java.io.Serializable;

/**
 * 電話制御用データ
 *
 */
public class CallInfo implements Serializable {

    /**
     * モード
     */
    private int mode = 0xFFFFFFFF;

    /**
     * アプリネーム。
     */
    private String appName = null;

    /**
     * 状態。
     */
    private String state = null;

    /**
     * 電話番号。
     */
    private String number = null;

    /**
     * 電話帳の登録名。
     */
    private String name = null;

    /**
     * 電話帳の登録アドレスID。
     */
    private long contactId = (long) 0xFFFFFFFF;

    /**
     * 電話帳の登録写真ID。
     */
    private long photoId = (long) 0xFFFFFFFF;

    /**
     * 通話時間。
     */
    private long duration = (long) 0xFFFFFFFF;

    /**
     * 有効無効
     */
    private boolean enabled = false;

    /**
     * モードの取得
     *
     * @return int モードを返す
     */
    public int getMode() {
        // Returns -1 until setMode is called, because the int literal 0xFFFFFFFF is -1.
        return this.mode;
    }

    /**
     * アプリネームの取得
     *
     * @return アプリネーム
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * 電話番号の取得
     *
     * @return String 電話番号を返す
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * 登録名の取得
     *
     * @return 登録名を返す
     */
    public String getName() {
        return this.name;
    }

    /**
     * 有効無効の取得
     *
     * @return 有効の場合は true
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * 有効無効の設定
     *
     * @param enabled 有効無効
     */
    public void setEnabled(final boolean enabled) {
        // Defaults to false, so a fresh object reports disabled.
        this.enabled = enabled;
    }

    /**
     * モードの設定
     *
     * @param mode モード
     */
    public void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * アプリネームの設定
     *
     * @param appName アプリネーム
     */
    public void setAppName(final String appName) {
        this.appName = appName;
    }

    /**
     * 電話帳の登録アドレスIDの設定
     *
     * @param contactId 電話帳の登録アドレスID
     */
    public void setContactId(final long contactId) {
        // The default is -1L: 0xFFFFFFFF is the int -1 and widening keeps the sign. Nothing here
        // checks the value.
        this.contactId = contactId;
    }

    /**
     * 通話時間の設定
     *
     * @param duration 通話時間
     */
    public void setDuration(final long duration) {
        // Duration also defaults to -1L, so -1 can mean either unset or an explicit -1; nothing
        // here tells them apart.
        this.duration = duration;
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
     * @param number  電話番号
     */
    public void setNumber(final String number) {
        this.number = number;
    }

    /**
     * 電話帳の登録写真IDの設定
     *
     * @param photoId 電話帳の登録写真ID
     */
    public void setPhotoId(final long photoId) {
        // Stored as given; photoId defaults to -1L like contactId.
        this.photoId = photoId;
    }

    /**
     * 状態の設定
     *
     * @param state  状態
     */
    public void setState(final String state) {
        this.state = state;
    }

    /**
     * デバッグ用文字列の生成
     *
     * @return String デバッグ用文字列データ
     */
    @Override
    public String toString() {
        // Every field is printed, unset ones as -1 or "null", for example ContactId=[-1].
        return "AppName=[" + this.appName + "],Mode=[" + this.mode + "],State=[" + this.state + "],Number=[" + this.number + "]," + "Name=[" + this.name + "],ContactId=[" + this.contactId + "],PhotoId=[" + this.photoId + "],Duration=[" + this.duration + "],";
    }
}
