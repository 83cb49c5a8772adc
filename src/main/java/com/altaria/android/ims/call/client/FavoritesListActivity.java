/*
 * Shows a list of favorite contacts and starts a call through CallActivity when a row is tapped or
 * its context menu's call item is chosen. A FavoritesPhotoController supplies the rows and
 * FavoriteItem data, and a FavoriteItemBinder fills each row's views as the controller binds it. A
 * shared CallStateTracker decides whether a call may start. Its listener is registered only
 * between onResume and onPause and redraws the list when callability changes. The Boolean from
 * SpitzApplication.getServiceObject(3), held as hasTelMode, switches call launching to a different
 * intent form and suppresses both the options menu and the context menu.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;

import app.agc.CallStateTracker;
import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;

import util.AppUtils;
import util.CommonDialogFragment;
import util.Logger;

public class FavoritesListActivity extends BaseListActivity
        implements ImsActions {

    private static final String TAG = "FavoritesListActivity";

    /**
     * Created in onCreate and released in onDestroy; setActive follows onResume and onPause, and
     * refresh runs on every resume.
     */
    private FavoritesPhotoController adapter;
    /**
     * Shared instance from CallStateTracker.getInstance(); onFavoriteSelected asks it isBusy and
     * isCallable before every call.
     */
    private CallStateTracker callMonitor;
    /**
     * Registered in onResume and removed in onPause, so it only fires while the activity is in the
     * foreground. Only callable changes do anything here: they rebind every row through
     * notifyDataSetChanged.
     */
    private final CallStateTracker.CallingStateListener callStateListener = new CallStateTracker.CallingStateListener() {
        @Override
        public void onCallableChanged(boolean callable) {
            Logger.info(TAG, "CallingStateMonitor.onChanged. callable=[" + callable + "]");
            adapter.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onAuxStateChanged(boolean b) {}

        @Override
        public void onExtraStateChanged(boolean b) {}
    };

    @Override
    public Dialog createDialog(int id, Bundle args,
                               CommonDialogFragment frag) {
        // Id 0 is the dialog onFavoriteSelected requests when no call can be made; any other id
        // falls through to the base class.
        if (id == 0) return buildInfoDialog();
        return super.createDialog(id, args, frag);
    }

    @Override
    public void onItemClicked(ListView list, View view, int position,
                              long id) {
        // The row id is used as the phone id, both for adapter.getItem and for the phone_id column
        // when a favorite is removed.
        super.onItemClicked(list, view, position, id);
        Logger.info(TAG, "onListItemClick id:" + id);
        onFavoriteSelected(id);
    }

    /**
     * onCreate obtains the row controller and the binder through these hooks, so a subclass can
     * override them to swap either.
     */
    protected FavoritesPhotoController createAdapter(Context ctx, int layoutId) {
        return new FavoritesPhotoController(ctx, layoutId);
    }

    protected FavoriteItemBinder createBinder() {
        return new FavoriteItemBinder();
    }

    /**
     * The CallServiceResolver is fetched from SpitzApplication.getServiceObject(2) on each use
     * rather than cached.
     */
    protected CallServiceResolver getAppService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    protected void onFavoriteSelected(long phoneId) {
        // A busy line or a non-callable state shows the info dialog (id 0) instead of calling.
        // Both checks run at tap time, so they use the state current at that moment rather than
        // the state when the row was drawn.
        if (callMonitor.isBusy() || !callMonitor.isCallable()) {
            CommonDialogFragment.showFromActivity(this, 0, null);
            return;
        }
        placeCall(adapter.getItem(phoneId));
    }

    protected void placeCall(FavoritesPhotoController.FavoriteItem item) {
        // Phone state is broadcast as active before either branch builds and starts its intent.
        getAppService().broadcastPhoneState(this, true);

        String rawNumber = item.number;
        // Dashes are stripped after normalization in both branches, so a normalized 090-1234-5678
        // becomes tel:09012345678.
        String normalized = getAppService().normalizeNumber(rawNumber);

        boolean hasTelMode = ((Boolean) SpitzApplication.getServiceObject(3))
                .booleanValue();
        // With the flag set, the number travels as a plain string extra and the name and contact
        // id use the phone.trans keys. Otherwise the tel URI is the intent data under
        // ImsActions.CALL_ACTION, and the extras use the phone.name and phone.id keys.
        if (hasTelMode) {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("phone.trans.number",
                    "tel:" + normalized.replace("-", ""));
            intent.putExtra("phone.trans.name", item.name);
            intent.putExtra("phone.trans.id", item.contactId);
            // FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(67108864);
            startActivity(intent);
        } else {
            Uri telUri = Uri.parse("tel:" + normalized.replace("-", ""));
            Intent intent = new Intent(ImsActions.CALL_ACTION, telUri, this,
                    CallActivity.class);
            intent.putExtra("phone.name", item.name);
            intent.putExtra("phone.id", item.contactId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
        // Ids 4 to 7 are the context items added in onCreateContextMenu, while the options menu
        // uses 1 to 3, so the two sets never overlap.
        long phoneId = getMenuItemId(menuInfo);

        FavoritesPhotoController.FavoriteItem item = adapter.getItem(phoneId);
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case 4:
                onFavoriteSelected(phoneId);
                return true;
            case 5:
                // Removes every Favorites row whose phone_id equals the selected id; the adapter
                // is not touched here.
                getContentResolver().delete(
                        AppDataContract.Favorites.CONTENT_URI,
                        "phone_id=?", new String[]{String.valueOf(phoneId)});
                return true;
            case 6:
                // Both contact actions append item.photoId to ContactsHelper.CONTACTS_URI. These
                // menu items are only added when item.hasPhoto is true.
                openContactDetail(item.photoId);
                return true;
            case 7:
                Uri editUri = ContentUris.withAppendedId(
                        ContactsHelper.CONTACTS_URI, item.photoId);
                AppUtils.startActivitySafely(this,
                        new Intent("android.intent.action.EDIT", editUri));
                return true;
        }

        // Unhandled ids return false, so normal menu processing continues.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ImsTypeHolder.CallLayouts.favoritesList());
        Logger.info(TAG, "onCreate");

        ListView list = getAdminListView();
        // Registering the activity as the context-menu creator makes long-presses on rows call
        // onCreateContextMenu.
        list.setOnCreateContextMenuListener(this);

        adapter = createAdapter(this, ImsTypeHolder.CallLayouts.favoritesListItem());
        FavoriteItemBinder binder = createBinder();
        adapter.setItemBoundListener(binder);
        PhoneNumberFormat.init(this);

        callMonitor = CallStateTracker.getInstance();
        applyAdapter(adapter.getAdapter());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        boolean hasTelMode = ((Boolean) SpitzApplication.getServiceObject(3))
                .booleanValue();
        // With the flag set no items are added, so long-pressing a row shows no menu.
        if (hasTelMode) return;

        menu.add(0, 4, 0,
                ImsTypeHolder.StringIds.menuCall());
        menu.add(0, 5, 0,
                ImsTypeHolder.StringIds.menuRemoveFavorite());

        long id = getMenuItemId(menuInfo);
        FavoritesPhotoController.FavoriteItem item = adapter.getItem(id);

        // View and Edit contact are offered only for items with a photo, since both actions use
        // the item's photoId.
        if (item.hasPhoto) {
            menu.add(0, 6, 0,
                    ImsTypeHolder.StringIds.menuViewContact());
            menu.add(0, 7, 0,
                    ImsTypeHolder.StringIds.menuEditContact());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hasTelMode = ((Boolean) SpitzApplication.getServiceObject(3))
                .booleanValue();
        // Returning false keeps the options menu from being shown at all while the flag is set.
        if (hasTelMode) return false;

        menu.add(0, 1, 0,
                getString(ImsTypeHolder.StringIds.menuAddContact()))
                .setIcon(android.R.drawable.ic_menu_add);

        menu.add(0, 2, 0,
                getString(ImsTypeHolder.StringIds.menuSearch()))
                .setIcon(android.R.drawable.ic_menu_search);

        menu.add(0, 3, 0,
                getString(ImsTypeHolder.StringIds.menuDeleteFavorites()))
                .setIcon(android.R.drawable.ic_menu_edit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // The controller is released only after the base class has finished its own teardown.
        adapter.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case 1:
                Intent insertIntent = new Intent(
                        "android.intent.action.INSERT",
                        ContactsHelper.CONTACTS_URI);
                AppUtils.startActivitySafely(this, insertIntent);
                break;
            case 2:
                startSearch(null, false, null, false);
                break;
            case 3:
                Intent deleteIntent = new Intent(this,
                        FavoritesDeleteActivity.class);
                startActivity(deleteIntent);
                break;
        }

        // The result is always the base class's, even after items 1 to 3 were handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listener removal and setActive(false) undo the registration and setActive(true) done in
        // onResume.
        callMonitor.removeListener(callStateListener);
        adapter.setActive(false);
    }

    @Override
    public void onResume() {
        // The subscriber label is handed to the service before super.onResume runs.
        getAppService().onSubscriberChanged(this, getAppService().getObjectLabel(this));
        super.onResume();
        callMonitor.addListener(callStateListener);
        adapter.setActive(true);
        adapter.refresh();
    }

    /**
     * Returns the adapter row id for list long-presses; any other menu info is logged and yields
     * -1.
     */
    private long getMenuItemId(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            return ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        }
        Logger.error(TAG, "bad menuInfo");
        return -1L;
    }

    private void openContactDetail(long contactId) {
        // -1 means there is no contact id, so nothing is opened.
        if (contactId == -1L) return;

        Uri contactUri = ContentUris.withAppendedId(
                ContactsHelper.CONTACTS_URI, contactId);
        Logger.debug(TAG, "content uri:" + contactUri);
        // The intent carries no action, only the contact URI as data, and targets
        // ContactItemActivity directly.
        Intent detailIntent = new Intent(null, contactUri, this,
                ContactItemActivity.class);
        startActivity(detailIntent);
    }

    private Dialog buildInfoDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(ImsTypeHolder.StringIds.callUnavailableMessage())
                .setPositiveButton(ImsTypeHolder.StringIds.ok(), null)
                .create();
    }

    /**
     * Fills one favorite row with its name, label, number, photo bitmap, a detail icon that opens
     * the contact, and the favorite icon. The number text and the detail icon both follow
     * item.photoVisibility.
     */
    protected class FavoriteItemBinder
            implements FavoritesPhotoController.ItemBoundListener {

        @Override
        public void onItemBound(View view, FavoritesPhotoController.FavoriteItem item) {
            TextView nameText = (TextView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoriteName());
            TextView labelText = (TextView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoriteLabel());
            TextView numberText = (TextView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoriteNumber());
            ImageView photoView = (ImageView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoritePhoto());
            ImageView showDetail = (ImageView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoriteDetail());
            ImageView favorite = (ImageView) view.findViewById(
                    ImsTypeHolder.CallControlIds.favoriteIcon());

            nameText.setText(item.name);
            labelText.setText(item.label);
            numberText.setText(item.number);
            numberText.setVisibility(item.photoVisibility);
            photoView.setImageBitmap(item.photo);

            // The contact id is stored in the view's tag and read back on click, so a click opens
            // the id most recently bound to that view.
            showDetail.setTag(ImsTypeHolder.StringIds.contactIdTag(),
                    Long.valueOf(item.photoId));
            showDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long contactId = ((Long) v.getTag(
                            ImsTypeHolder.StringIds.contactIdTag()))
                            .longValue();
                    openContactDetail(contactId);
                }
            });
            showDetail.setVisibility(item.photoVisibility);

            favorite.setVisibility(item.favoriteVisibility);
        }
    }
}
