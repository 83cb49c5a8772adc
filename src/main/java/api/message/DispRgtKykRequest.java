/*
 * Form client for DispRgtKyk. It clears cookies before each send, reports an OK reply lacking
 * Set-Cookie as NO_COOKIE, and adds a fixed payfreePCd field to the common form.
 * AbstractFormClient.execute parses only an OK body, so a NO_COOKIE result is thrown as an
 * HttpException2 from its default branch.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import app.http.HttpException2;

public class DispRgtKykRequest extends AbstractFormClient {
    /**
     * HTTPクライアントを生成して設定してAPIを生成する。
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public DispRgtKykRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }
    /**
     * getPayfreeCode
     * @return String
     */
    private String getPayfreeCode() {
        // This is a constant. "1" is the only value this class ever sends as payfreePCd.
        return "1";
    }

    @Override
    protected ResultCode checkResponse(
            HttpResponse response, boolean headerBasisErrorCheckOnly) {
        ResultCode code = super.checkResponse(
                response, headerBasisErrorCheckOnly);
        // Non-OK codes pass through unchanged. An OK reply with zero Set-Cookie headers becomes
        // NO_COOKIE.
        if (code == ResultCode.OK) {
            // CookieがSET-COOKIEヘッダに存在するかを確認
            Header[] set = response.getHeaders("Set-Cookie");
            if (set == null || set.length == 0) {
                return ResultCode.NO_COOKIE;
            }
        }
        return code;
    }
    /**
     * 共通のフォーム項目一覧に追加でフォーム項目を行う。
     * @return フォーム項目
     */
    @Override
    protected List<NameValuePair> buildFormParams() {
        // Unlike the fields in the other requests, payfreePCd is not read from getHeaders(). It
        // comes from getPayfreeCode.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "payfreePCd", getPayfreeCode()));
        return list;
    }
    @Override
    protected String getPath() {
        return "/sFMCWeb/other/DispRgtKyk.aspx";
    }

    @Override
    protected HttpResponse execute(HttpRequestBase request) throws HttpException2 {
        // Cookie情報を削除する
        clearCookies();

        // AbstractFormClient.execute() reaches this overload, so cookies are cleared before every
        // send this client makes.
        return super.execute(request);
    }
}
