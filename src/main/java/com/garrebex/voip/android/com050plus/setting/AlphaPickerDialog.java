/*
 * Edits a 0–100 alpha value through a text field and a seek bar kept in step, and previews it on a
 * sample skin button. Every input path goes through setAlphaValue, which clamps the value and
 * updates all three views. The chosen value reaches the registered listener only when OK is
 * pressed; Cancel just dismisses.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;
import com.garrebex.voip.android.sdk050voip.R;

public class AlphaPickerDialog extends Dialog
		implements TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener {
	public interface AlphaChangeListener {
		void onAlphaChanged(int alpha);
	}

	/**
	 * Last applied value; OK reports this, not what the text field or seek bar currently shows.
	 */
	private int alphaValue;
	private AlphaChangeListener listener;
	private SkinButton skinButton;
	private EditText alphaEdit;
	private SeekBar alphaSeek;

	public AlphaPickerDialog(Context context) {
		super(context);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com0609_alpha_picker_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		skinButton = (SkinButton)findViewById(R.id.com0609_btn_skin);
		skinButton.setMainText("2");
		skinButton.setSubText("ABC");
		alphaEdit = (EditText)findViewById(R.id.com0609_edit_alpha);
		alphaEdit.setOnEditorActionListener(this);
		alphaSeek = (SeekBar)findViewById(R.id.com0609_seek_alpha);
		alphaSeek.setOnSeekBarChangeListener(this);
		findViewById(R.id.com0609_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is optional; without one, OK only closes the dialog.
				if (listener != null) {
					listener.onAlphaChanged(alphaValue);
				}
				AlphaPickerDialog.this.dismiss();
			}
		});
		findViewById(R.id.com0609_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlphaPickerDialog.this.dismiss();
			}
		});
	}

	public void setAlphaValue(int value) {
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
		alphaValue = Math.max(0, Math.min(100, value));
		skinButton.setAlpha(alphaValue);
		alphaEdit.setText(String.valueOf(alphaValue));
		alphaSeek.setProgress(value);
	}

	public void setButtonColor(int color) {
		skinButton.setTextColor(color);
	}

	public void setListener(AlphaChangeListener listener) {
		this.listener = listener;
	}

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// Only the alpha field is handled. Non-numeric or empty input keeps the previous
			// alphaValue, so the field is rewritten with the old number.
			if (view.getId() == R.id.com0609_edit_alpha) {
				int value;
				try {
					value = Integer.valueOf(view.getText().toString());
				} catch (NumberFormatException e) {
					value = alphaValue;
				}
				setAlphaValue(value);
			}
		}
		// Returning false lets the editor's default action still run.
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setAlphaValue calls setProgress, which fires this callback again with fromUser false.
		// The guard stops that call from recursing.
		if (fromUser) {
			setAlphaValue(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
