/*
 * A call-log list screen that checks call-log permissions and switches both list adapters between
 * data sources. It handles taps and context-menu actions on rows. onViewCreated asks for the
 * permissions and onResume only re-checks them. A granted result refreshes the adapters. The
 * filter radio group feeds changeFilterChecked, which moves both adapters to one source, records
 * it in filterType and reloads. Each row view carries its entry as a tag, set by CallLogRowBinder.
 * The click and context-menu handlers read that tag back as a DeviceCallLogItem, and they stop
 * early when it is null.
 */
package com.garrebex.voip.android.client;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaria.android.ims.call.CallResources;
import com.altaria.android.ims.call.client.BaseCallLogFragment;
import com.altaria.android.ims.call.client.CallLogAdapter;
import com.altaria.android.ims.call.provider.CallLog2;
import app.carrier.ActivityHost;


import java.util.Map;

import util.Logger;
import util.PermissionUtils;

/**
 * 共通化された着信履歴画面のロジック.<br>
 */
public class CommonCallLogFragment extends BaseCallLogFragment implements ActivityHost {
   // 選択中の着信履歴フィルタ種別
   protected int filterType = 3;

   /**
    * Holds the latest result of either the silent check in checkAllPermissionGranted or the
    * permission dialog callback. reloadIfPermitted reads it.
    */
   private boolean callLogPermitted = false;
   private boolean rationaleShown = false;
   private boolean reloadPending = false;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is started,
     * which AndroidX requires of registerForActivityResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    // The result map holds one entry per requested permission, and the flag is
                    // true only when all of them were granted.
                    callLogPermitted = PermissionUtils.allPermissionsGranted(isGranted);
                    Logger.info("CommonCallLogFragment", "callLogPermissionCheckLauncher isGranted: " + callLogPermitted);
                    reloadIfPermitted();
                }
            }
    );

   /**
    * 着信履歴用のViewバインダークラス.<br/>
    * 着信履歴用Viewに、コンテンツデータ等をバインドする.<br/>
    * <br/>
    */
   protected class CallLogRowBinder extends CallLogItemBinder {
      /**
       * 着信履歴よりViewにデータがバインドされた際に呼び出される.<br/>
       * 
       * @param view      Viewバインダーの対象となるビュー.<br/>
       * @param entry     対応する着信履歴データ.<br/>
       */
      @Override
      public void onItemBound(View view, CallLogAdapter.CallLogEntry entry) {
         // The base binder fills the row first, then the entry is stored as the view's tag, which
         // the click and context-menu handlers later cast back to read the row's flags and id.
         super.onItemBound(view, entry);
         view.setTag(entry);
      }
   }

   /**
    * Checks ActivityHost.CALL_LOG_PERMISSIONS against the hosting activity without prompting. It
    * is also used to choose the content URI, the empty text and the delete-screen extra.
    */
   private boolean hasCallLogPermission2() {
      boolean permission = PermissionUtils.arePermissionsGranted(getActivity(), ActivityHost.CALL_LOG_PERMISSIONS);
      Logger.debug("CommonCallLogFragment", "hasPermissionReadWriteCallLog: granted=[" + permission + "]");
      return permission;
   }

   /**
    * 選択された履歴の番号と連絡先情報でキーパッドを起動する.<br/>
    * 
    * @param position  選択された着信履歴データの位置.<br>
    * @return キーパッドを起動した場合true.<br>
    */
   @Override
   protected boolean deleteCallLog(int position) {
      // Reads the row at position from the list adapter's cursor, and returns false without
      // logging any event when there is no row.
      Cursor item = (Cursor) getListAdapter().getItem(position);
      if (item == null) {
         Logger.warn("CommonCallLogFragment", "startKeyPad cursor is null");
         return false;
      }
      // Starts from the number, name and label columns stored in the call-log row, which are used
      // as they are if no contact matches.
      String number = item.getString(item.getColumnIndex("number"));
      String name = item.getString(item.getColumnIndex("name"));
      int numberType = item.getInt(item.getColumnIndex("numbertype"));
      String numberLabel = item.getString(item.getColumnIndex("numberlabel"));
      CallLogAdapter.CallLogCursorAdapter listAdapter = (CallLogAdapter.CallLogCursorAdapter) getListAdapter();
      // contactId stays -1 when no contact matches the number, and that value is passed on to
      // logCallEvent.
      Cursor contactCursor = listAdapter.queryContactByNumber(number);
      long contactId = -1L;
      if (contactCursor != null) {
         // Only the first matching contact is used, and the cursor is closed whether or not it had
         // a row.
         if (contactCursor.moveToFirst()) {
            // 連絡先に登録されている情報で置き換える
            CallLogAdapter.CallLogCursorAdapter.ContactInfo contactInfo = listAdapter.readContact(contactCursor);
            name = contactInfo.name;
            numberType = contactInfo.numberType;
            numberLabel = contactInfo.numberLabel;
            contactId = contactInfo.phoneId;
         }
         contactCursor.close();
      }
      // With a non-blank name, a non-zero numberType is turned into a type label, falling back to
      // the generic "other" label when the helper returns null or empty. A zero numberType keeps
      // the stored label.
      if (name != null && name.trim().length() > 0) {
         if (numberType != 0) {
            numberLabel = callLogHelper.getTypeLabel(numberType);
            if (numberLabel == null || numberLabel.length() == 0) {
               numberLabel = getString(CallResources.Strings.otherNumberTypeLabel());
            }
         }
      } else {
         // A blank or null name clears the label, so an unnamed number is logged with an empty
         // label.
         numberLabel = "";
      }
      String displayName = name == null ? "" : name;
      // The event carries an empty display name instead of null. Returning true tells
      // onContextItemSelected that the event was logged.
      getCallLogService().logCallEvent(getActivity(), number, displayName, numberLabel, contactId);
      return true;
   }

   @Override
   protected CallLogAdapter createAdapter(Context context, int id, int length) {
      // Each list (all and missed) gets a DeviceCallLogLoader, which the rest of this class relies
      // on when it casts allCallAdapter and missedCallAdapter.
      return new DeviceCallLogLoader(context, id, length);
   }

   /**
    * With doRequest false this only refreshes callLogPermitted. With true and no permission it
    * opens the system dialog, whose answer comes back in the permissionLauncher callback.
    */
   protected void checkAllPermissionGranted(boolean doRequest) {
       callLogPermitted = hasCallLogPermission2();
       if (!callLogPermitted && doRequest) {
           // The rationale check only logs, and the request is launched whatever it returns.
           if (PermissionUtils.shouldShowPermissionRationale(getActivity(), ActivityHost.CALL_LOG_PERMISSIONS)) {
               Logger.info("CommonCallLogFragment", "shouldShowRequestPermissionRationale");
           }
           permissionLauncher.launch(ActivityHost.CALL_LOG_PERMISSIONS);
       }
       Logger.info("CommonCallLogFragment", "checkAllPermissionGranted doRequest: " + doRequest + " call-log: " + callLogPermitted);
   }

   // デバイス着信履歴カーソルアダプター用ビューバインダーを設定する
   @Override
   protected CallLogRowBinder createItemBinder() {
      // Supplies the binder that tags each row view with its entry.
      return new CallLogRowBinder();
   }

   @Override
   protected Class<?> getItemActivity() {
      // The activity opened by onListItemClick for a callable row.
      return CommonCallLogItemActivity.class;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Logger.verbose("CommonCallLogFragment", "onContextItemSelected id: " + item.getItemId() + " group: " + item.getGroupId());
      // Only items in group 200, the group built by onCreateContextMenu, are handled here. Others
      // return false so the system keeps dispatching them.
      if (item.getGroupId() != 200) {
         return false;
      }
      // Without a valid position or target row nothing can be acted on. A missing view or tag
      // still returns true, so the selection counts as consumed.
      int position = getContextPosition(item.getMenuInfo());
      if (position == -1) {
         Logger.warn("CommonCallLogFragment", "onContextItemSelected position is -1");
         return false;
      }
      View targetView = getContextTargetView(item.getMenuInfo());
      if (null == targetView) {
         Logger.warn("CommonCallLogFragment", "onContextItemSelected targetView is null");
         return true;
      }
      DeviceCallLogLoader.DeviceCallLogItem cache = (DeviceCallLogLoader.DeviceCallLogItem) targetView.getTag();
      if (null == cache) {
         Logger.warn("CommonCallLogFragment", "onContextItemSelected cache is null");
         return true;
      }
      // Item ids match onCreateContextMenu: 5 is add contact, 3 is the keypad entry, 4 is delete.
      switch (item.getItemId()) {
         case 5:
            editContact(position);
            break;

         case 3:
            // Rows not from the device log go to the base class handler. Device-log rows use this
            // class's deleteCallLog, which logs a call event for the row's number.
            if (!cache.isDeviceLog) {
               // デバイスの着信履歴データを保持しない場合
               super.deleteCallLog(position);
            } else {
               // デバイスの着信履歴のデータを保持する場合
               deleteCallLog(position);
            }
            break;

         case 4:
            // The entry is removed through the adapter of the current tab, 1 for all and 2 for
            // missed, using the row's id and its device-log flag to pick the source.
            if (1 == this.checkedId) {
               // 全ての場合
               ((DeviceCallLogLoader) allCallAdapter).deleteCallLog(cache.id, cache.isDeviceLog);
            } else if (2 == this.checkedId) {
               // 不在の場合
               ((DeviceCallLogLoader) missedCallAdapter).deleteCallLog(cache.id, cache.isDeviceLog);
            } else {
               Logger.warn("CommonCallLogFragment", "Failed MENU_CLEAR checkedId: " + this.checkedId);
            }
            break;
         default:
            // Unknown ids in group 200 fall through to the base class.
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * 着信履歴のコンテキスト選択メニューを新規生成する.<br/>
    * 
    * 指定されたview内の選択項目に対応するコンテキストメニューをmenuに新規生成する.<br/>
    * 
    * @param menu         選択メニューを生成するコンテキストメニュー.<br>
    * @param view         制御対象となるViewオブジェクト.<br>
    * @param menuInfo     コンテキストメニュー情報.<br>
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // The menu is built from the tagged entry of the long-pressed row. Without a view or tag no
      // items are added.
      View targetView = this.getContextTargetView(menuInfo);
      if (null == targetView) {
         Logger.warn("CommonCallLogFragment", "onCreateContextMenu targetView is null");
         return;
      }
      DeviceCallLogLoader.DeviceCallLogItem cache = (DeviceCallLogLoader.DeviceCallLogItem) targetView.getTag();
      if (null == cache) {
         Logger.warn("CommonCallLogFragment", "onCreateContextMenu cache is null");
         return;
      }
      Logger.debug("CommonCallLogFragment", "cache: " + cache + " id: " + cache.id + " isDeviceCallLog: " + cache.isDeviceLog + " isCalled: " + cache.callable);
      // Items are offered only on the all (1) and missed (2) tabs. Other tabs get an empty menu.
      if (1 == this.checkedId || 2 == this.checkedId) {
         if (cache.callable) {
            // The keypad item's title depends on the tab. Add contact is offered only for callable
            // numbers that have no contact yet.
            menu.add(200, 3, 0, 1 == this.checkedId ? CallResources.Strings.keyPadMenuForAll() : CallResources.Strings.keyPadMenuForMissed());
            if (!cache.hasContact) {
               menu.add(200, 5, 0, CallResources.Strings.addContactMenu());
            }
         }

         // Delete is offered for every row on these tabs, callable or not, and the header shows
         // the entry's display name.
         menu.add(200, 4, 0, CallResources.Strings.deleteMenu());
         menu.setHeaderTitle(cache.displayName);
      }
   }

   /**
    * 着信履歴リストの指定されたアイテムが選択された時の処理を行う.<br>
    * 
    * @param listView  クリックされたリストビュー.<br>
    * @param view      クリックされたView.<br>
    * @param position  選択された着信履歴データの位置.<br>
    * @param id        選択された着信履歴のID.<br>
    */
   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      // A null view or tag stops the click before any URI is built.
      if (null == view) {
         Logger.warn("CommonCallLogFragment", "onListItemClick view is null");
         return;
      }
      DeviceCallLogLoader.DeviceCallLogItem cache = (DeviceCallLogLoader.DeviceCallLogItem) view.getTag();
      if (null == cache) {
         Logger.warn("CommonCallLogFragment", "onListItemClick cache is null");
         return;
      }

      // コンテントURI取得
      Uri uri = ContentUris.withAppendedId((cache.isDeviceLog && hasCallLogPermission2()) ? CallLog.Calls.CONTENT_URI : CallLog2.CALL_LOG_URI, cache.id);
      // The URI above points at the system call log only for device-log rows while permission is
      // held. Every other row uses the CallLog2 provider with the same id.
      StringBuilder sb = new StringBuilder();
      sb.append(" content uri:").append(uri.toString()).append(" isCallImpossibleNumber:").append(!cache.callable).append(" date:").append(cache.dateText).append(cache.timeText)
            .append(" isDeviceLog:").append(cache.isDeviceLog);
      if (cache.isDeviceLog) {
         // デバイスの着信履歴データを保持する場合
         sb.append(" type:").append(cache.callType).append("=").append(CallLog2.CallType.typeName(cache.callType));
      } else {
         // デバイスの着信履歴データを保持しない場合
         sb.append(" type:").append(cache.callType).append("=").append(CallLog2.CallType.typeName(cache.callType));
      }

      Logger.info("CommonCallLogFragment", "onListItemClick" + sb.toString());
      // Non-callable rows are only logged and never open the item screen.
      if (!cache.callable) {
         return;
      }
      // The item screen gets the row URI plus the current tab and the device-log flag, so it can
      // tell which source the id belongs to.
      Intent intent = new Intent(Intent.ACTION_MAIN, uri, getActivity(), getItemActivity());
      intent.putExtra("CURRENT_TAB", this.checkedId);
      intent.putExtra("extra_device_call_log", cache.isDeviceLog);
      startActivity(intent);
   }

   @Override
   public void onResume() {
      // Only re-checks permission here, so returning to the screen does not show the dialog again.
      // The check runs before super.onResume.
      checkAllPermissionGranted(false);
       super.onResume();
   }

   protected void changeFilterChecked(int checkedId) {
      // Each recognized button moves both adapters to the same source. An unrecognized id leaves
      // the sources as they were but still refreshes the empty text and adapters.
      Logger.debug("CommonCallLogFragment", "changeFilterChecked: " + checkedId);

      // The all button maps to source 3, the missed button to provider-only source 1, and the hdx
      // button to device-only source 2.
      if (checkedId == CallResources.Ids.allFilterButton()) {
         ((DeviceCallLogLoader) allCallAdapter).useAllSources();
         ((DeviceCallLogLoader) missedCallAdapter).useAllSources();
         setCallLogSource(3);
      } else if (checkedId == CallResources.Ids.missedFilterButton()) {
         ((DeviceCallLogLoader) allCallAdapter).useProviderSource();
         ((DeviceCallLogLoader) missedCallAdapter).useProviderSource();
         setCallLogSource(1);
      } else if (checkedId == CallResources.Ids.hdxFilterButton()) {
         ((DeviceCallLogLoader) allCallAdapter).useDeviceSource();
         ((DeviceCallLogLoader) missedCallAdapter).useDeviceSource();
         setCallLogSource(2);
      }

      // The special empty text is shown only for the device-only filter without call-log
      // permission, since that filter then has nothing it may read.
      if (!hasCallLogPermission2() && (checkedId == CallResources.Ids.hdxFilterButton())) {
         setEmptyText(true);
      } else {
         setEmptyText(false);
      }
      // filterType is replaced here by the all-calls adapter's own callLogSource, after the
      // use*Source calls above.
      filterType = ((DeviceCallLogLoader) allCallAdapter).callLogSource;
      // Reloads whichever tab, all or missed, the tab radio group currently has checked.
      updateAdapters(((RadioGroup) findView(CallResources.Ids.tabRadioGroup())).getCheckedRadioButtonId());
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
       // Asks for permission with a prompt before the base view setup runs.
       checkAllPermissionGranted(true);
       super.onViewCreated(view, savedInstanceState);
       // The radio button is restored before the listener below is attached, so restoring the
       // saved filter does not run changeFilterChecked.
       restoreFilterState();
       ((RadioGroup) findView(CallResources.Ids.filterRadioGroup())).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
           // Each user change of the filter radio group goes through changeFilterChecked.
           @Override
           public void onCheckedChanged(RadioGroup group, int checkedId) {
               changeFilterChecked(checkedId);
           }
       });
   }

   @Override
   protected Intent createDeleteIntent() {
      // The delete screen receives the current source value and whether call-log permission is
      // granted right now.
      return new Intent(this.getActivity(), CommonCallLogDeleteActivity.class).putExtra("extra_call_log_filter", filterType)
            .putExtra("extra_call_log_permission", hasCallLogPermission2());
   }

   private void setCallLogSource(int source) {
      // Only records the source. The adapters are switched by the callers.
      filterType = source;
   }

   private void restoreFilterState() {
      ((DeviceCallLogLoader) allCallAdapter).setCallLogSource(filterType);
      ((DeviceCallLogLoader) missedCallAdapter).setCallLogSource(filterType);

      RadioButton radioButton = null;
      // Maps filterType back to a button: 1 is missed, 2 is hdx, and any other value, including
      // the default 3, is all.
      switch (this.filterType) {
      case 1:
         radioButton = (RadioButton) findView(CallResources.Ids.missedFilterButton());
         break;
      case 2:
         radioButton = (RadioButton) findView(CallResources.Ids.hdxFilterButton());
         break;
      default:
         radioButton = (RadioButton) findView(CallResources.Ids.allFilterButton());
         break;
      }

      // Checking a button unchecks the others in its RadioGroup.
      radioButton.setChecked(true);
   }

   private void reloadIfPermitted() {
       // Refreshes only after a grant, so a denial leaves the lists as they were.
       if (callLogPermitted) {
           refreshAdapters();
       }
   }
}
