/*
 * Collects a cancellation questionnaire (checkbox groups, sex and age spinners and free-text
 * feedback) and sends the answers to the server in a DeleteKykRequest. A click on the submit
 * button runs validateInputs, then collectAnswers, which builds one map entry per checkbox group
 * with joinCheckedIndexes, one for demographics from getDemographics (appendSex, then appendAge)
 * and one for the feedback text. The request runs through an HttpRequestTask that is stored as the
 * session, and its result comes back to CancelRequestCallback. On success the callback cancels
 * push calls, resets settings and opens the completion screen; on certain error codes it shows an
 * alert or a field error.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.message.DeleteKykRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.BasicOssHttpResponse;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.DefaultOssResponse;

import app.screen.OssSettings;
import app.settings.ErrorDisplay;
import app.settings.ErrorDisplay.ErrorItem;
import app.settings.OssUtil;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.sdk050voip.R;

import util.Logger;

public class CancellationReasonActivity extends BasicOssActivity {

  /**
   * Input fields to validate, with their error messages.
   */
  private static int[][] errorFieldIds = {
    { R.id.com0706_etxt01, 0, 0, R.string.com0706_etxtx01_errmsg_type, R.string.com0706_etxtx01_errmsg_size }
  };

  /** Answer keys in the request message. */
  private static String[] answerKeys = {
    "canResAns1",
    "canResAns2",
    "canResAns3",
    "canResAns4"
  };

  /** Checkboxes. */
  private static int[][] checkboxIds = {
    {
      R.id.com0706_checkbox01,
      R.id.com0706_checkbox02,
      R.id.com0706_checkbox03,
      R.id.com0706_checkbox04,
      R.id.com0706_checkbox05,
      R.id.com0706_checkbox06,
      R.id.com0706_checkbox07,
      R.id.com0706_checkbox08,
      R.id.com0706_checkbox09,
      R.id.com0706_checkbox10,
      0,
      R.id.com0706_checkbox33,
      R.id.com0706_checkbox34,
      R.id.com0706_checkbox35,
      R.id.com0706_checkbox36,
      R.id.com0706_checkbox37,
      R.id.com0706_checkbox38,
      0,
      0,
      0,
      R.id.com0706_checkbox53,
    },
    {
      R.id.com0706_checkbox11,
      0,
      0,
      R.id.com0706_checkbox14,
      0,
      0,
      R.id.com0706_checkbox40,
      R.id.com0706_checkbox48,
      R.id.com0706_checkbox49,
      R.id.com0706_checkbox50,
      R.id.com0706_checkbox54,
    },
    {
      R.id.com0706_checkbox15,
      R.id.com0706_checkbox16,
      R.id.com0706_checkbox17,
      R.id.com0706_checkbox18,
      R.id.com0706_checkbox19,
      R.id.com0706_checkbox20,
      R.id.com0706_checkbox21,
      R.id.com0706_checkbox22,
    },
    {
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      R.id.com0706_checkbox32,
      0,
      0,
      0,
      R.id.com0706_checkbox43,
      0,
      0,
      0,
      R.id.com0706_checkbox47,
      R.id.com0706_checkbox51,
      R.id.com0706_checkbox52,
    },
  };

  /**
   * Joins checked indexes within one group, and joins the sex and age values, as in "0$3".
   */
  private final char separator = '$';

  @Override
  protected OssSettings.CommandCode getStatusListener() {
    return OssSettings.CommandCode.COM0706;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onCreate");
    super.onCreate(savedInstanceState);

    // The layout must be set before any findViewById call, including the one inside
    // getButtonViews.
    setContentView(R.layout.com0706);

    allowBackKey();

    // The same single-button list is passed again to HttpRequestTask when a request starts.
    linkRelatedButtons(getButtonViews());

    ((Button) findViewById(R.id.com0706_btn01)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // When validation fails no request starts, so the clicked view is cast to OssButton to
        // re-enable its linked buttons before returning.
        if (!validateInputs()) {
          ((OssButton) view).enableRelatedButtons();
          return;
        }

        CancellationReasonActivity onMe = CancellationReasonActivity.this;
        HashMap<String, String> answers = collectAnswers();

        HttpRequestTask ossRequester = new HttpRequestTask(
            onMe, new CancelRequestCallback(), getButtonViews());

        // The task must be stored as the session before the next lines, because start is called on
        // getOssSession() rather than on the local variable.
        setOssSession(ossRequester);
        // The literal "compatibility" is passed through unchanged with the answer map.
        DeleteKykRequest request = new DeleteKykRequest(onMe, createHttpClient(),
            "compatibility", answers);
        getOssSession().start(request);
      }
    });
  }

  /**
   * Collect input data.
   * @return answers Map with answer fields.
   */
  private HashMap<String, String> collectAnswers() {
    // Keys canResAns1 to canResAns4 hold the checkbox groups, canResAns5 the demographics and
    // canResAns6 the feedback; an unanswered item is stored with a null value rather than left
    // out.
    HashMap<String, String> ret = new HashMap<String, String>();

    String answer;
    // Answer set.
    for (int idx = 0; idx < answerKeys.length; idx++) {
      answer = null;
      // answerKeys and checkboxIds both have four entries, so each key currently gets its matching
      // group; any key beyond the last group would get null.
      if (idx < checkboxIds.length) {
        answer = joinCheckedIndexes(checkboxIds[idx]);
      }
      ret.put(answerKeys[idx], answer);
    }

    // Age and gender.
    answer = getDemographics();
    if (answer == null || answer.length() == 0) {
      answer = null;
    }
    ret.put("canResAns5", answer);

    // Feedback.
    answer = ((EditText) findViewById(R.id.com0706_etxt01))
        .getText().toString();
    if (answer == null || answer.length() == 0) {
      answer = null;
    }
    ret.put("canResAns6", answer);

    return ret;
  }

  /**
   * Join the indexes (0-indexed) of checked Views if they are CheckBoxes.
   * @param idArray checkbox ID array.
   * @return A String with concatenated checked box index.
   */
  private String joinCheckedIndexes(int[] idArray) {
    StringBuilder checked = new StringBuilder("");
    for (int idx = 0; idx < idArray.length; idx++) {
      // Zero entries are placeholders with no checkbox, but they still take up an index, so the
      // reported positions stay fixed. In the second group, checking checkbox11 (index 0) and
      // checkbox14 (index 3) gives "0$3".
      if (idArray[idx] == 0) {
        continue;
      }
      CheckBox checkbox = (CheckBox) findViewById(idArray[idx]);
      if (checkbox.isChecked()) {
        if (checked.length() > 0) {
          checked.append(separator);
        }
        checked.append(idx);
      }
    }
    // A group with nothing checked yields null, not an empty string.
    return checked.length() > 0 ? checked.toString() : null;
  }

  /**
   * Join the sex spinner selection and age spinner selection.
   * Called by {@link #collectAnswers()}
   * @return sex and age separated by '$'.
   */
  private String getDemographics() {
    // Sex is appended before age, so sex value "a" and age value "b" give "a$b"; if the sex value
    // is empty, only "b" appears, with no leading separator.
    StringBuilder demographics = appendAge(appendSex(new StringBuilder("")));

    return demographics.length() == 0 ? null : demographics.toString();
  }

  /**
   * Checks the sex spinner value and appends it to the builder.
   * @param builder The StringBuilder with demographic data.
   * @return builder with sex appended.
   */
  private StringBuilder appendSex(StringBuilder builder)  {
    Spinner sexSpinner = (Spinner) findViewById(R.id.com0706_spinner_sex);
    // The selected position indexes the values array, not the displayed labels, so that array must
    // line up entry for entry with the spinner's items.
    int selected = sexSpinner.getSelectedItemPosition();
    String sexValue = getResources()
        .getStringArray(R.array.com0706_sex_vals)[selected];
    // An empty entry in the values array counts as unanswered and adds nothing.
    if (sexValue != null && sexValue.length() != 0) {
      if (builder.length() != 0) {
        builder.append(separator);
      }
      builder.append(sexValue);
    }

    return builder;
  }

  /**
   * Checks the age spinner value and appends it to the builder.
   * @param builder The StringBuilder with demographic data.
   * @return builder with age appended.
   */
  private StringBuilder appendAge(StringBuilder builder)  {
    // Same pattern as appendSex, using the age spinner and its values array.
    Spinner ageSpinner = (Spinner) findViewById(R.id.com0706_spinner_age);
    int selected = ageSpinner.getSelectedItemPosition();
    String ageValue = getResources()
        .getStringArray(R.array.com0706_age_vals)[selected];
    if (ageValue != null && ageValue.length() != 0) {
      if (builder.length() != 0) {
        builder.append(separator);
      }
      builder.append(ageValue);
    }

    return builder;
  }

  /**
   * @return A list with the submit button view.
   */
  private List<View> getButtonViews() {
    // A new list is built on each call, holding only the submit button.
    List<View> list = new ArrayList<View>(1);
    list.add(findViewById(R.id.com0706_btn01));
    return list;
  }

  /**
   * Resets the message text colors to black.
   */
  private void resetTextColors() {
    // Sets the five message labels back to black before a server error is shown, so no earlier
    // colour stays on them.
    int COM0706_allMsg_dfltTxtColor = Color.BLACK;
    ((TextView) findViewById(R.id.com0706_txt02))
        .setTextColor(COM0706_allMsg_dfltTxtColor);
    ((TextView) findViewById(R.id.com0706_txt13))
        .setTextColor(COM0706_allMsg_dfltTxtColor);
    ((TextView) findViewById(R.id.com0706_txt18))
        .setTextColor(COM0706_allMsg_dfltTxtColor);
    ((TextView) findViewById(R.id.com0706_txt27))
        .setTextColor(COM0706_allMsg_dfltTxtColor);
    ((TextView) findViewById(R.id.com0706_txt38))
        .setTextColor(COM0706_allMsg_dfltTxtColor);
  }

  /**
   * Returns whether all of the input field is valid.
   * If invalid, all error ids are displayed.
   * @return true if all input is valid, otherwise false.
   */
  private boolean validateInputs() {
    // Each row of errorFieldIds names the field to check (the feedback text), followed by its
    // type-error and size-error message IDs; the checks themselves are done in ErrorDisplay.
    ErrorDisplay errorDisplay = new ErrorDisplay(errorFieldIds, this);
    List<ErrorItem> invalidFields = errorDisplay.validate();
    // Any failures are shown together, anchored on the root view and the mtxt01 message view.
    if (invalidFields.size() != 0) {
      errorDisplay.showErrors(invalidFields,
          R.id.com0706_root, R.id.com0706_mtxt01);
      return false;
    }

    return true;
  }

  /**
   * Handles the result of the cancel request.
   */
  private class CancelRequestCallback implements RequestCallback {

    /**
     * Called once a response map arrives; validateOssResponse then decides whether the response
     * counts as success or as one of the error kinds.
     */
    @Override
    public void onSuccess(Map<String, Object> map) {
      Logger.logInfo(
          CancellationReasonActivity.class.getSimpleName(),
          "Received CancelRequester response.");

      Context context = CancellationReasonActivity.this;
      BasicOssHttpResponse response = new DefaultOssResponse(
          (HashMap<String, Object>) map);
      ResultCode resultCode =
          CancellationReasonActivity.this.validateOssResponse(response);

      // The order here is: cancel push calls, reset settings to defaults, then open the completion
      // screen.
      if (resultCode == ResultCode.NO_ERR) {
        PushCallHelper.cancelPushCall(context);
        OssUtil.resetSettingDefault(context);
        Intent signInIntent = new Intent(context,
            CancellationCompletionActivity.class);
        CancellationReasonActivity.this.startActivity(signInIntent);

      } else if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD
          && response.getResponseCode() == ResponseCode.E4000) {
        // Only response code E4000 is handled, with an alert tied to the COMPW1 screen; any other
        // response code with this result does nothing.
        CancellationReasonActivity.this.showAlertByResIdWithScreen(
            response.getResponseCode().getCode(),
            OssSettings.CommandCode.COMPW1);

      } else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD) {
        // Colours are reset before the error is shown.
        resetTextColors();
        ErrorDisplay errorDisplay = new ErrorDisplay(
            errorFieldIds, CancellationReasonActivity.this);
        ErrorCode errorCode = response.getErrorCode();
        switch (errorCode) {

        case E0351:
        case E0352:
        case E0353:
        case E0361:
        case E0362:
        case E0363:
        case E0371:
        case E0372:
        case E0373:
        case E0381:
        case E0382:
        case E0383:
          // These codes all share one generic message, filled in with the error code's text.
          String errMsg = String.format(
              context.getString(R.string.oss_app_err_default_msg), response.getErrorCodeText());
          CancellationReasonActivity.this.showAlertMessage(errMsg);
          break;

        case E0401:
        case E0402:
          // E0401 and E0402 are shown against the txt38 label, with text from the string resource
          // the error code refers to.
          errorDisplay.showError(
              errorDisplay.new ErrorItem(R.id.com0706_txt38,
                  CancellationReasonActivity.this.getString(errorCode.getCode())),
              R.id.com0706_root, R.id.com0706_mtxt01);
          break;
        // Other error codes, and any result kind not tested above, give no feedback to the user.
        default:
          break;
        }
      }
    }

    @Override
    public void onFailure(OssHttpException exception) {
      Logger.logError(CancellationReasonActivity.class.getSimpleName(),
          "Failed to send CancelRequester. ", exception);
      // Transport failures are logged, then passed to the shared API error handler.
      CancellationReasonActivity.this.createOssApi().handleRequestError(exception);
    }
  }

  /**
   * Each lifecycle override here logs the event, then calls the superclass.
   */
  @Override
  protected void onDestroy() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onPause");
    super.onPause();
  }

  @Override
  protected void onRestart() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onResume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Logger.log(CancellationReasonActivity.class.getSimpleName(), "onStop");
    super.onStop();
  }

}
