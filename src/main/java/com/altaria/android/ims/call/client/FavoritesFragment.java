/*
 * Shows the favorites list and turns a row tap or a context-menu choice into a call, a contact
 * view, a contact edit or a favorite removal. The list adapter and the item cache come from a
 * FavoritesPhotoController. That controller is made in onViewCreated, switched active and
 * refreshed in onResume, switched inactive in onPause and released in onDestroy. An ItemBinder
 * fills each row from its cached item. A call goes from callItem to callFromItem, then either
 * straight to CallActivity or through rememberCall, which keeps the number and item in fields
 * until the microphone permission check lets placeCall use them. setCallState must be called
 * before any row is called, since callItem reads that state.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.agc.CallStateTracker;
import app.agc.ContactsHelper;
import app.call.dialog.ContactsAccess;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.carrier.ActivityHost;
import app.call.dialog.PermissionRationaleDialog;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.FavoritesPhotoController.FavoriteItem;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import util.AppUtils;
import util.CommonDialogFragment;
import util.Logger;
import util.PermissionUtils;

/**
 * Hosts the child CommonDialogFragments, which get their dialogs from createDialog, and supplies
 * the options menu items through MenuProvider.
 */
public class FavoritesFragment extends ListFragment implements ImsActions, ActivityHost, CommonDialogFragment.CommonDialogFragmentListener, MenuProvider {
    private static final String LOGTAG = "FavoritesListFragment";

    /**
     * Every item this fragment adds to the options and context menus uses this group, so
     * onContextItemSelected can ignore items from other groups.
     */
    private final static int MENU_GROUP = 101;

    private final static int MENU_ID_ADD_FAVORITE = 1;
    private final static int MENU_ID_SEARCH = 2;
    private final static int MENU_ID_EDIT_FAVORITES = 3;
    private final static int MENU_ID_CALL_ITEM = 4;
    private final static int MENU_ID_REMOVE_FAVORITE = 5;
    private final static int MENU_ID_VIEW_CONTACT = 6;
    private final static int MENU_ID_EDIT_CONTACT = 7;
    /**
     * Stays null until onViewCreated runs with contacts access granted; the lifecycle methods
     * check for null before using it.
     */
    private FavoritesPhotoController controller;
    private CallStateTracker.CallState callState;

    /**
     * Together with pendingItem, holds a call that waits on the microphone permission; placeCall
     * resets both after reading them.
     */
    private String pendingNumber = "";
    private FavoriteItem pendingItem = null;

    /**
     * onViewCreated calls this with the favorites item layout; a subclass can return its own
     * controller.
     */
    protected FavoritesPhotoController createController(Context context, int layoutId) {
        return new FavoritesPhotoController(context, layoutId);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered in onAttach so the listener is in place before any child dialog attaches,
        // including one restored with the fragment, and each CommonDialogFragment gets this
        // fragment as its listener.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof CommonDialogFragment) {
                    ((CommonDialogFragment) fragment).setListener(FavoritesFragment.this);
                }
            }
        });
    }

    /**
     * The dialog needs no extra setup once it starts.
     */
    @Override
    public void onDialogStart(int requestCode, Dialog dialog, Bundle state, CommonDialogFragment fragment) {

    }

    /**
     * The controller calls onItemBound each time it binds a list row.
     */
    protected class ItemBinder implements FavoritesPhotoController.ItemBoundListener {
        @Override
        public void onItemBound(View view, FavoriteItem item) {
            TextView nameView = (TextView) view.findViewById(CallControlIds.nameViewId());
            TextView labelView = (TextView) view.findViewById(CallControlIds.labelViewId());
            TextView numberView = (TextView) view.findViewById(CallControlIds.numberViewId());
            ImageView photoView = (ImageView) view.findViewById(CallControlIds.photoViewId());
            ImageView callButton = (ImageView) view.findViewById(CallControlIds.callButtonId());
            ImageView favoriteIcon = (ImageView) view.findViewById(CallControlIds.favoriteIconId());

            nameView.setText(item.name);
            labelView.setText(item.label);
            numberView.setText(item.number);
            // The number view and the call button both follow photoVisibility, so both turn
            // INVISIBLE for a row whose photo id is -1.
            numberView.setVisibility(item.photoVisibility);
            photoView.setImageBitmap(item.photo);
            // The tag carries the item's photoId; the click reads it back as a long and passes it
            // to openContact, so the tag must stay a boxed Long.
            callButton.setTag(StringIds.tagKey(), item.photoId);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(StringIds.tagKey());
                    openContact(id);
                }
            });
            callButton.setVisibility(item.photoVisibility);

            favoriteIcon.setVisibility(item.favoriteVisibility);
        }
    }

    protected ItemBinder createItemBinder() {
        return new ItemBinder();
    }

    protected void openContact(long id) {
        // -1 stands for no id: getContextMenuItemId returns it for unusable menu info, and
        // bindPhotoId treats it as no photo.
        if (id != -1) {
            Uri uri = ContentUris.withAppendedId(ContactsHelper.CONTACT_URI, id);
            Logger.v(LOGTAG, "content uri:" + uri);

            startActivity(new Intent(null, uri, getActivity(), ContactItemActivity.class));
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, before it is created, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> micPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    Logger.i(LOGTAG, "micPermissionCheckLauncher onActivityResult isGranted: " + isGranted);
                    onMicPermissionResult(isGranted);
                }
            });

    /**
     * When the permission is already held, the pending call is placed at once; otherwise only the
     * first entry of MICROPHONE_PERMISSIONS is requested and the answer goes to
     * onMicPermissionResult. The rationale check only logs.
     */
    private void checkMicrophonePermission() {
        Logger.v(LOGTAG, "checkPermissionMicrophoneGranted: start");
        if (PermissionUtils.arePermissionsGranted(getActivity(), ActivityHost.MICROPHONE_PERMISSIONS)) {
            placeCall();
        } else {
            if(PermissionUtils.shouldShowPermissionRationale(getActivity(), ActivityHost.MICROPHONE_PERMISSIONS)) {
                Logger.i(LOGTAG, "shouldShowRequestPermissionRationale");
            }
            micPermissionLauncher.launch(ActivityHost.MICROPHONE_PERMISSIONS[0]);
        }
    }

    private Dialog createNoPermissionDialog() {
        Dialog result = new AlertDialog.Builder(getActivity())
                .setMessage(StringIds.noPermissionMessage())
                .setPositiveButton(StringIds.okLabel(), null).create();
        return result;
    }

    /**
     * Type 0 is the only dialog built here; callItem asks for it, and any other type gets null.
     */
    @Override
    public Dialog createDialog(int type, Bundle state, CommonDialogFragment fragment) {
        switch (type) {
            case 0:
                return createNoPermissionDialog();
            default:
                return null;
        }
    }

    protected void callItem(long id) {
        // While a call is active or the client is not registered, dialog 0 is shown and nothing is
        // called. Otherwise the row id is looked up in the controller's item cache and the item
        // goes to callFromItem.
        if (callState.isCallActive() || !callState.isRegistered()) {
            Logger.e(LOGTAG, "Call or register states is busy.");
            CommonDialogFragment.showFromFragment(this,
                    0,
                    null);
        } else {
            FavoriteItem item = controller.getItem(id);
            callFromItem(item);
        }
    }


    /**
     * Must be set before callItem runs.
     */
    public void setCallState(CallStateTracker.CallState callState) {
        this.callState = callState;
    }

    protected CallServiceResolver getCallService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }


    protected void callFromItem(FavoriteItem callItem) {
        // The phone-state broadcast goes out before the number is normalized and before either
        // path below.
        getCallService().broadcastPhoneState(getActivity(), true);
        String number = getCallService().normalizeNumber(callItem.number);

        // When the boolean service object 3 is true, CallActivity starts at once with hyphens
        // stripped: a normalized 555-0100 is sent as tel:5550100. FLAG_ACTIVITY_CLEAR_TOP closes
        // any activities above a running CallActivity. Otherwise the call waits for the microphone
        // check.
        if ((boolean)SpitzApplication.getServiceObject(3)) {
            Intent callIntent = new Intent(getActivity(), CallActivity.class);
            callIntent.putExtra("phone.trans.number", "tel:" + number.replace("-", ""));
            callIntent.putExtra("phone.trans.name", callItem.name);
            callIntent.putExtra("phone.trans.id", callItem.contactId);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callIntent);
        } else {
            rememberCall(number, callItem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.d(LOGTAG, "onContextItemSelected id: " + item.getItemId() + " group: " + item.getGroupId());
        // Items from other groups return false so other handlers can take them.
        if (item.getGroupId() != MENU_GROUP)
            return false;

        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // The adapter's row id, or -1 when the menu info is not an AdapterContextMenuInfo; it keys
        // the controller's item cache.
        long id = getContextMenuItemId(menuInfo);
        FavoriteItem contact = controller.getItem(id);

        switch (item.getItemId()) {
            case MENU_ID_CALL_ITEM:
                callItem(id);
                break;
            case MENU_ID_REMOVE_FAVORITE:
                // Deletes the favorites rows whose phone_id equals the row id. The controller
                // observes the favorites URI, so the list reloads on its own while active.
                getActivity().getContentResolver()
                        .delete(AppDataContract.Favorites.CONTENT_URI,
                                "phone_id=?",
                                new String[]{String.valueOf(id)});
                break;

            case MENU_ID_VIEW_CONTACT:
                // View and edit both use the item's photoId as the id appended to the contact URI.
                openContact(contact.photoId);
                break;

            case MENU_ID_EDIT_CONTACT:
                Uri uri = ContentUris.withAppendedId(ContactsHelper.CONTACT_URI, contact.photoId);
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                AppUtils.startActivitySafely(getActivity(), intent);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // When the boolean service object 3 is true, no options are added; onCreateContextMenu
        // checks the same flag.
        if ((boolean)SpitzApplication.getServiceObject(3))
            return;

        menu.add(MENU_GROUP, MENU_ID_ADD_FAVORITE, 1, getString(StringIds.addFavoriteTitle()))
                .setIcon(android.R.drawable.ic_menu_add);

        menu.add(MENU_GROUP, MENU_ID_EDIT_FAVORITES, 1, getString(StringIds.editFavoritesTitle()))
                .setIcon(android.R.drawable.ic_menu_edit);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if ((boolean)SpitzApplication.getServiceObject(3))
            return;

        // Call and remove are always offered; view and edit only for rows with a photo id other
        // than -1.
        menu.add(MENU_GROUP, MENU_ID_CALL_ITEM, 0, StringIds.callMenuTitle());
        menu.add(MENU_GROUP, MENU_ID_REMOVE_FAVORITE, 0, StringIds.removeFavoriteTitle());

        long id = getContextMenuItemId(menuInfo);
        FavoriteItem contact = controller.getItem(id);
        if (contact.hasPhoto) {
            menu.add(MENU_GROUP, MENU_ID_VIEW_CONTACT, 0, StringIds.viewContactTitle());
            menu.add(MENU_GROUP, MENU_ID_EDIT_CONTACT, 0, StringIds.editContactTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        int id;

        // Uses the same contacts check as onViewCreated, which sets up no controller for the
        // fallback layout, so that layout never gets an adapter.
        if(ContactsAccess.isGranted(getActivity())) {
            id = CallLayouts.favoritesLayout();
        }
        else {
            id = CallLayouts.favoritesFallbackLayout();
        }

        return inflater.inflate(id, container, false);
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            // Releases the controller's bitmaps, cursor and observer registrations.
            controller.release();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Logger.d(LOGTAG, "onListItemClick id:" + id);
        // A row tap takes the same path as the Call context-menu item.
        callItem(id);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_ADD_FAVORITE:
                Intent actionInsert = new Intent(Intent.ACTION_INSERT, ContactsHelper.CONTACT_URI);
                AppUtils.startActivitySafely(getActivity(), actionInsert);
                return true;
            case MENU_ID_EDIT_FAVORITES:
                startActivity(createDeleteIntent());
                return true;
            case MENU_ID_SEARCH:
                getActivity().startSearch(null, false, null, false);
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While inactive, content changes only mark the controller as changed; the reload waits
        // for onResume.
        if (controller != null)
            controller.setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.setActive(true);
            // refresh runs after setActive(true), so it reloads the cursor instead of dropping it.
            controller.refresh();
        }
    }

    protected Intent createDeleteIntent() {
        return new Intent(getActivity(), FavoritesDeleteActivity.class);
    }

    /**
     * The fields carry the call across the asynchronous permission request, which can end in
     * placeCall.
     */
    private void rememberCall(String number, FavoriteItem item) {
        pendingNumber = number;
        pendingItem = item;
        checkMicrophonePermission();
    }

    private void placeCall() {
        // The number is read and cleared before the intent is built. The extras use the keys
        // phone.name and phone.id, not the phone.trans keys of the direct path in callFromItem,
        // and are added only when an item is pending.
        Uri phoneUri = Uri.parse("tel:" + pendingNumber.replace("-", ""));
        pendingNumber = "";
        Intent callIntent = new Intent(ImsActions.CALL_ACTION, phoneUri, getActivity(), CallActivity.class);
        if (pendingItem != null) {
            callIntent.putExtra("phone.name", pendingItem.name);
            callIntent.putExtra("phone.id", pendingItem.contactId);
        }
        pendingItem = null;
        startActivity(callIntent);
    }

    /**
     * On denial the pending number and item stay set until the next rememberCall overwrites them.
     * commitAllowingStateLoss lets the rationale dialog be added even after the state has been
     * saved, without throwing.
     */
    private void onMicPermissionResult(boolean isGranted) {
        if (isGranted) {
            placeCall();
        } else {
            String tag = "MicrophonePermission";
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newInstance(tag, StringIds.microphoneRationale());
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Only AdapterContextMenuInfo carries a row id; any other info gives -1.
     */
    private long getContextMenuItemId(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            return ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        }
        Logger.w(LOGTAG, "bad menuInfo");
        return -1;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without contacts access the fallback layout stays without context menu, controller or
        // adapter.
        if(!ContactsAccess.isGranted(getActivity())) {
            return;
        }

        // Makes long presses on rows call this fragment's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        // A view made anew (the fragment detached and attached again) gets its own controller; the
        // one made for the view before is released first.
        if (controller != null) {
            controller.release();
        }
        controller = createController(getActivity(), CallLayouts.favoritesItemLayout());
        // The binder is set before the adapter reaches the list. The adapter starts with no
        // cursor, so rows appear only after onResume calls refresh.
        controller.setItemBoundListener(createItemBinder());
        setListAdapter(controller.getAdapter());
    }
}
