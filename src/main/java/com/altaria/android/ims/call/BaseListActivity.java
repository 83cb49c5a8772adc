/*
 * Sets up a screen whose content layout hosts one BaseListFragment, created by
 * setupAdminListLayout with the divider and empty-list settings passed as fragment arguments.
 * Later adapters and ListView lookups are routed to that fragment. The activity serves as the
 * fragment's item listener and as the listener of every CommonDialogFragment attached to its
 * fragment manager. Its own item, view and dialog callbacks do nothing or return null.
 */
package com.altaria.android.ims.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.altaria.android.ims.core.admin.BaseListFragment;

import util.CommonDialogFragment;

/**
 * Base class for a list activity.
 *
 */
public abstract class BaseListActivity extends LifecycleCallbacksSupportListActivity
        implements BaseListFragment.ListItemListener, CommonDialogFragment.CommonDialogFragmentListener {

    private BaseListFragment adminFragment;

    /**
     * dividerを指定したい場合は{@link #setupListLayoutWithDivider(int, int, int)}を使用する。
     *
     * @param layoutId 設定する画面のレイアウト
     * @param fragmentContainer 表示するリストを含むレイアウトが設定されたResourceId
     */
    public void setupListLayout(int layoutId, int fragmentContainer) {
        // Zero is passed for the divider, the empty-text resource and the empty-text size, and the
        // fragment receives these zeros as its argument values.
        setupAdminListLayout(layoutId, fragmentContainer, 0,0,0);
    }

    /**
     * リストレイアウトを設定する。
     *
     * @param layoutId 設定する画面のレイアウト
     * @param fragmentContainer 表示するリストを含むレイアウトが設定されたResourceId
     * @param dividerResourceId 設定するdividerのResourceId。
     */
    public void setupListLayoutWithDivider(int layoutId, int fragmentContainer, int dividerResourceId){
        setupAdminListLayout(layoutId, fragmentContainer, dividerResourceId,0, 0);
    }

    /**
     * リストレイアウトを設定する。
     * @param layoutId 設定する画面のレイアウト
     * @param fragmentContainer 表示するリストを含むレイアウトが設定されたResourceId
     * @param dividerResourceId 設定するdividerのResourceId
     * @param emptyResourceId リストが空の時に表示するリソース
     * @param emptyTextSize リストが空の時に表示するテキストサイズ
     */
    public void setupAdminListLayout(int layoutId, int fragmentContainer, int dividerResourceId, int emptyResourceId, int emptyTextSize) {

        // setup the layout
        setContentView(layoutId);

        // create, setup and display the fragment
        adminFragment = new BaseListFragment();
        // The activity registers itself as the item-click listener before the fragment is
        // attached.
        adminFragment.setItemClickListener(this);
        Bundle bundle = new Bundle();
        // These three keys carry the layout options to the fragment through its arguments bundle,
        // which the framework keeps when the fragment is recreated.
        bundle.putInt("divider_resource_id", dividerResourceId);
        bundle.putInt("empty_text", emptyResourceId);
        bundle.putInt("empty_text_size", emptyTextSize);
        adminFragment.setArguments(bundle);
        // replace swaps out any fragment already in the container, so calling a setup method twice
        // leaves only the newest list; commit is asynchronous, so the fragment is attached later.
        getSupportFragmentManager().beginTransaction().replace(fragmentContainer, adminFragment).commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CommonDialogFragmentがアタッチされた際にリスナーを設定する
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof CommonDialogFragment) {
                    ((CommonDialogFragment)fragment).setListener(BaseListActivity.this);
                }
            }
        });
        // super.onCreate runs after the attach listener is added, so dialog fragments that the
        // fragment manager restores during super.onCreate after recreation also get this activity
        // as their listener.
        super.onCreate(savedInstanceState);

        // getActionBar returns null when the theme provides no framework action bar, and the show
        // call is then skipped.
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    @Override
    public void onViewInflated(View view) {

    }

    @Override
    public void onItemClicked(@NonNull ListView listView, @NonNull View view, int category,
            long id) {

    }

    /**
     * リストにAdapterを設定する
     *
     * @param listAdapter 設定したいAdapter
     */
    public void applyAdapter(ListAdapter listAdapter) {
        // Before a setup method has run, the adapter is dropped without error.
        if (adminFragment != null) {
            adminFragment.setListAdapter(listAdapter);
        }
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle data, CommonDialogFragment baseDialogFragment) {
        return null;
    }

    @Override
    public void onDialogStart(int dialogId, Dialog dialog, Bundle data, CommonDialogFragment fragment) {
        // NOP
    }

    /** To get a ListView **/
    public ListView getAdminListView(){
        // Returns null until a setup method has created the fragment.
        if (adminFragment == null){
            return null;
        }
        return adminFragment.getListView();
    }
}
