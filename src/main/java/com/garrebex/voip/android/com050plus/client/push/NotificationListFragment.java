/*
 * Shows the stored push notifications as a list, newest first, and reports loads, clicks and data
 * changes to the host. onViewCreated starts loader 0 with this fragment as its callbacks.
 * onCreateLoader shows a wait dialog and queries the notifications URI ordered by _ID descending.
 * onLoadFinished turns each row into an item through NotificationMapper, fills a two-line
 * SimpleAdapter with title and formatted date, closes the dialog and hands the item list to the
 * result listener. The three listeners are picked up in onAttach only when the host implements
 * them, and a click position indexes the same list passed to onNotificationsLoaded.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garrebex.voip.android.com050plus.provider.NotificationMapper;
import com.garrebex.voip.android.com050plus.provider.PushContract;
import com.garrebex.voip.android.sdk050voip.R;

import app.agc.CallerNameLookup;
import app.agc.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import push.NotificationItem;

import util.Logger;

/**
 * 通知一覧フラグメントクラス.
 */
public class NotificationListFragment extends Fragment implements AdapterView.OnItemClickListener
		, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "NotificationListFragment";
	
	public interface ItemClickListener {
		public void onNotificationSelected(int position);
	}

	public interface ResultListener {
		public void onNotificationsLoaded(List<NotificationItem> items);
	}
	
	/** 内容変更リスナー（Activityで実装する） */
	public interface ContentChangedListener {
		public void onContentChanged();
	}

	/** 項目クリックリスナー */
	private ItemClickListener itemClickListener;

	/** 結果リスナー */
	private ResultListener resultListener;

	/** 変更リスナー */
	private ContentChangedListener contentChangedListener;
	
	/** ダイアログを閉じる */
	private void dismissProgressDialog() {
		// Looks up the wait dialog by the tag showProgressDialog used; when none is attached,
		// nothing happens.
		ProgressDialogFragment df = (ProgressDialogFragment)getChildFragmentManager()
				.findFragmentByTag(ProgressDialogFragment.TAG);
		if (df != null) {
			df.onDismiss(df.getDialog());
		}
	}

	/** ダイアログのインスタンスを生成して表示します */
	private void showProgressDialog() {
		DialogFragment df = ProgressDialogFragment.newInstance(getString(R.string.com0000_common_wait), false);
		df.show(getChildFragmentManager(), ProgressDialogFragment.TAG);
	}

	/** リストアイテム選択 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Logger.log(TAG, "onItemClick: position=[" + position + "]");
		// The listener stays null when the host does not implement ItemClickListener, so clicks
		// are then only logged.
		if (itemClickListener != null) {
			itemClickListener.onNotificationSelected(position);
		}
	}

	/** ローダー生成イベント */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The wait dialog opened here is closed in onLoadFinished after the adapter is set.
		showProgressDialog();
		String[] projection = new String[] {
				PushContract.Notifications._ID,
				PushContract.Notifications.ARTICLE_NUMBER,
				PushContract.Notifications.TITLE_JA,
				PushContract.Notifications.TITLE_EN,
				PushContract.Notifications.DATE
		};
		// Sorting by _ID descending lists the most recently inserted rows first, since the
		// provider's _ID is AUTOINCREMENT.
		CursorLoader loader = new CursorLoader(getActivity(), PushContract.Notifications.CONTENT_URI, projection, null, null,
				PushContract.Notifications._ID + " DESC") {
			// The cursor watches the provider URI, so an insert, update or delete there lands
			// here; super reloads the data and the host is told afterwards.
			@Override
			public void onContentChanged() {
				super.onContentChanged();
				if (contentChangedListener != null) {
					contentChangedListener.onContentChanged();
				}
			}
		};
		return loader;
	}

	/** ローダーリセットイベント */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/** レイアウト生成イベント */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notify_list, container, false);
		return rootView;
	}

	/** ビュー破棄イベント */
	@Override
	public void onDestroyView() {
		Logger.log(TAG, "onDestroyView");
		super.onDestroyView();
	}

	/** データ読み込み完了イベント */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The empty view and click handler are set before the null check, so an empty view is in
		// place even when no cursor arrives.
		ListView list = (ListView)getView().findViewById(android.R.id.list);
		View empty = getView().findViewById(android.R.id.empty);
		list.setEmptyView(empty);
		list.setOnItemClickListener(this);

		if (cursor == null) {
			return;
		}
		List<Map<String, String>> data = new ArrayList<>();
		List<NotificationItem> resultList = new ArrayList<>();
		// On a cursor with no rows moveToFirst returns false, both lists stay empty and the list
		// shows the empty view.
		if (cursor.moveToFirst()) {
			do {
				NotificationItem item = NotificationMapper.fromCursor(cursor);
				resultList.add(item);
				Map<String, String> row = new HashMap<>();
				// getTitle falls back to a fixed string when the locale's title is empty, so each
				// row gets a title.
				row.put("title", item.getTitle(getActivity()));
				row.put("date", CallerNameLookup.formatDate(getActivity(), item.getDate()));
				data.add(row);
			} while (cursor.moveToNext());
		}
		// The from keys and to ids pair by position: "title" goes to text1 and "date" to text2.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.com0614_item,
				new String[] {"title", "date"},
				new int[] {android.R.id.text1, android.R.id.text2});
		list.setAdapter(adapter);
		dismissProgressDialog();
		if (resultListener != null) {
			resultListener.onNotificationsLoaded(resultList);
		}
	}

	/** ビュー生成後イベント */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		Logger.log(TAG, "onViewCreated");
		// initLoader with the same id reuses a loader that already exists, so recreating the view
		// does not build a new query.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The check is on the attached context but the cast is on getActivity(); for an activity
		// host these are the same object.
		if (context instanceof ItemClickListener) {
			this.itemClickListener = (ItemClickListener)getActivity();
		}
		if (context instanceof ContentChangedListener) {
			this.contentChangedListener = (ContentChangedListener)getActivity();
		}
		if (context instanceof ResultListener) {
			this.resultListener = (ResultListener)getActivity();
		}
	}
}
