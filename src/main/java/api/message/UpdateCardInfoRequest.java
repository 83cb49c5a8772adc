/*
 * Sends a form request to a fixed server path, adding three card fields to the parent class's form
 * parameters; each value is read by name from getHeaders(), and the constructor passes its
 * arguments straight to the parent.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateCardInfoRequest extends AbstractFormClient {

    public UpdateCardInfoRequest(Context context, HttpClient httpClient, String url, HashMap<String, String> properties) {
        super(context, httpClient, url, properties);
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/UpdateUsrCardInf.aspx";
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        List<NameValuePair> params = super.buildFormParams();
        // The three pairs go after the parent's parameters, in this order.
        params.add(new BasicNameValuePair("creditNm", getHeaders().get("creditNm")));
        params.add(new BasicNameValuePair("secuCd", getHeaders().get("secuCd")));
        params.add(new BasicNameValuePair("creditEx", getHeaders().get("creditEx")));
        return params;
    }
}
