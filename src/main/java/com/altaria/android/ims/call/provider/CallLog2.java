/*
 * Exposes the call_logs URIs and MIME types from AppDataContract under shorter names, and defines
 * CallRecord, an in-memory call entry, and CallType, the call-direction codes it uses. A
 * CallRecord times a call with SystemClock.elapsedRealtime: startTimer, setDate or setDuration(0)
 * sets the start mark, and markDurationEnd turns the time since that mark into a duration in
 * milliseconds. CallType reuses the three Android call-log type values and adds CALLBACK_CALL.
 * isInbound counts CALLBACK_CALL as an inbound call, and toString prints it through typeName.
 */
package com.altaria.android.ims.call.provider;

import android.net.Uri;
import android.os.SystemClock;

/**
 * 呼び出しログを扱うためのヘルパクラス。
 */
public class CallLog2 {

    /**
     * 通話ログ一覧を取得するURI
     */
    public static final Uri CALL_LOG_URI = AppDataContract.CallLogs.CONTENT_URI;
    /**
     * Alias of CALL_LOG_URI; both hold the same Uri object as
     * AppDataContract.CallLogs.CONTENT_URI.
     */
    public static final Uri CONTENT_URI = CALL_LOG_URI;
    /**
     * 通話ログを電話番号でフィルタリングするためのURI
     */
    public static final Uri CALL_LOG_FILTER_URI = AppDataContract.CallLogs.FILTER_URI;
    /**
     * 通話ログを複数件取得するためのコンテントタイプ
     */
    public static final String CALL_LOG_TYPE = AppDataContract.CallLogs.CONTENT_TYPE;
    /**
     * 通話ログを1件取得するためのコンテントタイプ
     */
    public static final String CALL_LOG_ITEM_TYPE = AppDataContract.CallLogs.CONTENT_ITEM_TYPE;

    /** 通話1件分の記録。 */
    public static class CallRecord {
        /**
         * The elapsedRealtime reading, in milliseconds, taken as the call's start. It is set only
         * by setDate, startTimer and setDuration(0), and read only by markDurationEnd. Being
         * monotonic, it is unaffected by wall-clock changes, unlike date.
         */
        private long startElapsedTime;
        private String number;
        private long date;
        private long duration;
        private long id;
        private int type;
        private long phoneId;
        private boolean isNew;
        /**
         * Starts at -1 in the type-only constructor and in the shorter full-constructor call. No
         * setter exists, so the value is fixed once the record is built.
         */
        private int responderResolved;

        private String cachedName;
        private String cachedNumberLabel;
        private int cachedNumberType;
        //発信ID
        private String callIdentifier;
        //着信詳細種別
        private String incomingCallType;

        // コールバック区別
        private int callDivision;
        //表示会社名
        private String displayCompanyName;
        //コールID
        private String callId;
        /**
         * Read by getResponder and set only through the full constructor.
         */
        private String responder;
        private int badNetworkDetectionTime;

        /**
         * 通話記録を作成する
         * @param id ID
         * @param type 発着信種別
         * @param number 電話番号
         * @param date 発着信時刻
         * @param duration 通話時間(ミリ秒)
         * @param isNew 未読の場合はtrue、既読の場合はfalse
         * @param cachedName 名前
         * @param cachedNumberLabel 電話番号のラベル。例: "勤務先"、"自宅" 等
         * @param cachedNumberType 電話番号の種別
         * @param phoneId 通知を行った回線のID
         */
        public CallRecord(long id, int type, String number, long date, long duration,
                          boolean isNew, String cachedName, String cachedNumberLabel, int cachedNumberType, long phoneId) {
            // The remaining fields get neutral values: callDivision 0, displayCompanyName, callId,
            // incomingCallType, callIdentifier and responder as empty strings, responderResolved
            // -1 and badNetworkDetectionTime 0.
            this(id, type, number, date, duration, isNew, cachedName, cachedNumberLabel, cachedNumberType, phoneId, 0,"","","","",-1,"",0);
        }

        /**
         * 全項目を指定して通話記録を作成する
         */
        public CallRecord(long id, int type, String number, long date, long duration,
                          boolean isNew, String cachedName, String cachedNumberLabel,
                          int cachedNumberType, long phoneId,
                          int callDivision, String displayCompanyName, String callId,
                          String incomingCallType, String callIdentifier,
                          int responderResolved, String responder,
                          int badNetworkDetectionTime
        ) {
            // Every argument is stored as given, so null strings stay null. startElapsedTime stays
            // 0 until a timing method runs.
            this.id = id;
            this.type = type;
            this.number = number;
            this.date = date;
            this.duration = duration;
            this.isNew = isNew;
            this.cachedName = cachedName;
            this.cachedNumberLabel = cachedNumberLabel;
            this.cachedNumberType = cachedNumberType;
            this.phoneId = phoneId;
            this.callDivision = callDivision;
            this.displayCompanyName = displayCompanyName;
            this.callId = callId;
            this.incomingCallType = incomingCallType;
            this.callIdentifier = callIdentifier;
            this.responderResolved = responderResolved;
            this.responder = responder;
            this.badNetworkDetectionTime = badNetworkDetectionTime;
        }

        /**
         * インスタンスを作成する。
         * @param type 発着信種別。定数はCallTypeの定数を使用すること
         */
        public CallRecord(int type) {
            // Besides the explicit type, the record is marked new and gets responderResolved -1
            // and id -1. No call_logs row can have id -1, since AUTOINCREMENT ids start at 1. All
            // other fields keep Java defaults: null strings and zero numbers.
            isNew = true;
            responderResolved = -1;
            id = -1;
            this.type = type;
        }

        /**
         * 内部時間(ミリ秒)を元に通話時間を設定する
         */
        public void markDurationEnd() {
            // Duration is now minus the start mark. For example, startTimer at elapsedRealtime
            // 50,000 and this call at 125,500 give 75,500 ms. Calling it again measures from the
            // same start mark.
            duration = SystemClock.elapsedRealtime() - startElapsedTime;
        }

        // ==============================================
        // Getter
        // ==============================================


        /**
         * キャッシュ名を取得する
         */
        public String getCachedName() {
            return cachedName;
        }

        /**
         * 相手の電話番号の種別を示すラベルを取得する
         * @return ラベル
         */
        public String getCachedNumberLabel() {
            return cachedNumberLabel;
        }

        /**
         * 相手の電話番号の種別を取得する
         * @return 電話番号の種別
         */
        public int getCachedNumberType() {
            return cachedNumberType;
        }

        /**
         * 発信ID取得
         * @return 発信ID
         */
        public String getCallIdentifier() {
            return callIdentifier;
        }

        /**
         * 発着信ログに記録された時刻を取得する
         * @return 時刻
         */
        public long getDate() {
            return date;
        }

        /**
         * 通話時間を取得する(ミリ秒)
         * @return 通話時間
         */
        public long getDuration() {
            return duration;
        }

        /**
         * 通話記録のIDを取得する
         * @return ID
         */
        public long getId() {
            return id;
        }

        /**
         * 相手の電話番号を取得する
         * @return 電話番号
         */
        public String getNumber() {
            return number;
        }

        /**
         * 発着信したときの回線のIDを取得する
         * @return 回線ID
         */
        public long getPhoneId() {
            return phoneId;
        }

        /**
         * リダイレクト先を取得する
         * @return リダイレクト先
         */
        public String getResponder() {
            return responder;
        }

        /**
         * responderResolved を取得する
         * @return responderResolved
         */
        public int getResponderResolved() {
            return responderResolved;
        }

        /**
         * 発着信種別を取得する
         * @return 発着信種別
         */
        public int getType() {
            return type;
        }

        /**
         * 着信種別(詳細)を取得する
         *
         * @return 着信種別（詳細）
         */
        public String getIncomingCallType() { return incomingCallType; }

        /**
         * 着信側の通話であるかを判定する（着信・不在着信・コールバック）
         * @return 着信側の場合はtrue
         */
        public boolean isInbound() {
            // A callback is grouped with incoming and missed calls. Any code outside the four
            // CallType values is neither inbound nor outgoing.
            return type == CallLog2.CallType.INCOMING_TYPE
                || type == CallLog2.CallType.MISSED_TYPE
                || type == CallLog2.CallType.CALLBACK_CALL;
        }

        /**
         * 新着状態を取得する。
         * @return 新着状態。未読の場合はtrue、既読の場合はfalse。
         */
        public boolean isNew() {
            return isNew;
        }

        /**
         * 発信であるかを判定する
         * @return 発信の場合はtrue
         */
        public boolean isOutgoing() {
            return type == CallLog2.CallType.OUTGOING_TYPE;
        }

        /**
         * キャッシュ名を設定する
         * @param cachedName キャッシュ名
         */
        public void setCachedName(String cachedName) {
            this.cachedName = cachedName;
        }

        /**
         * 相手の電話番号の種別を示す文字列を設定する
         * @param cachedNumberLabel ラベル
         */
        public void setCachedNumberLabel(String cachedNumberLabel) {
            this.cachedNumberLabel = cachedNumberLabel;
        }

        /**
         * 相手の電話番号の種別を示す定数を設定する
         * @param cachedNumberType 電話番号の種別
         */
        public void setCachedNumberType(int cachedNumberType) {
            this.cachedNumberType = cachedNumberType;
        }

        /**
         * 発信ID設定
         * @param callIdentifier 発信ID
         */
        public void setCallIdentifier(String callIdentifier) {
            this.callIdentifier = callIdentifier;
        }

        /**
         * このインスタンスが保持する各種パラメータをString型に変換して出力する
         */
        public String toString() {

            // Every field except startElapsedTime is printed as name=[value]. type goes through
            // CallType.typeName, so an unlisted code prints <UNKNOWN> instead of its number.
            StringBuffer sb = new StringBuffer();

            sb.append("id=[" + this.id + "], ");
            sb.append("type=[" + CallLog2.CallType.typeName(this.type) + "], ");
            sb.append("number=[" + this.number + "], ");
            sb.append("date=[" + this.date + "], ");
            sb.append("duration=[" + this.duration + "], ");
            sb.append("isNew=[" + this.isNew + "], ");
            sb.append("cachedName=[" + this.cachedName + "], ");
            sb.append("cachedNumberLabel=[" + this.cachedNumberLabel + "], ");
            sb.append("cachedNumberType=[" + this.cachedNumberType + "], ");
            sb.append("phoneId=[" + this.phoneId + "], ");
            sb.append("callDivision=[" + this.callDivision + "], ");
            sb.append("displayCompanyName=[" + this.displayCompanyName + "], ");
            sb.append("callId=[" + this.callId + "], ");
            sb.append("incomingCallType=[" + this.incomingCallType + "], ");
            sb.append("callDivision=[" + this.callDivision + "], ");
            sb.append("callIdentifier=[" + this.callIdentifier + "], ");
            sb.append("responderResolved=[" + this.responderResolved + "], ");
            sb.append("responder=[" + this.responder + "], ");
            sb.append("badNetworkDetectionTime=[" + this.badNetworkDetectionTime + "]");
            return sb.toString();
        }

        // ==============================================
        // Setter
        // ==============================================

        /**
         * 発着信ログに時刻を設定する。
         * 通話開始時刻を現在時刻の1秒前に設定する。
         */
        public void setDate(long date) {
            this.date = date;
            // Besides storing the wall-clock date, this back-dates the start mark by 1000 ms, so a
            // markDurationEnd right after gives about 1,000 ms rather than 0. For example,
            // elapsedRealtime 200,000 sets the mark to 199,000.
            this.startElapsedTime = SystemClock.elapsedRealtime() - 1000;
        }

        /**
         * タイマーをスタートする。内部時間を現在時刻に設定し、通話時間は0に設定されます。
         */
        public void startTimer() {
            // Resets both the mark and the duration, so a later markDurationEnd measures from this
            // call only.
            startElapsedTime = SystemClock.elapsedRealtime();
            duration = 0;
        }

        /**
         * 通話時間を設定する(ミリ秒)<br>
         * 通話時間が 0の場合は、通話開始時刻を現在時刻の1秒前に設定する。
         * @param duration 通話時間
         */
        public void setDuration(long duration) {
            // Only zero moves the start mark, back by 1000 ms, so timing restarts as if the call
            // began a second ago. Any other value, including a negative one, is stored with the
            // mark untouched.
            if (duration == 0) {
                this.startElapsedTime = SystemClock.elapsedRealtime() - 1000;
            }
            this.duration = duration;
        }

        /**
         * 着信種別(詳細)を設定する
         * @param type 着信種別(詳細)
         */
        public void setIncomingCallType(String type) {
            // Only stored here. isInbound and isOutgoing decide direction from type, not from this
            // value.
            incomingCallType = type;
        }

        /**
         * 通話記録のIDを設定する
         * @param id ID
         */
        public void setId(long id) {
            this.id = id;
        }

        /**
         * 相手の電話番号を設定する
         * @param number 電話番号
         */
        public void setNumber(String number) {
            this.number = number;
        }

        /**
         * 回線IDを設定する
         * @param phoneId 回線ID
         */
        public void setPhoneId(long phoneId) {
            this.phoneId = phoneId;
        }

        /**
         * 種別を設定する
         * @param type 種別
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * 新着状態を設定する
         * @param value 新着状態 未読はtrue、既読はfalse
         */
        public void setNew(boolean value) {
            // Changes only this object's flag; writing it to the new column is left to whoever
            // saves the record.
            isNew = value;
        }
    }

    /**
     * 呼び出しログの種別を表すクラス。
     */
    public static final class CallType {
        /**
         * The first three codes come from android.provider.CallLog.Calls, so they equal the
         * platform call-log values. CALLBACK_CALL is a separate literal 4.
         */
        public static final int INCOMING_TYPE = android.provider.CallLog.Calls.INCOMING_TYPE;
        public static final int OUTGOING_TYPE = android.provider.CallLog.Calls.OUTGOING_TYPE;
        public static final int MISSED_TYPE = android.provider.CallLog.Calls.MISSED_TYPE;
        public static final int CALLBACK_CALL = 4;

        /**
         * 発着信種別の名前を返す
         */
        public static String typeName(int type) {
            // Maps a code to a label for log text. For example, MISSED_TYPE gives MISSED, and any
            // unlisted value, such as 0, gives <UNKNOWN>.
            switch (type) {
                case INCOMING_TYPE: {
                    return "INCOMING";
                }
                case OUTGOING_TYPE: {
                    return "OUTGOING";
                }
                case MISSED_TYPE: {
                    return "MISSED";
                }
                case CALLBACK_CALL: {
                    return "CALLBACK";
                }
                default : {
                    return "<UNKNOWN>";
                }
            }
        }
    }
}
