/*
 * Call log list screen whose rows open their entry when either the primary or the secondary icon
 * is tapped; everything else comes from CommonCallLogItemActivity.
 */
package com.altaria.android.ims.call.client;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;

import com.garrebex.voip.android.client.CommonCallLogItemActivity;

public class CallLogDefaultItemActivity extends CommonCallLogItemActivity {

    @Override
    protected CursorAdapter createAdapter(Cursor cursor) {
        return new CallLogCursorAdapter(cursor);
    }

    protected class CallLogCursorAdapter extends CallLogItemActivity.CallLogAdapter {
        public CallLogCursorAdapter(Cursor cursor) {
            super(cursor);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            final CallLogItemActivity.ViewHolder viewHolder = (CallLogItemActivity.ViewHolder) view
                    .getTag();
            // Position and id are captured at bind time. On click, the row's cursor is fetched
            // again from the list at that position, because the cursor passed to bindView moves on
            // as other rows bind.
            final int position = cursor.getPosition();
            final long id = cursor.getLong(cursor
                    .getColumnIndex("_id"));

            viewHolder.primaryIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Cursor cursor = (Cursor) getAdminListView().getItemAtPosition(position);
                    openCallLogItem(cursor, id);
                }
            });
            viewHolder.secondaryIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Cursor cursor = (Cursor) getAdminListView().getItemAtPosition(position);
                    openCallLogItem(cursor, id);
                }
            });
        }
    }
}
