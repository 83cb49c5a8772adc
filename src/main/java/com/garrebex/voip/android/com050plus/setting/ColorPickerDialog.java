/*
 * Lets the user pick an RGB color from an HSV picker view or by typing a hex code, and previews it
 * as the text color of a sample skin button. Picker changes and parsed hex input both update
 * color, the preview and the hex field. The current color goes to the listener only on OK. The
 * alpha setter affects only the preview and is not part of the returned color.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;
import com.garrebex.voip.android.sdk050voip.R;

public class ColorPickerDialog extends Dialog
		implements HSVColorPicker.OnColorChangeListener, TextView.OnEditorActionListener {
	public interface ColorChangeListener {
		void onColorSelected(int color);
	}

	/**
	 * Current selection reported by OK; set by the picker callback and by setColorValue.
	 */
	private int color;
	private ColorChangeListener listener;
	private SkinButton skinButton;
	private EditText hexEdit;
	private HSVColorPicker picker;

	public ColorPickerDialog(Context context) {
		super(context);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com0609_color_picker_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		skinButton = (SkinButton)findViewById(R.id.com0609_btn_skin);
		skinButton.setMainText("2");
		skinButton.setSubText("ABC");
		hexEdit = (EditText)findViewById(R.id.com0609_edit_color);
		hexEdit.setOnEditorActionListener(this);
		picker = (HSVColorPicker)findViewById(R.id.com0609_color_picker);
		picker.setOnColorChangeListener(this);
		findViewById(R.id.com0609_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onColorSelected(color);
				}
				ColorPickerDialog.this.dismiss();
			}
		});
		findViewById(R.id.com0609_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog.this.dismiss();
			}
		});
	}

	/**
	 * Formats only the RGB channels as six lowercase hex digits and drops alpha. For example, red
	 * 255, green 128 and blue 0 gives "ff8000".
	 */
	public static String toHex(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return String.format("%02x%02x%02x", r, g, b);
	}

	@Override
	public void onColorChanged(HSVColorPicker picker, int color) {
		// Unlike setColorValue, this does not write back to the picker, since the change came from
		// it.
		this.color = color;
		skinButton.setTextColor(color);
		hexEdit.setText(toHex(color));
	}

	public void setAlphaValue(int value) {
		skinButton.setAlpha(value);
	}

	/**
	 * Pushes a color into the picker, the preview and the hex field; also used after hex input is
	 * parsed.
	 */
	public void setColorValue(int color) {
		this.color = color;
		picker.setColor(color);
		skinButton.setTextColor(color);
		hexEdit.setText(toHex(color));
	}

	public void setListener(ColorChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			if (view.getId() == R.id.com0609_edit_color) {
				// The initial 0 is always overwritten, either by the parsed value or by the
				// current color.
				int color = 0;
				try {
					// Prefixes '#' so Color.parseColor reads the text as six or eight hex digits.
					// Anything it rejects throws IllegalArgumentException, and the current color
					// is kept and shown again.
					color = Color.parseColor("#" + view.getText().toString());
				} catch (IllegalArgumentException e) {
					color = this.color;
				}
				setColorValue(color);
			}
		}
		// Returning false lets the editor's default action run as well.
		return false;
	}
}
