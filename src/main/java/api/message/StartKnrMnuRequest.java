/*
 * Form client for StartKnrMnu. It clears cookies before each send and posts the common fields,
 * including the stored distingId, followed by no050 and pw050. An OK reply without any Set-Cookie
 * header is reported as NO_COOKIE, which AbstractFormClient.execute then throws as an
 * HttpException2 instead of parsing the body.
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

public class StartKnrMnuRequest extends AbstractFormClient {
    /**
     * HTTPクライアントを生成して設定してAPIを生成する。
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public StartKnrMnuRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    @Override
    protected ResultCode checkResponse(
            HttpResponse response, boolean headerBasisErrorCheckOnly) {
        ResultCode code = super.checkResponse(
                response, headerBasisErrorCheckOnly);
        // Only OK is checked for cookies. Other codes from the base check are returned unchanged,
        // and an empty or absent Set-Cookie list turns OK into NO_COOKIE.
        if (code == ResultCode.OK) {
            // CookieがSET-COOKIEヘッダに存在するかを確認
            Header[] set = response.getHeaders("Set-Cookie");
            if (set == null || set.length == 0) {
                return ResultCode.NO_COOKIE;
            }
        }
        return code;
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        // Unlike DispInitSetBeginRequest, this request uses the common builder that includes the
        // stored distingId.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "no050", getHeaders().get("no050")));
        list.add(new BasicNameValuePair(
                "pw050", getHeaders().get("pw050")));
        return list;
    }

    /**
     * API名に対応したパスを取得する。
     * @return 対応パス
     */
    @Override
    protected String getPath() {
        return "/sFMCWeb/other/StartKnrMnu.aspx";
    }

    @Override
    protected HttpResponse execute(HttpRequestBase request) throws HttpException2 {
        // Cookie情報を削除する
        clearCookies();

        // AbstractFormClient.execute() calls this overload, so every execute() on this client
        // clears cookies before sending.
        return super.execute(request);
    }
}
