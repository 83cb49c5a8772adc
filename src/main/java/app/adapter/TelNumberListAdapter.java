/*
 * Backs the number-selection lists with the stock one-line row layout; each item is a number
 * string.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the 050 numbers offered on the number-selection screens (COM0205 random list,
 * COM0206 search result). Each row shows one number; the item itself is the number string that the
 * screens read back with getItemAtPosition.
 */
public class TelNumberListAdapter extends ArrayAdapter<String> {

    public TelNumberListAdapter(Context context) {
        // Starts from an empty ArrayList, so numbers can be added later through ArrayAdapter's add
        // and addAll.
        this(context, new ArrayList<String>());
    }

    public TelNumberListAdapter(Context context, List<String> telNumbers) {
        super(context, android.R.layout.simple_list_item_1, telNumbers);
    }
}
