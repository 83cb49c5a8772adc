/*
 * Form client for UpdateAuthInf. It posts the common fields followed by oPw050 and nPw050, both
 * read from getHeaders(). The rest of the request cycle is inherited from AbstractFormClient.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAuthInfRequest extends AbstractFormClient {
    /**
     * HTTPクライアントを生成して設定してAPIを生成する。
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public UpdateAuthInfRequest(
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
        // The two extra fields follow the common six in the order oPw050 then nPw050, and both are
        // sent unchanged.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "oPw050", getHeaders().get("oPw050")));
        list.add(new BasicNameValuePair(
                "nPw050", getHeaders().get("nPw050")));
        return list;
    }
    /**
     * API名に対応したパスを取得する。
     * @return 対応パス
     */
    @Override
    protected String getPath() {
        return "/sFMCWeb/other/UpdateAuthInf.aspx";
    }
}
