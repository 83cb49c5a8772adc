/*
 * Shows the device's contacts in a searchable, sectioned list and turns taps and context-menu
 * choices into calls, edits, deletes, star toggles or contact views. A loader queries
 * ContactsHelper.CONTENT_URI. Each load, and each query change, rebuilds searchCursor and
 * resultCursor through resetListAdapter and swaps them into a single ContactAdapter. Rows whose
 * _id is -1 are section labels, not contacts. For each contact row the adapter starts a
 * PhotoLoadTask on a worker thread that fetches the number, photo and star state and posts back to
 * the main thread, where imageOwners decides whether the recycled ImageView still shows that
 * contact and contactCache keeps the result. onViewCreated may instead act on the launching intent
 * and finish the activity before any list setup.
 */
package app.call.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.agc.CallStateTracker;
import app.agc.ContactsHelper;
import app.agc.SimpleCursorLoader;
import app.call.resolver.CallServiceResolver;
import app.analytics.VoipUtils;

import bus.SpecTable;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.ColorIds;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;

import util.AppUtils;
import util.ConcurrentUtils;
import util.CursorCloser;
import util.Logger;

/**
 * Acts as the loader callback for the contact cursor and as the MenuProvider for the add-contact
 * option, and builds its own per-row context menu; several paths below finish the hosting
 * activity, not just this fragment.
 */
public class ContactListFragment extends ListFragment implements ImsActions, LoaderManager.LoaderCallbacks, MenuProvider {

    private static final String TAG = "ContactListFragment";
    /**
     * Current filter text; null until a search intent, the parent fragment or the SearchView
     * supplies one, and handed back to a CommonContactFragment parent in onPause so the parent
     * keeps it.
     */
    protected String searchQuery = null;
    /**
     * Full contact cursor delivered by the loader; closed when a different cursor replaces it in
     * onLoadFinished and again in onDestroyView.
     */
    protected Cursor cursor;
    /**
     * Contacts matching searchQuery from searchContacts; reassigned on every resetListAdapter
     * call.
     */
    protected Cursor searchCursor;
    /**
     * Sectioned cursor built from searchCursor and given to the adapter through changeCursor.
     */
    protected Cursor resultCursor;
    /**
     * Created lazily by getContactsHelper and replaced unconditionally in onViewCreated.
     */
    protected ContactsHelper contactsHelper;

    /**
     * Set to 0 in onViewCreated; when 1, onListItemClick returns the tapped contact URI as the
     * activity result instead of opening the contact.
     */
    private int pickMode;
    /**
     * Fetched from service object 2 in onViewCreated; the call path of the isNcomFmc branch and
     * loadStarred read this field, while the other call paths go through getCallManager.
     */
    protected CallServiceResolver callManager = null;

    /**
     * Injected through setFeatureListener; its isAvailable gates the Call menu item and the call
     * actions outside the isNcomFmc branch.
     */
    private CallStateTracker.CallState featureListener;
    /**
     * Row data keyed by contact id, filled when PhotoLoadTask results are applied; cleared
     * whenever the list cursor is rebuilt so entries from an older query are dropped.
     */
    protected final HashMap<Long, ContactInfo> contactCache = new HashMap<>();
    /**
     * Maps each row ImageView to the contact id it currently shows; because list rows are
     * recycled, a PhotoLoadTask compares this entry with its own id before loading and again
     * before drawing. Most accesses lock on the map itself because worker threads read it.
     */
    protected final HashMap<ImageView, Long> imageOwners = new HashMap<>();
    /**
     * Position of the last selected row, used by the item-selected listener to step over label
     * rows in the direction of movement.
     */
    private int lastSelectedPosition;
    /**
     * Decoded in onViewCreated; shown while a photo loads and used when a contact has no photo id
     * or its photo blob is missing.
     */
    protected Bitmap defaultPhoto;
    protected ContactAdapter adapter;
    /**
     * Main-looper handler that PhotoLoadTask uses to apply results on the UI thread; created in
     * onCreate, so it exists before any row is bound.
     */
    private Handler mainHandler = null;
    /**
     * Returns the helper, creating it from the current activity on first use.
     */
    private ContactsHelper getContactsHelper() {
        if (contactsHelper == null)
            contactsHelper = new ContactsHelper(getActivity());
        return contactsHelper;
    }
    /**
     * Reads service object 2 on every call instead of using the callManager field.
     */
    protected CallServiceResolver getCallManager() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    /**
     * Handles choices from the menu built in onCreateContextMenu; only group 100 is handled, so
     * other items return false and stay available to other handlers. The row cursor is the
     * adapter's item at the pressed position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Logger.info(TAG, "onContextItemSelected id: " + item.getItemId() + " group: "
                + item.getGroupId());

        if (item.getGroupId() != 100)
            return false;

        getActivity().getIntent();
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error(TAG, "bad menuInfo", e);
            return false;
        }
        // URI of the pressed row's contact built from the adapter row id; used by the edit and
        // delete cases.
        Uri data = ContentUris.withAppendedId(ContactsHelper.CONTENT_URI, menuInfo.id);
        // CursorAdapter returns its own cursor moved to this row, so it is read here but not
        // closed.
        Cursor cursor = (Cursor) getListAdapter().getItem(menuInfo.position);
        // A null item means the adapter has nothing at that position; the choice is left
        // unhandled.
        if (cursor == null) {
            return false;
        }
        switch (item.getItemId()) {
            // Call item: with isNcomFmc the chosen number is passed to callManager.logCallEvent
            // with its name, type and id; otherwise a call happens only when featureListener
            // reports availability.
            case 3: {
                if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(getActivity()))) {
                    // The CONTACT_ID column value is passed to queryNumbers as the key for this
                    // contact's numbers.
                    String lookupKey = cursor
                            .getString(cursor.getColumnIndex(ContactsHelper.CONTACT_ID));
                    final String name = cursor.getString(cursor.getColumnIndex("name"));
                    Cursor numbers = getContactsHelper().queryNumbers(lookupKey);
                    if (numbers != null) {
                        // Four parallel arrays indexed by cursor position hold the dialog lines
                        // and the values handed to logCallEvent for whichever entry is chosen.
                        final String[] numberTexts = new String[numbers.getCount()];
                        final String[] numberFactors = new String[numbers.getCount()];
                        final String[] numberTypes = new String[numbers.getCount()];
                        final long[] numberIds = new long[numbers.getCount()];
                        if (numbers.moveToFirst()) {
                            do {
                                String n = numbers.getString(numbers
                                        .getColumnIndex("number"));
                                // The cursor position doubles as the array index, so entries keep
                                // query order and index 0 is the first number.
                                int id = numbers.getPosition();
                                long number_id = numbers.getLong(numbers
                                        .getColumnIndex("_id"));
                                String typeString = numbers.getString(numbers
                                        .getColumnIndex("typestring"));
                                // Each dialog entry is two lines: the type label formatted through
                                // numberTypeFormat, a line separator from println, then the
                                // number; a type of Mobile and number 555 gives the formatted
                                // Mobile label, a newline and 555.
                                String s1 = MessageFormat.format(getString(StringIds.numberTypeFormat()), typeString);
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                pw.println(s1);
                                pw.print(n);
                                numberTexts[id] = sw.toString();
                                numberFactors[id] = n;
                                numberTypes[id] = typeString;
                                numberIds[id] = number_id;
                            } while (numbers.moveToNext());

                            // More than one number opens a chooser dialog; exactly one is used
                            // directly. An empty cursor never reaches this point because
                            // moveToFirst fails.
                            if (numbers.getCount() != 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(StringIds.selectNumberTitle()));
                                builder.setItems(numberTexts, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index of the tapped entry and matches the
                                        // array positions filled above.
                                        callManager.logCallEvent(getActivity(),
                                                numberFactors[which], name, numberTypes[which],
                                                numberIds[which]);
                                    }
                                });
                                builder.show();
                            } else {
                                callManager.logCallEvent(getActivity(), numberFactors[0], name,
                                        numberTypes[0], numberIds[0]);
                            }
                        }
                        // Closed right after the dialog is shown; the click listener only reads
                        // the arrays, not the cursor.
                        CursorCloser.close(numbers);
                    }
                } else {
                    // Outside the isNcomFmc mode nothing happens unless the feature listener
                    // reports availability; the case still returns true.
                    if (featureListener.isAvailable()) {
                        String lookupKey = cursor
                                .getString(cursor.getColumnIndex(ContactsHelper.CONTACT_ID));
                        Cursor numbers = getContactsHelper().queryNumbers(lookupKey);
                        if (numbers != null) {
                            final String[] numberTexts = new String[numbers.getCount()];
                            final String[] numberFactors = new String[numbers.getCount()];
                            if (numbers.moveToFirst()) {
                                do {
                                    String n = numbers.getString(numbers
                                            .getColumnIndex("number"));
                                    int id = numbers.getPosition();
                                    String typeString = numbers.getString(numbers
                                            .getColumnIndex("typestring"));
                                    String s1 = MessageFormat.format(getString(StringIds.numberTypeFormat()),
                                            typeString);
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw);
                                    pw.println(s1);
                                    pw.print(n);
                                    numberTexts[id] = sw.toString();
                                    numberFactors[id] = n;

                                } while (numbers.moveToNext());

                                if (numbers.getCount() != 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setTitle(getString(StringIds.selectNumberTitle()));
                                    builder.setItems(numberTexts, new DialogInterface.OnClickListener() {
                                        public void
                                                onClick(DialogInterface dialog, int whichButton) {
                                            final String number = numberFactors[whichButton];
                                            // Service object 3 is read as a Boolean: when true the
                                            // number goes to logCallEvent with no name, type or
                                            // id; when false a content URI built for the number
                                            // opens CallActivity with CALL_ACTION.
                                            if ((Boolean) SpitzApplication
                                                    .getServiceObject(3)) {
                                                getCallManager().logCallEvent(getActivity(), number,
                                                        null, null, 0);
                                            } else {
                                                Uri contentUri = getCallManager().buildContentUri(
                                                        number, getActivity());
                                                Intent intent = new Intent(CALL_ACTION, contentUri,
                                                        getActivity(), CallActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    builder.show();
                                } else {
                                    // Single number: the same two-way choice as in the dialog
                                    // listener, without prompting.
                                    final String number = numberFactors[0];
                                    if ((Boolean) SpitzApplication.getServiceObject(3)) {
                                        getCallManager().logCallEvent(getActivity(), number, null,
                                                null, 0);
                                    } else {
                                        Uri contentUri = getCallManager().buildContentUri(number,
                                                getActivity());
                                        Intent intent = new Intent(CALL_ACTION, contentUri,
                                                getActivity(), CallActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }
                            CursorCloser.close(numbers);
                        }
                    }
                }
                // true is returned even when no number was found or no call was made, so the menu
                // event counts as consumed.
                return true;
            }
            // Edit: opens the system edit screen for the contact URI through
            // AppUtils.startActivitySafely.
            case 4: {
                Intent intent = new Intent(Intent.ACTION_EDIT, data);
                AppUtils.startActivitySafely(getContext(), intent);
                return true;
            }
            // Delete: asks for confirmation; only the positive button deletes the contact through
            // the content resolver, and the negative button just dismisses.
            case 5: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.deleteConfirmTitle());
                builder.setMessage(StringIds.deleteConfirmMessage());
                builder.setPositiveButton(StringIds.confirmButton(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes by the contact URI captured when the menu item was chosen, not
                        // by the row the list shows when the button is pressed.
                        getActivity().getContentResolver().delete(data, null, null);
                    }
                });
                builder.setNegativeButton(StringIds.cancelButton(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
                return true;
            }
            // Star toggle: writes 1 when the row's starred column is 0 and 0 otherwise, so a row
            // with starred 0 becomes 1.
            case 7: {
                ContentValues values = new ContentValues(1);
                values.put(ContactsHelper.STARRED,
                        cursor.getInt(cursor.getColumnIndex("starred")) == 0 ? 1 : 0);
                // Column 0 of the row cursor supplies the contact id here, while the other cases
                // use menuInfo.id.
                Uri uri = ContentUris.withAppendedId(ContactsHelper.CONTENT_URI, cursor.getInt(0));
                getActivity().getContentResolver().update(uri, values, null, null);
                return true;
            }
            // View contact: a row id of -1 marks a section label, so the selection moves to the
            // next row instead of opening anything.
            case 8: {
                Uri contentUri;
                if (menuInfo.id == -1) {
                    contentUri = null;
                } else {
                    contentUri = ContentUris.withAppendedId(ContactsHelper.CONTENT_URI, menuInfo.id);
                }
                Logger.debug(TAG, "content uri:" + contentUri);
                if (contentUri == null) {
                    getListView().setSelection(menuInfo.position + 1);
                    return true;
                }
                // Opens the activity from getItemActivity, which subclasses can override, with the
                // contact URI as data.
                startActivity(new Intent(null, contentUri, getActivity(), getItemActivity()));
                // When service object 3 is true and isNcomFmcB fails, the host activity finishes
                // after launching the contact view and true is returned; otherwise the case breaks
                // and the method returns false.
                if ((Boolean) SpitzApplication.getServiceObject(3) && (!(SpecTable
                        .isNcomFmcB(VoipUtils.getIntSetting(getActivity()))))) {
                    getActivity().finish();
                    return true;
                }
                break;
            }
        }

        return false;

    }

    /**
     * Only creates the main-thread handler that PhotoLoadTask results are posted to.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the per-row menu in group 100, which onContextItemSelected requires. It adds nothing
     * when the row is missing, when service object 3 is true and neither isNcomFmcB nor the other
     * SpecTable check passes, or when the contact id is -1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error(TAG, "bad menuInfo", e);
            return;
        }
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
        if (((Boolean) SpitzApplication.getServiceObject(3))
                && (!(SpecTable.isNcomFmcB(VoipUtils.getIntSetting(getActivity()))))
                && (!(SpecTable.isDocomoPbx(VoipUtils.getIntSetting(getActivity()))))) {
            return;
        }
        // A CONTACT_ID of -1 gets no header and no items.
        final long id = cursor.getLong(cursor.getColumnIndex(ContactsHelper.CONTACT_ID));
        if (id != -1) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            menu.setHeaderTitle(name);

            // The number is fetched only to decide whether a Call item is offered; a null or empty
            // number hides it.
            final String number = getContactsHelper()
                    .getNumber(cursor.getLong(cursor.getColumnIndex(ContactsHelper.CONTACT_ID)));
            // With isNcomFmc the menu holds view, call and, unless isNcomFmcB holds, edit;
            // otherwise call (when available), edit, delete and a star toggle whose label follows
            // the starred column.
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(getActivity()))) {
                menu.add(100, 8, 0, StringIds.menuViewContact());
                if (number != null && number.length() != 0) {
                    menu.add(100, 3, 0, StringIds.menuCall());
                }
                if (!(SpecTable.isNcomFmcB(VoipUtils.getIntSetting(getActivity())))) {
                    menu.add(100, 4, 0, StringIds.menuEdit());
                }
            } else {
                if (featureListener.isAvailable()) {
                    if (number != null && number.length() != 0) {
                        menu.add(100, 3, 0, StringIds.menuCall());
                    }
                }
                menu.add(100, 4, 0, StringIds.menuEdit());
                menu.add(100, 5, 0, StringIds.menuDelete());
                if (cursor.getInt(cursor.getColumnIndex("starred")) == 0) {
                    menu.add(100, 7, 0, StringIds.menuAddStar());
                } else {
                    menu.add(100, 7, 0, StringIds.menuRemoveStar());
                }
            }
        }
    }

    /**
     * Returns a loader that queries every contact from ContactsHelper.CONTENT_URI in the
     * background with no projection, selection or sort order; the id argument is not read, and
     * this fragment only starts loader 0.
     */
    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Logger.verbose(TAG, "onCreateLoader");
        return new SimpleCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Logger.verbose(TAG, "loadInBackground");
                Cursor cursor = getActivity().getContentResolver().query(ContactsHelper.CONTENT_URI, null,
                        null, null, null);
                return cursor;
            }
        };
    }

    /**
     * Adds the add-contact item, id 2 and handled in onMenuItemSelected, only when service object
     * 3 is false.
     */
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        if (!((Boolean) SpitzApplication.getServiceObject(3))) {
            MenuItem item;
            item = menu.add(Menu.NONE, 2, 1, getString(StringIds.menuAddContact()));
            item.setIcon(android.R.drawable.ic_menu_add);
        }

    }

    /**
     * Chooses between the list layout and the no-permission layout; onViewCreated repeats the same
     * permission check before starting the loader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (CommonContactFragment.hasContactsPermission(getActivity())) {
            view = inflater.inflate(CallLayouts.contactList(), container, false);
        } else {
            view = inflater.inflate(CallLayouts.contactListNoPermission(), container, false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.verbose(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Stops loader 0 before closing the cursors it fed, and empties both caches so no row views or
     * bitmaps stay referenced after the list view is gone.
     */
    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        LoaderManager.getInstance(this).destroyLoader(0);
        contactCache.clear();
        synchronized (imageOwners) { imageOwners.clear(); }
        // changeCursor has already closed result cursors it replaced; these calls close the ones
        // still current.
        CursorCloser.close(cursor);
        CursorCloser.close(searchCursor);
        CursorCloser.close(resultCursor);
        super.onDestroyView();
    }

    /**
     * A row id of -1 is a section label, so the selection moves to the next row. Otherwise pick
     * mode 1 returns the contact URI as the result and finishes; any other mode opens the item
     * activity and also finishes the host when service object 3 is true and neither SpecTable
     * check passes.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Logger.info(TAG, "onListItemClick id:" + id);
        Uri contentUri;
        if (id == -1) {
            contentUri = null;
        } else {
            contentUri = ContentUris.withAppendedId(ContactsHelper.CONTENT_URI, id);
        }
        Logger.debug(TAG, "content uri:" + contentUri);
        if (contentUri == null) {
            getListView().setSelection(position + 1);
            return;
        }
        if (pickMode == 1) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().setData(contentUri));
            getActivity().finish();
        } else {
            startActivity(new Intent(null, contentUri, getActivity(), getItemActivity()));
            if ((Boolean) SpitzApplication.getServiceObject(3) && (!(SpecTable
                    .isNcomFmcB(VoipUtils.getIntSetting(getActivity()))))
                    && (!(SpecTable.isDocomoPbx(VoipUtils.getIntSetting(getActivity()))))) {
                getActivity().finish();
            }
        }
    }

    /**
     * Swaps in the delivered cursor, rebuilds the filtered list for the current query, and makes
     * the SearchView visible with that query as its text.
     */
    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Logger.verbose(TAG, "onLoadFinished");
        // The old cursor is closed only when the loader delivered a different one or none, so a
        // re-delivered cursor is not closed under itself.
        if (data == null || !data.equals(cursor)) {
            CursorCloser.close(cursor);
        }
        cursor = (Cursor) data;
        // resetListAdapter runs its own searchContacts query; the loaded cursor is not handed to
        // the adapter.
        resetListAdapter();

        // Looked up through the activity here, while onViewCreated looks it up in the fragment
        // view.
        SearchView searchView = (SearchView) getActivity().findViewById(CallControlIds.searchView());
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            EditText textView = (EditText) searchView.findViewById(R.id.search_src_text);
            if (textView != null) {
                textView.setText(searchQuery);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        Logger.verbose(TAG, "onLoaderReset");
    }

    /**
     * Item 2 opens the system insert screen for a new contact, and item 6 starts the activity's
     * search; any other id returns false so other providers can handle it.
     */
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsHelper.CONTENT_URI);
                AppUtils.startActivitySafely(getContext(), intent);
                return true;
            case 6:
                getActivity().startSearch(null, false, null, false);
                return true;
        }
        return false;
    }

    /**
     * Hands the current query to a CommonContactFragment parent; onViewCreated reads it back, so
     * the filter is kept when the view is rebuilt.
     */
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof CommonContactFragment) {
            ((CommonContactFragment) fragment).searchQuery = this.searchQuery;
        }
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Acts on the launching intent first: the show-contact, insert-or-edit and call actions each
     * finish the activity and return before any list setup. Otherwise it wires selection and
     * context-menu listeners, takes a search query, starts the loader when permission allows, and
     * styles and hooks up the SearchView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callManager = (CallServiceResolver) SpitzApplication.getServiceObject(2);

        pickMode = 0;
        final Intent intent = getActivity().getIntent();
        final String action = intent.getAction();
        if (ContactsHelper.ACTION_SHOW_CONTACT.equals(action)) {
            // Requested to show a specific contact, so just launch
            // the contact view activity.
            Uri uri = intent.getData();
            // Keeps the path text after the last lookup/ segment, so a path ending in
            // lookup/abc/12 yields abc/12, which is re-encoded with slashes kept and appended to
            // LOOKUP_URI.
            String s = uri.getPath();
            s = s.substring(s.lastIndexOf("lookup/") + 7);
            Uri newUri = Uri.withAppendedPath(ContactsHelper.LOOKUP_URI, Uri.encode(s, "/"));
            startActivity(new Intent(null, newUri, getActivity(), getItemActivity()));
            getActivity().finish();
            return;
        } else if (ContactsHelper.ACTION_INSERT_OR_EDIT.equals(action)) {
            // Requested to insert a contact based on provided data
            if (!((Boolean) SpitzApplication.getServiceObject(3))) {

                Intent newIntent = new Intent(Intent.ACTION_INSERT, ContactsHelper.CONTENT_URI);

                Uri uri = intent.getData();
                String s = uri.getSchemeSpecificPart();
                newIntent.putExtra(ContactsHelper.EXTRA_NUMBER, s);
                AppUtils.startActivitySafely(getContext(), newIntent);

            }
            getActivity().finish();
            return;
        } else if (ContactsHelper.ACTION_CALL.equals(action)) {
            // Requested to create a new phone call, so make a call and finish
            // this activity
            if (featureListener.isAvailable()) {
                if ((Boolean) SpitzApplication.getServiceObject(3)) {
                    if (SpecTable.isDocomoPbx(VoipUtils.getIntSetting(getActivity()))) {
                            String uri = intent.getDataString();
                            getCallManager().logCallEvent(getActivity(), uri, null, null, 0);
                    }
                } else {
                    Intent newIntent = new Intent(CALL_ACTION, intent.getData(), getActivity(),
                            CallActivity.class);
                    startActivity(newIntent);
                }
            }
            getActivity().finish();
            return;
        }


        // Routes long presses on rows to onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Keeps keyboard selection off section rows by moving one row further in the direction
            // of travel: moving up from 5 onto label 4 selects 3, moving down from 3 onto label 4
            // selects 5.
            public void onItemSelected(AdapterView<?> av, View v, int i, long id) {
                ListView l = (ListView) av;
                if (id == -1) {
                    if (i<lastSelectedPosition)
                        l.setSelection(i - 1);
                    else
                        l.setSelection(i + 1);
                }
                // Recorded after any correction, so the next move compares against the row
                // actually selected.
                lastSelectedPosition = l.getSelectedItemPosition();
            }

            public void onNothingSelected(AdapterView<?> av) {
                ListView l = (ListView) av;
                    lastSelectedPosition = l.getSelectedItemPosition();
            }
        });
        // Replaces any helper getContactsHelper created earlier.
        contactsHelper = new ContactsHelper(getActivity());
        // A search intent supplies the first query and empties both caches; if the parent is a
        // CommonContactFragment, its query replaces this one below, even when that query is null.
        if (Intent.ACTION_SEARCH.equals(action)) {
            searchQuery = intent.getStringExtra("query");
            contactCache.clear();
            synchronized (imageOwners) { imageOwners.clear(); }
        }

        final Resources resources = getResources();
        defaultPhoto = BitmapFactory.decodeResource(resources, CallDrawables.defaultContactPhoto());
        if (CommonContactFragment.hasContactsPermission(getActivity())) {
            // Prepare the loader. Either re-connect with an existing one,
            // or start a new one. 
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof CommonContactFragment) {
            searchQuery = ((CommonContactFragment) fragment).searchQuery;
        }

        // Tints the query text, close icon and search icon with one theme color; each child is
        // found by its appcompat id and skipped if absent.
        SearchView searchView = (SearchView) view.findViewById(CallControlIds.searchView());
        if (searchView != null) {
            EditText textView = (EditText) searchView.findViewById(R.id.search_src_text);
            if (textView != null) {
                textView.setTextColor(getResources().getColor(ColorIds.searchText(), view.getContext().getTheme()));
            }

            ImageView dismissButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            if (dismissButton != null) {
                dismissButton.setColorFilter(getResources().getColor(ColorIds.searchText(), view.getContext().getTheme()));
            }

            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            if (searchButton != null) {
                searchButton.setColorFilter(getResources().getColor(ColorIds.searchText(), view.getContext().getTheme()));
            }

            // Each text change stores the text and rebuilds the cursors and adapter; returning
            // false leaves the SearchView's default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    searchQuery = newText;
                    resetListAdapter();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
        Logger.debug(TAG, "onViewCreated");
    }

    /**
     * Activity opened for a contact row; subclasses can return another one.
     */
    protected Class<? extends Activity> getItemActivity() {
        return ContactItemActivity.class;
    }

    /**
     * Wraps searchCursor into the sectioned list cursor, so searchCursor must be set first, as
     * resetListAdapter does; subclasses can override to build a different list.
     */
    protected Cursor buildListCursor() {
        return getContactsHelper().buildSectionCursor(searchCursor, true);
    }

    /**
     * Drops cached row data, queries contacts matching searchQuery, builds the sectioned cursor
     * and hands it to the single adapter, creating and attaching the adapter on first use.
     * changeCursor closes the cursor it replaces.
     */
    protected void resetListAdapter() {
        Logger.debug(TAG, "resetListAdapter");
        contactCache.clear();
        synchronized (imageOwners) { imageOwners.clear(); }

        searchCursor = getContactsHelper().searchContacts(null, searchQuery);
        resultCursor = buildListCursor();
        if (resultCursor != null) {
            if (adapter == null) {
                adapter = new ContactAdapter(resultCursor);
                setListAdapter(adapter);
            } else {
                adapter.changeCursor(resultCursor);
            }
        } else if (adapter != null) {
            // With no result cursor the adapter is emptied instead of keeping the previous rows.
            adapter.changeCursor(null);
        }
    }

    /**
     * Must be set before onViewCreated handles a call intent or the context menu is built outside
     * the isNcomFmc mode, since those paths call isAvailable on it.
     */
    public void setFeatureListener(CallStateTracker.CallState listener) {
        featureListener = listener;
    }

    /**
     * Binds the sectioned cursor: rows with _id -1 show a label and are disabled; every other row
     * shows a contact whose name and placeholders are set at once, while number, photo and star
     * arrive later from PhotoLoadTask.
     */
    protected class ContactAdapter extends CursorAdapter {

        public ContactAdapter(Cursor data) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content
            // changes.
            super(getActivity(), data, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * Hides the star on a freshly bound row until its data loads; only with isNcomFmc, the
         * only case where newView looks up starView.
         */
        protected void hideStarIcon(Context context, ViewHolder holder, View view) {
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context))) {
                holder.starView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows or hides the star from cached data; with isNcomFmc only, for the same reason as
         * hideStarIcon.
         */
        protected void updateStarIcon(Context context,
                                      ContactInfo contactInfo,
                                      ViewHolder holder,
                                      View view) {
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context))) {
                if (contactInfo.starred) {
                    holder.starView.setVisibility(View.VISIBLE);
                } else {
                    holder.starView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Section rows with _id -1 cannot be clicked or selected; other rows defer to
         * CursorAdapter.
         */
        @Override
        public boolean isEnabled(int position) {
            Cursor cursor = (Cursor) getListAdapter().getItem(position);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (id == -1) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        /**
         * Three cases by cache state: with no entry, a contact row gets placeholders and a photo
         * load while a label row gets its text; a cached contact redraws from stored fields and
         * reloads only if its photo is missing; a cached label just redraws its text.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int cid_index = cursor.getColumnIndex("_id");
            final long cid = cursor.getLong(cid_index);

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The new entry made below is not stored here; it reaches contactCache only when its
            // PhotoLoadTask result is applied.
            ContactInfo contactInfo = contactCache.get(cid);

            if (contactInfo == null) {
                contactInfo = new ContactInfo();
                contactInfo.position = cursor.getPosition();
                contactInfo.contactId = cursor.getLong(cid_index);
                if (contactInfo.contactId != -1) {
                    contactInfo.photoId = cursor
                            .getInt(cursor.getColumnIndex("photoid"));
                    // Placeholder photo and empty number until the task fills them, so a recycled
                    // view does not keep showing another contact's data.
                    viewHolder.photoView.setImageBitmap(defaultPhoto);
                    viewHolder.numberView.setText("");
                    contactInfo.displayName = cursor.getString(cursor
                            .getColumnIndex("name"));
                    if (contactInfo.displayName == null || contactInfo.displayName.length() == 0) {
                        viewHolder.nameView.setText(StringIds.unknownName());
                    } else {
                        viewHolder.nameView.setText(contactInfo.displayName);
                    }
                    viewHolder.labelView.setVisibility(View.GONE);
                    viewHolder.container.setVisibility(View.VISIBLE);
                    hideStarIcon(context, viewHolder, view);
                    getListView().setFooterDividersEnabled(true);
                    // Claims this ImageView for this contact before the task starts, so the task's
                    // owner checks can match.
                    synchronized (imageOwners) { imageOwners.put(viewHolder.photoView, cid); }
                    loadPhotoAsync(contactInfo, viewHolder, view);
                } else {
                    contactInfo.typeLabel = cursor.getString(cursor.getColumnIndex("name"));
                    // Section names Number, Other and Unknown from the cursor are swapped for
                    // localized strings; any other name is shown as it is.
                    if (contactInfo.typeLabel.equals("Number"))
                        contactInfo.typeLabel = getString(StringIds.sectionNumber());
                    else if (contactInfo.typeLabel.equals("Other"))
                        contactInfo.typeLabel = getString(StringIds.sectionOther());
                    else if (contactInfo.typeLabel.equals("Unknown"))
                        contactInfo.typeLabel = getString(StringIds.unknownName());
                    viewHolder.labelView.setText(contactInfo.typeLabel);
                    viewHolder.labelView.setVisibility(View.VISIBLE);
                    viewHolder.container.setVisibility(View.GONE);
                    getListView().setHeaderDividersEnabled(false);
                    getListView().setFooterDividersEnabled(false);
                }
            } else if (contactInfo.contactId != -1) {
                if (contactInfo.displayName == null || contactInfo.displayName.length() == 0) {
                    viewHolder.nameView.setText(StringIds.unknownName());
                } else {
                    viewHolder.nameView.setText(contactInfo.displayName);
                }
                if (contactInfo.phoneNumber == null || contactInfo.phoneNumber.length() == 0) {
                    viewHolder.numberView.setText("");
                } else {
                    viewHolder.numberView.setText(contactInfo.phoneNumber);
                }
                synchronized (imageOwners) { imageOwners.put(viewHolder.photoView, cid); }
                // A cached entry without a photo, for example when decoding returned null, loads
                // again; otherwise the cached bitmap is drawn directly.
                if (contactInfo.photo == null) {
                    loadPhotoAsync(contactInfo, viewHolder, view);
                } else {
                    viewHolder.photoView.setImageBitmap(contactInfo.photo);
                }
                updateStarIcon(context, contactInfo, viewHolder, view);
                viewHolder.labelView.setVisibility(View.GONE);
                viewHolder.container.setVisibility(View.VISIBLE);
                getListView().setFooterDividersEnabled(true);

            } else {
                viewHolder.labelView.setVisibility(View.VISIBLE);
                viewHolder.container.setVisibility(View.GONE);
                viewHolder.labelView.setText(contactInfo.typeLabel);
                getListView().setHeaderDividersEnabled(false);
                getListView().setFooterDividersEnabled(false);

            }
        }

        /**
         * Inflates the item layout into a new LinearLayout and keeps its child views in a
         * ViewHolder tag that bindView reads back.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout view = new LinearLayout(context);
            View.inflate(getActivity(), CallLayouts.contactListItem(), view);

            ViewHolder holder = new ViewHolder();

            holder.nameView = (TextView) view.findViewById(CallControlIds.contactName());
            holder.numberView = (TextView) view.findViewById(CallControlIds.contactNumber());
            holder.labelView = (TextView) view.findViewById(CallControlIds.sectionLabel());
            holder.photoView = (ImageView) view.findViewById(CallControlIds.contactPhoto());
            holder.container = (LinearLayout) view.findViewById(CallControlIds.contactRow());
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context))) {
                holder.starView = (ImageView) view.findViewById(CallControlIds.starIcon());
            }
            view.setTag(holder);

            return view;
        }

        /**
         * Submits a PhotoLoadTask to ConcurrentUtils with the application context, the row's
         * current views and the row's ContactInfo, which the task fills in.
         */
        protected void loadPhotoAsync(ContactInfo contactInfo, ViewHolder viewHolder, View view) {
            ConcurrentUtils.submit(new PhotoLoadTask(getActivity().getApplicationContext(),
                    viewHolder.photoView, viewHolder.numberView, contactInfo, contactInfo.contactId,
                    viewHolder.starView));
        }

    }

    /**
     * Worker-thread job for one contact row: checks the row still belongs to the contact, fetches
     * number, photo and star state, then posts the filled ContactInfo, or null when it stops
     * early, to the main thread.
     */
    protected class PhotoLoadTask implements ConcurrentUtils.Action {

        ImageView photoView;
        TextView numberView;
        Context context;
        protected ContactInfo contactInfo;
        protected long contactId;
        protected ImageView starView;
        public PhotoLoadTask(Context context,
                             ImageView photoView,
                             TextView numberView,
                             ContactInfo contactInfo,
                             long id,
                             ImageView starView) {
            this.context = context;
            this.photoView = photoView;
            this.numberView = numberView;
            this.contactInfo = contactInfo;
            this.contactId = id;
            this.starView = starView;
        }
        /**
         * Reads the first PHOTO_DATA blob for a photo id; returns null when the query throws,
         * yields no cursor, has no rows or the read fails, and closes any cursor it obtained.
         */
        private byte[] fetchPhotoData(long photoId) {
            Logger.debug(TAG,"getPhotoData: photoId=["+ photoId +"]");
            Uri uri = ContentUris.withAppendedId(ContactsHelper.PHOTO_URI, photoId);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{
                        ContactsHelper.PHOTO_DATA
                }, null, null, null);
            } catch (Exception e) {
                Logger.warn(TAG, "getPhotoDataQuery:Exception = " + e);
                return null;
            }
            if (cursor == null) {
                return null;
            }
            try {
                if (!cursor.moveToFirst()) {
                    Logger.verbose(TAG, "Index 0 requested, with a size of 0");
                    return null;
                }
                return cursor.getBlob(0);
            } catch (Exception e) {
                Logger.warnException(TAG,"Photo load failed.",e);
                return null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Runs on the main thread. Draws only when the ImageView is still owned by this task's
         * contact and a photo exists; the result is cached either way, replacing any older entry
         * for that id, and a null argument does nothing.
         */
        private void applyContactInfo(ContactInfo contactInfo) {
            if (contactInfo != null) {
                if (photoView != null && imageOwners.get(photoView) != null) {
                    long cid = imageOwners.get(photoView);
                    if (this.contactId == cid && contactInfo.photo != null) {
                        photoView.setImageBitmap(contactInfo.photo);
                        if (contactInfo.phoneNumber == null || contactInfo.phoneNumber.length() == 0) {
                            numberView.setText("");
                        } else {
                            numberView.setText(contactInfo.phoneNumber);
                        }

                        updateStarView();
                    }
                }
                contactCache.remove(contactInfo.contactId);
                contactCache.put(contactInfo.contactId, contactInfo);
            }
        }

        /**
         * Posts to mainHandler; every exit of perform goes through here, so each task ends with
         * exactly one callback on the UI thread.
         */
        private void postResult(ContactInfo contactInfo) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    applyContactInfo(contactInfo);
                }

            });
        }

        @Override
        public void perform() {
            // Missing views or data end the task with a null result.
            if (photoView == null || numberView == null || contactInfo == null) {
                postResult(null);
                return;
            }
            Long owner;
            // The view may have been rebound to another contact while the task waited; in that
            // case, or with no owner at all, nothing is loaded.
            synchronized (imageOwners) { owner = imageOwners.get(photoView); }
            if (owner != null) {
                long cid = owner;
                if (this.contactId != cid) {
                    postResult(null);
                    return;
                }
                // With isNcomFmc a row without a star view is skipped as well, since
                // updateStarView writes to it.
                if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context)) && starView == null) {
                    postResult(null);
                    return;
                }
            } else {
                postResult(null);
                return;
            }

            // The number query runs on this worker thread, not the main thread.
            contactInfo.phoneNumber = getContactsHelper()
                    .getNumber(contactInfo.contactId);
            // Photo ids 0 and -1 are treated as no photo and get the default bitmap; a real id
            // whose blob is missing falls back to it too.
            if (contactInfo.photoId != -1 && contactInfo.photoId != 0) {
                try {
                    byte[] data = fetchPhotoData(contactInfo.photoId);
                    if (data != null) {
                        contactInfo.photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        contactInfo.photo = defaultPhoto;
                    }
                } catch (Exception e) {
                    Logger.warnException(TAG,"Photo load failed.",e);
                    postResult(null);
                    return;
                }
            } else {
                contactInfo.photo = defaultPhoto;
            }
            // Once the fragment is no longer resumed the result is dropped, and the star query
            // runs only for results that will be applied.
            if (!isResumed()) {
                postResult(null);
                return;
            } else {
                loadStarred();
                postResult(contactInfo);
            }

        }
        /**
         * Queries the contact's DATA_COLUMN rows by contact id and lets callManager set the
         * starred flag from them; only with isNcomFmc, otherwise starred is left unchanged.
         */
        protected void loadStarred() {
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context))) {
                Cursor contactCursor = context.getContentResolver().query(
                        ContactsHelper.DATA_URI,
                        new String[] {
                                ContactsHelper.DATA_COLUMN
                        },
                        ContactsHelper.DATA_CONTACT_ID + "=?", new String[] {
                                String.valueOf(contactId)
                        }, null);
                contactInfo.starred = callManager.hasCallRecords(context, contactCursor);
            }
        }

        /**
         * Mirrors starred onto the row's star view; called only after the owner check in
         * applyContactInfo has passed.
         */
        protected void updateStarView() {
            if (SpecTable.isNcomFmc(VoipUtils.getIntSetting(context))) {
                if (contactInfo.starred) {
                    starView.setVisibility(View.VISIBLE);
                } else {
                    starView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Cached row data: contact rows get contactId, displayName and photoId in bindView and
     * phoneNumber, photo and starred from PhotoLoadTask; section rows have contactId -1 and use
     * only typeLabel.
     */
    protected class ContactInfo {
        public long contactId = 0;
        public String displayName = null;
        public String phoneNumber = null;
        public String typeLabel = null;
        public Bitmap photo = null;
        public long position = 0;
        public long photoId = 0;
        public boolean starred = false;
    }

    /**
     * Child views found once in newView and stored as the row's tag; starView stays null unless
     * isNcomFmc held when the row was created.
     */
    public class ViewHolder {

        public TextView nameView;
        public TextView numberView;
        public TextView labelView;
        public ImageView photoView;
        public LinearLayout container;
        public ImageView starView;
    }
}
