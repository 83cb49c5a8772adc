/*
 * Form client that posts the common fields followed by six canResAns answers to DeleteKyk.aspx.
 * The first five answers are sent exactly as read from getHeaders(). The sixth passes through
 * OssUtil.removeLineBreaks and then OssUtil.normalizeSymbols before it is added.
 */
package api.message;

import android.content.Context;

import app.settings.OssUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DeleteKykRequest extends AbstractFormClient {

    /**
     * HTTPクライアントを指定して実装クラスを生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public DeleteKykRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    /**
     * 共通のフォーム項目一覧に追加でキャンセル用のフォーム項目一覧を作成する。
     *
     * @return 項目一覧
     */
    @Override
    protected List<NameValuePair> buildFormParams() {
        // The body lists the six common fields, then canResAns1 to canResAns5 in order, then the
        // processed canResAns6 last.
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "canResAns1", getHeaders().get("canResAns1")));
        list.add(new BasicNameValuePair(
                "canResAns2", getHeaders().get("canResAns2")));
        list.add(new BasicNameValuePair(
                "canResAns3", getHeaders().get("canResAns3")));
        list.add(new BasicNameValuePair(
                "canResAns4", getHeaders().get("canResAns4")));
        list.add(new BasicNameValuePair(
                "canResAns5", getHeaders().get("canResAns5")));

        // 改行コード削除(canResAns6用)
        String can6 = OssUtil.removeLineBreaks(
                getHeaders().get("canResAns6"));
        // normalizeSymbols receives the output of removeLineBreaks, so both steps apply to
        // canResAns6 and to none of the other answers.
        list.add(new BasicNameValuePair(
                "canResAns6", OssUtil.normalizeSymbols(can6)));
        return list;
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/DeleteKyk.aspx";
    }
}
