/*
 * Builds the long form for RgtKyk.aspx from the common fields and a fixed sequence of values read
 * from getHeaders() under their own names. The numeric optServNm value sets how many optServCd
 * fields are sent. The useKanji flag chosen at construction decides how the four name fields are
 * processed. When true, the kanji names go through OssUtil.mapDashString. When false, all four go
 * through OssUtil.normalizeSymbols, and the kana names also have U+2010 replaced.
 */
package api.message;

import android.content.Context;

import app.settings.OssUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RgtKykRequest extends AbstractFormClient {

    // 漢字モードかどうかを設定するフラグ
    private boolean useKanji;

    /**
     * HTTPクライアントを指定して実装クラスを生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    public RgtKykRequest(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers,
            boolean useKanji) {
        super(context, httpClient, apiName, headers);
        this.useKanji = useKanji;
    }

    /**
     * ハイフン(U+2010)を全角ピリオド(U+FF0E)へ置換する。
     */
    private String replaceHyphenWithFullWidthDot(String value) {
        // Null and empty input are returned as they are, so a missing kana value is still sent as
        // null.
        if (value == null || value.length() == 0) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        // Each char is copied, and only U+2010 is swapped, so the output has the same length as
        // the input. For example, a kana name with one U+2010 between two characters comes back
        // with U+FF0E in that position.
        for (int counter = 0; counter < length; ++counter) {
            // １つずつ文字を抽出
            char cha = value.charAt(counter);
            if (cha == '\u2010') {
                builder.append('\uff0e');
            } else {
                builder.append(cha);
            }
        }
        return builder.toString();
    }

    @Override
    protected List<NameValuePair> buildFormParams() {
        List<NameValuePair> list = super.buildFormParams();
        list.add(new BasicNameValuePair(
                "userDv", getHeaders().get("userDv")));
        list.add(new BasicNameValuePair(
                "chargPlan", getHeaders().get("chargPlan")));
        String optServNmVal = getHeaders().get("optServNm");
        list.add(new BasicNameValuePair(
                "optServNm", optServNmVal));

        // parseInt throws NumberFormatException when optServNm is missing or not a decimal
        // integer, which aborts the whole form build. A zero or negative count adds no optServCd
        // fields.
        int optServNm = Integer.parseInt(optServNmVal);
        // For example, optServNm "3" appends optServCd1, optServCd2 and optServCd3, each read from
        // getHeaders() under that same name.
        for (int i = 0; i < optServNm; i++) {
            // 内部的に１からループを回すために+1
            String name = "optServCd" + (i + 1);
            list.add(new BasicNameValuePair(
                    name, getHeaders().get(name)));
        }
        list.add(new BasicNameValuePair(
                "selectNmKd", getHeaders().get("selectNmKd")));
        list.add(new BasicNameValuePair(
                "no050", getHeaders().get("no050")));

        // In this branch the kanji names go through mapDashString and the kana names are sent as
        // read. None of the four goes through normalizeSymbols.
        if (useKanji) {
            // 漢字が送信された場合：
            list.add(new BasicNameValuePair(
                    "kanjSei",
                    OssUtil.mapDashString(
                    getHeaders().get("kanjSei"))));
            list.add(new BasicNameValuePair(
                    "kanjMei",
                    OssUtil.mapDashString(
                    getHeaders().get("kanjMei"))));

            list.add(new BasicNameValuePair(
                    "kanaSei", getHeaders().get("kanaSei")));
            list.add(new BasicNameValuePair(
                    "kanaMei", getHeaders().get("kanaMei")));
        } else {
            // 漢字が送信されなかった場合：
            list.add(new BasicNameValuePair("kanjSei",
                    OssUtil.normalizeSymbols(
                    getHeaders().get("kanjSei"))));
            list.add(new BasicNameValuePair("kanjMei",
                    OssUtil.normalizeSymbols(
                            getHeaders().get("kanjMei"))));

            // The U+2010 replacement runs on the output of normalizeSymbols, not on the raw header
            // value.
            String kanaSei = OssUtil.normalizeSymbols(
                            getHeaders().get("kanaSei"));
            String kanaMei = OssUtil.normalizeSymbols(
                            getHeaders().get("kanaMei"));

            // 指定されたカナ文字の中で、
            // ハイフン(U+2010)を全角ピリオドへ
            String mappedSei = replaceHyphenWithFullWidthDot(kanaSei);
            list.add(new BasicNameValuePair("kanaSei", mappedSei));
            String mappedMei = replaceHyphenWithFullWidthDot(kanaMei);
            list.add(new BasicNameValuePair("kanaMei", mappedMei));
        }

        list.add(new BasicNameValuePair(
                "postNm", getHeaders().get("postNm")));
        list.add(new BasicNameValuePair(
                "adCd", getHeaders().get("adCd")));
        list.add(new BasicNameValuePair(
                "address", getHeaders().get("address")));
        // Of this group, only banchi and tatenm pass through normalizeSymbols. postNm, adCd,
        // address and contactNm are sent as read.
        list.add(new BasicNameValuePair("banchi",
                OssUtil.normalizeSymbols(
                        getHeaders().get("banchi"))));
        list.add(new BasicNameValuePair("tatenm",
                OssUtil.normalizeSymbols(
                        getHeaders().get("tatenm"))));
        list.add(new BasicNameValuePair(
                "contactNm", getHeaders().get("contactNm")));
        list.add(new BasicNameValuePair(
                "mailAd", getHeaders().get("mailAd")));
        list.add(new BasicNameValuePair(
                "pw050", getHeaders().get("pw050")));
        list.add(new BasicNameValuePair(
                "reqNoticeMail", getHeaders().get("reqNoticeMail")));
        list.add(new BasicNameValuePair(
                "payMeans", getHeaders().get("payMeans")));

        // The fields from creditNm to campCd are appended as read, with no processing, and they
        // end the list.
        list.add(new BasicNameValuePair(
                "creditNm", getHeaders().get("creditNm")));
        list.add(new BasicNameValuePair(
                "secuCd", getHeaders().get("secuCd")));
        list.add(new BasicNameValuePair(
                "creditEx", getHeaders().get("creditEx")));
        list.add(new BasicNameValuePair(
                "agentCd", getHeaders().get("agentCd")));
        list.add(new BasicNameValuePair(
                "frdCd", getHeaders().get("frdCd")));
        list.add(new BasicNameValuePair(
                "campCd", getHeaders().get("campCd")));

        return list;
    }

    @Override
    protected String getPath() {
        return "/sFMCWeb/other/RgtKyk.aspx";
    }
}
