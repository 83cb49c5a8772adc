/*
 * Builds a ListFragment whose divider, empty-list text and empty-text size come from resource ids
 * in its arguments, and passes view inflation and item clicks to one optional listener. onCreate
 * allocates the builder that setEmptyText reuses, and onViewCreated applies the arguments once the
 * list view exists. A listener set before the view is created also hears about the inflated view.
 */
package com.altaria.android.ims.core.admin;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import util.Logger;

public class BaseListFragment extends ListFragment {

    public interface ListItemListener {

        void onViewInflated(View view);

        void onItemClicked(@NonNull ListView l, @NonNull View v, int position, long id);
    }

    private ListItemListener listener;
    /**
     * Reused for every empty-text update and created in onCreate, so setEmptyText works only after
     * onCreate.
     */
    private SpannableStringBuilder emptyTextBuilder;

    /**
     * Copies the text into the shared builder. When empty_text_size holds a positive dimension
     * resource id, the whole text gets that size in pixels; the false flag means pixels, not dip.
     * Arguments must be set.
     */
    private void applyEmptyTextSpan(CharSequence emptyText) {
        emptyTextBuilder.clear();
        emptyTextBuilder.append(emptyText);
        int emptyTextSize = getArguments().getInt("empty_text_size");
        if (emptyTextSize > 0) {
            int size = getResources().getDimensionPixelSize(emptyTextSize);
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, false);
            emptyTextBuilder.setSpan(span, 0, emptyText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    private void applyEmptyTextFromArgs() {
        // A missing key reads as 0 and leaves the text unset. A positive id goes through the
        // overridden setEmptyText, so it also gets the size span.
        int emptyText = getArguments().getInt("empty_text");
        if (emptyText > 0)
            setEmptyText(getString(emptyText));
    }

    private void applyDividerFromArgs() {
        int dividerId = getArguments().getInt("divider_resource_id");
        // Only a positive id that resolves with the activity theme replaces the divider.
        if (dividerId > 0 && getResources().getDrawable(dividerId, getActivity().getTheme()) != null)
            getListView().setDivider(getResources().getDrawable(dividerId, getActivity().getTheme()));
    }

    public void setItemClickListener(ListItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("BaseListFragment", "onCreate");
        super.onCreate(savedInstanceState);
        emptyTextBuilder = new SpannableStringBuilder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug("BaseListFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Logger.debug("BaseListFragment", "onListItemClick");
        super.onListItemClick(l, v, position, id);

        if (listener != null)
            listener.onItemClicked(l, v, position, id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debug("BaseListFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so getListView returns the created list, and before the
        // listener so it sees the configured view.
        applyDividerFromArgs();
        applyEmptyTextFromArgs();

        if (listener != null)
            listener.onViewInflated(view);
    }

    @Override
    public void setEmptyText(@Nullable CharSequence text) {
        applyEmptyTextSpan(text);
        super.setEmptyText(emptyTextBuilder);
    }
}
