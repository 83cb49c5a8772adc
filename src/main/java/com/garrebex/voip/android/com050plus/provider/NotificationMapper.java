/*
 * Turns a notifications cursor row into a NotificationItem. fromCursor fills a private record from
 * whichever known columns the cursor carries; a column that is absent leaves its default (null
 * text, -1 for date and type). With the list fragment's projection, only the number, both titles
 * and the date are filled. The record picks the Japanese title when the default locale equals
 * Locale.JAPAN and the English title otherwise, and falls back to a string resource when the
 * chosen title is empty.
 */
package com.garrebex.voip.android.com050plus.provider;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrebex.voip.android.sdk050voip.R;

import java.util.Locale;

import app.http.HttpException2;
import push.NotificationItem;

/**
 * 通知に関するアイテムマッパークラス.
 */
public class NotificationMapper {
	/** DBコンテンツ */
	private static class NotificationRecord implements NotificationItem {
		/** 記事番号 */
		private String articleNumber = null;

		/** 件名(日本語) */
		private String titleJa = null;

		/** 件名(英語) */
		private String titleEn = null;

		/** 日付 */
		private long date = -1L;

		/** 種別 */
		private int type = -1;

		/** 詳細(日本語) */
		private String infoJa = null;

		/** 詳細(英語) */
		private String infoEn = null;

		/** リンク(日本語) */
		private String linkJa = null;

		/** リンク(英語) */
		private String linkEn = null;

		private HttpException2 attachment = null;

		public NotificationRecord() {
		}

		@Override
		public String getTitle(Context context) {
			// Empty or null localized title falls back to push_notify_title; for example titleJa
			// "" under ja_JP gives the resource string.
			return !TextUtils.isEmpty(getLocalizedTitle())
					? getTitleFor(Locale.getDefault()) : context.getString(R.string.push_notify_title);
		}

		@Override
		public long getDate() {
			return date;
		}

		public String getLocalizedTitle() {
			return getTitleFor(Locale.getDefault());
		}

		public String getTitleFor(Locale locale) {
			// Locale.JAPAN is ja_JP, so plain "ja" with no country does not match and gets
			// titleEn.
			return Locale.JAPAN.equals(locale) ? titleJa : titleEn;
		}

		@Override
		public String toString() {
			return "DatabaseContents:\n"
					+ "ArticleNumber=[" + articleNumber + "]\n"
					+ "TitleJa=[" + titleJa + "]\n"
					+ "TitleEn=[" + titleEn + "]\n"
					+ "Date=[" + date + "]\n"
					+ "Type=[" + type + "]\n"
					+ "InfoJa=[" + infoJa + "]\n"
					+ "InfoEn=[" + infoEn + "]\n"
					+ "LinkJa=[" + linkJa + "]\n"
					+ "LinkEn=[" + linkEn + "]";
		}
	}

	public static NotificationItem fromCursor(Cursor cursor) {
		NotificationRecord record = new NotificationRecord();
		// A null cursor yields a record holding only the defaults.
		if (cursor != null) {
			int index;
			// getColumnIndex returns -1 for a column not in the projection, and that field is then
			// skipped.
			index = cursor.getColumnIndex(PushContract.Notifications.ARTICLE_NUMBER);
			if (index != -1) record.articleNumber = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.TITLE_JA);
			if (index != -1) record.titleJa = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.TITLE_EN);
			if (index != -1) record.titleEn = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.DATE);
			if (index != -1) record.date = cursor.getLong(index);
			index = cursor.getColumnIndex(PushContract.Notifications.TYPE);
			if (index != -1) record.type = cursor.getInt(index);
			index = cursor.getColumnIndex(PushContract.Notifications.INFO_JA);
			if (index != -1) record.infoJa = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.INFO_EN);
			if (index != -1) record.infoEn = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.LINK_JA);
			if (index != -1) record.linkJa = cursor.getString(index);
			index = cursor.getColumnIndex(PushContract.Notifications.LINK_EN);
			if (index != -1) record.linkEn = cursor.getString(index);
		}
		return record;
	}
}
