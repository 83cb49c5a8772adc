/*
 * Builds a dialog with a FrameLayout root: a screen-sized background image at the back and a
 * 3-column keypad at the bottom on top of it. The setters change every key, or the image, in
 * place, so the caller can open the dialog once and update it as settings change.
 */
package skin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen preview of the keypad skin on the skin settings screen: the chosen background at
 * screen size under the twelve keys, drawn in the chosen text colour and button transparency.
 * A tap anywhere closes it.
 */
public class SkinPreviewDialog extends Dialog {
    private final ImageView backgroundView;
    /**
     * Keys in label order, "1" to "#"; the setters walk this list instead of the grid's children.
     */
    private final List<SkinButton> keys = new ArrayList<SkinButton>(12);

    public SkinPreviewDialog(Context context, int screenWidth, int screenHeight) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        backgroundView = new ImageView(context);
        // CENTER_CROP fills the whole screen-sized box and crops whatever does not fit, so the
        // image is never stretched out of proportion.
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backgroundView, new FrameLayout.LayoutParams(screenWidth, screenHeight, Gravity.CENTER));
        GridLayout keypad = new GridLayout(context);
        // Three columns put the twelve labels in four rows: 1-3, 4-6, 7-9 and *, 0, #.
        keypad.setColumnCount(3);
        for (String label : new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" }) {
            SkinButton key = new SkinButton(context, null);
            key.setMainText(label);
            // Each key's column spec has weight 1, and its width is 0, so the three keys in a row
            // split the row width equally and do not size themselves to their text.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            keypad.addView(key, params);
            keys.add(key);
        }
        // Full width and only as tall as its four rows, fixed to the bottom over the background.
        root.addView(keypad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Taps on the root close the dialog; what a tap on a key does depends on SkinButton.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(root);
    }

    /**
     * Applied to all twelve keys; it can be called before or after the dialog is shown.
     */
    public void setColorValue(int color) {
        for (SkinButton key : keys) {
            key.setTextColor(color);
        }
    }

    /** The button transparency in percent, as SkinButton.setAlpha takes it. */
    public void setAlphaValue(int alpha) {
        for (SkinButton key : keys) {
            key.setAlpha(alpha);
        }
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundView.setImageBitmap(bitmap);
    }
}
