/*
 * Form client for KrPwdHkko whose common fields depend on the useKanji flag set at construction.
 * When it is true, buildFormParams supplies the stored distingId. When it is false,
 * buildFormParamsNoId sends distingId as null. In both cases no050 and mailAd are appended.
 */
package api.message;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class KrPwdHkkoRequest extends AbstractFormClient {

    // trueの場合は識別IDを含む共通項目を使う
    private boolean useKanji;

    /**
     * HTTPクライアントを生成して設定してAPIを生成する。
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     * @param useKanji 識別IDを含めるかどうか
     */
    public KrPwdHkkoRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers,
            boolean useKanji) {
        super(context, httpClient, apiName, headers);
        this.useKanji = useKanji;
    }

    /**
     * 共通のフォーム項目一覧に追加でフォーム項目を行う。
     * @return 項目一覧
     */
    @Override
    protected List<NameValuePair> buildFormParams() {
        List<NameValuePair> list;

        // useKanji only chooses which common-field builder runs. The fields appended afterwards
        // are the same in both cases.
        if (useKanji) {
            list = super.buildFormParams();
        } else {
            list = super.buildFormParamsNoId();
        }

        list.add(new BasicNameValuePair(
                "no050", getHeaders().get("no050")));
        list.add(new BasicNameValuePair(
                "mailAd", getHeaders().get("mailAd")));

        return list;
    }

    /**
     * API名に対応したパスを取得する。
     * @return 対応パス
     */
    @Override
    protected String getPath() {
        return "/sFMCWeb/other/KrPwdHkko.aspx";
    }
}
