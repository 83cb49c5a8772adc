/*
 * Defines the names shared by the settings provider and its clients: authority, content URI, MIME
 * types, table and column names, plus two helpers that turn numeric owner and data-type codes into
 * display names.
 */
package com.altaria.android.ims.settings;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import app.locator.AppConfig;

public interface SettingsContract extends BaseColumns {
	/**
	 * Prefixed with AppConfig.userAgent; the provider registers its URI codes under this same
	 * string, so clients must resolve it the same way.
	 */
	public static final String AUTHORITY = AppConfig.userAgent + "settings";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.altaria.ims.settings.ims_settings";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.altaria.ims.ims_settings";

	public static final String TABLE_NAME = "settings";
    public static final String _COUNT = "_count";
    public static final String _ID = 	BaseColumns._ID;

	public static final String ENABLER_ID = "enablerId";
	public static final String KEY_TYPE = "keyType";
	public static final String KEY_ID = "keyId";
	public static final String KEY_NAME = "keyName";
	public static final String DATA_TYPE = "dataType";
	public static final String RESTART = "restart";
	public static final String IS_DEFAULT = "isDefault";
	/**
	 * Constant names differ from stored column names: IS_VALUE is the value column and
	 * IS_DEFAULT_VALUE is defval.
	 */
	public static final String IS_VALUE = "value";
	public static final String IS_DEFAULT_VALUE = "defval";

	// for extra
	public static final String EXT_TEXT1 = "extraText1";
	public static final String EXT_TEXT2 = "extraText2";
	public static final String EXT_INT1 = "extraInt1";

	public static final class  Owner {
		/**
		 * Any unlisted code, including 0, gives <UNKNOWN>; UNDEF is only for -1.
		 */
		public static String ownerName(final int owner) {
			switch (owner) {
			case 1:		return "APPLICATION";
			case 2:		return "FRAMEWORK";
			case -1:	return "UNDEF";
			}
			return "<UNKNOWN>";
		}
	}

	public static final class DataType {
		/**
		 * Codes are grouped by kind rather than consecutive, so 11 is STRING and 21 URI, while an
		 * unlisted code such as 4 returns <UNKNOWN>.
		 */
		public static String dataTypeName(final int dataType) {
			switch (dataType) {
			case 3:			return "BOOL";
			case 12:		return "INET_ADDR";
			case 1:			return "INT";
			case 2:			return "LONG";
			case 11:		return "STRING";
			case 21:		return "URI";
			case 31:		return "IMS_URI";
			case -1:		return "UNDEF";
			}
			return "<UNKNOWN>";
		}
	}
}
