/*
 * Lets the user edit a skin made of a colour, an alpha value and an optional background image, and
 * stores it when the store button is pressed. A picked gallery image is decoded twice from its uri
 * into two screen-sized bitmaps: one scaled to fit (type 0, long) and one centre-cropped to fill
 * (type 1, short). The picked image is also copied in the background into the external cache as
 * the source for an optional crop request. The crop result is decoded the same way. Dialogs are
 * shown through CommonDialogFragment and prepared from the shared colour, alpha, background type
 * and error-message fields. Saving writes both bitmaps as JPEG files into the files directory and
 * persists the settings through OssUtil.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.dialer3.MessageDialog;
import app.dialer3.WaitDialog;
import app.screen.OssSettings;
import settings.AccessMode;
import settings.MessageHandler;
import app.settings.OssUtil;
import skin.SkinPreviewDialog;
import app.agc.DialogHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import util.AppUtils;
import util.CommonDialogFragment;
import util.ConcurrentUtils;
import util.Logger;
import util.SdkCompat;

public class SettingSkinActivity
  extends BasicOssActivity
  implements ColorPickerDialog.ColorChangeListener, AlphaPickerDialog.AlphaChangeListener
{
  /**
   * Log tag; the two keys that follow name the saved-state entry for the error message and the
   * preference that remembers the renamed crop source across process death.
   */
  private static final String HEAD_TAG = "SettingSkinActivity";
  private static final String SETTING_SKIN_ERROR_MESSAGE_KEY = "pref_key_setting_skin_error_message_id";
  private static final String SETTING_SKIN_TRIM_CANDIDATE_KEY = "pref_key_trim_file";
  /**
   * Current skin alpha and colour. They are changed live by the picker dialogs through the
   * listener callbacks and persisted only by saveSkin.
   */
  private int alphaValue;
  /**
   * Copy of the cache source made before the first pick in a session. onCreate moves it back and
   * saveSkin deletes it, so an unsaved pick is rolled back on the next start.
   */
  private File backupCacheFile;
  /**
   * 0 selects the long (scaled-to-fit) background and 1 the short (cropped-to-fill) one. Other
   * stored values are coerced to 0 in setupViews.
   */
  private int backgroundType;
  private File cacheDir;
  private File cacheSourceFile;
  /**
   * Scratch buffer used only by CopyUriToFileTask for the uri-to-file copy.
   */
  private byte[] copyBuffer = new byte[256];
  private File cropOutputFile;
  private int errorMessageId;
  private Bitmap longBackground;
  /**
   * Set when a new image was loaded or defaults were restored. saveSkin rewrites or deletes the
   * background files only when it is true.
   */
  private boolean imageChanged = false;
  /**
   * The launchers are registered as field initializers because androidx requires registration
   * before the activity is started. Request code 1 routes crop results and 0 routes gallery
   * results into handleActivityResult.
   */
  private ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
    @Override
    public void onActivityResult(ActivityResult result) {
      handleActivityResult(1, result.getResultCode(), result.getData());
    }
  });
  private ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
    @Override
    public void onActivityResult(ActivityResult result) {
      handleActivityResult(0, result.getResultCode(), result.getData());
    }
  });
  private int colorValue;
  private Uri currentUri;
  private Bitmap shortBackground;
  /**
   * Tracks onResume/onPause so that dialogs are not shown while the activity is in the background.
   */
  private boolean resumed = false;
  /**
   * Id of a dialog waiting for the next onResume, or -1 when none is waiting. Only one id is kept,
   * so a later deferral replaces an earlier one.
   */
  private int pendingDialogId = -1;
  private int screenHeight;
  private int screenWidth;
  private SharedPreferences preferences;
  private ImageView previewImageView;
  /**
   * The crop source, renamed away from cache_src while the crop activity runs, and the content uri
   * the crop writes to.
   */
  private File trimSourceFile;
  private Uri trimOutputUri;
  private Button trimButton;

  /**
   * Shows the dialog at once when resumed and otherwise stores its id for onResume. A shown id
   * that matches the pending one clears the pending slot, so onResume does not show it twice.
   */
  private void showOrDeferDialog(int id) {
    if (this.resumed) {
      CommonDialogFragment.showFromActivity(this, id, null);
      if (id == this.pendingDialogId) {
        this.pendingDialogId = -1;
      }
    } else {
      this.pendingDialogId = id;
      Logger.debug(HEAD_TAG, "App is in background. Pending showDialog id: " + this.pendingDialogId);
    }
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog, Bundle tag, CommonDialogFragment d) {
    switch (id) {
      case R.id.skin_preview_dialog:
        SkinPreviewDialog previewDialog = (SkinPreviewDialog) dialog;
        previewDialog.setColorValue(this.colorValue);
        previewDialog.setAlphaValue(this.alphaValue);
        // The preview receives the bitmap matching the selected background type. It may be null
        // when no image has been loaded.
        switch (this.backgroundType) {
          case 0:
            previewDialog.setBackgroundBitmap(this.longBackground);
            break;
          case 1:
            previewDialog.setBackgroundBitmap(this.shortBackground);
            break;
        }
        break;
      case R.id.color_picker_dialog:
        ((ColorPickerDialog) dialog).setColorValue(this.colorValue);
        ((ColorPickerDialog) dialog).setAlphaValue(this.alphaValue);
        break;
      case R.id.alpha_pciker_dialog:
        ((AlphaPickerDialog) dialog).setButtonColor(this.colorValue);
        ((AlphaPickerDialog) dialog).setAlphaValue(this.alphaValue);
        break;
      case R.id.error_dialog:
        ((MessageDialog) dialog).setMessageRes(this.errorMessageId);
        break;
      default:
        super.onPrepareDialog(id, dialog, tag, d);
        break;
    }
    // The screen-size info dialog (101) is passed on to DialogHelper after the other preparation.
    switch (id) {
      case 101:
        DialogHelper.showDialog(this, dialog);
        break;
    }

  }

  @Override
  public void onAlphaChanged(int alpha) {
    this.alphaValue = alpha;
  }

  @Override
  protected OssSettings.CommandCode getStatusListener() {
    return OssSettings.CommandCode.COM0609;
  }

  @Override
  public void onColorSelected(int color) {
    this.colorValue = color;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.com0609);
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    if (savedInstanceState != null) {
      this.errorMessageId = savedInstanceState.getInt(SETTING_SKIN_ERROR_MESSAGE_KEY);
    }
    this.screenWidth = OssUtil.getScreenWidth(this);
    this.screenHeight = OssUtil.getScreenHeight(this);
    this.colorValue = OssUtil.getSkinColor(this);
    this.alphaValue = OssUtil.getSkinAlpha(this);
    this.currentUri = OssUtil.getWebUri(this);
    this.backgroundType = OssUtil.getBackgroundType(this);
    // The external cache directory holds the crop source and output, so the crop activity reaches
    // them through FileProvider uris.
    this.cacheDir = getExternalCacheDir();
    if (!this.cacheDir.exists()) {
      this.cacheDir.mkdirs();
    }
    this.cacheSourceFile = new File(this.cacheDir, "cache_src.jpg");
    this.backupCacheFile = new File(this.cacheDir, "backup_cache_src.jpg");
    this.cropOutputFile = new File(this.cacheDir, "cache_dst.jpg");
    Logger.info(HEAD_TAG, "currentUri: " + this.currentUri);
    if (this.currentUri == null) {
      this.cacheSourceFile.delete();
    }
    if (this.backupCacheFile.exists()) {
      this.backupCacheFile.renameTo(this.cacheSourceFile);
    }
    // Restore a source image left behind by an interrupted trimming request
    String path = this.preferences.getString(SETTING_SKIN_TRIM_CANDIDATE_KEY, null);
    if (path != null) {
      File file = new File(path);
      file.renameTo(this.cacheSourceFile);
    }
    allowBackKey();
    allowMenuKey();
    setupViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, 0, 0, R.string.com0609_menu01);
    menu.add(0, 1, 0, R.string.com0609_menu02);
    return true;
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle tag, CommonDialogFragment d) {
    Dialog dialog;
    switch (id) {
      case R.id.color_picker_dialog:
        dialog = new ColorPickerDialog(this);
        ((ColorPickerDialog) dialog).setListener(this);
        break;
      case R.id.alpha_pciker_dialog:
        dialog = new AlphaPickerDialog(this);
        ((AlphaPickerDialog) dialog).setListener(this);
        break;
      // Reset confirmation: only the positive button calls resetToDefaults, and the negative
      // button just dismisses.
      case 100:
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            resetToDefaults();
          }
        };
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.com0609_menu01)
                .setMessage(R.string.com0609_message_default)
                .setPositiveButton(ImsTypeHolder.StringIds.positiveLabel(), okListener)
                .setNegativeButton(ImsTypeHolder.StringIds.negativeLabel(), null)
                .create();
        break;
      // Informational dialog that prints the stored screen size as height by width.
      case 101:
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.com0609_menu02)
                .setMessage(this.screenHeight + " x " + this.screenWidth + "(H x W)")
                .setPositiveButton(ImsTypeHolder.StringIds.positiveLabel(), null)
                .create();
        break;
      case R.id.error_dialog:
        dialog = new MessageDialog.Builder(this, d).build();
        break;
      case R.id.skin_preview_dialog:
        dialog = new SkinPreviewDialog(this, this.screenWidth, this.screenHeight);
        break;
      case R.id.waiting_dialog:
        dialog = new WaitDialog.Builder(this, d).build();
        break;
      default:
        dialog = super.onCreateDialog(id, tag, d);
        break;
    }
    return dialog;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    recycleBackgrounds();
    clearBackground();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case 0:
        CommonDialogFragment.showFromActivity(this, 100, null);
        break;
      case 1:
        CommonDialogFragment.showFromActivity(this, 101, null);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    this.resumed = false;
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The flag is set before showOrDeferDialog is called, so the pending dialog is actually shown
    // instead of being deferred again.
    this.resumed = true;
    super.onResume();
    if (-1 != this.pendingDialogId) {
      showOrDeferDialog(this.pendingDialogId);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the error message id survives recreation; the error dialog re-reads it in
    // onPrepareDialog.
    outState.putInt(SETTING_SKIN_ERROR_MESSAGE_KEY, this.errorMessageId);
    super.onSaveInstanceState(outState);
  }

  /**
   * Shows the waiting dialog and starts an off-thread copy. CopyUriToFileTask dismisses the dialog
   * when done. The current cache source is moved to the backup only when no backup exists yet, so
   * repeated picks keep the oldest source.
   */
  private void copyImageToCache(Uri srcUri, File dstFile) {
    File cacheSourceBackup;
    showOrDeferDialog(R.id.waiting_dialog);
    if (!this.backupCacheFile.exists()) {
      cacheSourceBackup = this.cacheSourceFile;
      cacheSourceBackup.renameTo(this.backupCacheFile);
    }
    ConcurrentUtils.submit(new CopyUriToFileTask(srcUri, dstFile));
  }

  /**
   * Scales so the image fits inside the screen, keeping its aspect ratio. For example, on a
   * 1080x1920 screen a 2000x1000 image gives ratios 1.85 and 0.52, takes the width branch and
   * becomes 1080x540. A 1000x4000 image gives 0.93 and 2.08 and becomes 480x1920. The input bitmap
   * is recycled unless it was returned unchanged.
   */
  private Bitmap scaleToFit(Bitmap in) {
    Bitmap out;
    float wRate = in.getWidth() / (float) this.screenWidth;
    float hRate = in.getHeight() / (float) this.screenHeight;
    if (wRate < hRate) {
      wRate = (float) this.screenHeight / in.getHeight();
      int width = Math.max((int) ((float) in.getWidth() * wRate), 1);
      out = Bitmap.createScaledBitmap(in, width, this.screenHeight, true);
    } else {
      wRate = (float) this.screenWidth / in.getWidth();
      int height = Math.max((int) ((float) in.getHeight() * wRate), 1);
      out = Bitmap.createScaledBitmap(in, this.screenWidth, height, true);
    }
    if (in != out) {
      in.recycle();
    }
    return out;
  }

  /**
   * Cuts the largest centred region with the screen's aspect ratio, then scales it to exactly
   * screen size. For example, with a 1080x1920 screen and a 2000x1000 image, the else branch gives
   * rate 1.92 and width 562. left is then (2000-562)/2 = 719, and the 562x1000 slice is scaled to
   * 1080x1920. Max with 1 and 0 keeps sizes and offsets valid for tiny images.
   */
  private Bitmap cropToFill(Bitmap in) {
    float wRate = in.getWidth() / (float) this.screenWidth;
    Bitmap tmp;
    float rate = in.getHeight() / (float) this.screenHeight;
    if (wRate < rate) {
      int height;
      wRate = (float) this.screenWidth / in.getWidth();
      height = Math.max((int) ((float) this.screenHeight / wRate), 1);
      int top = Math.max((in.getHeight() - height) / 2, 0);
      tmp = Bitmap.createBitmap(in, 0, top, in.getWidth(), height);
    } else {
      int width;
      rate = (float) this.screenHeight / in.getHeight();
      width = Math.max((int) ((float) this.screenWidth / rate), 1);
      int left = Math.max((in.getWidth() - width) / 2, 0);
      tmp = Bitmap.createBitmap(in, left, 0, width, in.getHeight());
    }
    // Both intermediate bitmaps are recycled once they are no longer the returned object.
    if (in != tmp) {
      in.recycle();
    }
    Bitmap out = Bitmap.createScaledBitmap(tmp, this.screenWidth, this.screenHeight, true);
    if (tmp != null && tmp != out) {
      tmp.recycle();
    }
    return out;
  }

  /**
   * Request code 0 is the gallery and 1 is the crop. A result code of -1 means the user confirmed;
   * other codes only log (gallery) or restore files (crop).
   */
  private void handleActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 0:
        if (resultCode == -1) {
          // The bitmaps are built from the uri first; the cache copy that enables trimming is
          // started only when decoding succeeded.
          boolean isLoaded = loadBitmapFromUri(data.getData());
          if (isLoaded) {
            this.currentUri = data.getData();
            this.imageChanged = true;
            copyImageToCache(this.currentUri, this.cacheSourceFile);
          } else {
            this.errorMessageId = R.string.com0609_error_create;
            CommonDialogFragment.showFromActivity(this, R.id.error_dialog, null);
          }
        }
        Logger.info(HEAD_TAG, new StringBuilder().append("REQUEST_GALLERY: ResultCode: ").append(resultCode == -1 ? "RESULT_OK" : "RESULT_CANCELED").toString());
        break;
      case 1:
        // The crop source goes back to cache_src whatever the result, so a cancelled crop keeps
        // the source. Flag 3 revokes the read and write grants made in startTrimming.
        // After recreation these fields are unset; onCreate has already moved the crop source back.
        if (this.trimSourceFile != null) {
          this.trimSourceFile.renameTo(this.cacheSourceFile);
        }
        if (this.trimOutputUri == null) {
          this.trimOutputUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.sdk050voip.FileProvider", this.cropOutputFile);
        }
        revokeUriPermission(this.trimOutputUri, 3);
        if (resultCode == -1) {
          boolean isLoaded = loadBitmapFromUri(this.trimOutputUri);
          if (isLoaded) {
            this.imageChanged = true;
          } else {
            this.errorMessageId = R.string.com0609_error_create;
            CommonDialogFragment.showFromActivity(this, R.id.error_dialog, null);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Wires every button and the radio group, sizes the preview to a third of the screen and loads
   * previously stored backgrounds from the files directory.
   */
  private void setupViews() {
    findViewById(R.id.com0609_btn_color).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonDialogFragment.showFromActivity(SettingSkinActivity.this, R.id.color_picker_dialog, null);
      }
    });
    findViewById(R.id.com0609_btn_alpha).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonDialogFragment.showFromActivity(SettingSkinActivity.this, R.id.alpha_pciker_dialog, null);
      }
    });
    this.previewImageView = (ImageView) findViewById(R.id.com0609_background);
    this.previewImageView.setBackgroundColor(-7829368);
    this.previewImageView.getLayoutParams().height = this.screenHeight / 3;
    this.previewImageView.getLayoutParams().width = this.screenWidth / 3;
    File file = new File(getFilesDir(), "backgournd_long.jpg");
    if (file.exists()) {
      this.longBackground = BitmapFactory.decodeFile(file.getPath());
    }
    file = new File(getFilesDir(), "background_short.jpg");
    if (file.exists()) {
      this.shortBackground = BitmapFactory.decodeFile(file.getPath());
    }

    findViewById(R.id.com0609_btn_image_select).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickImage();
      }
    });
    this.trimButton = (Button) findViewById(R.id.com0609_btn_image_triming);
    // Trimming needs a cache source file, so the button starts disabled when none was restored in
    // onCreate.
    this.trimButton.setEnabled(this.cacheSourceFile.exists());
    this.trimButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTrimming();
      }
    });
    RadioGroup background = (RadioGroup) findViewById(R.id.com0609_radio);
    background.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing the radio selection switches both the stored type and the preview image. Other
        // ids leave the type unchanged.
        switch (checkedId) {
          case R.id.com0609_radio_long:
            backgroundType = 0;
            break;
          case R.id.com0609_radio_short:
            backgroundType = 1;
            break;
        }
        switch (backgroundType) {
          case 0:
            setPreviewBitmap(longBackground);
            break;
          case 1:
            setPreviewBitmap(shortBackground);
            break;
        }

      }
    });
    // Checking a radio button fires the listener above, which also sets the initial preview
    // bitmap.
    switch (this.backgroundType) {
      case 0:
        background.check(R.id.com0609_radio_long);
        break;
      case 1:
        background.check(R.id.com0609_radio_short);
        break;
      default:
        this.backgroundType = 0;
        background.check(R.id.com0609_radio_long);
        break;
    }

    findViewById(R.id.com0609_btn_store).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On success the activity closes. On failure the store error is shown and nothing further
        // is persisted.
        boolean succeeded = saveSkin();
        if (succeeded) {
          finish();
        } else {
          errorMessageId = R.string.com0609_error_store;
          CommonDialogFragment.showFromActivity(SettingSkinActivity.this, R.id.error_dialog, null);
        }
      }
    });

    findViewById(R.id.com0609_btn_preview).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonDialogFragment.showFromActivity(SettingSkinActivity.this, R.id.skin_preview_dialog, null);
      }
    });
  }

  /**
   * The preview drawable is cleared before recycling so the view never draws a recycled bitmap.
   * The fields are nulled so later checks see no background.
   */
  private void recycleBackgrounds() {
    this.previewImageView.setImageDrawable(null);
    if (this.longBackground != null && !this.longBackground.isRecycled()) {
      this.longBackground.recycle();
    }
    this.longBackground = null;
    if (this.shortBackground != null && !this.shortBackground.isRecycled()) {
      this.shortBackground.recycle();
    }
    this.shortBackground = null;
  }

  private void pickImage() {
    AppUtils.launchForResult(this, MessageHandler.createGalleryIntent(), this.galleryLauncher);
  }

  /**
   * Renames the cache source to a timestamped file and records its path with a synchronous commit
   * before the rename. If the process dies during the crop, onCreate can then move the file back.
   * The source and output are exposed as FileProvider uris. The output uri is granted read and
   * write access for each resolving crop activity, and the intent itself grants access to the
   * source.
   */
  private void startTrimming() {
    String ts = String.valueOf(System.currentTimeMillis());
    this.trimSourceFile = new File(this.cacheDir, ts + "_cache_src.jpg");
    this.preferences.edit().putString(SETTING_SKIN_TRIM_CANDIDATE_KEY, this.trimSourceFile.getAbsolutePath()).commit();

    this.cacheSourceFile.renameTo(this.trimSourceFile);

    Uri srcUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.sdk050voip.FileProvider", this.trimSourceFile);
    this.trimOutputUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.sdk050voip.FileProvider", this.cropOutputFile);
    Logger.info(HEAD_TAG, "requestTrimming: " + srcUri.getPath());

    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(srcUri, "image/*");
    intent.addFlags(3);

    // Every activity able to crop needs write access to the output uri
    List<ResolveInfo> list = SdkCompat.queryActivities(getPackageManager(), intent, 131072);
    int count = 0;
    if (list != null) {
      for (ResolveInfo reInfo : list) {
        if (reInfo == null) {
          continue;
        }
        count++;
        this.grantUriPermission(reInfo.activityInfo.packageName, this.trimOutputUri, 3);
      }
    }
    // With no matching activity the request is still launched and only a warning is logged.
    if (count == 0) {
      Logger.warn(HEAD_TAG, "Failed to trim. No trim-supported-activity found.");
    }

    // Extras understood by crop activities: scaling, no face detection, the output uri and JPEG as
    // the output format.
    intent.putExtra("scale", true);
    intent.putExtra("noFaceDetection", true);
    intent.putExtra("output", this.trimOutputUri);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
    AppUtils.launchForResult(this, intent, this.cropLauncher);
  }

  /**
   * Rotates according to the EXIF orientation through AccessMode and recycles the input when a new
   * bitmap was returned.
   */
  private Bitmap rotateBitmap(Bitmap in, int orientation) {
    Bitmap out = AccessMode.rotate(in, orientation);
    if (in != null && in != out) {
      in.recycle();
    }
    return out;
  }

  private void clearBackground() {
    this.previewImageView.setBackground(null);
  }

  /**
   * The view gets its own RGB_565 copy, separate from the background fields that are recycled
   * elsewhere.
   */
  private void setPreviewBitmap(Bitmap bitmap) {
    if (bitmap != null) {
      Bitmap copied = bitmap.copy(Bitmap.Config.RGB_565, false);
      this.previewImageView.setImageBitmap(copied);
    } else {
      this.previewImageView.setImageDrawable(null);
    }
  }

  /**
   * Loads default colour and alpha from resource strings, which are passed through
   * ImsSettingsUtils.decryptValue and parsed as integers. It clears the uri and bitmaps and sets
   * imageChanged so that saveSkin deletes the stored background files. Trimming is disabled
   * because no image is selected.
   */
  private void resetToDefaults() {
    this.colorValue = Integer.valueOf(ImsSettingsUtils.decryptValue(getString(ImsTypeHolder.StringIds.defaultSkinColor())));
    this.alphaValue = Integer.valueOf(ImsSettingsUtils.decryptValue(getString(ImsTypeHolder.StringIds.defaultSkinAlpha())));
    this.currentUri = null;
    recycleBackgrounds();
    this.imageChanged = true;
    this.trimButton.setEnabled(false);
  }

  /**
   * Writes both bitmaps at JPEG quality 100 when a new image is selected, or deletes both files
   * when the image was reset. Either way this happens only if the image changed in this session. A
   * failed compress or open returns false before any setting is persisted. On success, colour,
   * alpha, uri and type are stored, the skin is enabled, and the backup is deleted so that
   * onCreate no longer rolls back to it.
   */
  private boolean saveSkin() {
    boolean stored = true;
    if (this.imageChanged) {
      if (this.currentUri != null) {
        FileOutputStream out = null;
        try {
          File bg = new File(getFilesDir(), "backgournd_long.jpg");
          out = new FileOutputStream(bg);
          stored &= this.longBackground.compress(Bitmap.CompressFormat.JPEG, 100, out);
          safeClose(out);
          if (!stored) {
            return false;
          }

          bg = new File(getFilesDir(), "background_short.jpg");
          out = new FileOutputStream(bg);
          stored &= this.shortBackground.compress(Bitmap.CompressFormat.JPEG, 100, out);
          safeClose(out);
          if (!stored) {
            return false;
          }
        } catch (FileNotFoundException e) {
          return false;
        } finally {
          if (out != null) {
            safeClose(out);
          }
        }
      } else {
        File bg = new File(getFilesDir(), "backgournd_long.jpg");
        if (bg.exists()) {
          bg.delete();
        }
        bg = new File(getFilesDir(), "background_short.jpg");
        if (bg.exists()) {
          bg.delete();
        }
      }
    }
    OssUtil.setSkinColor(this, this.colorValue);
    OssUtil.setSkinAlpha(this, this.alphaValue);
    OssUtil.setWebUri(this, this.currentUri);
    OssUtil.setBackgroundType(this, this.backgroundType);
    OssUtil.setSkinEnabled(this, true);
    this.backupCacheFile.delete();
    return stored;
  }

  /**
   * Decodes the uri into both background bitmaps, refreshes the preview and returns true, or
   * returns false on any I/O or decode failure. The existing bitmaps stay untouched until the new
   * ones have been built.
   */
  private boolean loadBitmapFromUri(Uri src) {
    ExifInterface exifInterface;
    int orientation;
    // EXIF orientation of the source image, 1 (normal) when unreadable
    try {
      // From SDK 29 the EXIF data is read through a file descriptor; older versions resolve a file
      // path.
      if (Build.VERSION.SDK_INT >= 29) {
        try (ParcelFileDescriptor reader = AccessMode.openFileDescriptor(this, src)) {
          exifInterface = new ExifInterface(reader.getFileDescriptor());
        }
      } else {
        String path = AccessMode.getPath(this, src);
        exifInterface = new ExifInterface(path);
      }
      String value = exifInterface.getAttribute("Orientation");
      if (value != null) {
        orientation = Integer.parseInt(value);
      } else {
        orientation = 1;
      }
    } catch (Exception e) {
      orientation = 1;
    }
    // First pass: decode only the bounds to learn the image size without allocating pixels. The
    // stream is consumed, so it is reopened for the real decode.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    options.inScaled = false;
    InputStream ins = null;
    try {
      ins = getContentResolver().openInputStream(src);
      BitmapFactory.decodeStream(ins, null, options);
      ins.close();
      ins = getContentResolver().openInputStream(src);

      options.inJustDecodeBounds = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      float wRate = options.outWidth / (float) this.screenWidth;
      float hRate = options.outHeight / (float) this.screenHeight;
      // Width and height are swapped for images rotated by 90 or 270 degrees
      if (orientation == 6 || orientation == 8) {
        float t = wRate;
        wRate = hRate;
        hRate = t;
      }
      // The sample size comes from the larger ratio, truncated and at least 1. For example, a
      // 4000x3000 image on a 1080x1920 screen gives ratios 3.70 and 1.56, so inSampleSize is 3.
      if (wRate < hRate) {
        options.inSampleSize = (int) Math.max(1, hRate);
      } else {
        options.inSampleSize = (int) Math.max(1, wRate);
      }
      Bitmap bitmap = BitmapFactory.decodeStream(ins, null, options);
      if (bitmap == null) {
        Logger.warn(HEAD_TAG, "uri2Bitmap: failed to bitmap decode");
        throw new IOException("failed to bitmap decode");
      }
      // Rotation happens before the derivations, so both backgrounds come out upright.
      bitmap = rotateBitmap(bitmap, orientation);

      // Each derivation works on its own copy, because scaleToFit and cropToFill recycle their
      // input.
      Bitmap landscape = scaleToFit(bitmap.copy(Bitmap.Config.RGB_565, false));
      Bitmap portlate = cropToFill(bitmap.copy(Bitmap.Config.RGB_565, false));

      previewImageView.setImageDrawable(null);
      if (longBackground != null && !longBackground.isRecycled()) {
        longBackground.recycle();
      }

      longBackground = landscape;
      if (shortBackground != null && !shortBackground.isRecycled()) {
        shortBackground.recycle();
      }

      shortBackground = portlate;
      switch (backgroundType) {
        case 0:
          setPreviewBitmap(longBackground);
          break;
        case 1:
          setPreviewBitmap(shortBackground);
          break;
      }

      // Re-evaluated here because the gallery path copies the cache source only after this method
      // returns.
      trimButton.setEnabled(cacheSourceFile.exists());
      return true;
    } catch (IOException e) {
      Logger.warn(HEAD_TAG, "uri2Bitmap: failed");
    } finally {
      if (ins != null) {
        safeClose(ins);
      }
    }
    return false;
  }

  /**
   * Closes the stream while ignoring null and any IOException, so that cleanup in finally blocks
   * cannot throw.
   */
  private static void safeClose(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // Close failures are ignored
    }
  }

  /**
   * Background job that copies the content at a uri into a file. It reports back on the UI thread
   * by dismissing the waiting dialog and, if an error was recorded, showing the error dialog.
   */
  private class CopyUriToFileTask
          implements ConcurrentUtils.Action {
    File destFile;
    Uri sourceUri;

    private CopyUriToFileTask(Uri sourceUri, File destFile) {
      this.sourceUri = sourceUri;
      this.destFile = destFile;
    }

    @Override
    public void perform() {
      // -1 marks success. A positive value set by the catch below makes the UI callback show the
      // load error.
      SettingSkinActivity.this.errorMessageId = -1;
      InputStream ins = null;
      OutputStream out = null;
      try {
        ins = getContentResolver().openInputStream(this.sourceUri);
        out = new BufferedOutputStream(new FileOutputStream(this.destFile));

        int sz = 0;
        while ((sz = ins.read(copyBuffer)) != -1) {
          out.write(copyBuffer, 0, sz);
        }
        safeClose(ins);
      } catch (IOException e) {
        SettingSkinActivity.this.errorMessageId = R.string.com0609_error_load;
      } finally {
        safeClose(ins);
        safeClose(out);
      }
      // UI work is skipped once the activity is destroyed. The error dialog goes through
      // showOrDeferDialog, so it waits for onResume while the activity is paused.
      if (!SettingSkinActivity.this.isDestroyed()) {
        SettingSkinActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            CommonDialogFragment.dismissByActivity(SettingSkinActivity.this, R.id.waiting_dialog);

            if (errorMessageId > 0) {
              showOrDeferDialog(R.id.error_dialog);
            }
            // The trim button follows whether the copy produced a cache source file.
            trimButton.setEnabled(cacheSourceFile.exists());
          }
        });
      }
    }
  }
}
