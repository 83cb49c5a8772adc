/*
 * Shows a contract holder's details, taken from the "param" extra HashMap, and lets the user edit
 * the postal code, address, contact phone and mail address, then sends them as an update request.
 * The postal code field drives the search button: it is enabled only at 7 characters, and a search
 * sends that code to an address lookup whose result fills the address and sets adCode. The confirm
 * button validates the inputs through ErrorDisplay using fieldErrorIds, builds the request map and
 * sends it; both requests run as an HttpRequestTask over the same two buttons. On success the
 * typed values are copied back into customerInfo, whose map is passed to
 * AdministrationMenuActivity. When 070 mode is off, the contact phone gets a leading "9" on
 * sending and loses it on display.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;

import api.message.SearchAddrRequest;
import api.message.UpdateUsrInfRequest;

import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;

import api.response.AddressConvResponse;
import api.response.BasicOssHttpResponse;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.FullContractForm;
import api.response.TicketSpecB;

import app.screen.OssSettings;

import app.settings.ErrorDisplay;
import app.settings.OssUtil;

import util.Logger;
import util.SdkCompat;

/**
 * The Change Customer Information(COM0702) Activity.
 *
 */
public class ChangeCustomerInformationActivity extends BasicOssActivity {

	/** メッセージ表示場所のリソースID */
	private static int[][] fieldErrorIds = {
		{R.id.com0702_etxt05, R.id.com0702_tview05,	R.string.com0702_etxt05_errmsg_required, R.string.com0702_etxt05_errmsg_type, R.string.com0702_etxt05_errmsg_size},
		{R.id.com0702_etxt06, R.id.com0702_tview06,	R.string.com0702_etxt06_errmsg_required, 0, 0},
		{R.id.com0702_etxt07, R.id.com0702_tview07,	0, R.string.com0702_etxt07_errmsg_type, R.string.com0702_etxt07_errmsg_size},
		{R.id.com0702_etxt08, R.id.com0702_tview08,	0, R.string.com0702_etxt08_errmsg_type, R.string.com0702_etxt08_errmsg_size},
		{R.id.com0702_etxt09, R.id.com0702_tview09,	R.string.com0702_etxt09_errmsg_required, R.string.com0702_etxt09_errmsg_type, R.string.com0702_etxt09_errmsg_size},
		{R.id.com0702_etxt10, R.id.com0702_tview10,	R.string.com0702_etxt10_errmsg_required, R.string.com0702_etxt10_errmsg_type, R.string.com0702_etxt10_errmsg_size}
	};

	/** 契約のお客様情報 */
	private FullContractForm customerInfo = null;

	/** 姓[漢字]のリクエスト項目入力 */
	private EditText field01Input = null;

	/** 名[漢字]のリクエスト項目入力 */
	private EditText field02Input = null;

	/** 姓[カナ]のリクエスト項目入力 */
	private EditText field03Input = null;

	/** 名[カナ]のリクエスト項目入力 */
	private EditText field04Input = null;

	/** 郵便番号のリクエスト項目入力 */
	private EditText zipCodeInput = null;
	/** 住所のリクエスト項目 */
	private EditText addressInput = null;

	/** 番地等のリクエスト項目入力 */
	private EditText banchiInput = null;

	/** 建物名・部屋番号のリクエスト項目入力 */
	private EditText apartmentNameInput = null;

	/** 連絡先電話番号のリクエスト項目入力 */
	private EditText contactNameInput = null;

	/** メールアドレスのリクエスト項目入力 */
	private EditText mailAddressInput = null;

	/** 経理担当者部署のリクエスト項目入力 */
	private EditText chargeReferIdInput = null;

	/** IDのリクエスト項目入力 */
	private EditText skyNNoInput = null;

	/** 住所検索ボタン */
	private Button searchButton = null;

	/** 地域CD の格納 */
	private String adCode = null;

	/**
	 * 契約情報更新リクエストの応答を処理するコールバック
	 */
	private class ContractUpdateResponder implements RequestCallback
	{
		/**
		 * Re-applies the postal-code rule to the search button, which may also clear the address,
		 * before the error goes to the shared request error handler.
		 */
		@Override
		public void onFailure(OssHttpException e)
		{
			Logger.warn("ChangeCustomerInformationActivity", "Failed to send UpdateContractInfoRequester. ", e);

			updateSearchButton();

			// エラー処理を引き継ぐ
			createOssApi().handleRequestError(e);
		}

		@Override
		public void onSuccess(Map<String, Object> response)
		{
			// Runs before the response is checked, so the search button is reset on every reply,
			// whether it is an error or not.
			updateSearchButton();

			Logger.info("ChangeCustomerInformationActivity", "Received UpdateContractInfoRequester response.");

			// The raw map is wrapped in TicketSpecB so that validateOssResponse can sort it into
			// NO_ERR, a response-code error or an error-code error.
			BasicOssHttpResponse responseObj = new TicketSpecB((HashMap) response);
			ResultCode resultCode = validateOssResponse(responseObj);

			if((resultCode != ResultCode.NO_ERR))
			{
				// Response code E4000 gets an alert tied to the COMPW1 command code; any other
				// response-code error is passed over with no message.
				if((resultCode == ResultCode.EXCEPTIONAL_RESP_CD) && (responseObj.getResponseCode() == ResponseCode.E4000))
				{
					showAlertByResIdWithScreen(responseObj.getResponseCode().getCode(), OssSettings.CommandCode.COMPW1);
				}
				else if(resultCode == ResultCode.EXCEPTIONAL_ERR_CD)
				{
					// Each error code is shown next to the field it concerns; the message view ids
					// match the rows of fieldErrorIds, e.g. tview05 is the postal code, tview09
					// the contact phone and tview10 the mail address.
					ErrorDisplay errorDisplay = new ErrorDisplay(fieldErrorIds, ChangeCustomerInformationActivity.this);
					ErrorCode errorCp = responseObj.getErrorCode();

					switch(errorCp)
					{
						// Postal code errors: these four codes are placed under the postal code
						// field (tview05).
						case E0041:
						case E0042:
						case E0043:
						case E0045:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview05, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// Address errors go under the address field (tview06).
						case E0124:
						case E0131:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview06, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// House number errors go under tview07.
						case E0141:
						case E0142:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview07, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// Building and room errors go under tview08.
						case E0151:
						case E0152:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview08, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// Contact phone errors go under tview09.
						case E0161:
						case E0162:
						case E0163:
						case E0164:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview09, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// Mail address errors go under tview10.
						case E0171:
						case E0172:
						case E0173:
						case E0175:
							errorDisplay.showError(errorDisplay.new ErrorItem(R.id.com0702_tview10, getString(errorCp.getCode())), R.id.com0702_root, R.id.com0702_mtxt01);
							break;

						// These two codes are not tied to a field; they get an alert with the
						// COM0601 command code instead.
						case E0132:
						case E0134:
							showAlertByResIdWithScreen(errorCp.getCode(), OssSettings.CommandCode.COM0601);
							break;

						// Error codes not listed above show nothing.
						default:
							break;
					}
				}
			}
			else
			{
				// 入力値の保持
				saveFormValues();

				// ダイアログの表示
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangeCustomerInformationActivity.this);
				// The dialog cannot be cancelled, so Close is the only way on, and it leaves this
				// screen.
				builder.setMessage(getString(R.string.com0702_validation_okmsg))
				       .setCancelable(false)
				       .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(ChangeCustomerInformationActivity.this, AdministrationMenuActivity.class);
									// customerInfo already holds the values that saveFormValues
									// copied in, so the admin menu receives the updated contract
									// map.
									intent.putExtra("param", customerInfo.getResponseMap());
									// 上位のActivityをクリアして遷移する
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * List選択時のupdate
	 */
	private class AddressChoiceListener implements DialogInterface.OnClickListener
	{
		/**
		 * x holds the address texts shown in the list and y holds their region codes; they are
		 * parallel arrays, so the same index gives an address and its code.
		 */
		private CharSequence[] x;
		private CharSequence[] y;

		AddressChoiceListener(CharSequence[] inA, CharSequence[] inB)
		{
			x = inA;
			y = inB;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			EditText editText = (EditText) findViewById(R.id.com0702_etxt06);
			// which is the tapped list position and indexes both arrays, so the address text and
			// adCode always come from the same entry.
			editText.setText(x[which]);
			adCode = y[which].toString();
		}
	}

	/**
	 * [住所検索]ボタンを押下時のイベントを補足するリスナー<br>
	 * 住所のリクエスト項目入力内容を住所取得にて取得して入力する
	 *
	 */
	private class AddressConvResponder implements RequestCallback
	{
		@Override
		public void onFailure(OssHttpException e)
		{
			// Unlike the update responder, this one leaves the search button state unchanged on
			// failure.
			Logger.warn("ChangeCustomerInformationActivity", "Failed to send AddressConvRequester. ", e);

			// エラー処理を引き継ぐ
			createOssApi().handleRequestError(e);
		}

		@Override
		public void onSuccess(Map<String, Object> response)
		{
			Logger.info("ChangeCustomerInformationActivity", "Received AddressConvRequester response.");
			AddressConvResponse responseObj = new AddressConvResponse((HashMap) response);
			ResultCode result = validateOssResponse(responseObj);

			if(result != ResultCode.NO_ERR)
			{
				if((result == ResultCode.EXCEPTIONAL_RESP_CD) && (responseObj.getResponseCode() == ResponseCode.E4000))
				{
					showAlertByResIdWithScreen(responseObj.getResponseCode().getCode(), OssSettings.CommandCode.COMPW1);
				}
				else if(result == ResultCode.EXCEPTIONAL_ERR_CD)
				{
					// Only the postal code errors E0041 to E0043 are shown, under the postal code
					// field; other error codes are ignored.
					switch(responseObj.getErrorCode())
					{
						case E0041:
						case E0042:
						case E0043:
							ErrorDisplay errorDisplay = new ErrorDisplay(fieldErrorIds, ChangeCustomerInformationActivity.this);
							errorDisplay.showError(
									errorDisplay.new ErrorItem(R.id.com0702_tview05, getString(responseObj.getErrorCode().getCode())),
									R.id.com0702_root, R.id.com0702_mtxt01);

							break;
						default:
							break;
					}
				}
			}
			else
			{
				// The count is checked in this order: missing gives a bad-response alert, zero
				// gives a no-result alert, and a count that differs from either list size is
				// treated as a bad response.
				Integer NumOfAddrCount = responseObj.getNumOfAddrCount();

				if(NumOfAddrCount == null)
				{
					// レスポンスが不正
					String message = "Invalid data. NumOfAddrCount is nothing.";
					Logger.error("ChangeCustomerInformationActivity", message);
					showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
				}
				else if(NumOfAddrCount.intValue() == 0)
				{
					// 取得結果なしの場合
					String message = "NumOfAddrCount is zero.";
					Logger.error("ChangeCustomerInformationActivity", message);
					showAlertByResId(R.string.oss_err_code_msg_e0044_no_code);
				}
				else if( (NumOfAddrCount.intValue() != responseObj.getNumOfAddr()) || (NumOfAddrCount.intValue() != responseObj.getNumOfAddrCode()) )
				{
					// レスポンスが不正
					String message = "Invalid data. NumOfAddrCount=[" + NumOfAddrCount
									+ "], NumOfAddr=[" + responseObj.getNumOfAddr()
									+ "], NumOfAddrCode=[" + responseObj.getNumOfAddrCode()
									+ "]";
					Logger.error("ChangeCustomerInformationActivity", message);
					showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
				}
				else
				{
					// Copies the entries into two arrays of equal length, so the dialog items and
					// the codes line up by index.
					String NumOfAddr[] = new String[NumOfAddrCount.intValue()];
					String NumOfAddrCode[] = new String[NumOfAddrCount.intValue()];

					for(int i = 0; i < NumOfAddrCount.intValue(); i++)
					{
						NumOfAddr[i] = responseObj.getAddress(i);
						NumOfAddrCode[i] = responseObj.getAddressCode(i);
					}

					// A single match is filled in directly; with two or more, the user picks one
					// from a list dialog titled with com0702_txt16.
					if(NumOfAddrCount.intValue() == 1)
					{
						// 1件の場合は対応する値を直接セットする
						EditText editText = (EditText) findViewById(R.id.com0702_etxt06);
						editText.setText(NumOfAddr[0]);
						adCode = NumOfAddrCode[0].toString();
					}
					else
					{
						// 複数の場合は選択させる
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangeCustomerInformationActivity.this);
						builder.setTitle(R.string.com0702_txt16);
						builder.setItems( NumOfAddr, new AddressChoiceListener(NumOfAddr, NumOfAddrCode));
						builder.show();
					}
				}
			}
		}
	}

	/**
	 * 郵便番号の入力変化で[住所検索]ボタンの状態を更新するリスナー
	 */
	private final TextWatcher textWatcher = new TextWatcher()
	{
		// Only onTextChanged matters; every edit of the postal code re-applies the 7-character
		// rule to the search button.
		@Override
		public void afterTextChanged(Editable s){}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int after){}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateSearchButton();
		}
	};

	/**
	 * 各レイアウト要素と連動して画面遷移可能ボタンを返却する
	 *
	 * @return 各レイアウト要素と連動して画面遷移可能ボタンのリスト
	 */
	private List<View> getButtonViews()
	{
		// These are the search and confirm buttons, in that order; the same list is given to
		// linkRelatedButtons, each HttpRequestTask and enableButtonsDelayed.
		List<View> btnList = new ArrayList<View>();
		btnList.add(findViewById(R.id.com0702_btn01));
		btnList.add(findViewById(R.id.com0702_btn02));

		return btnList;
	}

	/**
	 * サーバへ送信する連絡先電話番号情報を、パラメータに応じて付与する<br>
	 * ・連絡先電話番号が該当する固定電話番号の場合には、
	 *    "9"の付与を行なう<br>
	 *   ・左記以外の場合には、"9"付与を行わないで引数の通りを返す<br>
	 *
	 * @param ct String 連絡先電話番号情報
	 * @return "9"の付与を行った加工後の連絡先電話番号情報
	 */
	private String prefixNine(String ct)
	{
		// The input is returned as it is unless OssUtil.isPhone0X accepts it; e.g. if it accepts
		// "0312345678", the result is "90312345678", which stripLeadingNine turns back into the
		// original.
		String result = ct;

		if(OssUtil.isPhone0X(ct))
		{
			// 該当する固定電話番号の場合、"9"を先頭に追加
			result = "9" + ct;
		}

		return result;
	}

	/**
	 * 契約情報更新(UpdateContractInformation)リクエストに必要なパラメータを生成する
	 *
	 * @return リクエスト実行に必要なパラメータ.
	 */
	private HashMap<String, String> buildUpdateParams()
	{
		// コネクションパラメータの生成と追加
		HashMap<String, String> data = new HashMap<String, String>(9);
		// The 050 number comes from the stored contract, not from a form field.
		data.put("no050", customerInfo.get050Number());
		data.put("postNm", zipCodeInput.getText().toString());
		// adCode is the value loaded in onCreate unless a later address search or list choice has
		// replaced it.
		data.put("adCd", adCode);
		data.put("address", addressInput.getText().toString());
		data.put("banchi", banchiInput.getText().toString());
		data.put("apaNm", apartmentNameInput.getText().toString());

		// 連絡先電話番号の"9"付与処理
		String contractPhone = contactNameInput.getText().toString();
		// In 070 mode the contact phone is sent exactly as typed; otherwise it goes through
		// prefixNine.
		if(OssUtil.isEnable070Abj(this))
		{
			// 070
			data.put("contactNm",contactNameInput.getText().toString());
		}
		else
		{
			// 070以外
			contractPhone = prefixNine(contractPhone);
			data.put("contactNm", contractPhone);
		}

		// The name, accounting department and ID fields are shown but not sent.
		data.put("mailAd", mailAddressInput.getText().toString());
		// 通知メール要否は常に"2"を設定する
		data.put("reqNoticeMail", "2");

		return data;
	}

	/**
	 * [住所検索]ボタンに与えられたイベントを処理する。<p>
	 * [住所検索]ボタンを押下時のイベントを補足するクラス
	 */
	private View.OnClickListener addressSearchListener = new View.OnClickListener()
	{
		/**
		 * [住所検索]ボタン押下時のリスナーメソッド
		 *
		 * @param button [住所検索]ボタン
		 */
		@Override
		public void onClick(View button)
		{
			final ChangeCustomerInformationActivity activity = ChangeCustomerInformationActivity.this;
			// The request carries only the postal code, as "postNm".
			HashMap<String, String> data = new HashMap<String, String>(1);
			// 郵便番号を取得する
			String code = zipCodeInput.getText().toString();

			Logger.info("ChangeCustomerInformationActivity", "[Search] is pushed. zip-code=[" + code + "]");

			// コネクションパラメータの生成と追加
			data.put("postNm", code);

			// A new task replaces the stored session, and its reply goes to AddressConvResponder.
			setOssSession(new HttpRequestTask(activity, new AddressConvResponder(), getButtonViews()));
			getOssSession().start(new SearchAddrRequest(activity, createHttpClient(), "compatibility", data));
		}
	};

	/**
	 * [確認]ボタンに与えられたイベントを処理する。 <br>
	 * 入力値のチェックを行い、エラーがある場合にはエラーを表示してユーザに通知する
	 * エラーがない場合はサーバに送信する
	 */
	private View.OnClickListener sendListener = new View.OnClickListener()
	{
		/**
		 * [確認]ボタン押下時のリスナーメソッド
		 *
		 * @param button  [確認]ボタン
		 */
		@Override
		public void onClick(View button)
		{
			final ChangeCustomerInformationActivity activity = ChangeCustomerInformationActivity.this;

			// When validation fails, the linked buttons are enabled again so the user can correct
			// the inputs and retry; nothing is sent.
			if(!validateInputs())
			{
				((OssButton)button).enableRelatedButtons();
			}
			else
			{
				// コネクションパラメータの生成と追加
				HashMap<String, String> data = buildUpdateParams();

				// Same session pattern as the search, but the reply goes to
				// ContractUpdateResponder.
				setOssSession(new HttpRequestTask(activity, new ContractUpdateResponder(), getButtonViews()));
				getOssSession().start(new UpdateUsrInfRequest(activity, createHttpClient(), "compatibility", data));
			}
		}
	};

	/**
	 * OSSお客様情報変更の入力データのチェックを行う。
	 * エラーの場合はエラー表示を行う。
	 * @return エラーの場合はfalse、エラーなしの場合はtrue
	 */
	private boolean validateInputs()
	{

		// validate checks the fields listed in fieldErrorIds; every error found is shown at once,
		// and the result decides whether sendListener sends.
		ErrorDisplay errorDisplay = new ErrorDisplay(fieldErrorIds, this);
		List<ErrorDisplay.ErrorItem> errors = errorDisplay.validate();

		if(errors.size() != 0)
		{
			// エラーが存在するためメッセージを表示して終了
			errorDisplay.showErrors(errors, R.id.com0702_root, R.id.com0702_mtxt01);

			// エラーあり
			return false;
		}

		// エラーなし
		return true;
	}

	/**
	 * 契約情報更新にユーザが入力/選択した値を保持
	 */
	private void saveFormValues()
	{
		// Only the editable, sent fields are copied back; the contact phone is stored as typed,
		// without the "9" that buildUpdateParams may add.
		String text = zipCodeInput.getText().toString();
		customerInfo.setPostName(text);
		text = addressInput.getText().toString();
		customerInfo.setAddress(text);
		customerInfo.setAdCode(adCode);
		text = banchiInput.getText().toString();
		customerInfo.setBanchi(text);
		text = apartmentNameInput.getText().toString();
		customerInfo.setBuildingName(text);
		text = contactNameInput.getText().toString();
		customerInfo.setContactName(text);
		text = mailAddressInput.getText().toString();
		customerInfo.setMailAddress(text);
	}

	/**
	 * 連絡先電話番号情報を"9"抜きで編集し、返却する<br>
	 *
	 * @param ct String 連絡先電話番号情報
	 * @return "9"抜きの加工後の連絡先電話番号情報
	 */
	private String stripLeadingNine(String ct)
	{
		String result = ct;

		// Only an 11-character value starting with "90" changes, e.g. "90312345678" becomes
		// "0312345678"; "09012345678" is left alone because it starts with "09".
		if(ct.length() == 11 && ct.startsWith("90"))
		{
			// 11桁で"90"始まりの場合、先頭の'9'を削除する。
			result = ct.substring(1);
		}
		return result;
	}

	@Override
	protected OssSettings.CommandCode getStatusListener()
	{
		// Identifies this screen as COM0702 to the base class.
		return OssSettings.CommandCode.COM0702;
	}

    /**
	 * 画面を生成し、契約のお客様情報を表示する
	 *
	 * @param data 保存された状態
	 */
	@Override
	public void onCreate(Bundle data)
	{
		Logger.debug("ChangeCustomerInformationActivity", "onCreate");
		super.onCreate(data);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.com0702);
		allowBackKey();
		// 画面遷移可能ボタンをリンク付け
		linkRelatedButtons(getButtonViews());

		Intent intent = getIntent();
		// The "param" extra must be a HashMap of contract values. It is wrapped as customerInfo
		// and later passed on unchanged in shape through getResponseMap().
		HashMap<String, Object> params = (HashMap<String, Object>)SdkCompat.getSerializableExtra(intent, "param", HashMap.class);
		// 契約のお客様情報その他の取得
		customerInfo = new FullContractForm(params);

		// ボタン有効化のため変数に保持する
		searchButton = (Button) findViewById(R.id.com0702_btn01);
		// The search button is kept in a field because updateSearchButton toggles it; it must be
		// set before the postal code text is set below, since that triggers the watcher.
		searchButton.setOnClickListener(addressSearchListener);
		((Button) findViewById(R.id.com0702_btn02)).setOnClickListener(sendListener);
		// 姓（漢字）表示
		field01Input = (EditText) findViewById(R.id.com0702_etxt01);
		field01Input.setText(customerInfo.getFamilyName());
		// 名（漢字）表示
		field02Input = (EditText) findViewById(R.id.com0702_etxt02);
		field02Input.setText(customerInfo.getGivenName());
		// 姓(かな)表示
		field03Input = (EditText) findViewById(R.id.com0702_etxt03);
		field03Input.setText(customerInfo.getKanaFamilyName());
		// 名（かな）表示
		field04Input = (EditText) findViewById(R.id.com0702_etxt04);
		field04Input.setText(customerInfo.getKanaGivenName());
		// 郵便番号表示
		zipCodeInput = (EditText) findViewById(R.id.com0702_etxt05);
		// addressInput is assigned before the watcher is added, because setting the postal code
		// text triggers updateSearchButton, which may clear the address.
		addressInput = (EditText) findViewById(R.id.com0702_etxt06);
		zipCodeInput.addTextChangedListener(textWatcher);
		// This setText fires the watcher, so the search button starts in the right state; a postal
		// code that is not 7 characters also clears the address, which is then filled at the next
		// step.
		zipCodeInput.setText(customerInfo.getPostName());
		// The stored region code is kept unless an address search replaces it; buildUpdateParams
		// sends it as "adCd".
		adCode = customerInfo.getAdCode();
		// 住所表示
		addressInput = (EditText) findViewById(R.id.com0702_etxt06);
		addressInput.setText(customerInfo.getAddress());
		// 番地等表示
		banchiInput = (EditText) findViewById(R.id.com0702_etxt07);
		banchiInput.setText(customerInfo.getBanchi());
		// 建物名・部屋番号表示
		apartmentNameInput = (EditText) findViewById(R.id.com0702_etxt08);
		apartmentNameInput.setText(customerInfo.getBuildingName());
		// 連絡先電話番号表示
		contactNameInput = (EditText) findViewById(R.id.com0702_etxt09);
		String contactName = "";
		// Display mirrors buildUpdateParams: in 070 mode the stored number is shown as is;
		// otherwise a leading "9" added on sending is removed.
		if(OssUtil.isEnable070Abj(this))
		{
			// 070であれば詰めずに表示する。
			contactName = customerInfo.getContactName();
		}
		else
		{
			// 070以外の場合
			contactName = stripLeadingNine(customerInfo.getContactName());
		}
		contactNameInput.setText(contactName);
		// メールアドレス表示
		mailAddressInput = (EditText) findViewById(R.id.com0702_etxt10);
		mailAddressInput.setText(customerInfo.getMailAddress());
		// 経理担当部署表示
		chargeReferIdInput = (EditText) findViewById(R.id.com0702_etxt11);
		chargeReferIdInput.setText(customerInfo.getChargeReferId());
		// 支払方法が"02"の場合のみIDを表示する。
		String paymentType = customerInfo.getPayMeans();
		// The ID row appears only for payment type "02"; for any other type skyNNoInput stays null
		// and its row stays hidden.
		if("02".equals(paymentType))
		{
			findViewById(R.id.com0702_tlay01).setVisibility(View.VISIBLE);
			// ID表示
			skyNNoInput = (EditText) findViewById(R.id.com0702_etxt12);
			skyNNoInput.setText(customerInfo.getSkyNNo());
		}

	}

	@Override
	protected void onDestroy()
	{
		// This and the lifecycle methods below only log and then run the base class behaviour.
		Logger.debug("ChangeCustomerInformationActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Logger.debug("ChangeCustomerInformationActivity", "onPause");
		super.onPause();

		// The postal-code rule is applied after enableButtonsDelayed, so the search button still
		// follows the 7-character rule.
		enableButtonsDelayed(getButtonViews());

		// 補助ボタン状態の設定
		updateSearchButton();
	}

	@Override
	protected void onRestart()
	{
		Logger.debug("ChangeCustomerInformationActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		Logger.debug("ChangeCustomerInformationActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		Logger.debug("ChangeCustomerInformationActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Logger.debug("ChangeCustomerInformationActivity", "onStop");
		super.onStop();
	}

	/**
	 * [住所検索]ボタンの状態を設定する
	 *
	 */
	private void updateSearchButton()
	{
		// [住所検索]ボタンの状態を更新する。
		// 郵便番号が7桁の場合は、住所検索ボタンは[有効]にする
		// それ以外の場合は、住所検索ボタンは[無効]にして住所をクリアする
		if(zipCodeInput.getText().length() == 7)
		{
			// Exactly 7 characters enables search; no check is made here that they are digits.
			searchButton.setEnabled(true);
		}
		else
		{
			searchButton.setEnabled(false);
			// Clears the address so an address from an earlier postal code is not kept; adCode is
			// left as it is.
			addressInput.setText("");
		}
	}
}
