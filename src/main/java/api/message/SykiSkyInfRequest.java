/*
 * Form client that posts the common fields plus bundleID and inDemdYM, read from getHeaders(), to
 * SykiSkyInf.aspx. Sending, response checks and XML parsing are inherited from AbstractFormClient.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * SykiSkyInf APIの実装クラス。
 */
public class SykiSkyInfRequest extends AbstractFormClient {

    /**
     * HTTPクライアントを指定して実装クラスを生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public SykiSkyInfRequest(
            Context context, HttpClient httpClient,
            String apiName, HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        // The two extra values are appended after the six common fields, bundleID first, each
        // looked up by its own field name.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "bundleID", getHeaders().get("bundleID")));
        list.add(new BasicNameValuePair(
                "inDemdYM", getHeaders().get("inDemdYM")));
        return list;
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/SykiSkyInf.aspx";
    }
}
