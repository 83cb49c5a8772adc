/*
 * Form client for UpdateUsrInf. It posts the common fields followed by a fixed sequence of values
 * read from getHeaders(). Of these, banchi and apaNm pass through OssUtil.normalizeSymbols and the
 * rest are sent as read. Sending and parsing come from AbstractFormClient.
 */
package api.message;

import android.content.Context;

import app.settings.OssUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUsrInfRequest extends AbstractFormClient {
    /**
     * HTTPクライアントを生成して設定してAPIを生成する。
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public UpdateUsrInfRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    /**
     * 共通のフォーム項目一覧に追加でフォーム項目を行う。
     * @return 項目一覧
     */
    @Override
    protected List<NameValuePair> buildFormParams() {
        // The extra fields are appended in a fixed order after the common six, from no050 through
        // reqNoticeMail.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "no050", getHeaders().get("no050")));
        list.add(new BasicNameValuePair(
                "postNm", getHeaders().get("postNm")));
        list.add(new BasicNameValuePair(
                "adCd", getHeaders().get("adCd")));
        list.add(new BasicNameValuePair(
                "address", getHeaders().get("address")));
        // Only banchi and apaNm go through normalizeSymbols. Every other added field is passed on
        // exactly as getHeaders() returns it.
        list.add(new BasicNameValuePair("banchi",
                OssUtil.normalizeSymbols(
                        getHeaders().get("banchi"))));
        list.add(new BasicNameValuePair("apaNm",
                OssUtil.normalizeSymbols(
                        getHeaders().get("apaNm"))));
        list.add(new BasicNameValuePair(
                "contactNm", getHeaders().get("contactNm")));
        list.add(new BasicNameValuePair(
                "mailAd", getHeaders().get("mailAd")));
        list.add(new BasicNameValuePair(
                "reqNoticeMail", getHeaders().get("reqNoticeMail")));
        return list;
    }

    /**
     * API名に対応したパスを取得する。
     * @return 対応パス
     */
    @Override
    protected String getPath() {
        return "/sFMCWeb/other/UpdateUsrInf.aspx";
    }
}
