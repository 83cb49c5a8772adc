/*
 * Form client that posts the common fields plus a single passCd value from getHeaders() to
 * IpDnwBngAuth.aspx. Everything else is inherited from AbstractFormClient.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * IpDnwBng認証APIの実装クラス。
 */
public class IpDnwBngAuthRequest extends AbstractFormClient {

    /**
     * HTTPクライアントを指定して実装クラスを生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public IpDnwBngAuthRequest(
            Context context, HttpClient httpClient,
            String apiName, HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        // passCd is the only field added, and it comes after the six common fields.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "passCd", getHeaders().get("passCd")));
        return list;
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/IpDnwBngAuth.aspx";
    }
}
