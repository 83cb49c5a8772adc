/*
 * Validates a screen's OssEditText inputs and shows the resulting messages on an Activity.
 * fieldIds holds one int row per field. validate finds each input view by row[0], runs
 * validateField, and collects ErrorItems that pair the row's label view id with a message.
 * showErrors joins the header and those messages into one error TextView, colors the listed labels
 * red and scrolls to the top, while clearErrors and showError set the labels back to black.
 * validate sets label colors to black when it finds errors, so calling it before showErrors leaves
 * only the failing labels red.
 */
package app.settings;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.setting.OssEditText;
import com.garrebex.voip.android.sdk050voip.R;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

public class ErrorDisplay {

    /**
     * Inner (non-static) class, so instances are created through an ErrorDisplay, as validate
     * does. A view id of 0 means no label is recolored, and showError then also drops the header.
     */
    public class ErrorItem {

        private int viewId;
        private String message;

        public ErrorItem(int viewId, String s) {
            this.viewId = viewId;
            message = s;
        }

        public int getViewId() {
            return viewId;
        }

        public String getMessage() {
            return message;
        }

    }

    private Activity activity;
    private String errorHeader;
    /**
     * Rows are laid out as described at validateField. The field may be null when the one-argument
     * constructor is used; clearErrors and showError allow that, but validate and setErrorColor
     * iterate it without a null check.
     */
    private int[][] fieldIds;


    public ErrorDisplay(Activity activity) {
        this(null, activity);
    }


    public ErrorDisplay(int[][] fieldIds, Activity activity) {
        this.fieldIds = fieldIds;
        this.activity = activity;
        // The default header is read once here. showError can replace it with an empty string,
        // which stays in effect for later showErrors calls until setErrorHeader is called.
        this.errorHeader = activity.getString(R.string.com_errmsg_header);
    }


    /**
     * A resource id of 0 stands for an unset message and yields an empty string instead of a
     * resource lookup.
     */
    private String getStringOrEmpty(int resId) {

        if (resId == 0) {
            return "";
        }

        return activity.getString(resId);
    }


    // ids: [0] input view, [1] label view, [2] required msg, [3] char type msg, [4] length msg.
    // Returns the error message, or null when the input is valid.
    private String validateField(OssEditText edit, int[] ids) {
        String s = edit.getText().toString();
        int minSize = edit.getMinLength();

        // Line breaks are removed first when the input asks for it, so the length and character
        // checks below apply to the stripped text.
        if (s != null && s.length() != 0 && edit.isIgnoreLineSeparator()) {
            s = OssUtil.removeLineBreaks(s);
        }
        
        // Empty input fails with the required message only for required fields; for optional
        // fields it passes at once and skips every later check. A minLength of 0 disables the
        // length check; with minLength 3, input "ab" returns the ids[4] message.
        if (edit.isRequired()) {
            if (s == null || s.length() == 0) {
                Logger.debug("OssInputValidator", "Required item has no input.");
                return getStringOrEmpty(ids[2]);
            } else if ((minSize != 0) && (s.length() < minSize)) {
                Logger.debug("OssInputValidator", "Invalid size(Required item). min=[" + minSize + "], s=[" + s + "]");
                return getStringOrEmpty(ids[4]);
            }
        } else {
            if (s == null || s.length() == 0) {
                Logger.debug("OssInputValidator", "Optional item has no input. OK.");
                return null;
            } else if ((minSize != 0) && (s.length() < minSize)) {
                Logger.debug("OssInputValidator", "Invalid size.");
                return getStringOrEmpty(ids[4]);
            }
        }


        // validChar starts false, so any CharType without a case here, such as INVALID, is
        // reported with the character-type message.
        boolean validChar = false;
        switch (edit.getCharType()) {
            case ZENKAKU:
                validChar = OssUtil.isNotHalfWidth(s);
                break;

            case ZENKAKU_OSS1:
                // Like the OSS3, OSS4, OSS5 and KANA_OSS1 cases, this rejects the input whenever
                // isKatakanaSpace is true and otherwise defers to a second OssUtil check.
                if (OssUtil.isKatakanaSpace(s) == false && OssUtil.isJapaneseString(s) == true) {
                    validChar = true;
                }
                break;
            case ZENKAKU_OSS2:
                validChar = OssUtil.isFullWidthOnly(s);
                break;
            case ZENKAKU_OSS3:
                if (OssUtil.isKatakanaSpace(s) == true || OssUtil.isAllowedJapanese(s) == false) {
                    break;
                }
                validChar = true;
                break;
            case ZENKAKU_OSS4:
            	if(OssUtil.isKatakanaSpace(s) == true || OssUtil.isSafeNameChars(s) == false){
            		break;
            	}
            		validChar = true;
            		break;
            case ZENKAKU_OSS5:
                //Enable 070 and ABJ
                if (OssUtil.isKatakanaSpace(s) == true || OssUtil.isJapaneseOrPlain(s, OssUtil.isEnable070Abj(edit.getContext())) == false) {
                    break;
                }
                validChar = true;
                break;

            case ZENKAKU_KANA:
                validChar = OssUtil.isKatakanaOnlyString(s);
                break;
            case ZENKAKU_KANA_OSS1:
                if (OssUtil.isKatakanaSpace(s) || OssUtil.isKatakanaRegex(s) == false) {
                    break;
                }
                validChar = true;
                break;
            case ZENKAKU_KANA_OSS2:
                validChar = OssUtil.isKatakanaOnly(s);
                break;
            case HANKAKU_NUM:
                validChar = OssUtil.isDigitsOnly(s);
                break;
            case HANKAKU_ALPHA:
                validChar = OssUtil.isAlphabetOnly(s);
                break;
            case HANKAKU_ALPHA_NUM:
                validChar = OssUtil.isAlphanumeric(s);
                break;
            case TEL_NO:
                validChar = OssUtil.isPhoneMobile(s);
                break;
            case TEL_NO2:
            	//Enable 070 and ABJ
            	boolean allow070Abj = OssUtil.isEnable070Abj(edit.getContext());
            	validChar = OssUtil.isValidPhone(s, allow070Abj);
                break;
            case TEL_NO_050:
                validChar = OssUtil.isPhone050(s);
                break;
            case MAIL_ADDR:
                validChar = OssUtil.isValidEmail(s);
                break;
            case ANY:
                validChar = true;
                break;
        }

        // Only character-type failures reach this point; a null return means every check passed.
        if (validChar == false) {
            Logger.debug("OssInputValidator", "Invalid character type.");
            return getStringOrEmpty(ids[3]);
        }

        return null;
    }


    /**
     * Only clears the text of the error view; its visibility stays as showErrors set it.
     */
    public void clearErrors(int nErrorViewID) {

        // 各項目のエラー文字色を黒に
        if (fieldIds != null) {
            for (int[] ids : fieldIds) {
                int msgId = ids[1];
                if (msgId != 0) {
                    TextView view = (TextView) activity.findViewById(msgId);
                    view.setTextColor(Color.BLACK);
                }
            }
        }


        // エラー文言のクリア
        ((TextView) activity.findViewById(nErrorViewID)).setText("");
    }


    public void setErrorHeader(String errHeader) {
        this.errorHeader = errHeader;
    }


    public void setErrorColor(int errorColor) {
        for (int[] ids : fieldIds) {
            int errMsgViewId = ids[1];

            if (errMsgViewId != 0) {
                ((TextView) activity.findViewById(errMsgViewId)).setTextColor(errorColor);
            }
        }
    }


    /**
     * show errMsg
     *
     * @param items ErrorItem
     * @param nScrollViewId scroll target
     * @param nErrorViewID error message view
     */
    public void showErrors(List<ErrorItem> items, int nScrollViewId, int nErrorViewID) {
        StringBuilder sb = new StringBuilder(this.errorHeader);

        for (ErrorItem item : items) {

            // A separator is added only when both the text so far and the new message are
            // non-empty, so a blank message adds no text but still turns its label red. With
            // header H and messages A, "" and B, the result is H, separator, A, separator, B; with
            // an empty header the text starts directly with A.
            if (sb.length() > 0 && item.getMessage().length() > 0) {
                sb.append(OssUtil.lineSeparator);
            }

            sb.append(item.getMessage());

            // error item
            if (item.getViewId() != 0) {
                int nErrorMsgViewID = item.getViewId();
                ((TextView) activity.findViewById(nErrorMsgViewID)).setTextColor(Color.RED);
            }
        }

        // display errMsg
        TextView tvError = (TextView) activity.findViewById(nErrorViewID);
        tvError.setText(sb);
        tvError.setVisibility(View.VISIBLE);

        // scroll
        View view = activity.findViewById(nScrollViewId);
        // Scrolling happens only when the id resolves to a ScrollView; any other view, or no view,
        // is ignored.
        if (view instanceof ScrollView) {
            ((ScrollView) view).fullScroll(ScrollView.FOCUS_UP);
        }
    }


    public void showError(ErrorItem error, int nScrollViewId, int nErrorViewID) {
        // 各項目のエラー文字色を黒に
        if (fieldIds != null) {
            for (int[] ids : fieldIds) {
                int msgId = ids[1];
                if (msgId != 0) {
                    TextView view = (TextView) activity.findViewById(msgId);
                    view.setTextColor(Color.BLACK);
                }
            }
        }


        // A view id of 0 clears the header, so only the message itself is shown.
        if (error.getViewId() == 0) {

            setErrorHeader("");
        }

        List<ErrorItem> list = new ArrayList<ErrorItem>(1);
        list.add(error);
        showErrors(list, nScrollViewId, nErrorViewID);
    }


    /**
     * error check
     * 
     * @return errMsg list
     */
    public List<ErrorItem> validate() {

        // A field's error counts as a required error when its text equals this resource string.
        // With three empty required fields, the first item carries the message and the other two
        // carry "", so the message appears once but all three labels turn red.
        String requiredErrMsg = activity.getString(R.string.com_errmsg_required);

        List<ErrorItem> list = new ArrayList<ErrorItem>();

        boolean bRequiredFlag = false; // required error flag
        for (int[] ids : fieldIds) {
            OssEditText ve = (OssEditText) activity.findViewById(ids[0]);
            String errMsg = validateField(ve, ids);
            if (errMsg == null) {
                continue;
            }



            // show required msg only once, "" for the rest
            if (errMsg.equals(requiredErrMsg)) {
                if (bRequiredFlag) {
                    list.add(new ErrorItem(ids[1], ""));
                } else {
                    list.add(new ErrorItem(ids[1], errMsg));
                    bRequiredFlag = true;
                }
            } else {
                list.add(new ErrorItem(ids[1], errMsg));
            }
        }

        // 各項目のエラー文字色を黒に
        if (list.size() != 0) {
            setErrorColor(Color.BLACK);
        }

        return list;
    }

}
