/*
 * Lists ringtone or music audio from the media store, from internal storage or external storage as
 * chosen by the "media_place" extra, and previews whichever row the user taps. OK returns the
 * chosen item's URI and title as the activity result. onCreate queries once and builds the
 * adapter's list. bindView then fills the items map by position as rows are drawn, and onItemClick
 * and onClick look items up in that map. A single MediaPlayer made in onCreate plays the tapped
 * item on a loop; it is stopped and reset in onPause and released in onDestroy. OK stays disabled
 * until a row is tapped, so selectedIndex is set before onClick reads it.
 */
package com.altaria.android.ims.call.setting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.carrier.ActivityHost;

import app.agc.BaseItemAdapter;

import util.AppUtils;
import util.Logger;

/**
 * Activity that lets the user pick and preview an audio item from the media store.
 */
public class MediaListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Maps list position to item. It is filled lazily by bindView, so it holds only rows that have
     * been drawn at least once.
     */
    private final Map<Integer, MediaItem> items = new HashMap<>();
    /**
     * Stays -1 until the first tap, and no row is highlighted until then.
     */
    private int selectedIndex = -1;
    private MediaPlayer player;
    private MediaAdapter adapter;

    private Cursor queryExternalAudio() {
        ContentResolver cr = getContentResolver();
        String[] mediaColumns = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_MUSIC,
        };
        // Keeps rows flagged as a ringtone or as music, ordered by title key. The internal query
        // uses the same columns, selection and order on a different volume.
        String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1 OR " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        String order = MediaStore.Audio.Media.TITLE_KEY;
        return cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns, selection, null, order);
    }

    private Cursor queryInternalAudio() {
        ContentResolver cr = getContentResolver();
        String[] mediaColumns = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_MUSIC,
        };
        String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1 OR " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        String order = MediaStore.Audio.Media.TITLE_KEY;
        return cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, mediaColumns, selection, null, order);
    }

    private void applyAudioAttributes() {
        // Marks preview playback as ringtone usage on the ring stream.
        player.setAudioAttributes((new AudioAttributes.Builder())
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == CallControlIds.okButton()) {
            String title = null;
            // The item is looked up by position in the map that bindView fills, so the selected
            // row must already have been drawn.
            MediaItem item = items.get(selectedIndex);
            Uri uri = item.uri;
            // A hidden title is sent as a null "media_title" extra, while the URI is always sent
            // as the intent data.
            if (!item.titleHidden) {
                title = item.title;
            }
            Intent intent = new Intent();
            intent.setData(uri);
            intent.putExtra("media_title", title);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (v.getId() == CallControlIds.cancelButton()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permissions the activity finishes before a layout is set or a player is
        // created, which is why onDestroy checks player for null.
        if (!AppUtils.hasAllPermissions(this, ActivityHost.STORAGE_PERMISSIONS)) {
            Logger.warn("MediaListActivity", "onCreate storage permission is not granted: finish.");
            finish();
            return;
        }
        setContentView(CallLayouts.mediaList());
        findViewById(CallControlIds.okButton()).setOnClickListener(this);
        // OK stays disabled until onItemClick records a selection.
        findViewById(CallControlIds.okButton()).setEnabled(false);
        findViewById(CallControlIds.cancelButton()).setOnClickListener(this);
        player = new MediaPlayer();
        List<Object> list = new ArrayList<Object>();
        Intent intent = getIntent();
        // 0: internal storage, 1: external storage
        int mediaPlace = intent.getIntExtra("media_place", 0);
        MediaItem item;
        if (mediaPlace == 0) {
            Cursor cursor = queryInternalAudio();
            // A null or empty cursor adds no items, and any non-null cursor is closed after the
            // loop.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = new MediaItem();
                    item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                    // The item URI is the volume's content URI plus the row ID. The same URI is
                    // passed to setDataSource and returned as the result.
                    item.uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, String.valueOf(item.id));
                    list.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (mediaPlace == 1) {
            Cursor cursor = queryExternalAudio();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = new MediaItem();
                    item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                    item.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                    list.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // The adapter receives the list; the items map stays empty until the ListView binds rows.
        adapter = new MediaAdapter(this, CallLayouts.mediaListItem(), list);
        ListView list_view = (ListView) findViewById(CallControlIds.mediaListView());
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(this);
        list_view.setFastScrollEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Stop only applies while playing; release then frees the player in every case.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is recorded and OK enabled before playback starts, so a row whose preview
        // fails can still be confirmed.
        selectedIndex = position;
        findViewById(CallControlIds.okButton()).setEnabled(true);
        MediaItem item = items.get(position);
        try {
            // Stop and reset happen only while playing. onPause, or the catch below after a failed
            // pick, has already reset a stopped player, so setDataSource can follow directly.
            if (player.isPlaying()) {
                player.stop();
                player.reset();
            }
            player.setDataSource(this.getApplicationContext(), item.uri);
            // Looping keeps the preview playing until another tap, onPause or onDestroy stops it.
            player.setLooping(true);
            applyAudioAttributes();
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.error("MediaListActivity", "Media play failed.", e);
            // Reset returns the player to idle after a failure, so the next tap can call
            // setDataSource directly.
            player.reset();
        }
        // Redraws the rows so bindView moves the highlight to the new selectedIndex.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Stop and reset happen only while playing. A preview stopped here does not restart when
        // the activity resumes.
        if (player.isPlaying()) {
            player.stop();
            player.reset();
        }
        super.onPause();
    }

    private class MediaAdapter extends BaseItemAdapter {
        public MediaAdapter(Context context, int layoutId, List<?> item) {
            super(context, layoutId, item);
        }

        @Override
        public void bindView(int position, View view, Context context, Object item) {
            TextView query_view = (TextView) view.findViewById(CallControlIds.titleText());
            TextView mime_type_view = (TextView) view.findViewById(CallControlIds.mimeTypeText());
            // The first bind of a position stores the adapter's item under that position, and
            // later binds reuse the stored item.
            MediaItem data = items.get(position);
            if (data == null) {
                data = (MediaItem) item;
                items.put(position, data);
            }
            query_view.setText(data.title);
            mime_type_view.setText(data.mimeType);
            // A disabled item's row view is disabled and given a grey background.
            if (data.disabled) {
                view.setEnabled(false);
                view.findViewById(CallControlIds.itemBackground()).setBackgroundColor(Color.LTGRAY);
            } else {
                view.setEnabled(true);
                view.findViewById(CallControlIds.itemBackground()).setBackgroundColor(Color.TRANSPARENT);
            }
            // This check runs after the disabled branch, so its color is the one that stays: cyan
            // for the selected row, transparent for every other row.
            if (position == selectedIndex) {
                view.findViewById(CallControlIds.itemBackground()).setBackgroundColor(Color.CYAN);
            } else {
                view.findViewById(CallControlIds.itemBackground()).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Fields are assigned directly in onCreate, where disabled and titleHidden keep their false
     * defaults.
     */
    private class MediaItem {
        long id = -1;
        String title = "";
        String mimeType = "";
        Uri uri = null;
        boolean disabled = false;
        boolean titleHidden = false;

        public MediaItem() {}
    }
}
