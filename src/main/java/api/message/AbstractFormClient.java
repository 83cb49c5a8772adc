/*
 * Base class for clients that POST a URL-encoded UTF-8 form and read an XML reply. Subclasses
 * supply getPath and extend buildFormParams, which starts from six common fields built from
 * OssUtil settings and device values. configureRequest encodes whatever list buildFormParams
 * returns into the POST body. execute sends the request and lets checkResponse, which subclasses
 * may override, classify the reply. It parses the body of an OK reply into an XmlResult, turns
 * every other code into an HttpException2, and shuts down the connection manager on each exit.
 */
package api.message;

import android.content.Context;

import app.http.BaseHttpClient;
import app.http.HttpException2;
import app.http.Label;
import app.settings.OssUtil;
import api.request.OssHttpException;
import api.request.OssXmlHandler;
import util.Logger;
import xml.SaxXmlParser;
import xml.XmlResult;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * フォームクライアント規定クラス
 */
public abstract class AbstractFormClient extends BaseHttpClient {

    /**
     * HttpClientを指定して生成する。
     *
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    protected AbstractFormClient(
            Context context,
            HttpClient httpClient,
            String apiName,
            HashMap<String, String> headers) {
        super(context, httpClient, apiName, headers);
    }

    @SneakyThrows
    public Label execute() throws HttpException2 {
        try {
            HttpResponse response = execute(prepareRequest());
            // レスポンスの基本チェック
            // 既にエラーの場合にはここで終了
            ResultCode code = checkResponse(response, true);
            // 正常の場合にはさらにボディをチェック
            switch (code) {
                // Only OK reaches body parsing, and every path in this case returns or throws, so
                // it never falls through into ERROR_RESP. A subclass override of checkResponse can
                // turn OK into another code such as NO_COOKIE, which then takes the default branch
                // and is thrown.
                case OK:
                    Header contentTypeHeader
                    = response.getLastHeader("Content-Type");
                    // A missing Content-Type is only logged. Parsing still goes ahead, and the
                    // XmlResult receives null for the content type.
                    if (contentTypeHeader == null) {
                        Logger.warn(
                                "AbstractOssHttpClient",
                                "Content-Type header is not found.");
                    }

                    // This catch covers reading, parsing and the stream close in the finally
                    // below. Any such failure, including an IOException from close, surfaces as
                    // CRITICAL_ERROR with the cause attached.
                    try {
                        HttpEntity entity = response.getEntity();
                        long contentLength = entity.getContentLength();
                        Logger.debug(
                                "AbstractOssHttpClient",
                                "Content-Length=["
                                    + contentLength
                                    + "]");
                        // A body with a known length under 2048 bytes is read whole into a String.
                        // An unknown length (-1) or a length of 2048 or more is parsed straight
                        // from the stream. For example, Content-Length 512 takes this branch,
                        // while 4096 or -1 takes the stream branch.
                        if (contentLength != -1
                                && contentLength < 2048) {
                            String contentCharSet
                            = EntityUtils.getContentCharSet(
                                    entity);
                            if (contentCharSet == null) {
                                // If the entity's Content-Type names no charset, HttpCore's
                                // default (ISO-8859-1) is used both to decode the body and to
                                // encode it back.
                                contentCharSet = HTTP.DEFAULT_CONTENT_CHARSET;
                            }
                            String body = EntityUtils.toString(
                                    entity, contentCharSet);
                            // The string is encoded back with the same charset it was decoded
                            // with, so the SAX parser receives bytes in that encoding.
                            return new XmlResult(
                                contentTypeHeader == null ? null : contentTypeHeader.getValue(),
                                new SaxXmlParser().parseBytes(
                                        body.getBytes(contentCharSet),
                                        new OssXmlHandler()));
                        } else {
                            InputStream strm = null;
                            try {
                                strm = entity.getContent();
                                return new XmlResult(
                                    contentTypeHeader == null ? null : contentTypeHeader.getValue(),
                                    new SaxXmlParser().parseStream(
                                            strm, new OssXmlHandler()));
                            } finally {
                                // The stream is closed even when parsing throws. The null check
                                // covers getContent failing before strm is assigned.
                                if (strm != null) {
                                    strm.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw new HttpException2(
                            ResultCode.CRITICAL_ERROR,
                            "Failed to get or parse content.",
                            e);
                    }
                // ERROR_RESP carries the HTTP status code of the reply. Any other non-OK code uses
                // its own name as the message.
                case ERROR_RESP:
                    throw new HttpException2(
                        code,
                        response.getStatusLine().getStatusCode());
                default:
                    throw new HttpException2(code, code.toString());
            }
        } finally {
            // This runs after returns and throws alike, so the connection manager is shut down at
            // the end of every execute call.
            shutdownConnectionManager();
        }
    }

    /**
     * AP VersionのSettingをもとにした値を取得する。
     *
     *  @return 文字列値
     */
    protected String getApVersion() {
        return OssUtil.getApVersion(getContext());
    }
    /**
     * DistingIdのSettingをもとにした値を取得する。
     *
     *  @return 文字列値
     */
    protected String getDistingId() {
        String distingId = OssUtil.getDistingId(getContext());
        // An empty or null setting becomes null, so the common form then sends distingId with a
        // null value, just as buildFormParamsNoId does.
        if (distingId == null || distingId.length() == 0) {
            return null;
        }

        return distingId;
    }

    /**
     * 共通のフォーム項目一覧を生成する。
     *
     * @return 項目一覧
     */
    protected List<NameValuePair> buildFormParams() {
        // The order is fixed: distingId, ifVer, apVer, buildModel, buildOS, buildVer. Subclass
        // overrides append their own fields after these six.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("distingId", getDistingId()));
        list.add(new BasicNameValuePair("ifVer", getIfVersion()));
        list.add(new BasicNameValuePair("apVer", getApVersion()));
        list.add(new BasicNameValuePair("buildModel", getDeviceModel()));
        list.add(new BasicNameValuePair("buildOS", getOsName()));
        list.add(new BasicNameValuePair("buildVer", getOsVersion()));
        return list;
    }

    /**
     * 共通のフォーム項目一覧を生成する。
     *
     * @return 項目一覧
     */
    protected List<NameValuePair> buildFormParamsNoId() {
        // This builds the same six fields in the same order as buildFormParams, but distingId is
        // always null regardless of the stored setting.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("distingId", null));
        list.add(new BasicNameValuePair("ifVer", getIfVersion()));
        list.add(new BasicNameValuePair("apVer", getApVersion()));
        list.add(new BasicNameValuePair("buildModel", getDeviceModel()));
        list.add(new BasicNameValuePair("buildOS", getOsName()));
        list.add(new BasicNameValuePair("buildVer", getOsVersion()));
        return list;
    }

    /**
     * IFバージョンを取得する。
     *
     * @return IFバージョン
     */
    protected String getIfVersion() {
        return OssUtil.getIfVersion(getContext());
    }

    @Override
    protected HttpRequestBase createRequest() {
        // configureRequest casts the request to HttpPost, so this method must keep returning a
        // POST or that cast fails.
        return new HttpPost(buildUri());
    }

    @Override
    protected Integer getTimeoutSeconds() {
        return OssUtil.getRetryCount(getContext());
    }

    @Override
    protected String getHost() {
        return OssUtil.getHost(getContext());
    }

    @Override
    protected Integer getPort() {
        return OssUtil.getPort(getContext());
    }

    @Override
    protected boolean isSecure() {
        return OssUtil.isSecure(getContext());
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("deprecation")
    protected void configureRequest(HttpRequestBase httpRequest) {
        // 個別の設定：
        // フォーム項目を取得して設定
        HttpPost post = (HttpPost) httpRequest;

        // buildFormParams is called through virtual dispatch, so a subclass's override decides the
        // fields. Their values are URL-encoded as UTF-8 and sent with a matching form content
        // type.
        try {
            String value = OssUtil.buildQueryString(buildFormParams(), "UTF-8");
            StringEntity entity = new StringEntity(value, "UTF-8");
            entity.setContentType(
                    "application/x-www-form-urlencoded; charset=UTF-8");
            post.setEntity(entity);
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            // The UnsupportedCharsetException is rethrown as CRITICAL_ERROR, and the original
            // exception is not attached.
            throw new OssHttpException(
                ResultCode.CRITICAL_ERROR,
                "Failed to set form parameters to body.");
        }
    }
}
