/*
 * Form client that posts the common fields plus postNm from getHeaders() to SearchAddr.aspx.
 * Everything else is inherited from AbstractFormClient.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 住所検索APIの実装クラス。
 */
public class SearchAddrRequest extends AbstractFormClient {

    /**
     * HTTPクライアントを指定して実装クラスを生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public SearchAddrRequest(
            Context context, HttpClient httpClient,
            String apiName, HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        // postNm is the only extra field, sent unchanged after the six common ones.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair("postNm", getHeaders().get("postNm")));
        return list;
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/SearchAddr.aspx";
    }
}
