/*
 * Lets the user change the card details on a contract: two text fields and month and year picker
 * buttons for the expiry, then a submit button that validates locally, sometimes asks for
 * confirmation, and sends an update request. Contract data arrives as a HashMap extra named
 * "param" and is wrapped in creditInfo. After a successful update that data is passed back to
 * AdministrationMenuActivity. Dialogs are requested by numeric id through CommonDialogFragment and
 * built in onCreateDialog: 10 confirms, 11 picks a month, 12 picks a year. The three action
 * buttons from getActionButtons go to the request task and to enableButtonsDelayed whenever a
 * dialog closes without sending.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.message.UpdateCardInfoRequest;

import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;

import api.response.BasicOssHttpResponse;
import api.response.FullContractForm;
import api.response.TicketSpecA;

import app.screen.OssSettings;

import app.settings.ErrorDisplay;

import util.CommonDialogFragment;
import util.Logger;
import util.SdkCompat;

public class ChangeCardInformationActivity extends BasicOssActivity
{
  /**
   * Receives the update response from the HttpRequestTask. Success stores a new pay means and
   * leads back to the administration menu. Server-side errors appear either as a screen alert or
   * against the matching input label.
   */
  private class UpdateCreditInfoListener implements RequestCallback
  {
    @Override
    public void onFailure(OssHttpException paramOssHttpException)
    {
      Logger.error("ChangeCardInformationActivity", "Failed to send UpdateCreditInfoRequester. ", paramOssHttpException);
      // Transport failures go to the shared OSS error handler, not to the field error display.
      createOssApi().handleRequestError(paramOssHttpException);
    }

    @Override
    public void onSuccess(Map paramMap)
    {
      Logger.info("ChangeCardInformationActivity", "Received UpdateCreditInfoRequester response.");
      TicketSpecA localTicketSpecA = new TicketSpecA((HashMap)paramMap);
      BasicOssHttpResponse.ResultCode localResultCode = validateOssResponse(localTicketSpecA);
      if (localResultCode != BasicOssHttpResponse.ResultCode.NO_ERR)
      {
        // An exceptional response code with E4000 gets an alert tied to the COMPW1 screen. Any
        // other non-success result that is neither this case nor EXCEPTIONAL_ERR_CD gets no
        // further handling in this method.
        if ((localResultCode == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD) && (localTicketSpecA.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000))
        {
          showAlertByResIdWithScreen(localTicketSpecA.getResponseCode().getCode(), OssSettings.CommandCode.COMPW1);
          return;
        }
        if (localResultCode == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_ERR_CD)
        {
          ErrorDisplay localErrorDisplay = new ErrorDisplay(ChangeCardInformationActivity.this.validationFieldIds, ChangeCardInformationActivity.this);
          // reset the expiry label to black before marking the failing field
          ((TextView)ChangeCardInformationActivity.this.findViewById(R.id.com0704a_tview03)).setTextColor(-16777216);
          BasicOssHttpResponse.ErrorCode localErrorCode = localTicketSpecA.getErrorCode();
          // Each group of error codes marks one label: E021x the first text field's label, E022x
          // the second's, and E023x the expiry label. For example, E0232 marks com0704a_tview02
          // with the string for that code. Codes not listed return without showing anything.
          switch (localErrorCode)
          {
            default:
              return;
            case E0211:
            case E0212:
            case E0213:
              localErrorDisplay.showError(localErrorDisplay.new ErrorItem(R.id.com0704a_tview01, ChangeCardInformationActivity.this.getString(localErrorCode.getCode())), R.id.com0704a_root, R.id.com0704a_mtxt01);
              return;
            case E0221:
            case E0222:
            case E0223:
              localErrorDisplay.showError(localErrorDisplay.new ErrorItem(R.id.com0704a_tview02, ChangeCardInformationActivity.this.getString(localErrorCode.getCode())), R.id.com0704a_root, R.id.com0704a_mtxt01);
              return;
            case E0231:
            case E0232:
            case E0233:
            case E0234:
              localErrorDisplay.showError(localErrorDisplay.new ErrorItem(R.id.com0704a_tview03, ChangeCardInformationActivity.this.getString(localErrorCode.getCode())), R.id.com0704a_root, R.id.com0704a_mtxt01);
              return;
            case E0341:
            case E0342:
            case E0343:
          }
          // Only the E034x cases fall through to here; they pass 0 as the label id, so no input
          // label is given for them.
          localErrorDisplay.showError(localErrorDisplay.new ErrorItem(0, ChangeCardInformationActivity.this.getString(localErrorCode.getCode())), R.id.com0704a_root, R.id.com0704a_mtxt01);
          return;
        }
      }
      else
      {
        // Updated in place so the map passed back below carries the new pay means. The dialog
        // cannot be cancelled, so its close button is the only way out and it always opens the
        // menu.
        ChangeCardInformationActivity.this.creditInfo.setPayMeans("03");
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(ChangeCardInformationActivity.this);
        localBuilder.setMessage(ChangeCardInformationActivity.this.getString(R.string.com0702_validation_okmsg)).setCancelable(false).setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            Intent localIntent = new Intent(ChangeCardInformationActivity.this, AdministrationMenuActivity.class);
            localIntent.putExtra("param", ChangeCardInformationActivity.this.creditInfo.getResponseMap());
            // FLAG_ACTIVITY_CLEAR_TOP
            localIntent.setFlags(67108864);
            ChangeCardInformationActivity.this.startActivity(localIntent);
          }
        });
        localBuilder.create().show();
        return;
      }
    }
  }

  /**
   * Rows for the inputs checked locally: the edit text id, its label id, then message ids for the
   * required, type and size checks. The expiry has no row because it is picked from fixed lists.
   * The response handler also uses these rows to build its ErrorDisplay.
   */
  private static int[][] validationFieldIds = {
    { R.id.com0704a_etxt01, R.id.com0704a_tview01, R.string.com0704a_etxt01_errmsg_required, R.string.com0704a_etxt01_errmsg_type, R.string.com0704a_etxt01_errmsg_size }, 
    { R.id.com0704a_etxt02, R.id.com0704a_tview02, R.string.com0704a_etxt02_errmsg_required, R.string.com0704a_etxt02_errmsg_type, R.string.com0704a_etxt02_errmsg_size } };

  private FullContractForm creditInfo;
  /**
   * Picker labels "01" to "12", filled in onCreate; index i stands for month i+1.
   */
  private String[] monthItems = new String[12];
  /**
   * Sixteen consecutive years starting at the current year, filled in onCreate; index 0 is the
   * default label.
   */
  private String[] yearItems = new String[16];
  private Button expiryMonthButton;
  private Button expiryYearButton;

  /**
   * Builds dialog 10: its text is the com0704a_item layout with the MessageFormat placeholder
   * filled from the contract's getSkyNNo value. Confirming sends the update. Declining or
   * cancelling only re-enables the action buttons, since no request will run.
   */
  private Dialog createConfirmDialog(CommonDialogFragment paramCommonDialogFragment)
  {
    ViewGroup localViewGroup = (ViewGroup)findViewById(R.id.com0704a_item_root);
    LayoutInflater localLayoutInflater = getLayoutInflater();
    // With a non-null root, inflate attaches the layout to that group and returns the group, so
    // the lookup below searches inside it.
    View localView = localLayoutInflater.inflate(R.layout.com0704a_item, localViewGroup);
    TextView localTextView = (TextView)localView.findViewById(R.id.com0704a_item_txt01);
    localTextView.setText(MessageFormat.format(localTextView.getText().toString(), new Object[] { this.creditInfo.getSkyNNo() }));
    AlertDialog localAlertDialog = new AlertDialog.Builder(this).setView(localView).setPositiveButton(ImsTypeHolder.StringIds.getPositiveLabel(), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        ChangeCardInformationActivity.this.sendUpdateRequest();
      }
    }).setNegativeButton(ImsTypeHolder.StringIds.getNegativeLabel(), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        ChangeCardInformationActivity.this.enableButtonsDelayed(ChangeCardInformationActivity.this.getActionButtons());
      }
    }).create();
    // The cancel listener goes on the fragment rather than on the AlertDialog, so cancelling by
    // back press or outside touch is caught there.
    paramCommonDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface paramDialogInterface)
      {
        ChangeCardInformationActivity.this.enableButtonsDelayed(ChangeCardInformationActivity.this.getActionButtons());
      }
    });
    return localAlertDialog;
  }

  /**
   * Reads the values straight from the views, so it needs the content view set. The expiry relies
   * on the labels starting with the four-digit year and two-digit month that onCreate and the
   * pickers write. A year label starting with digits Y and a month label starting "07" give Y
   * followed by "07".
   */
  private HashMap<String, String> buildRequestParams()
  {
    HashMap localHashMap = new HashMap();
    localHashMap.put("creditNm", ((TextView)findViewById(R.id.com0704a_etxt01)).getText().toString());
    localHashMap.put("secuCd", ((TextView)findViewById(R.id.com0704a_etxt02)).getText().toString());
    // expiry as yyyyMM taken from the year and month button labels
    localHashMap.put("creditEx", new StringBuilder(this.expiryYearButton.getText().subSequence(0, 4)).append(this.expiryMonthButton.getText().subSequence(0, 2)).toString());
    return localHashMap;
  }

  /**
   * Builds a new list on each call, always in the order month picker, year picker, submit.
   */
  private List<View> getActionButtons()
  {
    ArrayList localArrayList = new ArrayList(3);
    localArrayList.add(findViewById(R.id.com0704a_btn01));
    localArrayList.add(findViewById(R.id.com0704a_btn02));
    localArrayList.add(findViewById(R.id.com0704a_btn03));
    return localArrayList;
  }

  /**
   * The new task is stored as the session before it starts, so getOssSession returns this task.
   * Its response goes to UpdateCreditInfoListener.
   */
  private void sendUpdateRequest()
  {
    HashMap localHashMap = buildRequestParams();
    HttpRequestTask localHttpRequestTask = new HttpRequestTask(this, new UpdateCreditInfoListener(), getActionButtons());
    setOssSession(localHttpRequestTask);
    getOssSession().start(new UpdateCardInfoRequest(this, createHttpClient(), "compatibility", localHashMap));
  }

  /**
   * Runs the checks that validationFieldIds describes; if any fail, all found errors are shown
   * together and false tells the caller not to send.
   */
  private boolean validateInputs()
  {
    ErrorDisplay localErrorDisplay = new ErrorDisplay(validationFieldIds, this);
    List localList = localErrorDisplay.validate();
    if (localList.size() != 0)
    {
      localErrorDisplay.showErrors(localList, R.id.com0704a_root, R.id.com0704a_mtxt01);
      return false;
    }
    return true;
  }

  @Override
  protected OssSettings.CommandCode getStatusListener()
  {
    // Identifies this screen to the base activity as COM0704A.
    return OssSettings.CommandCode.COM0704A;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    Logger.trace("ChangeCardInformationActivity", "onCreate");
    super.onCreate(paramBundle);
    // SOFT_INPUT_STATE_ALWAYS_HIDDEN
    getWindow().setSoftInputMode(3);
    setContentView(R.layout.com0704a);
    allowBackKey();
    // These are the same three buttons later handed to enableButtonsDelayed and the request task.
    linkRelatedButtons(getActionButtons());
    Intent localIntent = getIntent();
    HashMap localHashMap = SdkCompat.getSerializableExtra(localIntent, "param", HashMap.class);
    this.creditInfo = new FullContractForm(localHashMap);
    this.expiryMonthButton = ((Button)findViewById(R.id.com0704a_btn01));
    int i = 0;
    while (i < this.monthItems.length)
    {
      this.monthItems[i] = String.format("%02d", new Object[] { Integer.valueOf(i + 1) });
      i++;
    }
    // Calendar.MONTH (field 2) is zero-based, so adding 1 matches the monthItems labels; a MONTH
    // of 6 gives a default of "07".
    int m = 1 + Calendar.getInstance().get(2);
    this.expiryMonthButton.setText(String.format("%02d", new Object[] { Integer.valueOf(m) }) + getString(R.string.com0704a_btn01));
    this.expiryMonthButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        CommonDialogFragment.showFromActivity(ChangeCardInformationActivity.this, 11, null);
      }
    });
    this.expiryYearButton = ((Button)findViewById(R.id.com0704a_btn02));
    // Calendar.YEAR (field 1). The year list starts here, so no year before the current one can be
    // picked.
    int j = Calendar.getInstance().get(1);
    int k = 0;
    while (k < this.yearItems.length)
    {
      this.yearItems[k] = String.valueOf(j + k);
      k++;
    }
    this.expiryYearButton.setText(this.yearItems[0] + getString(R.string.com0704a_btn02));
    this.expiryYearButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        CommonDialogFragment.showFromActivity(ChangeCardInformationActivity.this, 12, null);
      }
    });
    ((Button)findViewById(R.id.com0704a_btn03)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        // Nothing is sent on a failed check, so the submit button re-enables its linked buttons
        // itself.
        if (!ChangeCardInformationActivity.this.validateInputs())
        {
          ((OssButton)paramView).enableRelatedButtons();
          return;
        }
        // pay means "02" asks for confirmation before sending
        if ("02".equals(ChangeCardInformationActivity.this.creditInfo.getPayMeans()))
        {
          // The request is then sent only from the dialog's positive button; with any other pay
          // means it is sent at once below.
          CommonDialogFragment.showFromActivity(ChangeCardInformationActivity.this, 10, null);
          return;
        }
        ChangeCardInformationActivity.this.sendUpdateRequest();
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    Logger.trace("ChangeCardInformationActivity", "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    Logger.trace("ChangeCardInformationActivity", "onPause");
    super.onPause();
    // Re-enables the action buttons each time the screen pauses, whatever dialog or request was
    // under way.
    enableButtonsDelayed(getActionButtons());
  }

  @Override
  protected void onRestart()
  {
    Logger.trace("ChangeCardInformationActivity", "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    Logger.trace("ChangeCardInformationActivity", "onResume");
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    Logger.trace("ChangeCardInformationActivity", "onStart");
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    Logger.trace("ChangeCardInformationActivity", "onStop");
    super.onStop();
  }

  @Override
  public Dialog onCreateDialog(int paramInt, Bundle paramBundle, CommonDialogFragment paramCommonDialogFragment)
  {
    // The ids match the showFromActivity calls in this class; any other id goes to the base class.
    switch (paramInt)
    {
    case 10:
      return createConfirmDialog(paramCommonDialogFragment);
    case 11:
      // The month picker re-enables the buttons on every dismissal, whether or not an item was
      // chosen.
      paramCommonDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface paramDialogInterface)
        {
          ChangeCardInformationActivity.this.enableButtonsDelayed(ChangeCardInformationActivity.this.getActionButtons());
        }
      });
      return new AlertDialog.Builder(this).setTitle(getString(R.string.com0704a_txt06)).setItems(this.monthItems, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Puts the chosen two-digit month first in the label, which is the form
          // buildRequestParams slices.
          ChangeCardInformationActivity.this.expiryMonthButton.setText(ChangeCardInformationActivity.this.monthItems[paramInt] + ChangeCardInformationActivity.this.getString(R.string.com0704a_btn01));
        }
      }).create();
    case 12:
      // Same re-enabling as the month picker, for the year dialog.
      paramCommonDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface paramDialogInterface)
        {
          ChangeCardInformationActivity.this.enableButtonsDelayed(ChangeCardInformationActivity.this.getActionButtons());
        }
      });
      return new AlertDialog.Builder(this).setTitle(getString(R.string.com0704a_txt07)).setItems(this.yearItems, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Puts the chosen four-digit year first in the label, which is the form
          // buildRequestParams slices.
          ChangeCardInformationActivity.this.expiryYearButton.setText(ChangeCardInformationActivity.this.yearItems[paramInt] + ChangeCardInformationActivity.this.getString(R.string.com0704a_btn02));
        }
      }).create();
    default:
      return super.onCreateDialog(paramInt, paramBundle, paramCommonDialogFragment);
    }
  }
}
