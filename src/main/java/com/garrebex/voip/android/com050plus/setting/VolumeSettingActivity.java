/*
 * Lets the user switch one call setting on or off and pick microphone and speaker gain values from
 * a slider dialog, storing each choice through SettingUtils and pushing it to
 * CallControl.syncIntConfig. onCreate reads the gain limits from string resources into the static
 * gainRange and gainOffset, which map slider positions 0..gainRange onto signed gain values.
 * Tapping a gain button asks CommonDialogFragment to show a dialog, onCreateDialog builds it with
 * createVolumeDialog, and onPrepareDialog then moves the slider to the stored value. Slider moves
 * update the shared progress field and show a debounced toast of the signed value, and OK saves
 * the value and relabels the button.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseFragmentActivity;

import app.zaldavan.CallControl;

import app.agc.DialogHelper;
import app.agc.SettingUtils;

import util.CommonDialogFragment;
import util.Logger;

import java.text.MessageFormat;

public class VolumeSettingActivity extends BaseFragmentActivity {

    private static final String LOG_TAG = "VolumeSettingActivity";

    /**
     * Dialog ids passed to CommonDialogFragment.showFromActivity and switched on in onCreateDialog
     * and onPrepareDialog; createVolumeDialog treats any type other than DIALOG_TYPE_MIC as the
     * speaker.
     */
    private static final int DIALOG_TYPE_MIC = 1;
    private static final int DIALOG_TYPE_SPEAKER = 2;

    /**
     * Static, so every instance shares them and each onCreate overwrites them. gainRange is the
     * slider maximum; gainOffset is added to a slider position to get the stored gain and
     * subtracted to go back.
     */
    private static int gainRange;
    private static int gainOffset;

    private SettingUtils settings;

    /**
     * Main-looper handler that delays the toast runnables. Both seek listeners remove their
     * pending runnable before reposting, so a burst of slider moves within 50 ms yields one toast.
     */
    private Handler handler;
    private Runnable micProgressRunnable;
    private Runnable speakerProgressRunnable;

    private SeekBar micSeekBar;
    private SeekBar speakerSeekBar;
    /**
     * Last slider position set by the user, shared by both dialogs; the runnables read it when
     * they run, not when they are posted.
     */
    private int progress;

    /**
     * Created by createVolumeDialog before any runnable or button handler cancels it, and replaced
     * by each runnable so only the newest value stays on screen.
     */
    private Toast toast;

    /**
     * Builds a row of min icon, slider and max icon for the given type and wraps it in an
     * AlertDialog. The slider is kept in micSeekBar or speakerSeekBar so onPrepareDialog and the
     * OK handler can reach it; a second call for the same type replaces that field.
     */
    private Dialog createVolumeDialog(final int type, CommonDialogFragment fragment) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 20, 0, 20);

        // Empty placeholder so toast.cancel() in the runnables and button handlers has an object
        // even before the first slider move.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        ImageView leftImage = new ImageView(this);
        ImageView rightImage = new ImageView(this);
        leftImage.setImageResource(type == DIALOG_TYPE_MIC ? R.drawable.config_mic_min
                : R.drawable.config_spk_min);
        rightImage.setImageResource(type == DIALOG_TYPE_MIC ? R.drawable.config_mic_max
                : R.drawable.config_spk_max);

        layout.addView(leftImage);

        if (type == DIALOG_TYPE_MIC) {
            micSeekBar = new SeekBar(this);
            micSeekBar.setMax(gainRange);
            micSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            micProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                    // Example: with gain max 10 and min -10, gainOffset is -10, so position 15
                    // shows "+5", 10 shows "0" and 3 shows "-7"; only positive values get an
                    // explicit plus sign.
                    int t = progress + gainOffset;
                    if (t > 0) {
                        toast = Toast.makeText(VolumeSettingActivity.this, "+" + String.valueOf(t),
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(VolumeSettingActivity.this, String.valueOf(t),
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            };

            micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A programmatic setProgress from onPrepareDialog arrives with fromUser false,
                    // so opening the dialog neither overwrites progress nor shows a toast.
                    if (fromUser) {
                        VolumeSettingActivity.this.progress = progress;
                        handler.removeCallbacks(micProgressRunnable);
                        handler.postDelayed(micProgressRunnable, 50L);
                    }
                }
            });

            layout.addView(micSeekBar);
        } else {
            speakerSeekBar = new SeekBar(this);
            speakerSeekBar.setMax(gainRange);
            speakerSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            speakerProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                    // Same mapping and debounce as the microphone runnable, reading the same
                    // shared progress field.
                    int t = progress + gainOffset;
                    if (t > 0) {
                        toast = Toast.makeText(VolumeSettingActivity.this, "+" + String.valueOf(t),
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(VolumeSettingActivity.this, String.valueOf(t),
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            };

            speakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        VolumeSettingActivity.this.progress = progress;
                        handler.removeCallbacks(speakerProgressRunnable);
                        handler.postDelayed(speakerProgressRunnable, 50L);
                    }
                }
            });

            layout.addView(speakerSeekBar);
        }

        layout.addView(rightImage);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(
                        type == DIALOG_TYPE_MIC ? R.string.com0615_txt07 : R.string.com0615_txt08)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the slider directly rather than the progress field, so the saved
                        // value matches the slider even if no toast has run yet.
                        SeekBar comSeek = type == DIALOG_TYPE_MIC ? micSeekBar : speakerSeekBar;
                        Button btn;
                        int value = comSeek.getProgress() + gainOffset;

                        if (type == DIALOG_TYPE_MIC) {
                            // Stored locally first and then pushed to CallControl under the same
                            // key, so both hold the same microphone gain.
                            settings.updateInt(65583, value);
                            CallControl.syncIntConfig(65583, value);

                            btn = (Button) findViewById(R.id.com0615_btn02);
                            // Label rule shared with onCreate: when the value equals
                            // settings.getInt for the key, the default-format string is shown with
                            // the number filled in; otherwise the bare signed number, e.g. 4
                            // becomes "+4" and -3 stays "-3".
                            if (value == settings.getInt(65583)) {
                                btn.setText(MessageFormat.format(getString(R.string.com0615_btn09_def),
                                        String.valueOf(value)));
                            } else {
                                if (value > 0) {
                                    btn.setText("+" + String.valueOf(value));
                                } else {
                                    btn.setText(String.valueOf(value));
                                }
                            }
                        } else {
                            // Speaker path mirrors the microphone path with its own key and the
                            // btn03 label.
                            settings.updateInt(65584, value);
                            CallControl.syncIntConfig(65584, value);

                            btn = (Button) findViewById(R.id.com0615_btn03);
                            if (value == settings.getInt(65584)) {
                                btn.setText(MessageFormat.format(getString(R.string.com0615_btn09_def),
                                        String.valueOf(value)));
                            } else {
                                if (value > 0) {
                                    btn.setText("+" + String.valueOf(value));
                                } else {
                                    btn.setText(String.valueOf(value));
                                }
                            }
                        }
                        toast.cancel();
                    }
                })
                .setNeutralButton(R.string.com0615_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toast.cancel();
                    }
                })
                .setView(layout)
                .create();

        // Cancelling the fragment bypasses both button listeners, so the pending toast is cleared
        // here as well and does not outlive the dialog.
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                toast.cancel();
            }
        });

        return dialog;
    }

    /**
     * Any nonzero stored number counts as enabled; setFeatureEnabled writes only 0 or 1 and syncs
     * the same value to CallControl.
     */
    private boolean isFeatureEnabled() {
        return settings.getNumber(1114129) != 0;
    }

    private void setFeatureEnabled(boolean isEnable) {
        if (isEnable) {
            settings.updateInt(1114129, 1);
            CallControl.syncIntConfig(1114129, 1);
        } else {
            settings.updateInt(1114129, 0);
            CallControl.syncIntConfig(1114129, 0);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment fragment) {
        Logger.debug(LOG_TAG, "dialog");
        switch (id) {
            case DIALOG_TYPE_MIC:
                // Subtracting gainOffset turns the stored gain back into a slider position, e.g.
                // stored -7 with offset -10 gives 3; SeekBar clamps anything outside 0..gainRange.
                // This needs createVolumeDialog to have already built the slider for this id.
                micSeekBar.setProgress(settings.getNumber(65583) - gainOffset);
                break;
            case DIALOG_TYPE_SPEAKER:
                speakerSeekBar.setProgress(settings.getNumber(65584) - gainOffset);
                break;
        }
        super.onPrepareDialog(id, dialog, args, fragment);
        DialogHelper.showErrorDialog(this, dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        settings = new SettingUtils(this, "spitz.call", 2);

        handler = new Handler(Looper.getMainLooper());
        // Integer.valueOf throws NumberFormatException if either resource is not an integer
        // string.
        int max = Integer.valueOf(getString(R.string.com0615_gain_max));
        int min = Integer.valueOf(getString(R.string.com0615_gain_min));
        gainRange = max - min;
        // gainOffset works out to min, since -(max - min - max) = min. Example: max 6 and min -12
        // give gainRange 18 and gainOffset -12, so slider 0..18 covers -12..+6.
        gainOffset = -(gainRange - max);

        setContentView(R.layout.com0615);

        // The checkbox only shows the state; btn01 toggles it and saves, and while the feature is
        // on, the microphone gain button is disabled.
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0615_checkbox01);
        checkBox.setChecked(isFeatureEnabled());

        final Button button1 = (Button) findViewById(R.id.com0615_btn01);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) findViewById(R.id.com0615_checkbox01);
                cb.toggle();
                setFeatureEnabled(cb.isChecked());
                findViewById(R.id.com0615_btn02).setEnabled(!cb.isChecked());
            }
        });

        Button button2 = (Button) findViewById(R.id.com0615_btn02);
        // Initial enabled state follows the same rule as btn01's listener; the speaker button is
        // never disabled.
        button2.setEnabled(!isFeatureEnabled());
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(VolumeSettingActivity.this, DIALOG_TYPE_MIC,
                        null);
            }
        });
        // def and curr pick the label by the same rule the dialog's OK handler uses: equal values
        // show the default-format string, otherwise the signed number.
        int def = settings.getInt(65583);
        int curr = settings.getNumber(65583);
        if (curr == def) {
            button2.setText(MessageFormat.format(getString(R.string.com0615_btn09_def),
                    String.valueOf(curr)));
        } else {
            if (curr > 0) {
                button2.setText("+" + String.valueOf(curr));
            } else {
                button2.setText(String.valueOf(curr));
            }
        }

        Button button3 = (Button) findViewById(R.id.com0615_btn03);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(VolumeSettingActivity.this,
                        DIALOG_TYPE_SPEAKER, null);
            }
        });
        def = settings.getInt(65584);
        curr = settings.getNumber(65584);
        if (curr == def) {
            button3.setText(MessageFormat.format(getString(R.string.com0615_btn09_def),
                    String.valueOf(curr)));
        } else {
            if (curr > 0) {
                button3.setText("+" + String.valueOf(curr));
            } else {
                button3.setText(String.valueOf(curr));
            }
        }
    }

    /**
     * The lifecycle overrides only log and delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        Logger.info(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.info(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.info(LOG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.info(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.info(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment fragment) {
        // Builds the two gain dialogs on request; any other id falls through to the base class.
        switch (id) {
            case DIALOG_TYPE_MIC:
                return createVolumeDialog(1, fragment);
            case DIALOG_TYPE_SPEAKER:
                return createVolumeDialog(2, fragment);
            default:
                return super.onCreateDialog(id, args, fragment);
        }
    }
}
