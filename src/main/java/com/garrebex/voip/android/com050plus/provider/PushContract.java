/*
 * Defines the shared schema for push data: the authority and base URI, the database and table
 * names, the column names and the MIME types. The provider, the mapper and the list fragment all
 * use these constants, so a change here changes the table, the query columns and the URI matching
 * together.
 */
package com.garrebex.voip.android.com050plus.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import app.locator.AppConfig;

/**
 * データプロバイダURI、カラムなどのスキーマ定義.
 */
public final class PushContract
{
	/**
	 * The provider's UriMatcher registers its paths under this same authority.
	 */
	public static final String AUTHORITY = AppConfig.USER_AGENT + "push";

	public static final Uri BASE_URI = Uri.parse("content://" + PushContract.AUTHORITY);

	public interface Tables
	{
		public static final String DATABASE_NAME = "push.db";

		public static final String NOTIFICATIONS = "notifications";
		/**
		 * Raising this runs the provider's onUpgrade, which drops and recreates the table and
		 * discards the stored rows.
		 */
		public static final int DATABASE_VERSION = 1;
	}

	public static final class Notifications implements BaseColumns
	{
		/**
		 * Column name is "number" even though the constant says article number.
		 */
		public final static String ARTICLE_NUMBER = "number";
		public final static String TITLE_JA = "title_ja";
		public final static String TITLE_EN = "title_en";
		public final static String DATE = "date";
		public final static String TYPE = "type";
		public final static String INFO_JA = "info_ja";
		public final static String INFO_EN = "info_en";
		public final static String LINK_JA = "link_ja";
		public final static String LINK_EN = "link_en";
		public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/notifications");
		/**
		 * The URI CONTENT_TYPE_DIR for all notifications.
		 */
		public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd." + AUTHORITY + "/notifications";
		/**
		 * The URI CONTENT_TYPE_ITEM for a single item.
		 */
		public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd." + AUTHORITY + "/notifications";
	}
}
