package com.altaria.android.ims.core.admin;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * A base activity class that wraps a list fragment to manage the list
 * in a parent activity view.
 */
public abstract class BaseListActivity extends FragmentActivity implements BaseListFragment.ListItemListener
{
    
    private BaseListFragment listFragment;
    
    /**
     * Returns null until showListFragmentDetailed has created the list fragment
     * and the fragment has created its view.
     */
    public ListView getListView2() {
        
        if (listFragment == null || listFragment.getView() == null)
            return null;
        
        return listFragment.getListView();
    }

    /**
     * Before the list fragment exists the adapter is dropped, not kept for later.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        
        if (listFragment != null)
            listFragment.setListAdapter(listAdapter);
    }
    
    /**
     * Uses 0 for the divider, the empty text and the empty text size.
     */
    public void showListFragment(int contentLayoutId, int listLayoutId) {
        
        showListFragmentDetailed(contentLayoutId, listLayoutId, 0, 0, 0);
    }
    
    public void showListFragmentDetailed(int contentLayoutId, int listLayoutId,
            int dividerResId, int emptyTextId, int emptyTextSize) {
        
        setContentView(contentLayoutId);
        
        // Each call builds a new fragment that replaces whatever the container holds. This
        // activity receives its item clicks.
        listFragment = new BaseListFragment();
        listFragment.setItemClickListener(this);
        
        Bundle args = new Bundle();
        args.putInt("divider_resource_id", dividerResId);
        args.putInt("empty_text", emptyTextId);
        args.putInt("empty_text_size", emptyTextSize);
        
        listFragment.setArguments(args);
        
        // Place the list fragment in the given container
        getSupportFragmentManager().beginTransaction()
                .replace(listLayoutId, listFragment).commit();
    }
    
    /**
     * Does nothing by default.
     */
    @Override
    public void onViewInflated(View view) { }
    
    /** Callback to handle an activity list item click. */
    @Override
    public void onItemClicked(@NonNull ListView list, @NonNull View view, int position, long id) {}
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Make sure the action bar is visible
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }
}
