package com.altaria.android.ims.call.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import app.locator.AppConfig;

/**
 * コンテントURIの定義とコンテンツプロバイダのコントラクト。
 */
public final class AppDataContract {

    /** コンテンツプロバイダのauthority */
    public static final String AUTHORITY = AppConfig.loginPath;

    /**
     * すべてのコンテントURIの先頭にくっつけるprefix
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * call_logs テーブルの定義。
     */
    public static final class CallLogs implements BaseColumns {

        // ==========================================
        // URI定義
        // ==========================================

        /**
         * 呼び出しログを管轄するURI
         */
        public static final Uri CONTENT_URI = Uri.parse(AppDataContract.CONTENT_URI + "/call_logs");
        /**
         * 呼び出しログの電話番号で絞込するためのフィルタ検索URI
         * 末尾に電話番号を指定すること。
         * 使用例: CallLog2.CALL_LOG_FILTER_URI + "/[phoneNumber]"
         */
        public static final Uri FILTER_URI = Uri.parse(CONTENT_URI + "/filter");
        /**
         * CONTENT_URI のコンテントタイプ
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/call_logs";
        /** 
         * 呼び出しログ1行分のコンテントタイプ
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/call_logs";

        // ==========================================
        // 列名定義
        // ==========================================

        /**
         * セル値: 電話番号
         */
        public static final String NUMBER = "number";
        /**
         * セル値: 通話日時
         */
        public static final String DATE = "date";
        /**
         * セル値: 通話時間
         */
        public static final String DURATION = "duration";
        /**
         * セル値: 発着信種別
         */
        public static final String TYPE = "type";
        /**
         * セル値: 新着状態
         */
        public static final String NEW = "new";
        /** 
         * セル値: 発着信先の名前
         */
        public static final String CACHED_NAME = "name";
        /**
         * セル値: 電話番号の種別
         */
        public static final String CACHED_NUMBERTYPE = "numbertype";
        /**
         * セル値: 電話番号の種別を示すラベル
         */
        public static final String CACHED_NUMBERLABEL = "numberlabel";
        /**
         * セル値: 発着信したときの回線ID
         */
        public static final String PHONE_ID = "phone_id";
    }

    /**
     * call_values テーブルの定義。
     */
    public static final class CallValues implements BaseColumns {

        // ==========================================
        // URI定義
        // ==========================================

        /**
         * call_values を管轄するURI
         */
        public static final Uri CONTENT_URI = Uri.parse(AppDataContract.CONTENT_URI + "/call_values");

        /**
         * CONTENT_URI のコンテントタイプ
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/call_values";

        /** 
         * call_values 1行分のコンテントタイプ
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/call_values";

        // ==========================================
        // 列名定義
        // ==========================================

		public static final String UNIT = "unit";
		/**
		 * Stored INTEGER column "count" in call_values. It is a real table column and is distinct
		 * from BaseColumns._COUNT, whose value is "_count".
		 */
		public static final String COUNT = "count";
		/**
		 * Same column name as CallLogs.DURATION, but it belongs to call_values, where it is
		 * created as INTEGER.
		 */
		public static final String DURATION = "duration";
		/**
		 * Created as a FLOAT column, so fractional amounts are kept as floating-point values.
		 */
		public static final String CHARGE = "charge";
		/**
		 * The constant is COL1 but the SQL column is "value1", created as FLOAT. Raw SQL and
		 * ContentValues keys use the string value, not the constant's name.
		 */
		public static final String COL1 = "value1";
		/**
		 * Also FLOAT. COL1 and COL2 are the only call_values constants whose names differ from
		 * their SQL column names.
		 */
		public static final String COL2 = "value2";
    }

    /**
     * favorites テーブルの定義。
     */
    public static final class Favorites implements BaseColumns {

        // ==========================================
        // URI定義
        // ==========================================

        /**
         * お気に入り電話番号を管轄するURI
         */
        public static final Uri CONTENT_URI = Uri.parse(AppDataContract.CONTENT_URI + "/favorites");

        /**
         * CONTENT_URI のコンテントタイプ
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/favorites";

        /**
         * お気に入り電話番号1行分のコンテントタイプ
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/favorites";

        // ==========================================
        // 列名定義
        // ==========================================

        public static final String PHONE_ID = "phone_id";
        /**
         * TEXT column holding the number, next to the INTEGER phone_id column. The favorites table
         * has no uniqueness constraint, so the same number can be inserted more than once.
         */
        public static final String PHONE_NUM = "phone_num";
    }

    /**
     * contact_groups テーブルの定義。
     */
    public static final class ContactGroups implements BaseColumns {

        // ==========================================
        // URI定義
        // ==========================================

        /**
         * グループ色設定を管轄するURI
         */
        public static final Uri CONTENT_URI = Uri.parse(AppDataContract.CONTENT_URI + "/contact_groups");

        /**
         * CONTENT_URI のコンテントタイプ
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/contact_groups";

        /**
         * グループ色設定1行分のコンテントタイプ
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/contact_groups";

        // ==========================================
        // 列名定義
        // ==========================================

        public static final String GROUP_ID = "group_id";
        /**
         * Stored as INTEGER in contact_groups. Like group_id it carries no UNIQUE constraint, so
         * one group_id can have several rows.
         */
        public static final String COLOR = "color";
    }
}
