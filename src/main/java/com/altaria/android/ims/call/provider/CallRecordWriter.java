/*
 * Passes call records to the CallLogStore held in SessionCache under key 9: save hands the record
 * to insertItem, and update returns whatever updateItem reports.
 */
package com.altaria.android.ims.call.provider;

import android.content.Context;

import app.locator.SessionCache;

/**
 * 発着信履歴を記録するクラス。
 */
public class CallRecordWriter {

	/**
	 * 発着信履歴を記録する。
	 *
	 * @param callLog 発着信結果
	 */
	public void save(final Context context, final CallLog2.CallRecord callLog) {
        ((CallLogStore) SessionCache.getEntry(9)).insertItem(context, callLog);
	}

    /**
     * 発着信履歴を更新して、結果の値を取得する。
     *
     * @param callLog 発着信結果
     * @return 処理結果の値
     */
    public int update(final Context context, final CallLog2.CallRecord callLog) {
        // The cast throws ClassCastException if the entry under key 9 is not a CallLogStore.
        return ((CallLogStore) SessionCache.getEntry(9)).updateItem(context, callLog);
    }
}
