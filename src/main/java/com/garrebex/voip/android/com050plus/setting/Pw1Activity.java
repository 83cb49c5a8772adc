/*
 * Runs a password screen that checks the typed password and sends it with a stored number in a
 * StartKnrMnuRequest, then routes by the server's answer. onCreate restores the saved password and
 * the skip checkbox. The next button validates the field against validationFieldIds and starts an
 * HttpRequestTask whose LoginAdminMenuCallback reads the response. On success the callback saves
 * the skip preference and opens AdministrationMenuActivity or Pw3Activity; on an error code it
 * shows the matching alert or field error. The button list from getButtonViews is shared by
 * linkRelatedButtons, the request task and onPause.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;

import api.message.StartKnrMnuRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse;
import api.response.FullContractForm;
import app.screen.OssSettings;
import app.settings.ErrorDisplay;
import app.settings.OssUtil;
import util.Logger;

public class Pw1Activity extends BasicOssActivity {

  /**
   * One row per checked field: the input id, the text view id that errors attach to, then three
   * error string resources. The same table backs client-side checks in validateInput and the
   * server-side E1031–E1033 field error.
   */
  private static int[][] validationFieldIds = {
      {
          R.id.com_pw1_etxt01,
          R.id.com_pw1_txt02,
          R.string.com_pw1_etxt01_errmsg_required,
          R.string.com_pw1_etxt01_errmsg_type,
          R.string.com_pw1_etxt01_errmsg_size,
      }
  };

  private CheckBox skipPasswordCheckBox;

  private EditText passwordInput;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.trace("Pw1Activity", "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.com_pw1);
    allowBackKey();
    linkRelatedButtons(getButtonViews());

    skipPasswordCheckBox = (CheckBox) findViewById(R.id.com_pw1_checkbox01);
    boolean hasSkipSetting = getSharedBoolean("oss_preference", "skip_input_pw", false);
    passwordInput = (EditText) findViewById(R.id.com_pw1_etxt01);
    String password = OssUtil.getSettingA1(Pw1Activity.this);

    // The password is restored only when the skip preference is true and a stored password is
    // non-empty; otherwise the box is unchecked and the field keeps its layout contents.
    if(hasSkipSetting && password.length() != 0) {
      skipPasswordCheckBox.setChecked(true);
      passwordInput.setText(password);
    } else {
      skipPasswordCheckBox.setChecked(false);
    }

    Button settingModeButton = (Button) findViewById(R.id.com_pw1_btn01);
    settingModeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(Pw1Activity.this, Pw4Activity.class);
        intent.putExtra("param_src_activity", 2);
        startActivity(intent);
      }
    });

    Button nextButton = (Button) findViewById(R.id.com_pw1_btn02);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // On a validation failure no request is sent, and the linked buttons are re-enabled so the
        // user can correct the field and tap again.
        if(!validateInput()) {
          ((OssButton) view).enableRelatedButtons();
          return;
        }

        // The task is stored as the session before start is called, and it gets the same button
        // views so it can manage them during the request.
        setOssSession(new HttpRequestTask(Pw1Activity.this, new LoginAdminMenuCallback(), getButtonViews()));
        getOssSession().start(new StartKnrMnuRequest(Pw1Activity.this, createHttpClient(), "compatibility", buildRequestParams()));
      }
    });
  }

  @Override
  protected OssSettings.CommandCode getStatusListener() {
    return OssSettings.CommandCode.COMPW1;
  }

  @Override
  protected void onDestroy() {
    Logger.trace("Pw1Activity", "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Logger.trace("Pw1Activity", "onPause");
    super.onPause();
    // The buttons are re-enabled when the screen pauses, so they are usable again when the user
    // returns from the next activity.
    enableButtonsDelayed(getButtonViews());
  }

  @Override
  protected void onRestart() {
    Logger.trace("Pw1Activity", "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    Logger.trace("Pw1Activity", "onResume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    Logger.trace("Pw1Activity", "onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Logger.trace("Pw1Activity", "onStop");
    super.onStop();
  }


  private List<View> getButtonViews() {
    List<View> views = new ArrayList<View>();
    views.add(findViewById(R.id.com_pw1_btn01));
    views.add(findViewById(R.id.com_pw1_btn02));
    return views;
  }


  /**
   * Holds exactly two entries: no050 is the stored setting value and pw050 is the field text as
   * typed. Nothing is trimmed.
   */
  private HashMap<String, String> buildRequestParams() {
    HashMap<String, String> parameters = new HashMap<String, String>(2);

    parameters.put("no050", OssUtil.getSettingZ0(Pw1Activity.this));
    parameters.put("pw050", passwordInput.getText().toString());

    return parameters;
  }

  /**
   * A fresh ErrorDisplay is built on each call. Any returned item shows every error under the
   * message view and yields false; an empty list yields true.
   */
  private boolean validateInput() {
    ErrorDisplay errorDisplay = new ErrorDisplay(validationFieldIds, Pw1Activity.this);
    List<ErrorDisplay.ErrorItem> errorItems = errorDisplay.validate();
    if(errorItems.size() != 0) {
      errorDisplay.showErrors(errorItems, R.id.com_pw1_root, R.id.com_pw1_mtxt01);
      return false;
    }

    return true;
  }

  /**
   * Stores the checkbox state and always stores the typed password, even with the box unchecked.
   * onCreate puts it back only while the preference is true.
   */
  private void saveSkipPreference(FullContractForm response) {
    putSharedBoolean("oss_preference", "skip_input_pw", skipPasswordCheckBox.isChecked());
    OssUtil.setSettingA1(Pw1Activity.this, passwordInput.getText().toString());
  }


  private class LoginAdminMenuCallback implements RequestCallback {
    @Override
    public void onSuccess(Map<String, Object> response) {

      Logger.info("Pw1Activity", "Received LoginAdminMenuRequester response.");

      Context context = Pw1Activity.this;
      // The cast requires the callback map to be a HashMap at runtime; any other Map type throws
      // ClassCastException here.
      FullContractForm form = new FullContractForm((HashMap<String, Object>) response);

      if (OssUtil.isEnable070Abj(context))
      {
          form.updateContactName();
      } 

      // Result codes other than NO_ERR and EXCEPTIONAL_RESP_CD match no case, so nothing happens.
      BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(form);
      switch (resultCode) {
        case NO_ERR:

          // A successful login lifts the suspend state set by E2001. The IMS service restarts only
          // when saveFlagT0 returns true.
          boolean isResumed = OssUtil.saveFlagT0(Pw1Activity.this, false);
          if(isResumed) {
            Logger.info("Pw1Activity", "Suspend is awaked.");
            OssUtil.restartImsService(Pw1Activity.this);
          }

          // Called only on NO_ERR, so a failed attempt never overwrites the stored password or
          // preference.
          saveSkipPreference(form);

          if (form.hasUserInfo()) {
            Intent intent = new Intent(Pw1Activity.this, AdministrationMenuActivity.class);
            intent.putExtra("param", (HashMap<String, Object>) response);
            startActivity(intent);

          } else {
            // Clearing the field when skip is off means the screen shows an empty password if the
            // user comes back to it.
            if (!skipPasswordCheckBox.isChecked()) {
              passwordInput.setText("");
            }
            Intent intent = new Intent(Pw1Activity.this, Pw3Activity.class);
            intent.putExtra("param_next_activity", 1);
            startActivity(intent);
          }
          return;

        case EXCEPTIONAL_RESP_CD:
          BasicOssHttpResponse.ResponseCode responseCode = form.getResponseCode();
          switch (responseCode) {
            case E1101:
              // Clears the stored skip state as well as the field and checkbox, so the next
              // onCreate does not restore the password.
              clearSkipPasswordPreference();
              passwordInput.setText("");
              skipPasswordCheckBox.setChecked(false);
              showAlertMessage(context.getString(R.string.oss_resp_code_msg_e1101_code));
              return;

            case E1102:
              showAlertByResId(R.string.oss_resp_code_msg_e1102_code);
              return;

            case E1021:
            case E1022:
            case E1023:
              // The default message is a format string whose placeholder receives the response
              // code text. The alert also carries COM0601 as its screen target.
              String errMsg = String.format(context.getString(R.string.oss_app_err_default_msg), form.getResponseCodeText());
              showAlertMessageWithScreen(errMsg, OssSettings.CommandCode.COM0601);
              return;

            case E1031:
            case E1032:
            case E1033:
              ErrorDisplay errorDisplay = new ErrorDisplay(validationFieldIds, Pw1Activity.this);
              // The message text is the string resource whose id is the response code's getCode
              // value, attached to the com_pw1_txt02 view.
              ErrorDisplay.ErrorItem errorItem = errorDisplay.new ErrorItem(R.id.com_pw1_txt02, getString(responseCode.getCode()));
              errorDisplay.showError(errorItem, R.id.com_pw1_root, R.id.com_pw1_mtxt01);
              return;

            case E2001:
              // Sets the suspend flag. A later NO_ERR clears it and restarts the IMS service only
              // when saveFlagT0 returns true.
              OssUtil.saveFlagT0(Pw1Activity.this, true);

              showAlertByResId(responseCode.getCode());
              return;

            // Any other response code falls out of the switch with no alert.
            default:
              break;
          }
      }
    }

    @Override
    public void onFailure(OssHttpException exception) {
      Logger.error("Pw1Activity", "Failed to send LoginAdminMenuRequester. ", exception);
      // Transport failures are handed to the API object, so this screen shows no message of its
      // own.
      createOssApi().handleRequestError(exception);
    }
  }
}
