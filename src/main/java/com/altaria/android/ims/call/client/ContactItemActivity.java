/*
 * Shows one contact, chosen by the intent's data URI, as a header (photo, account, display and
 * alternate names, a type icon, and name plus suffix) above a list of detail rows. Each row is a
 * phone number with a favorite toggle and a call button, an email address with a send button, or a
 * postal address with a map button. All loading runs in changedRunnable, which reloadData posts on
 * a main-thread handler. It is triggered first by onViewInflated, then by each later onResume, and
 * by a ContentObserver that is registered in onResume and unregistered in onPause. Row content is
 * built once per cursor position into a cache that each reload clears, and click listeners find
 * their entry through a position stored in the view tag.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.resources.ListOptions;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.agc.Request;
import app.analytics.VoipUtils;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.carrier.ActivityHost;
import app.locator.SessionCache;
import bus.SpecTable;
import util.AppUtils;
import util.Logger;

import java.text.MessageFormat;
import java.util.HashMap;

public class ContactItemActivity extends BaseListActivity implements ImsActions {
    //リフレッシュの為の変数群
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate; changedRunnable, bindStructuredName and bindPhotoAndAccount all query
     * through it, so a reload must not run before onCreate has set it.
     */
    private ContactsHelper dataHelper;

    /**
     * Contact row resolved from dataUri; bindPhotoAndAccount reads the photo id from it and
     * onDestroy closes it.
     */
    private Cursor contactCursor;
    /**
     * Detail rows shown by the adapter; the adapter's cursor is swapped to each newly queried one,
     * and onDestroy closes the latest.
     */
    private Cursor detailCursor;

    //自身のコンテクストを保存
    private Context appContext;

    /**
     * Stays null until the first successful reload creates it; after that, changeCursor swaps in
     * each new detail cursor, and CursorAdapter closes the cursor it replaces.
     */
    private CursorAdapter cursorAdapter;

    private Uri dataUri;      //ContentProviderのUri(Person)を示す
    private TextView nameView = null;
    private TextView subtitleView = null;
    private ImageView photoView = null;
    private ImageView typeIconView = null;
    private TextView addressView = null;
    private ImageView accountIconView = null;
    private TextView accountNameView = null;
    /**
     * Name actually shown in nameView, whichever path in bindStructuredName set it; the call
     * listener passes it to logCallEvent as the contact's name.
     */
    private String displayName = null;

    /**
     * Stays -1 until changedRunnable reads the ID column; observer URIs, the name and account
     * queries, and the edit and delete actions are all built from it.
     */
    private long contactId = -1;

    /**
     * Lets the first onResume after inflation skip a reload, because onViewInflated has already
     * posted one; each later resume reloads to pick up changes made while the observers were
     * unregistered.
     */
    private boolean resumedOnce = false;
    /**
     * Set in onCreate and used by the call listener; getPresenter fetches the same service slot
     * again on each call rather than reading this field.
     */
    private CallServiceResolver presenter = null;

    protected CallServiceResolver getPresenter() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    /**
     * Row content keyed by cursor position; it is cleared at the start of every reload because
     * positions in the new cursor may hold different rows.
     */
    private final HashMap<Integer, ContactItem> cacheMap = new HashMap<>();

    /**
     * Registered with descendant notification, so any change under the contact or raw-contact URI
     * reloads the whole screen through the handler.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.debug("ContactItemActivity", "ContentObserver:onChange");
            reloadData();
        }
    };

    /**
     * Requeries the contact, rebinds the list and refreshes the header; if the contact no longer
     * resolves to a row, the activity finishes.
     */
    private final Runnable changedRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("ContactItemActivity", "changedRunnable run");
            // Clearing before the requery keeps a row from being drawn with content cached for the
            // old cursor's row at the same position.
            cacheMap.clear();
            contactCursor = dataHelper.getContactCursor(dataUri);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsHelper.ID_COLUMN));
                detailCursor = dataHelper.getDetailCursor(contactId);
                // The adapter's column indexes are fixed from this first detail cursor, so later
                // cursors must keep the same projection.
                if (cursorAdapter == null) {
                    cursorAdapter = new ContactItemAdapter(ContactItemActivity.this, ImsTypeHolder.qualityCounters.com0404Item(), detailCursor);
                    applyAdapter(cursorAdapter);
                } else {
                    cursorAdapter.changeCursor(detailCursor);
                }
                // Header binding runs after the list is set up and needs the header views that
                // onViewInflated looked up.
                bindPhotoAndAccount();
                bindStructuredName();
            } else {
                finish();
            }
        }
    };

    /**
     * Cursorのクローズ処理
     */
    private void closeCursor(Cursor cursor) {
        // Accepts null, because every query helper in this class may return a null cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * オブザーバの登録解除
     */
    private void unregisterObservers() {
        //ContentObserverの登録を解除
        getContentResolver().unregisterContentObserver(contactObserver);
        getContentResolver().unregisterContentObserver(contactObserver);
    }

    /**
     * The toggle's view id doubles as the tag key for toggles and action buttons; View.setTag(int,
     * Object) requires a resource id as its key.
     */
    private static int getTagKey() {
        return CallControlIds.getToggleButtonId();
    }

    private void reloadData() {
        // Removing the pending runnable first folds a burst of change notifications into one
        // reload.
        handler.removeCallbacks(changedRunnable);
        handler.post(changedRunnable);
    }

    /**
     * ビューに宛先情報を設定
     */
    private void bindStructuredName() {
        // Display name and alternate name come from the first row; with no row, the fallback fills
        // nameView and clears the subtitle.
        Cursor displayNameCursor = dataHelper.getDisplayNameCursor(contactId);
        if (displayNameCursor != null && displayNameCursor.moveToFirst()) {
            String displayName = displayNameCursor.getString(
                    displayNameCursor.getColumnIndex(ContactsHelper.DISPLAY_NAME_COLUMN)
            );
            String altName = displayNameCursor.getString(
                    displayNameCursor.getColumnIndex(ContactsHelper.ALT_NAME_COLUMN)
            );
            nameView.setText(displayName);
            subtitleView.setText(altName);
        } else {
            bindDisplayNameFallback();
        }
        // Read back from the view so the field matches whichever branch above set the text.
        displayName = nameView.getText().toString();
        closeCursor(displayNameCursor);

        Cursor cursor = dataHelper.getStructuredNameCursor(contactId);
        if (cursor != null && cursor.moveToFirst()) {
            // Each getColumnIndexOrThrow throws IllegalArgumentException if its column is absent,
            // so the cursor must carry all six columns even though not all values are used.
            cursor.getColumnIndexOrThrow(
                    ContactsHelper.ID_COLUMN
            );
            int nameIdx = cursor.getColumnIndexOrThrow(
                    ContactsHelper.GIVEN_NAME_COLUMN
            );
            int typeIdx = cursor.getColumnIndexOrThrow(
                    ContactsHelper.DATA_COLUMN
            );
            int phoneticFirstIdx = cursor.getColumnIndexOrThrow(
                    ContactsHelper.PHONETIC_GIVEN_COLUMN
            );
            int phoneticLastIdx = cursor.getColumnIndexOrThrow(
                    ContactsHelper.PHONETIC_FAMILY_COLUMN
            );
            int suffixIdx = cursor.getColumnIndexOrThrow(
                    ContactsHelper.SUFFIX_COLUMN
            );
            String name = cursor.getString(nameIdx);
            int type = cursor.getInt(typeIdx);
            cursor.getString(phoneticFirstIdx);
            cursor.getString(phoneticLastIdx);
            String suffix = cursor.getString(suffixIdx);

            // Types 1, 2 and 0 each pick an icon; any other value leaves typeIconView showing
            // whatever it showed before.
            switch (type) {
                case 1: {
                    typeIconView.setImageResource(CallDrawables.getTypeIconOne());
                    break;
                }
                case 2: {
                    typeIconView.setImageResource(CallDrawables.getTypeIconTwo());
                    break;
                }
                case 0: {
                    typeIconView.setImageResource(CallDrawables.getTypeIconDefault());
                }
            }

            //表示名を結合
            String displayName = "";
            if (name != null) {
                displayName = (displayName + name + " ");
            }

            if (suffix != null) {
                displayName = (displayName + suffix);
            }

            // Only reached when a structured-name row exists; otherwise addressView keeps its
            // previous text.
            addressView.setText(displayName);
        }
        closeCursor(cursor);
    }

    /**
     * StructuredNameの情報を取得できない場合、
     * 連絡帳情報から、表示名を取得
     */
    private void bindDisplayNameFallback() {
        Logger.warn("ContactItemActivity", "Not StructuredName");
        // Queries every data row of the contact and uses only the first row's fallback column,
        // setting an empty name when there is no row or the value is null.
        Cursor cursor = getContentResolver().query(
                ContactsHelper.DATA_CONTENT_URI,
                null,
                ContactsHelper.CONTACT_ID_COLUMN + "=?",
                new String[] {
                        String.valueOf(contactId)
                },
                null
        );
        if (cursor != null && cursor.moveToFirst()) {
            String fallbackName = cursor.getString(
                    cursor.getColumnIndex(ContactsHelper.FALLBACK_NAME_COLUMN)
            );
            if (fallbackName != null) {
                //名前表示
                nameView.setText(fallbackName);
            } else {
                nameView.setText("");
            }
        } else {
            nameView.setText("");
        }
        // Cleared on every fallback path, so no alternate name from an earlier bind stays on
        // screen.
        subtitleView.setText("");
        closeCursor(cursor);
    }

    /**
     * Cursorのオブザーバー登録
     */
    private void registerObservers() {
        //連絡帳の変更を検知
        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(ContactsHelper.CONTACT_URI, contactId),
                true,
                contactObserver
        );
        // Both registrations use the same observer and notify for descendants; onPause removes
        // them, so each onResume registers again.
        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(ContactsHelper.RAW_CONTACT_URI, contactId),
                true,
                contactObserver
        );
    }

    /**
     * ビューにイメージ情報を設定
     */
    private void bindPhotoAndAccount() {
        // The contact cursor was already moved to its first row in changedRunnable; moving again
        // here makes the photo-id read independent of where it was left.
        if (contactCursor.moveToFirst()) {
            // 写真表示の設定
            int photoIdIdx = contactCursor.getColumnIndexOrThrow(
                    ContactsHelper.PHOTO_ID_COLUMN
            );
            String photoId = contactCursor.getString(photoIdIdx);
            byte[] photoData = null;
            if (photoId != null) {
                Cursor photoCursor = null;
                // The photo id is stored as a string and parsed to build the photo row URI.
                Uri photoUri = ContentUris.withAppendedId(ContactsHelper.PHOTO_URI, Integer.parseInt(photoId));
                try {
                    photoCursor = getContentResolver().query(
                            photoUri,
                            new String[] {
                                    ContactsHelper.PHOTO_BLOB_COLUMN
                            },
                            null, null, null
                    );
                } catch (Exception e) {
                    // A failed query only logs, so photoData stays null and the default photo is
                    // shown.
                    Logger.error("ContactItemActivity", "getPhotoDataQuery:Exception = " + e);
                }
                if (photoCursor != null) {
                    // The result of moveToFirst is ignored; on an empty cursor getBlob throws, the
                    // catch swallows it, and the default photo is used.
                    photoCursor.moveToFirst();
                    try {
                        photoData = photoCursor.getBlob(0);
                    } catch (Exception e) {
                        //Nothing.
                    } finally {
                        closeCursor(photoCursor);
                    }
                }
            }
            if (photoData != null) {
                photoView.setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length));
            } else {
                photoView.setImageResource(CallDrawables.getDefaultPhoto());
            }
        }

        //Gmailアカウントの設定
        Cursor rawCursor = dataHelper.getAccountCursor(contactId);
        if (rawCursor != null && rawCursor.moveToFirst()) {
            String accountType = rawCursor.getString(rawCursor.getColumnIndex("account_type"));
            if (accountType != null && accountType.equals("com.google")) {
                String accountName = rawCursor.getString(rawCursor.getColumnIndex("account_name"));
                accountIconView.setImageResource(CallDrawables.getGoogleAccountIcon());
                if (accountName != null) {
                    accountNameView.setText(accountName);
                }
            } else {
                accountIconView.setImageResource(CallDrawables.getOtherAccountIcon());
            }
        }
        closeCursor(rawCursor);
    }

    /**
     * Cached content for one detail row. Phone rows use phoneId, name, title, value, favorite and
     * both listeners; email rows use title, value and clickListener; address rows use title,
     * subtitle, street, city and clickListener.
     */
    private class ContactItem {
        long phoneId;
        String name;
        String title;
        String value;
        String subtitle;
        String street;
        String city;
        boolean favorite;
        View.OnClickListener clickListener;
        View.OnClickListener callListener;
    }

    /**
     * Binds one of three row layouts per detail row, chosen by its item_type column, and builds
     * each position's content once into cacheMap.
     */
    private class ContactItemAdapter extends ResourceCursorAdapter {
        private final String nameFormat;
        private final String emailFormat;
        private final String addressFormat;
        private final int nameIndex;
        private final int titleNameIndex;
        private final int streetNameIndex;
        private final int itemTypeIndex;
        private final int phoneIdIndex;
        private final int numberIndex;
        private final int emailIndex;
        private final int checkedIndex;
        private final int subtitleIndex;
        private final int streetIndex;
        private final int streetExtraIndex;
        private final int cityIndex;

        public ContactItemAdapter(final Context context, final int layout, final Cursor cursor) {
            super(context, layout, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            // Format patterns from string resources, applied with MessageFormat so the row's value
            // replaces {0}.
            this.nameFormat = getString(StringIds.getNameFormatId());
            this.emailFormat = getString(StringIds.getNumberFormatId());
            this.addressFormat = getString(StringIds.getTitleFormatId());
            // Several indexes point at the same column, because each row's meaning depends on its
            // item_type: the data column is the phone name, email title and address title; the
            // fallback-name column is the number or the email address.
            this.nameIndex = cursor.getColumnIndex(ContactsHelper.DATA_COLUMN);
            this.titleNameIndex = cursor.getColumnIndex(ContactsHelper.DATA_COLUMN);
            this.streetNameIndex = cursor.getColumnIndex(ContactsHelper.DATA_COLUMN);
            this.itemTypeIndex = cursor.getColumnIndex("item_type");
            this.phoneIdIndex = cursor.getColumnIndex("phone_id");
            this.numberIndex = cursor.getColumnIndex(ContactsHelper.FALLBACK_NAME_COLUMN);
            this.emailIndex = cursor.getColumnIndex(ContactsHelper.FALLBACK_NAME_COLUMN);
            this.checkedIndex = cursor.getColumnIndex(ContactsHelper.IS_FAVORITE_COLUMN);
            this.subtitleIndex = cursor.getColumnIndex(ContactsHelper.SUBTITLE_COLUMN);
            this.streetIndex = cursor.getColumnIndex(ContactsHelper.STREET_COLUMN);
            this.streetExtraIndex = cursor.getColumnIndex(ContactsHelper.STREET_EXTRA_COLUMN);
            this.cityIndex = cursor.getColumnIndex(ContactsHelper.CITY_COLUMN);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            // The cursor position is both the cache key and the tag that click listeners later
            // read back.
            final int itemType = cursor.getInt(this.itemTypeIndex);
            final int position = cursor.getPosition();
            final LinearLayout rowPrimary = (LinearLayout) view.findViewById(CallControlIds.getRowPrimaryId());
            final LinearLayout rowSecondary = (LinearLayout) view.findViewById(CallControlIds.getRowSecondaryId());
            final LinearLayout rowTertiary = (LinearLayout) view.findViewById(CallControlIds.getRowTertiaryId());

            //キャッシュ済みの表示内容を取得
            ContactItem contactItem = cacheMap.get(position);

            // Types 1, 2 and 3 are phone, email and address rows; any other type changes nothing,
            // so a recycled view keeps its previous rows and listeners.
            switch (itemType) {
                case 1: {
                    rowPrimary.setVisibility(View.VISIBLE);
                    rowSecondary.setVisibility(View.GONE);
                    rowTertiary.setVisibility(View.GONE);

                    final TextView rowName = (TextView) view.findViewById(CallControlIds.getPrimaryNameId());
                    final TextView rowAddress = (TextView) view.findViewById(CallControlIds.getPrimaryAddressId());
                    final ToggleButton rowToggle = (ToggleButton) view.findViewById(CallControlIds.getToggleButtonId());
                    final ImageButton rowButton = (ImageButton) view.findViewById(CallControlIds.getPrimaryActionId());

                    if (contactItem == null) {
                        contactItem = new ContactItem();

                        //連絡帳情報保存
                        contactItem.phoneId = cursor.getLong(this.phoneIdIndex);
                        contactItem.name = cursor.getString(this.nameIndex);
                        // Example: with a pattern such as "{0} phone" and a name "Mobile", the
                        // title becomes "Mobile phone".
                        contactItem.title = MessageFormat.format(this.nameFormat, contactItem.name);
                        contactItem.value = cursor.getString(this.numberIndex);
                        if (contactItem.value == null) {
                            contactItem.value = "";
                        } else {
                            // Example: "090-1234-5678" becomes "09012345678" before
                            // Request.normalizeNumber is applied. A null number is shown as an
                            // empty string and is not normalized.
                            contactItem.value = contactItem.value.replace("-", "");
                            contactItem.value = Request.normalizeNumber(contactItem.value);
                        }
                        //お気に入り情報保存
                        if (cursor.getInt(this.checkedIndex) == 1) {
                            //お気に入りの場合
                            contactItem.favorite = true;
                        } else {
                            //お気に入りでない場合
                            contactItem.favorite = false;
                        }
                        // 星ボタンの処理
                        contactItem.clickListener = new View.OnClickListener() {

                            //星のON/OFFタップ後イベント
                            @Override
                            public void onClick(View rowToggle) {
                                // The listener reads the row's position from the tag and looks up
                                // the current cache entry, so it acts on the row that is bound
                                // now. When checked, it inserts a favorite row holding the phone
                                // id and the normalized number; when unchecked, it deletes by
                                // phone id.
                                synchronized (cacheMap) {
                                    final int pos = (Integer) rowToggle.getTag(getTagKey());
                                    boolean newState = ((ToggleButton) rowToggle).isChecked();
                                    if (cacheMap.get(pos) != null) {
                                        if (newState) {
                                            //お気に入りに登録する場合
                                            final ContentValues contentValue = new ContentValues();
                                            contentValue.put("phone_id", cacheMap.get(pos).phoneId);
                                            contentValue.put("phone_num", cacheMap.get(pos).value);
                                            getContentResolver().insert(AppDataContract.Favorites.CONTENT_URI, contentValue);
                                            Toast.makeText(ContactItemActivity.this, MessageFormat.format(getString(StringIds.getSavedToastId()), cacheMap.get(pos).value), Toast.LENGTH_SHORT).show();

                                        } else {
                                            //お気に入りから削除する場合
                                            getContentResolver().delete(
                                                    AppDataContract.Favorites.CONTENT_URI,
                                                    "phone_id=?",
                                                    new String[] {String.valueOf(cacheMap.get(pos).phoneId)}
                                            );
                                            Toast.makeText(ContactItemActivity.this, MessageFormat.format(getString(StringIds.getRemovedToastId()), cacheMap.get(pos).value), Toast.LENGTH_SHORT).show();
                                        }
                                        // Saving the new state in the cache keeps the toggle
                                        // correct when the row is rebound without rereading the
                                        // cursor.
                                        cacheMap.get(pos).favorite = newState;
                                    } else {
                                        // Reached if a reload cleared the cache after this row was
                                        // bound; the toggle keeps the state the tap gave it, but
                                        // nothing is stored.
                                        Logger.error("ContactItemActivity", "No cacheMap");
                                    }
                                }
                            }
                        };
                        contactItem.callListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View rowBtn) {
                                synchronized (cacheMap) {
                                    final int pos = (Integer) rowBtn.getTag(getTagKey());
                                    if (cacheMap.get(pos) != null) {
                                        ContactItem cacheEntry = cacheMap.get(pos);
                                        String targetNum = cacheEntry.value;
                                        // Passes the normalized number, the header's display name,
                                        // the row's name and the phone id to the presenter.
                                        presenter.logCallEvent(
                                                ContactItemActivity.this,
                                                targetNum,
                                                displayName,
                                                cacheEntry.name,
                                                cacheEntry.phoneId
                                        );
                                    } else {
                                        Logger.error("ContactItemActivity", "No cacheMap");
                                    }
                                }
                            }
                        };

                        // The entry, with its listeners, is cached before the views are filled, so
                        // later binds at this position skip the cursor reads.
                        cacheMap.put(position, contactItem);
                    }

                    //コンテンツ表示設定
                    rowName.setText(contactItem.title);
                    rowAddress.setText(contactItem.value);
                    rowToggle.setChecked(contactItem.favorite);

                    //tagをポジションとしてOnClickListenerを設定
                    rowToggle.setTag(getTagKey(), position);
                    rowToggle.setOnClickListener(contactItem.clickListener);
                    rowButton.setTag(getTagKey(), position);
                    rowButton.setOnClickListener(contactItem.callListener);

                    // 設定に応じて名前のみ表示し、ボタンを隠す
                    if (((Boolean) SpitzApplication.getServiceObject(3)) &&
                            (!SpecTable.isNcomFmcB(VoipUtils.getIntSetting(appContext)))) {
                        contactItem.title = cursor.getString(this.nameIndex);
                        rowName.setText(contactItem.title);
                        rowToggle.setVisibility(View.INVISIBLE);
                        rowButton.setVisibility(View.INVISIBLE);
                    }

                    if (((Boolean) SpitzApplication.getServiceObject(3)) &&
                            (SpecTable.isNcomFmcB(VoipUtils.getIntSetting(appContext)))) {
                        contactItem.title = cursor.getString(this.nameIndex);
                        rowName.setText(contactItem.title);
                        rowToggle.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

                case 2: {
                    rowPrimary.setVisibility(View.GONE);
                    rowSecondary.setVisibility(View.VISIBLE);
                    rowTertiary.setVisibility(View.GONE);

                    final TextView rowTitle = (TextView) view.findViewById(CallControlIds.getSecondaryTitleId());
                    final TextView rowEmail = (TextView) view.findViewById(CallControlIds.getSecondaryEmailId());
                    final ImageButton rowEmailBtn = (ImageButton) view.findViewById(CallControlIds.getSecondaryActionId());

                    if (contactItem == null) {
                        contactItem = new ContactItem();

                        //連絡帳情報保存
                        contactItem.title = MessageFormat.format(this.emailFormat, cursor.getString(this.titleNameIndex));
                        contactItem.value = cursor.getString(this.emailIndex);

                        //メールボタンクリック時イベント登録
                        contactItem.clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View rowEmailBtn) {
                                synchronized (cacheMap) {
                                    final int pos = (Integer) rowEmailBtn.getTag(getTagKey());
                                    if (cacheMap.get(pos) != null) {
                                        ContactItem cacheEntry = cacheMap.get(pos);
                                        String targetAddress = cacheEntry.value;
                                        // Builds an ACTION_SEND intent with the one cached address
                                        // as the sole recipient and a text/plain type;
                                        // startActivitySafely launches it.
                                        final String[] recipients = new String[1];
                                        recipients[0] = targetAddress;
                                        Intent emailintent = new Intent();
                                        emailintent.setAction(Intent.ACTION_SEND);
                                        emailintent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                        emailintent.setType("text/plain");
                                        AppUtils.startActivitySafely(
                                                ContactItemActivity.this,
                                                emailintent
                                        );
                                    } else {
                                        Logger.error("ContactItemActivity", "No cacheMap");
                                    }
                                }
                            }
                        };
                        cacheMap.put(position, contactItem);
                    }
                    //コンテンツ表示設定
                    rowTitle.setText(contactItem.title);
                    rowEmail.setText(contactItem.value);

                    //tagをポジションとしてOnClickListenerを設定
                    rowEmailBtn.setTag(getTagKey(), position);
                    rowEmailBtn.setOnClickListener(contactItem.clickListener);
                    break;
                }
                case 3: {
                    rowPrimary.setVisibility(View.GONE);
                    rowSecondary.setVisibility(View.GONE);
                    rowTertiary.setVisibility(View.VISIBLE);

                    final TextView rowTitle2 = (TextView) view.findViewById(CallControlIds.getTertiaryTitleId());
                    final TextView rowSubtitle = (TextView) view.findViewById(CallControlIds.getTertiaryStreetId());
                    final TextView rowStreet = (TextView) view.findViewById(CallControlIds.getTertiaryCityId());
                    final TextView rowExtra = (TextView) view.findViewById(CallControlIds.getTertiaryExtraId());
                    final ImageButton rowStreetBtn = (ImageButton) view.findViewById(CallControlIds.getTertiaryActionId());
                    if (contactItem == null) {
                        contactItem = new ContactItem();

                        //連絡帳情報保存
                        contactItem.title = MessageFormat.format(this.addressFormat, cursor.getString(this.streetNameIndex));
                        contactItem.subtitle = cursor.getString(this.subtitleIndex);

                        String street = cursor.getString(this.streetIndex);
                        String streetExtra = cursor.getString(this.streetExtraIndex);
                        // Street and extra are joined with no separator, for example "1-2-3" plus
                        // "Bldg 4" gives "1-2-3Bldg 4"; if both are null the street is empty.
                        if (street != null && streetExtra != null) {
                            contactItem.street = street + streetExtra;
                        } else if (street != null && streetExtra == null) {
                            contactItem.street = street;
                        } else if (street == null && streetExtra != null) {
                            contactItem.street = streetExtra;
                        } else {
                            contactItem.street = "";
                        }

                        contactItem.city = cursor.getString(this.cityIndex);

                        // Empty strings replace null, so the views below never receive null text.
                        if (contactItem.subtitle == null) {
                            contactItem.subtitle = "";
                        }
                        if (contactItem.street == null) {
                            contactItem.street = "";
                        }
                        if (contactItem.city == null) {
                            contactItem.city = "";
                        }
                        //地図ボタンクリック時イベント登録
                        contactItem.clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View rowMapBtn) {
                                synchronized (cacheMap) {
                                    final int pos = (Integer) rowMapBtn.getTag(getTagKey());
                                    if (cacheMap.get(pos) != null) {
                                        ContactItem cacheEntry = cacheMap.get(pos);
                                        // The map query is street followed directly by city, for
                                        // example "1-2-3" and "Tokyo" give "1-2-3Tokyo", appended
                                        // to the maps query URL.
                                        String targetAddress = cacheEntry.street + cacheEntry.city;

                                        Uri uri = Uri.parse("http://maps.google.com/maps?q=" + targetAddress);
                                        Intent mapintent = new Intent(Intent.ACTION_VIEW, uri);
                                        AppUtils.startActivitySafely(
                                                ContactItemActivity.this,
                                                mapintent
                                        );
                                    } else {
                                        Logger.error("ContactItemActivity", "No cacheMap");
                                    }
                                }
                            }
                        };
                        cacheMap.put(position, contactItem);
                    }

                    //コンテンツ表示設定
                    rowTitle2.setText(contactItem.title);
                    rowSubtitle.setText(contactItem.subtitle);
                    rowStreet.setText(contactItem.street);
                    rowExtra.setText(contactItem.city);

                    //tagをポジションとしてOnClickListenerを設定
                    rowStreetBtn.setTag(getTagKey(), position);
                    rowStreetBtn.setOnClickListener(contactItem.clickListener);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.info("ContactItemActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // パーミッションチェック
        if (!hasPermissions()) {
            finish();
            return;
        }

        setupAdminListLayout(
                ImsTypeHolder.qualityCounters.com0404(),
                ImsTypeHolder.errorCodes.com0404ListContainer(),
                CallDrawables.getPlaceholderDrawable(),
                StringIds.getEmptyTextId(),
                ListOptions.getDefault()
        );

        // プレゼンタ取得
        presenter = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        // Kept for the adapter's settings lookup in bindView.
        appContext = this;

        //自身を呼び出しているIntent取得
        final Intent intent = getIntent();

        dataHelper = new ContactsHelper(this);
        PhoneNumberFormat.init(this);

        // Identifies the contact that changedRunnable resolves; every later query derives from it.
        this.dataUri = intent.getData();
        // When the session entry is true, the orientation follows multi-window mode and the
        // presenter is asked to show this window on the lock screen.
        if ((Boolean) SessionCache.getEntry(3)) {
            if (isInMultiWindowMode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            getPresenter().showOnLockScreen(
                    "ContactItemActivity",
                    getWindow(),
                    this,
                    false
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit item is added only when the boolean service flag is false, which is the same
        // flag that hides the phone-row buttons.
        if (!(Boolean) SpitzApplication.getServiceObject(3)) {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, StringIds.getMenuEditLabelId())
                    .setIcon(android.R.drawable.ic_menu_edit);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 表示用Cursorを閉じる
        closeCursor(contactCursor);
        // The adapter's cursor is the current detailCursor, so closing both here releases what the
        // screen was showing.
        closeCursor(detailCursor);
    }

    /**
     * ハードキーがタップされた時の対応
     * <p>
     * 検索キーを無効化する
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @return 検索キーの場合 true
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // 検索キーを無効にする
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        // それ以外のキーは親クラスへ処理を譲る
        return super.onKeyDown(keyCode, event);
    }

    /**
     * マルチウィンド表示モードの変更時に画面向きを設定する
     *
     * @param isInMultiWindowMode <br>
     *                            true マルチウィンド表示モード <br>
     *                            false 通常表示モード<br>
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Repeats the orientation rule from onCreate whenever the mode changes, but only while the
        // session entry is true.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if ((Boolean) SessionCache.getEntry(3)) {
            //マルチウインドモードの場合は向きを固定せず、それ以外は縦固定にする
            if (isInMultiWindowMode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // Menu.FIRST opens the system contact editor for this contactId. Menu.FIRST + 1 asks for
        // confirmation, then deletes the contact and finishes; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            // 変更
            case Menu.FIRST: {
                handled = true;
                AppUtils.startActivitySafely(
                        this,
                        new Intent(
                                Intent.ACTION_EDIT,
                                ContentUris.withAppendedId(ContactsHelper.CONTACT_URI, contactId)
                        )
                );
                break;
            }
            // 削除
            case Menu.FIRST + 1: {
                handled = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.getDeleteDialogTitleId());
                builder.setMessage(StringIds.getDeleteDialogMessageId());
                builder.setPositiveButton(
                        StringIds.getPositiveButtonId(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getContentResolver().delete(
                                        ContentUris.withAppendedId(ContactsHelper.CONTACT_URI, contactId),
                                        null,
                                        null
                                );
                                finish();
                            }
                        }
                );
                builder.setNegativeButton(
                        StringIds.getNegativeButtonId(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //dismiss
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, contact changes trigger no reload; the next onResume reloads instead.
        unregisterObservers();
    }

    @Override
    public void onResume() {
        // The presenter is notified before super.onResume, on every resume, including the first.
        getPresenter().onSubscriberChanged(this, getPresenter().getObjectLabel(this));
        super.onResume();
        if (resumedOnce) {
            reloadData();
        } else {
            resumedOnce = true;
        }

        // 更新監視
        registerObservers();
    }

    @Override
    public void onViewInflated(final View inflatedView) {
        // These header views must be set before changedRunnable runs, because bindStructuredName
        // and bindPhotoAndAccount write to them.
        nameView = (TextView) findViewById(CallControlIds.getNameViewId());
        photoView = (ImageView) findViewById(CallControlIds.getPhotoViewId());
        subtitleView = (TextView) findViewById(CallControlIds.getSubtitleViewId());
        typeIconView = (ImageView) findViewById(CallControlIds.getTypeIconViewId());
        addressView = (TextView) findViewById(CallControlIds.getAddressViewId());
        accountIconView = (ImageView) findViewById(CallControlIds.getAccountIconViewId());
        accountNameView = (TextView) findViewById(CallControlIds.getAccountNameViewId());

        // Resetting the flag makes the next onResume skip a reload, since one is posted here.
        resumedOnce = false;
        reloadData();
    }

    /**
     * 必要なパーミッションチェック
     *
     * @return true：アクセス許可あり
     * false：アクセス許可なし
     */
    public boolean hasPermissions() {
        // Only the first three entries of requiredPermissions are checked, and all three must be
        // granted; the array needs at least three elements.
        String[] requiredPermissions = ActivityHost.requiredPermissions;
        return
        (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED);
    }
}
