/*
 * Serves a list's items to an AdapterView, inflating rows from one layout resource and leaving the
 * filling of each row to the subclass's bindView. getView and getDropDownView reuse a supplied
 * convertView or build one through newView or newDropDownView, then always call bindView. A null
 * list is treated as empty: the count is 0, getItem returns null, getItemId returns 0,
 * getDropDownView returns null and getView throws.
 */
package app.agc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseItemAdapter extends BaseAdapter {
    /**
     * Called for every row shown, whether its view is new or recycled, so it must set every part
     * of the view it uses.
     */
    public abstract void bindView(int i, View view, Context context, Object obj);

    private Context context;
    private int layout;
    private LayoutInflater inflater;
    private int dropDownLayout;
    private List<?> items;
    /**
     * Set once in the constructor from whether the list was null; every accessor branches on it
     * rather than on the list itself.
     */
    private boolean hasItems = false;

    public View newDropDownView(int i, Context context, Object obj, ViewGroup viewGroup) {
        return this.inflater.inflate(this.dropDownLayout, viewGroup, false);
    }

    public View newView(int i, Context context, Object obj, ViewGroup viewGroup) {
        return this.inflater.inflate(this.layout, viewGroup, false);
    }

    public BaseItemAdapter(Context context, int layout, List<?> items) {
        this.context = context;
        // Drop-down rows use the same layout as normal rows.
        this.dropDownLayout = layout;
        this.layout = layout;
        this.items = items;
        if (items != null) {
            this.hasItems = true;
        } else {
            this.hasItems = false;
        }
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override // android.widget.Adapter
    public int getCount() {
        if (this.hasItems) {
            return this.items.size();
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        if (this.hasItems) {
            return this.items.get(i);
        }
        return null;
    }

    @Override // android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (this.hasItems) {
            if (convertView == null) {
                convertView = newDropDownView(position, this.context, this.items.get(position), parent);
            }
            bindView(position, convertView, this.context, this.items.get(position));
            return convertView;
        }
        return null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        if (this.hasItems) {
            // Ids come from the item's hashCode, so equal items get equal ids.
            return this.items.get(position).hashCode();
        }
        return 0L;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.hasItems) {
            if (convertView == null) {
                convertView = newView(position, this.context, this.items.get(position), parent);
            }
            bindView(position, convertView, this.context, this.items.get(position));
            return convertView;
        }
        // Unlike getDropDownView, a null list makes this throw; since getCount returns 0 in that
        // case, an AdapterView should not ask for any row.
        throw new IllegalStateException("this should only be called when the cursor is valid");
    }
}
