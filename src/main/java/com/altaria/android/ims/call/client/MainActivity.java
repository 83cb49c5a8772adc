/*
 * Main screen of a calling client. On creation it writes default settings once, guarded by a hash
 * stored among the settings. It then starts an init service and builds a non-swipeable ViewPager2
 * of tab fragments. It gets two resolver objects from SpitzApplication: one supplies the fragment
 * classes and the settings activity, the other the init service intent. One string array of tab
 * names drives three things, which must agree: tab headers built by TabLayoutMediator, fragments
 * built by TabAdapter, and name lookups in selectTab. A menu button opens a popup menu, cached per
 * tab, that routes to settings or to an exit confirmation. A call state listener keeps the static
 * isCallable flag current until the activity finishes.
 */
package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.Tab;
import com.google.android.material.tabs.TabLayoutMediator;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringArrays;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.call.dialog.ImsActions;
import app.util2.Equality;
import app.agc.CallStateTracker;
import app.agc.NotificationUtil;
import app.agc.SettingUtils;
import app.call.resolver.CallServiceResolver;
import app.call.resolver.SettingsHelper;
import app.ims.ServiceResolver;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import util.CommonDialogFragment;
import util.Logger;

import bus.SpecTable;

/**
 * Implements ImsActions for its action constants and ConfirmDialog.ConfirmListener to receive
 * onConfirm and onCancel2 from the exit dialog that createDialog builds for id 100.
 */
public class MainActivity extends BaseActivity implements ImsActions, ConfirmDialog.ConfirmListener {
	private static final String TAG = "MainActivity";

	/**
	 * Static, so it is shared by every instance and written only by callStateListener. It keeps
	 * its last value after the listener is removed in onPause or onDestroy.
	 */
	public static boolean isCallable;

	/**
	 * Stays null until setupViewPager runs. getCurrentTabId, getCurrentFragment and selectTab
	 * dereference it, so they must not run before that.
	 */
	private TabAdapter tabAdapter = null;

	/**
	 * Fetched in onCreate from the application object stored under key 2. It supplies each tab's
	 * fragment class, the class started by the settings menu item, and broadcastPhoneState in
	 * onResume.
	 */
	private CallServiceResolver tabFragments = null;

	/**
	 * Fetched in onCreate from the application object under key 1, before handleLaunchIntent uses
	 * it to build and start the service intent.
	 */
	private ServiceResolver initService = null;

	/**
	 * One-shot flag read only inside the isNcomFmc branch of onTabChanged. When set, the next tab
	 * change there clears the flag instead of clearing the missed-call notification.
	 */
	protected boolean skipNextTabChange = false;

	/**
	 * Set in onCreate and released in onPause when finishing, or in onDestroy. Nulling it after
	 * removal lets the null check keep the listener from being removed twice.
	 */
	private CallStateTracker callStateMonitor;

	/**
	 * PopupMenus cached by current tab name, so each tab's popup is created and filled only once
	 * and then reused on later button presses.
	 */
	private HashMap<String, PopupMenu> popupMenus = new HashMap<>();

	/**
	 * Of the three callbacks, only the callable change has an effect.
	 */
	private final CallStateTracker.CallingStateListener callStateListener = new CallStateTracker.CallingStateListener() {

		@Override
		public void onVoLteStateChanged(boolean voLTEState) {
		}

		@Override
		public void onEnabledChanged(boolean enabled) {
		}

		@Override
		public void onCallableChanged(boolean callable) {
			isCallable = callable;

			Logger.debug(TAG, "CallingStateMonitor.onChanged. callable=["
					+ callable + "]");
		}
	};

	/**
	 * デフォルト設定値を書き込む。
	 */
	public static void initSettings(Context ctx) {
		// When the hash stored in settings matches the decrypted hash resource, every default
		// write below is skipped. Changing that hash resource makes the next launch write all
		// defaults again.
		if (isInitDone(ctx)) {
			Logger.debug(TAG, "skip initSettings");
			return;
		}

		Logger.info(TAG, "initSettings");

		{
			// Each put*Default call pairs a numeric key with the StringIds.defaultValue accessor
			// of the same number. A new setting needs both the key here and a matching accessor.
			// This block opens "spitz.call" with 2 as the third argument; the block below uses 1.
			SettingUtils su = new SettingUtils(ctx, "spitz.call", 2);

			su.putIntDefault(65537, false,
					StringIds.defaultValue65537());
			su.putIntDefault(65538, false,
					StringIds.defaultValue65538());
			su.putBooleanDefault(131073, false,
					StringIds.defaultValue131073());
			su.putBooleanDefault(131074, false,
					StringIds.defaultValue131074());
			su.putStringDefault(196609, false,
					StringIds.defaultValue196609());
			su.putStringDefault(196610, false,
					StringIds.defaultValue196610());
			su.putIntDefault(65539, false,
					StringIds.defaultValue65539());
			su.putIntDefault(65540, false,
					StringIds.defaultValue65540());
			su.putIntDefault(65541, false,
					StringIds.defaultValue65541());
			su.putIntDefault(65542, false,
					StringIds.defaultValue65542());
			su.putIntDefault(65543, false,
					StringIds.defaultValue65543());
			su.putIntDefault(65544, false,
					StringIds.defaultValue65544());
			su.putIntDefault(65545, false,
					StringIds.defaultValue65545());
			su.putIntDefault(65546, false,
					StringIds.defaultValue65546());
			su.putIntDefault(65547, false,
					StringIds.defaultValue65547());
			su.putIntDefault(65548, false,
					StringIds.defaultValue65548());
			su.putIntDefault(65549, false,
					StringIds.defaultValue65549());
			su.putIntDefault(65550, false,
					StringIds.defaultValue65550());
			su.putIntDefault(65551, false,
					StringIds.defaultValue65551());
			su.putIntDefault(65552, false,
					StringIds.defaultValue65552());
			su.putIntDefault(65553, false,
					StringIds.defaultValue65553());
			su.putIntDefault(65554, false,
					StringIds.defaultValue65554());
			su.putIntDefault(65555, false,
					StringIds.defaultValue65555());
			su.putBooleanDefault(131075, false,
					StringIds.defaultValue131075());
			su.putIntDefault(65558, false,
					StringIds.defaultValue65558());
			su.putIntDefault(65559, false,
					StringIds.defaultValue65559());
			su.putIntDefault(65560, false,
					StringIds.defaultValue65560());
			su.putIntDefault(65556, false,
					StringIds.defaultValue65556());
			su.putIntDefault(65583, false,
					StringIds.defaultValue65583());
			su.putIntDefault(65584, false,
					StringIds.defaultValue65584());
			su.putBooleanDefault(131093, false,
					StringIds.defaultValue131093());
			su.putIntDefault(65598, false,
					StringIds.defaultValue65598());
			su.putIntDefault(65587, false,
					StringIds.defaultValue65587());
			su.putIntDefault(65588, false,
					StringIds.defaultValue65588());
			su.putIntDefault(65589, false,
					StringIds.defaultValue65589());
			su.putIntDefault(65590, false,
					StringIds.defaultValue65590());
			su.putIntDefault(65591, false,
					StringIds.defaultValue65591());
			su.putIntDefault(65592, false,
					StringIds.defaultValue65592());
			su.putIntDefault(65593, false,
					StringIds.defaultValue65593());
			su.putIntDefault(65557, false,
					StringIds.defaultValue65557());
			su.putIntDefault(65594, false,
					StringIds.defaultValue65594());
			su.putIntDefault(65595, false,
					StringIds.defaultValue65595());
			su.putIntDefault(65596, false,
					StringIds.defaultValue65596());
			su.putIntDefault(65597, false,
					StringIds.defaultValue65597());
			su.putIntDefault(65561, false,
					StringIds.defaultValue65561());
			su.putIntDefault(65562, false,
					StringIds.defaultValue65562());
			su.putIntDefault(65563, false,
					StringIds.defaultValue65563());
			su.putBooleanDefault(131076, false,
					StringIds.defaultValue131076());
			su.putBooleanDefault(131077, false,
					StringIds.defaultValue131077());
			su.putIntDefault(65564, false,
					StringIds.defaultValue65564());
			su.putIntDefault(65565, false,
					StringIds.defaultValue65565());
			su.putBooleanDefault(131078, false,
					StringIds.defaultValue131078());
			su.putBooleanDefault(131079, false,
					StringIds.defaultValue131079());
			su.putIntDefault(65566, false,
					StringIds.defaultValue65566());
			su.putIntDefault(65567, false,
					StringIds.defaultValue65567());
			su.putIntDefault(65568, false,
					StringIds.defaultValue65568());
			su.putIntDefault(65569, false,
					StringIds.defaultValue65569());
			su.putIntDefault(65570, false,
					StringIds.defaultValue65570());
			su.putIntDefault(65571, false,
					StringIds.defaultValue65571());
			su.putBooleanDefault(131080, false,
					StringIds.defaultValue131080());
			su.putBooleanDefault(131081, false,
					StringIds.defaultValue131081());
			su.putBooleanDefault(131082, false,
					StringIds.defaultValue131082());
			su.putBooleanDefault(131083, false,
					StringIds.defaultValue131083());
			su.putBooleanDefault(131084, false,
					StringIds.defaultValue131084());
			su.putBooleanDefault(131085, false,
					StringIds.defaultValue131085());
			su.putIntDefault(65572, false,
					StringIds.defaultValue65572());
			su.putIntDefault(65573, false,
					StringIds.defaultValue65573());
			su.putIntDefault(65574, false,
					StringIds.defaultValue65574());
			su.putIntDefault(65575, false,
					StringIds.defaultValue65575());
			su.putIntDefault(65576, false,
					StringIds.defaultValue65576());
			su.putIntDefault(65577, false,
					StringIds.defaultValue65577());
			su.putBooleanDefault(131086, false,
					StringIds.defaultValue131086());
			su.putBooleanDefault(131087, false,
					StringIds.defaultValue131087());
			su.putIntDefault(65578, false,
					StringIds.defaultValue65578());
			su.putIntDefault(65579, false,
					StringIds.defaultValue65579());
			su.putBooleanDefault(131088, false,
					StringIds.defaultValue131088());
			su.putBooleanDefault(131089, false,
					StringIds.defaultValue131089());
			su.putIntDefault(65580, false,
					StringIds.defaultValue65580());
			su.putIntDefault(65581, false,
					StringIds.defaultValue65581());
			su.putIntDefault(65582, false,
					StringIds.defaultValue65582());
			su.putBooleanDefault(131090, false,
					StringIds.defaultValue131090());
			su.putBooleanDefault(131091, false,
					StringIds.defaultValue131091());
			su.putIntDefault(65585, false,
					StringIds.defaultValue65585());
			su.putIntDefault(65586, false,
					StringIds.defaultValue65586());
			su.putBooleanDefault(131092, false,
					StringIds.defaultValue131092());
			su.putStringDefault(196611, false,
					StringIds.defaultValue196611());
			su.putBooleanDefault(131094, false,
					StringIds.defaultValue131094());
			su.putIntDefault(1114129, false,
					StringIds.defaultValue1114129());
			su.putIntDefault(1114130, false,
					StringIds.defaultValue1114130());
			su.putBooleanDefault(131095, false,
					StringIds.defaultValue131095());
			su.putBooleanDefault(131096, false,
					StringIds.defaultValue131096());
			su.putBooleanDefault(131097, false,
					StringIds.defaultValue131097());
			su.putBooleanDefault(131098, false,
					StringIds.defaultValue131098());
			su.putIntDefault(1114170, false,
					StringIds.defaultValue1114170());
			su.putIntDefault(1114171, false,
					StringIds.defaultValue1114171());
			su.putIntDefault(1114172, false,
					StringIds.defaultValue1114172());
			su.putIntDefault(1114173, false,
					StringIds.defaultValue1114173());
			su.putIntDefault(1114174, false,
					StringIds.defaultValue1114174());
			su.putIntDefault(1114175, false,
					StringIds.defaultValue1114175());
			su.putIntDefault(1114176, false,
					StringIds.defaultValue1114176());
			su.putIntDefault(1114177, false,
					StringIds.defaultValue1114177());
			su.putIntDefault(1114178, false,
					StringIds.defaultValue1114178());
			su.putIntDefault(1114179, false,
					StringIds.defaultValue1114179());
			su.putIntDefault(1114180, false,
					StringIds.defaultValue1114180());
			su.putIntDefault(1114181, false,
					StringIds.defaultValue1114181());
			su.putIntDefault(1114182, false,
					StringIds.defaultValue1114182());
			su.putIntDefault(1114183, false,
					StringIds.defaultValue1114183());
			su.putStringDefault(1245188, false,
					StringIds.defaultValue1245188());
			su.putIntDefault(1114184, false,
					StringIds.defaultValue1114184());
			su.putBooleanDefault(131099, false,
					StringIds.defaultValue131099());
			su.putIntDefault(1114131, false,
					StringIds.defaultValue1114131());
			su.putIntDefault(1114132, false,
					StringIds.defaultValue1114132());
			su.putBooleanDefault(131100, false,
					StringIds.defaultValue131100());
			su.putBooleanDefault(131101, false,
					StringIds.defaultValue131101());
			su.putIntDefault(1114133, false,
					StringIds.defaultValue1114133());
			su.putIntDefault(1114134, false,
					StringIds.defaultValue1114134());
			su.putBooleanDefault(131102, false,
					StringIds.defaultValue131102());
			su.putIntDefault(1114135, false,
					StringIds.defaultValue1114135());
			su.putIntDefault(1114136, false,
					StringIds.defaultValue1114136());
			su.putBooleanDefault(131103, false,
					StringIds.defaultValue131103());
			su.putBooleanDefault(131104, false,
					StringIds.defaultValue131104());
			su.putIntDefault(1114137, false,
					StringIds.defaultValue1114137());
			su.putIntDefault(1114138, false,
					StringIds.defaultValue1114138());
			su.putBooleanDefault(131105, false,
					StringIds.defaultValue131105());
			su.putIntDefault(1114139, false,
					StringIds.defaultValue1114139());
			su.putIntDefault(1114140, false,
					StringIds.defaultValue1114140());
			su.putBooleanDefault(131106, false,
					StringIds.defaultValue131106());
			su.putBooleanDefault(131107, false,
					StringIds.defaultValue131107());
			su.putIntDefault(1114141, false,
					StringIds.defaultValue1114141());
			su.putIntDefault(1114142, false,
					StringIds.defaultValue1114142());
			su.putBooleanDefault(131108, false,
					StringIds.defaultValue131108());
			su.putIntDefault(1114143, false,
					StringIds.defaultValue1114143());
			su.putIntDefault(1114144, false,
					StringIds.defaultValue1114144());
			su.putBooleanDefault(131109, false,
					StringIds.defaultValue131109());
			su.putBooleanDefault(131110, false,
					StringIds.defaultValue131110());
			su.putIntDefault(1114145, false,
					StringIds.defaultValue1114145());
			su.putIntDefault(1114146, false,
					StringIds.defaultValue1114146());
			su.putBooleanDefault(131111, false,
					StringIds.defaultValue131111());
			su.putIntDefault(1114147, false,
					StringIds.defaultValue1114147());
			su.putIntDefault(1114148, false,
					StringIds.defaultValue1114148());
			su.putBooleanDefault(131112, false,
					StringIds.defaultValue131112());
			su.putBooleanDefault(131113, false,
					StringIds.defaultValue131113());
			su.putIntDefault(1114149, false,
					StringIds.defaultValue1114149());
			su.putIntDefault(1114150, false,
					StringIds.defaultValue1114150());
			su.putBooleanDefault(131114, false,
					StringIds.defaultValue131114());
			su.putIntDefault(1114151, false,
					StringIds.defaultValue1114151());
			su.putIntDefault(1114152, false,
					StringIds.defaultValue1114152());
			su.putBooleanDefault(131115, false,
					StringIds.defaultValue131115());
			su.putBooleanDefault(131116, false,
					StringIds.defaultValue131116());
			su.putIntDefault(1114153, false,
					StringIds.defaultValue1114153());
			su.putIntDefault(1114154, false,
					StringIds.defaultValue1114154());
			su.putBooleanDefault(131117, false,
					StringIds.defaultValue131117());
			su.putIntDefault(1114155, false,
					StringIds.defaultValue1114155());
			su.putIntDefault(1114156, false,
					StringIds.defaultValue1114156());
			su.putBooleanDefault(131118, false,
					StringIds.defaultValue131118());
			su.putBooleanDefault(131119, false,
					StringIds.defaultValue131119());
			su.putIntDefault(1114157, false,
					StringIds.defaultValue1114157());
			su.putIntDefault(1114158, false,
					StringIds.defaultValue1114158());
			su.putBooleanDefault(131120, false,
					StringIds.defaultValue131120());
			su.putIntDefault(1114159, false,
					StringIds.defaultValue1114159());
			su.putIntDefault(1114160, false,
					StringIds.defaultValue1114160());
			su.putBooleanDefault(131121, false,
					StringIds.defaultValue131121());
			su.putBooleanDefault(131122, false,
					StringIds.defaultValue131122());
			su.putIntDefault(1114161, false,
					StringIds.defaultValue1114161());
			su.putIntDefault(1114162, false,
					StringIds.defaultValue1114162());
			su.putIntDefault(1114163, false,
					StringIds.defaultValue1114163());
			su.putIntDefault(1114164, false,
					StringIds.defaultValue1114164());
			su.putIntDefault(1114165, false,
					StringIds.defaultValue1114165());
			su.putIntDefault(1114166, false,
					StringIds.defaultValue1114166());
			su.putBooleanDefault(131123, false,
					StringIds.defaultValue131123());
			su.putBooleanDefault(131124, false,
					StringIds.defaultValue131124());
			su.putIntDefault(1114167, false,
					StringIds.defaultValue1114167());
			su.putIntDefault(1114168, false,
					StringIds.defaultValue1114168());
		}

		{
			// Second group of defaults, written to "spitz.call" opened with 1 as the third
			// argument.
			SettingUtils su = new SettingUtils(ctx, "spitz.call", 1);

			su.putBooleanDefault(1179649, false,
					StringIds.defaultValue1179649());
			su.putIntDefault(1114113, false,
					StringIds.defaultValue1114113());
			su.putIntDefault(1114114, false,
					StringIds.defaultValue1114114());
			su.putLongDefault(1507329, false,
					StringIds.defaultValue1507329());
			su.putIntDefault(1114115, false,
					StringIds.defaultValue1114115());
			su.putIntDefault(1114116, false,
					StringIds.defaultValue1114116());
			su.putIntDefault(1114117, false,
					StringIds.defaultValue1114117());
			su.putIntDefault(1114118, false,
					StringIds.defaultValue1114118());
			su.putStringDefault(1245186, false,
					StringIds.defaultValue1245186());
			su.putIntDefault(1114119, false,
					StringIds.defaultValue1114119());
			su.putStringDefault(1245187, false,
					StringIds.defaultValue1245187());
			su.putIntDefault(1114120, false,
					StringIds.defaultValue1114120());
			su.putIntDefault(1114121, false,
					StringIds.defaultValue1114121());
			su.putIntDefault(1114122, false,
					StringIds.defaultValue1114122());
			su.putIntDefault(1114123, false,
					StringIds.defaultValue1114123());
			su.putIntDefault(1114124, false,
					StringIds.defaultValue1114124());
			su.putIntDefault(1114125, false,
					StringIds.defaultValue1114125());
			su.putIntDefault(1114126, false,
					StringIds.defaultValue1114126());
			su.putIntDefault(1114127, false,
					StringIds.defaultValue1114127());
			su.putIntDefault(1114128, false,
					StringIds.defaultValue1114128());
			su.putIntDefault(1114169, false,
					StringIds.defaultValue1114169());

			// Runs after both default blocks. This 0 for key 65587 is written after that key's
			// default from the first block, using updateInt rather than a put*Default call.
			su.updateInt(65587, 0);
		}

		// Recorded last. If any write above throws, the hash is never stored, and the next launch
		// repeats the whole initialization.
		setInitDone(ctx);
	}

	/**
	 * 初期化完了済みかどうかを取得する。 defval.xml のハッシュと、アプリ毎の静的設定情報に保存された ハッシュ がイコールなら初期化済、というふうに判断する。
	 * 
	 * @return 初期化完了済みなら true
	 */
	private static boolean isInitDone(Context ctx) {
		try {
			// The resource holds an encrypted hash, so it is decrypted before comparison.
			// setInitDone stores the same decrypted string.
			final String defval_hash = ImsSettingsUtils.decryptValue(ctx
					.getString(StringIds.defaultValueHash()));

			final String settings_hash = ImsSettingsUtils.getItem(ctx,
					"spitz.call", 1245185)
					.getStringValue();

			// Compares the resource hash with the stored S_DEFVAL_HASH item, key 1245185.
			final boolean done = Equality.equalsNullSafe(defval_hash, settings_hash, false);

			Logger.info(TAG, "isInitDone: done=[" + done + "]");
			Logger.verbose(TAG, "isInitDone: defval.xml=[" + defval_hash
					+ "], settings=[" + settings_hash + "]");
			return done;
		} catch (final Exception e) {
			// Any failure reading or comparing either value counts as not initialized, so defaults
			// are written again instead of being skipped.
			Logger.info(TAG, "isInitDone got exception: done=[false]");
			return false;
		}
	}

	/**
	 * 各タブの設定を行う。
	 */
	private void configureTab(final String[] tabNames,
			final LayoutInflater layoutInflater, final Tab tab,
			final int position) {
		// Names are compared exactly, and must match the strings in TabAdapter.createFragment and
		// the tags set by the setup methods. A name matching none leaves the tab with only the
		// padding change below.
		if (tabNames[position].equals("Dialer")) {
			setupDialerTab(tab, layoutInflater);
		} else if (tabNames[position].equals("Calllog")) {
			setupCalllogTab(tab, layoutInflater);
		} else if (tabNames[position].equals("Contacts")) {
			setupContactsTab(tab, layoutInflater);
		} else if (tabNames[position].equals("Setting")) {
			setupSettingTab(tab, layoutInflater);
		} else if (tabNames[position].equals("Favorites")) {
			setupFavoritesTab(tab, layoutInflater);
		}

		// Remove the default padding around the tab view
		tab.view.setPaddingRelative(0, 0, 0, 0);
	}

	/**
	 * 初期化完了することを記録する。
	 */
	private static void setInitDone(Context ctx) {
		Logger.info(TAG, "setInitDone");
		// Builds the item for key 1245185, the same key isInitDone reads. The decrypted resource
		// hash becomes its default string, so the next isInitDone sees equal values.
		ImsSettingsItem item = new ImsSettingsItem.ImsSettingsItemBuilder(
				"spitz.call", 1,
				1245185, "S_DEFVAL_HASH",
				11).setRestart(false)
				.setDefaultString(
						ImsSettingsUtils.decryptValue(ctx
								.getString(StringIds.defaultValueHash())))
				.build();
		ImsSettingsUtils.saveItem(ctx, item);
	}

	/**
	 * アイコン付きメニューで動的にアイコンを表示する。
	 */
	private void forceShowMenuIcons(final PopupMenu mPopup) {
		// PopupMenu.setForceShowIcon exists from Android 10 (API 29) on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			mPopup.setForceShowIcon(true);
		} else {
			// 古い OS ではリフレクションで内部のポップアップに設定する
			try {
				// Resolves the runtime class of the popup and reads its declared field "mPopup".
				// getDeclaredField searches only that exact class, not its superclasses.
				// setForceShowIcon is then called on the inner object. Any failure is printed, and
				// the menu shows without icons.
				final Field mPopupField = Class.forName(mPopup.getClass().getName())
						.getDeclaredField("mPopup");
				mPopupField.setAccessible(true);
				final Object mPopupMenu = mPopupField.get(mPopup);
				Class.forName(mPopupMenu.getClass().getName())
						.getMethod("setForceShowIcon", boolean.class)
						.invoke(mPopupMenu, Boolean.TRUE);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty hook run when the Setting tab's custom view is clicked; subclasses override it.
	 */
	protected void onSettingsSelected() {
	}

	/**
	 * 不在着信の通知を消す。
	 */
	protected void clearMissedNotification() {
		Logger.info(TAG, "clearMissedNotification");

		// Cancels the notification posted with id 4098, then resets the missed count kept by
		// NotificationUtil, so the notification and the stored count are cleared together.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager
				.cancel(4098);

		NotificationUtil.resetMissedCount(this);
	}

	/**
	 * 通話履歴タブを配置する。
	 */
	protected void setupCalllogTab(Tab tab, LayoutInflater layoutInflater) {
		// Three-way choice for the Calllog tab, where a resource id of 0 means the resource is
		// absent. A layout id above 0 is inflated as the whole tab view, and its root must be a
		// LinearLayout or the cast throws. Otherwise a text id above 0 gives text plus icon.
		// Otherwise only a TabIconView is shown.
		tab.setTag("Calllog");
		if (CallLayouts.calllogTab() > 0) {
			tab.setCustomView((LinearLayout) layoutInflater.inflate(
					CallLayouts.calllogTab(), null));
		} else {
			if (StringIds.calllogTabText() > 0) {
				Drawable icon = loadDrawable(CallDrawables.calllogTabIcon());
				String text = getString(StringIds.calllogTabText());
				tab.setText(text);
				tab.setIcon(icon);
			} else {
				// アイコン以外非表示
				tab.setCustomView(new TabIconView(CallDrawables.calllogTabIcon()));
			}
		}
	}

	protected void setupContactsTab(Tab tab, LayoutInflater layoutInflater) {
		// Same three-way choice as setupCalllogTab, using the Contacts layout, text and icon
		// resources.
		tab.setTag("Contacts");
		if (CallLayouts.contactsTab() > 0) {
			tab.setCustomView((LinearLayout) layoutInflater.inflate(
					CallLayouts.contactsTab(), null));
		} else {
			if (StringIds.contactsTabText() > 0) {
				Drawable icon = loadDrawable(CallDrawables.contactsTabIcon());
				String text = getString(StringIds.contactsTabText());
				tab.setText(text);
				tab.setIcon(icon);
			} else {
				// アイコン以外非表示
				tab.setCustomView(new TabIconView(CallDrawables.contactsTabIcon()));
			}
		}
	}

	protected void setupDialerTab(Tab tab, LayoutInflater layoutInflater) {
		// Same three-way choice as setupCalllogTab, using the Dialer resources.
		tab.setTag("Dialer");
		if (CallLayouts.dialerTab() > 0) {
			tab.setCustomView((LinearLayout) layoutInflater.inflate(
					CallLayouts.dialerTab(), null));
		} else {
			if (StringIds.dialerTabText() > 0) {
				Drawable icon = loadDrawable(CallDrawables.dialerTabIcon());
				String text = getString(StringIds.dialerTabText());
				tab.setText(text);
				tab.setIcon(icon);
			} else {
				// アイコン以外非表示
				tab.setCustomView(new TabIconView(CallDrawables.dialerTabIcon()));
			}
		}
	}

	protected void setupFavoritesTab(Tab tab, LayoutInflater layoutInflater) {
		// Same three-way choice as setupCalllogTab, using the Favorites layout and text resources.
		tab.setTag("Favorites");
		if (CallLayouts.favoritesTab() > 0) {
			tab.setCustomView((LinearLayout) layoutInflater.inflate(
					CallLayouts.favoritesTab(), null));
		} else {
			if (StringIds.favoritesTabText() > 0) {
				Drawable icon = loadDrawable(CallDrawables.contactsTabIcon());
				String text = getString(StringIds.favoritesTabText());
				tab.setText(text);
				tab.setIcon(icon);
			} else {
				// アイコン以外非表示
				tab.setCustomView(new TabIconView(CallDrawables.contactsTabIcon()));
			}
		}
	}

	protected void setupSettingTab(Tab tab, LayoutInflater layoutInflater) {
		// Always inflates the setting layout, with no check for a zero id. Unlike the other tabs
		// it sets no tag, so selecting it passes null to onTabChanged. That null never equals
		// "Calllog".
		tab.setCustomView(layoutInflater.inflate(
				CallLayouts.settingTab(), null));

		tab.getCustomView().setOnClickListener(v -> MainActivity.this.onSettingsTabClick(v));
	}

	/**
	 * 設定タブクリック時の処理。カスタム化する場合は onSettingsSelected() をオーバーライドする。
	 * 
	 * @param v
	 */
	private void onSettingsTabClick(final View v) {
		onSettingsSelected();
	}

	protected void setupViewPager() {
		// The adapter is set on the pager before the mediator is attached, because
		// TabLayoutMediator.attach fails when the ViewPager2 has no adapter.
		this.tabAdapter = new TabAdapter(this);

		final ViewPager2 pager = getViewPager();
		// Swiping is disabled, so pages change only through tab taps, selectTab and the mediator.
		pager.setUserInputEnabled(false);
		pager.setAdapter(tabAdapter);

		final TabLayout tabLayout = (TabLayout) findViewById(CallControlIds.tabLayout());
		tabLayout.setTabRippleColor(null);
		tabLayout.setSelectedTabIndicator(null);
		// The listener is added before attach, so tab selections made by the mediator and by
		// selectDefaultTab reach onTabChanged.
		tabLayout.addOnTabSelectedListener(tabSelectedListener);

		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reads the same array resource as TabAdapter, so tab positions and fragment positions
		// match.
		final String[] tabNames = getResources().getStringArray(
				StringArrays.tabNames());

		// The third argument, autoRefresh true, rebuilds the tabs when the adapter's data changes.
		// The fourth, smoothScroll false, makes tab taps jump straight to the page.
		final TabLayoutMediator mediator = new TabLayoutMediator(tabLayout,
				pager, true, false, (tab, position) -> MainActivity.this.configureTab(tabNames, layoutInflater, tab, position));
		mediator.attach();

		// Runs last, after the tabs exist, so the default page is also selected in the TabLayout.
		selectDefaultTab();
	}

	protected String getCurrentTabId() {
		// Maps the pager's current position to its name in the tab array. Before setupViewPager
		// this fails, because tabAdapter is null.
		return tabAdapter.tabNameAt(getViewPager().getCurrentItem());
	}

	/**
	 * The current tab's fragment, which FragmentStateAdapter adds under the tag "f" and its item
	 * id; null while it is not added. This requires setupViewPager to have run.
	 */
	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag("f" + tabAdapter.getItemId(getViewPager().getCurrentItem()));
	}

	protected Fragment getResumedFragment() {
		// Returns the first resumed fragment in the fragment manager's list, or null if none is
		// resumed. It is not limited to tab pages, so a resumed dialog fragment counts too.
		final List<Fragment> fragments = getSupportFragmentManager()
				.getFragments();
		for (final Fragment f : fragments) {
			if (f.isResumed()) {
				return f;
			}
		}
		return null;
	}

	protected ViewPager2 getViewPager() {
		// Looked up from the view tree on each call, so it needs setContentView to have run.
		return (ViewPager2) findViewById(CallControlIds.viewPager());
	}

	protected void handleLaunchIntent() {
		// Defaults are written before the init service is asked for its intent. A null intent
		// means no service is started.
		initSettings(this);

		final Intent startIntent = initService.createStartIntent(this);
		if (startIntent != null) {
			Logger.verbose(TAG, "onCreate: send intent to init service. intent="
					+ "[" + startIntent + "]");
			initService.startForegroundServiceCompat(this, startIntent);
		}
	}

	@Override
	public void onConfirm() {
		// Runs when the exit dialog is confirmed. It stops the IMS service and shows dialog id 0,
		// a translucent non-cancelable dialog that blocks input. Then it finishes the activity
		// 2500 ms later on the main thread.
		Logger.info(TAG, "onExit");

		((SpitzApplication) getApplication()).stopImsService();

		CommonDialogFragment.showFromActivity(this,
				0, null);

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2500L);
	}

	protected void onTabChanged(final String tabId) {
		Logger.debug(TAG, "onTabChanged: tabId=" + "[" + tabId + "]");

		// Notification handling applies only when SpecTable.isNcomFmc accepts the current setting
		// value. Example: with skipNextTabChange true, selecting Calllog only resets the flag. A
		// later Calllog selection then clears the notification.
		final int settingValue = SettingsHelper.getSettingValue(this);
		if (SpecTable.isNcomFmc(settingValue)) {
			if (skipNextTabChange) {
				skipNextTabChange = false;
			} else {
				if ("Calllog".equals(tabId)) {
					clearMissedNotification();
				}
			}
		}
	}

	protected void selectDefaultTab() {
		// The default tab name comes from a string resource. A name missing from the tab array
		// falls back to position 0 through indexOfTab.
		selectTab(getString(StringIds.defaultTabName()));
	}

	public void selectTab(final String tabName) {
		// A null or unknown name returns 0 here, so the first tab is shown. Through the mediator
		// the pager change also selects the matching tab.
		final int idx = tabAdapter.indexOfTab(tabName);
		final ViewPager2 pager = getViewPager();
		pager.setCurrentItem(idx, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// setContentView must come before setupMenuButton and setupViewPager, because both look up
		// views by id.
		super.onCreate(savedInstanceState);

		Logger.verbose(TAG, "onCreate");

		setContentView(CallLayouts.main());

		setupMenuButton();

		// Stores FALSE under application key 7 each time this activity is created.
		SpitzApplication.setServiceObject(7,
				Boolean.FALSE);

		// Both resolvers are fetched before handleLaunchIntent uses initService and before
		// setupViewPager, whose adapter reads tabFragments when creating pages.
		tabFragments = (CallServiceResolver) SpitzApplication
				.getServiceObject(2);

		initService = (ServiceResolver) SpitzApplication
				.getServiceObject(1);

		this.callStateMonitor = CallStateTracker.getInstance();
		this.callStateMonitor.addListener(callStateListener);

		handleLaunchIntent();

		setupViewPager();
	}

	/**
	 * Although declared after onCreate, this field initializer runs during construction, so it is
	 * ready when setupViewPager registers it.
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Passes the tag set by the setup methods. The Setting tab has none, so it passes
			// null.
			onTabChanged((String) tab.getTag());
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	};

	/**
	 * オプションメニューのカスタマイズ
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.warn(TAG, "onCreateOptionsMenu");

		// Items are added only when their icon resource exists. The ids Menu.FIRST + 11 and + 12
		// (12 and 13, since Menu.FIRST is 1) must match the checks in onOptionsItemSelected. The
		// menu button also fills its popup through this method.
		if (CallDrawables.settingsMenuIcon() > 0) {
			final String title = getString(StringIds.settingsMenuTitle());
			final MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 11, 0,
					title);
			final int resid = CallDrawables.settingsMenuIcon();
			item.setIcon(resid);
		}
		if (CallDrawables.exitMenuIcon() > 0) {
			final String title = getString(StringIds.exitMenuTitle());
			final MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 12, 0,
					title);
			final int resid = CallDrawables.exitMenuIcon();
			item.setIcon(resid);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Removes the listener here unless onPause already did so while finishing.
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
		if (callStateMonitor != null) {
			callStateMonitor.removeListener(callStateListener);
			callStateMonitor = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A CHANGE_TAB_ACTION intent switches to the tab named in EXTRA_TAB_TAG. A missing extra
		// gives null, which selects the first tab. getIntent is not replaced here, so onResume
		// still sees the earlier intent's action.
		Logger.verbose(TAG, "onNewIntent: " + intent.toUri(0).toString());
		String action = intent.getAction();
		if (ImsActions.CHANGE_TAB_ACTION.equals(action)) {
			String tabTag = intent.getStringExtra("EXTRA_TAB_TAG");
			Logger.verbose(TAG, "Change the current tab: " + tabTag);
			selectTab(tabTag);
		}
	}

	/**
	 * メニュー選択時に呼ばれます。
	 * 
	 * @param item
	 *            選択されたメニュー項目
	 * @return true:処理済み false:未処理
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int select = item.getItemId();

		Logger.warn(TAG, "onOptionsItemSelected");

		// Id 12 opens the activity class given by tabFragments.getMainClass(). Id 13 opens the
		// exit confirmation. Any other id goes to the superclass.
		if (select == (Menu.FIRST) + 11) {
			final Intent intent = new Intent(this,
					tabFragments.getMainClass());
			startActivity(intent);
			return true;
		} 
		else if (select == (Menu.FIRST) + 12) {
			// 終了
			Logger.warn(TAG, "onOptionsItemSelected: EXIT");
			showExitDialog();
			return true;
		} 
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
		// The listener is kept while merely paused, so isCallable keeps updating in the
		// background. It is dropped only when the activity is finishing.
		if (isFinishing()) {
			if (callStateMonitor != null) {
				callStateMonitor.removeListener(callStateListener);
				callStateMonitor = null;
			}
		}		
	}

	@Override
	protected void onRestart() {
		Logger.debug(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.verbose(TAG, "onResume");

		// The application object under key 3 must be a non-null Boolean, because unboxing it here
		// throws otherwise. When it is false, broadcastPhoneState is called with false.
		if (!((Boolean) SpitzApplication.getServiceObject(3))) {
			this.tabFragments.broadcastPhoneState(this, false);
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		Logger.verbose(TAG, "onResume: action=[" + action + "]");

		// A LOG_ACTION launch opens the call log tab. The action is then replaced with
		// ACTION_MAIN, so later resumes with the same intent do not switch tabs again.
		if (ImsActions.LOG_ACTION.equals(action)) {
			// 通話ﾛｸﾞ画面へ遷移させる。
			selectTab("Calllog");
			setIntent(intent.setAction(Intent.ACTION_MAIN));
		}
	}

	/**
	 * 終了確認ダイアログを表示する。
	 */
	protected void showExitDialog() {
		// Id 100 makes createDialog build a ConfirmDialog that reports back to this activity
		// through onConfirm or onCancel2.
		CommonDialogFragment.showFromActivity(this,
				100, null);
	}

	@Override
	public void onCancel2() {
		// Cancelling only logs, and the activity stays as it was.
		Logger.info(TAG, "onCancelExit");
	}

	@Override
	public Dialog createDialog(final int id, final Bundle args,
			final CommonDialogFragment fragment) {
		Dialog dialog = null;
		switch (id) {
		// Id 0 is the translucent dialog shown during exit. Marking its fragment non-cancelable
		// keeps back presses from dismissing it before finish runs.
		case 0:
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			fragment.setCancelable(false);
			break;

		case 100:
			dialog = new ConfirmDialog().createDialog(this, fragment);
			break;
		default:
			// Ids other than 0 and 100 are left to BaseActivity.
			dialog = super.createDialog(id, args, fragment);
			break;
		}
		return dialog;
	}

	private void setupMenuButton() {
		// Each tab gets its own popup, built on first press and anchored to the button. Its items
		// come from onCreatePanelMenu with the options panel feature, which fills the menu through
		// onCreateOptionsMenu.
		final View imageButtonMenu = findViewById(CallControlIds.menuButton());
		imageButtonMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final String currentTabId = getCurrentTabId();
				final Activity activity = MainActivity.this;

				Logger.verbose(TAG,
						"createMenuPopup activity: "
								+ activity.getComponentName());
				PopupMenu mPopup = popupMenus.get(currentTabId);
				if (mPopup == null) {
					mPopup = new PopupMenu(activity, v);

					final Menu menu = mPopup.getMenu();

					// Icons are forced on before items are added, so the popup shows the drawables
					// that onCreateOptionsMenu sets.
					forceShowMenuIcons(mPopup);

					activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL,
							menu);

					mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Logger.verbose(TAG, "onMenuItemClick: " + item.toString());
							// Clicks reuse the options-menu handling, so menu ids 12 and 13 work
							// the same from the popup.
							onOptionsItemSelected(item);
							return false;
						}
					});
				}

				// Runs on every press, including reused popups, so per-press changes to the items
				// happen before the menu is shown.
				activity.onPrepareOptionsMenu(mPopup.getMenu());

				mPopup.show();
			}
		});
	}

	private Drawable loadDrawable(final int id) {
		// Resolves the drawable against the activity theme. A resource id of 0 makes Resources
		// throw NotFoundException, so the icon accessors must return a real id on the
		// text-plus-icon path.
		return getResources().getDrawable(id, getTheme());
	}

	/**
	 * メインタブ。
	 * 
	 */
	private class TabAdapter extends FragmentStateAdapter {
		/**
		 * Loaded from the same array resource as setupViewPager. Position i here is tab i in the
		 * TabLayout.
		 */
		private String[] tabNames;

		public TabAdapter(FragmentActivity fa) {
			super(fa);
			tabNames = MainActivity.this.getResources().getStringArray(
					StringArrays.tabNames());
		}

		protected int indexOfTab(String name) {
			// Linear search that returns the first match, or 0 when nothing matches. Example: for
			// {"Dialer","Calllog"}, "Calllog" gives 1, and "Foo" or null gives 0.
			for (int i = 0; i < tabNames.length; i++) {
				if (tabNames[i].equals(name)) {
					return i;
				}
			}

			return 0;
		}

		protected String tabNameAt(final int position) {
			// No bounds check, so a position outside the array throws
			// ArrayIndexOutOfBoundsException.
			return tabNames[position];
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			final String tabName = tabNames[position];
			Class<?> cls = null;

			// Maps each known tab name to a class from the resolver. These names must match those
			// handled in configureTab.
			if ("Contacts".equals(tabName)) {
				cls = MainActivity.this.tabFragments.getReceiverClass();
			} else if ("Dialer".equals(tabName)) {
				cls = MainActivity.this.tabFragments.getNotificationClass();
			} else if ("Calllog".equals(tabName)) {
				cls = MainActivity.this.tabFragments.getBootReceiverClass();
			} else if ("Setting".equals(tabName)) {
				cls = MainActivity.this.tabFragments.getHomeClass();
			} else if ("Favorites".equals(tabName)) {
				cls = MainActivity.this.tabFragments.getSubActivityClass();
			}

			Fragment fragment = null;
			try {
				if (cls != null) {
					// Passing null to getDeclaredConstructor and newInstance means no parameters,
					// so each tab class needs a no-argument constructor. If construction fails,
					// the warning is logged and fragment stays null.
					fragment = (Fragment) cls.getDeclaredConstructor(null)
							.newInstance(null);
				}
			} catch (Exception ex) {
				Logger.warn(
						TAG,
						"Failed to instantiate class: "
								+ cls.getName());
			}
			return fragment;
		}

		@Override
		public int getItemCount() {
			// FragmentStateAdapter's default getItemId returns the position. getCurrentFragment
			// relies on that to build its "f" tag.
			return tabNames.length;
		}
	}

	/**
	 * ImageView built in code with the activity as context and a single image resource. It is the
	 * whole custom view for icon-only tabs.
	 */
	protected class TabIconView extends ImageView {
		public TabIconView(final int imageId) {
			super(MainActivity.this);
			setImageResource(imageId);
		}
	}
}
