/*
 * Lets the user choose a display color for one contact group and saves it to the ContactGroups
 * provider table. onCreate reads the group id, name and member count from the intent, looks up the
 * stored palette index and colors the preview and title with it. When no row is found, it falls
 * back to index 8. Tapping a swatch in the grid recolors the preview and records its position.
 * Apply writes that index into the group's color column and closes, while Cancel just closes.
 * Colors are handled as ColorResources palette indexes, turned into ARGB by parsing the string
 * resource for each index.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;

import app.agc.ColorResources;
import app.call.resolver.CallServiceResolver;
import app.dialer.keypad.ColorCompat;
import app.dialer.keypad.ColorFilterFactory;

public class GroupButtonColorActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Pixels per dp, computed as densityDpi over the 160 dpi baseline. At 480 dpi it is 3.0, which
     * makes each 50 dp swatch 150 px tall.
     */
    private float density;
    private int groupCount;
    private String groupName;
    private long groupId;

    /**
     * Palette index used for the preview and title when the group has no stored row.
     */
    private int defaultColorIndex = 8;
    /**
     * Default for the group_id extra, used to detect an intent that carries no group id.
     */
    private int noGroupId = -5;

    private Button titleButton;
    /**
     * A palette index, not an ARGB value. It is set from the stored color column, then from each
     * tapped grid position.
     */
    private int selectedColor;
    private ImageView previewView;
    private Button applyButton;
    private Button cancelButton;

    protected CallServiceResolver getAppService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    private void applyBackground(ImageView view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Both branches tint with SRC_IN, which keeps the drawable's shape and alpha but replaces its
     * colors. API 29 and later go through BlendMode; older versions use PorterDuff.Mode.
     */
    private void applyColorFilter(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            ColorCompat.prepare();
            drawable.setColorFilter(ColorFilterFactory.createColorFilter(color, BlendMode.SRC_IN));
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getConfiguration().densityDpi / 160.0F;
        setContentView(ImsTypeHolder.CallLayouts.groupButtonColor());

        titleButton = (Button) findViewById(ImsTypeHolder.CallControlIds.groupTitleButton());
        Intent intent = getIntent();
        groupId = intent.getLongExtra("group_id", noGroupId);

        if (groupId == noGroupId) {
            finish();
        }

        groupName = intent.getStringExtra("group_display");
        groupCount = intent.getIntExtra("group_count", 0);
        StringBuilder titleText = new StringBuilder();
        // A name of Friends with a count of 12 gives a two-line title, Friends over (12); a
        // missing count shows (0).
        titleText.append(groupName).append("\n").append("(" + groupCount + ")");
        titleButton.setText(titleText);

        previewView = (ImageView) findViewById(ImsTypeHolder.CallControlIds.groupColorPreview());
        Cursor cursor = getContentResolver().query(
                AppDataContract.ContactGroups.CONTENT_URI, null,
                "group_id = " + groupId, null, null);

        Drawable drawable = previewView.getBackground();

        // Only the first matching row is read; a null cursor or an empty result takes the
        // default-index path.
        if (cursor != null && cursor.moveToFirst()) {
            int colorIndex = cursor.getInt(cursor.getColumnIndex("color"));
            selectedColor = colorIndex;
            // The title and the preview are colored from the same index, so they change together
            // here and in onItemClick.
            int contrastColor = ColorResources.getContrastColor(colorIndex, this);
            titleButton.setTextColor(contrastColor);
            // Color.parseColor throws IllegalArgumentException if the resource string is not a
            // color it recognizes.
            applyColorFilter(drawable, Color.parseColor(getString(ColorResources.getColorResId(colorIndex))));
            applyBackground(previewView, drawable);
        } else {
            int contrastColor = ColorResources.getContrastColor(defaultColorIndex, this);
            titleButton.setTextColor(contrastColor);
            applyColorFilter(drawable, Color.parseColor(getString(ColorResources.getColorResId(defaultColorIndex))));
            applyBackground(previewView, drawable);
        }

        if (cursor != null) {
            cursor.close();
        }

        GridView gridView = (GridView) findViewById(ImsTypeHolder.CallControlIds.groupColorGrid());
        gridView.setOnItemClickListener(this);
        ColorAdapter adapter = new ColorAdapter(this);
        gridView.setAdapter(adapter);

        applyButton = (Button) findViewById(ImsTypeHolder.CallControlIds.groupColorApply());
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedColor is the tapped grid position. If no swatch was tapped it is still
                // the stored index, which is written back unchanged.
                ContentValues values = new ContentValues(1);
                values.put("color", Integer.valueOf(selectedColor));
                getContentResolver().update(
                        AppDataContract.ContactGroups.CONTENT_URI, values,
                        "group_id=?", new String[]{String.valueOf(groupId)});
                finish();
            }
        });

        cancelButton = (Button) findViewById(ImsTypeHolder.CallControlIds.groupColorCancel());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is treated as the palette index, the same index ColorAdapter uses to
        // draw swatch n.
        int color = Color.parseColor(getString(ColorResources.getColorResId(position)));
        selectedColor = position;
        int contrastColor = ColorResources.getContrastColor(position, this);
        titleButton.setTextColor(contrastColor);
        Drawable drawable = previewView.getBackground();
        applyColorFilter(drawable, color);
        applyBackground(previewView, drawable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed here and never reaches the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The subscriber label is handed to the service before super.onResume, as in the favorites
        // list.
        getAppService().onSubscriberChanged(this, getAppService().getObjectLabel(this));
        super.onResume();
    }

    /**
     * Swatch grid with one plain View per palette entry. Each view is 50 dp tall and filled with
     * the parsed palette color.
     */
    private class ColorAdapter extends BaseAdapter {

        private Context context;

        public ColorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return ColorResources.colorResIds.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; onItemClick relies only on the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only new views get layout params and the content description. Recycled views keep
            // both and are just recolored below.
            if (convertView == null) {
                view = new View(context);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (density * 50.0F)));
                // -1 means no description string exists, and the swatch then gets none.
                if (ImsTypeHolder.StringIds.colorSwatchDescription() != -1) {
                    view.setContentDescription(getString(ImsTypeHolder.StringIds.colorSwatchDescription()));
                }
            }
            view.setBackgroundColor(
                    Color.parseColor(getString(ColorResources.colorResIds[position].intValue())));
            return view;
        }
    }
}
