/*
 * Sends one JSON POST to the push server and turns the reply into a PushCallResponse. The
 * constructor fixes the per-request values (the on/off flag, SIP info, uuid and fqdn) and builds
 * the HTTP client. sendMethod sets the method name and calls send. The protected overrides below
 * are hooks for BaseHttpClient: createRequest makes a POST to buildUri, addNoCacheHeader adds
 * headers, and configureRequest attaches the body from buildJsonBody. send maps transport and
 * status failures to HttpException2; on success, parseResponse reads the body as JSON. release
 * shuts down the connection manager when the client is finished.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.call.resolver.CallServiceResolver;
import app.http.BaseHttpClient;
import app.http.DefaultSocketFactoryProvider;
import app.http.HttpException2;
import app.http.Label;
import app.http.NonValidationHttpClientFactory;
import app.locator.SessionCache;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

public class PushCallSettingClient extends BaseHttpClient {
    public String logTag = "PushCallHttpClient";
    /**
     * Set by sendMethod and written into the body under "method". While it is null, buildJsonBody
     * rejects the request.
     */
    private String method;

    /**
     * onOff is the "on"/"off" text, sent as pushflag and also passed to
     * getRegistrationIdForRequest. sipInfo is sent unchanged under "sipinfo".
     */
    private final String onOff, sipInfo;
    private String uuid;
    private String fqdn;
    /**
     * May be null. When present, it adds extra fields to every request body.
     */
    private CallServiceResolver pushSettings;
    /**
     * Shared with the caller and written to: buildJsonBody stores pushflag in it before passing it
     * to addCallExtras.
     */
    private Bundle requestBundle;

    public PushCallSettingClient(Context context, @NonNull Bundle requestBundle,
                                 String onOff, String sipInfo, String uuid, String fqdn) {
        super(context, null, "compatibility", null);
        this.requestBundle = requestBundle;
        this.onOff = onOff;
        this.sipInfo = sipInfo;
        // A null uuid or fqdn falls back to the values PushCallHelper returns, so callers pass
        // null to use the current settings.
        this.uuid = uuid == null ? PushCallHelper.getFrameworkSetting(context) : uuid;
        this.fqdn = fqdn == null ? PushCallHelper.getFcpFqdn(context)
                : fqdn;
        this.pushSettings = (CallServiceResolver) SessionCache.getEntry(2);
        // Built last. createHttpClient only needs the context, which super has already set.
        setHttpClient(createHttpClient());
    }

    private HttpClient createHttpClient() {
        List<String> additionalCiphersuites = BaseComApplication
                .getAdditionalCipherSuites(getContext());
        // The client comes from NonValidationHttpClientFactory only when the default is secure and
        // certificate checking is off. Every other combination, including non-secure, uses
        // DefaultSocketFactoryProvider. Both receive the additional cipher suites.
        if (PushCallHelper.isSecureDefault(getContext()) && !PushCallHelper
                .isCheckCertEnabled(getContext())) {
            return new NonValidationHttpClientFactory(additionalCiphersuites)
                    .create();
        }
        return new DefaultSocketFactoryProvider(additionalCiphersuites).create();
    }

    private String getContentType() {
        return "application/json; charset=UTF-8";
    }

    private void logEntity(HttpEntity entity) {
        // The request body is a StringEntity, which can be read again, so logging it here leaves
        // it available to send. Parse and IO failures only print a stack trace, so logging never
        // stops the request.
        String charSet = EntityUtils.getContentCharSet(entity);

        try {
            String content = EntityUtils.toString(entity, charSet);
            Logger.debug(logTag, "---------- content ----------");
            Logger.debug(logTag, content);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void logHeaders(Header[] headers) {
        for (Header header : headers) {
            Logger.debug(logTag, header.getName() + ":" + header.getValue());
        }
    }

    private void logRequest(HttpRequestBase httpRequest) {
        Logger.debug(logTag, httpRequest.getRequestLine().toString());
        logHeaders(httpRequest.getAllHeaders());
        // This cast holds because createRequest always returns an HttpPost.
        logEntity(((HttpPost) httpRequest).getEntity());
    }

    /**
     * Executes the prepared request and returns the parsed response, with the HTTP code stamped on
     * it. IllegalArgumentException becomes INVALID_ARGUMENT, IllegalStateException becomes
     * PROTOCOL_ERROR, and HttpException2 is rethrown unchanged.
     */
    public Label send() throws HttpException2 {
        HttpRequestBase request = this.prepareRequest();
        logRequest(request);

        HttpResponse response;
        try {
            response = this.execute(request);
        } catch (IllegalArgumentException e) {
            Logger.warn(logTag, "BasicResponseContent : send -> IllegalArgumentException.");
            e.printStackTrace();
            throw new HttpException2(ResultCode.INVALID_ARGUMENT,
                    "Invalid SipServer Name (IllegalArgumentException).");
        } catch (IllegalStateException e) {
            Logger.warn(logTag, "BasicResponseContent : send -> IllegalStateException.");
            e.printStackTrace();
            throw new HttpException2(ResultCode.PROTOCOL_ERROR, "IllegalStateException", e);
        } catch (HttpException2 e) {
            Logger.warn(logTag, "BasicResponseContent : send -> BasicHttpException.");
            e.printStackTrace();
            throw e;
        }

        // CRITICAL_ERROR is thrown without an HTTP code. Any other non-OK result carries the
        // status line's code; for example, a non-OK result with code 503 throws
        // HttpException2(status, 503).
        ResultCode status = this.checkResponse(response, true);
        if (ResultCode.CRITICAL_ERROR == status) {
            throw new HttpException2(status);
        } else {
            Logger.debug(logTag, response.getStatusLine().toString());
            int code = response.getStatusLine().getStatusCode();
            switch (status) {
                case OK:
                    logHeaders(response.getAllHeaders());
                    Header contentType = response.getLastHeader("Content-Type");
                    // A missing Content-Type only logs a warning; parsing still runs with a null
                    // content type.
                    if (contentType == null) {
                        Logger.warn(logTag, "Content-Type header is not found.");
                    }

                    HttpEntity entity = response.getEntity();

                    try {
                        PushCallResponse label = (PushCallResponse)
                                this.parseResponse(contentType != null ? contentType.getValue() : null, entity);
                        // The HTTP code is copied onto the label, or onto the exception if parsing
                        // fails, so callers can report it either way.
                        label.setStatusCode(code);
                        return label;
                    } catch (HttpException2 e) {
                        e.setStatusCode(code);
                        throw e;
                    }

                default:
                    throw new HttpException2(status, code);
            }
        }
    }

    /**
     * Callers send "register" and then "get" through the same client, so each call overwrites the
     * field before the body is built.
     */
    public Label sendMethod(String method) throws HttpException2 {
        this.method = method;
        return this.send();
    }

    /**
     * Gathers the body fields and returns the JSON text. If any of the nine values is null, it
     * throws HttpException2 with the parameter-lack message instead.
     */
    protected String buildJsonBody() throws HttpException2 {
        String pushid = PushCallHelper.getRegistrationIdForRequest(getContext(), this.onOff);
        String osid = PushCallHelper.getPlatformName(getContext());
        String aplid = PushCallHelper.getClientKey(getContext());
        String ifver = PushCallHelper.getSipId(getContext());
        String json = null;
        try {
            // org.json drops a key whose value is null, so a missing field is simply absent from
            // the JSON logged below.
            JSONObject json_obj = new JSONObject().put("method", this.method).put("pushid", pushid)
                    .put("osid", osid).put("aplid", aplid).put("sipinfo", this.sipInfo).put("uuid",
                            this.uuid).put("fqdn", this.fqdn).put("ifver", ifver)
                    .put("pushflag", this.onOff);
            // Extras are added only when a resolver is cached. pushflag goes into the bundle first
            // so that addCallExtras sees the current flag.
            if (pushSettings != null) {
                requestBundle.putString("pushflag", this.onOff);
                pushSettings.addCallExtras(getContext(), json_obj, requestBundle);
            }
            json = json_obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ResultCode errId;
        // This check runs after the JSON is built so that the warning can show what was gathered.
        if (this.method == null || pushid == null || osid == null || aplid == null || this
                .sipInfo == null || this.uuid == null || this.fqdn == null || ifver == null || this
                .onOff == null) {
            Logger.warn(logTag, "Abort. Parameter lacks: " + json);
            errId = ResultCode.OK;
            String errMsg = this.getContext().getString(ImsTypeHolder.StringIds.parameterLackMessage());
            throw new HttpException2(errId, errMsg);
        } else {
            return json;
        }
    }

    /**
     * Reads the whole body in the entity's charset and wraps it in a PushCallResponse. An unknown
     * length (-1, as with chunked replies), a read failure, or a body that is not a JSON object
     * all become APP_ERROR. An empty body of length 0 also fails as JSON.
     */
    protected Label parseResponse(String contentType, HttpEntity entity) throws HttpException2 {
        long contentLength = entity.getContentLength();
        Logger.debug(logTag, "Content-Length=[" + contentLength + "]");
        if (contentLength == -1L) {
            throw new HttpException2(ResultCode.APP_ERROR);
        } else {
            String contentCharSet = EntityUtils
                    .getContentCharSet(entity);
            String content = null;

            try {
                content = EntityUtils.toString(entity,
                        contentCharSet);
            } catch (ParseException e) {
                Logger.warnException(logTag, "Failed on handleResponseContent", e);
                throw new HttpException2(ResultCode.APP_ERROR);
            } catch (IOException e) {
                Logger.warnException(logTag, "Failed on handleResponseContent", e);
                throw new HttpException2(ResultCode.APP_ERROR);
            }

            Logger.debug(logTag, "---------- content ----------");
            Logger.debug(logTag, content);

            try {
                return new PushCallResponse(contentType, content);
            } catch (JSONException e) {
                throw new HttpException2(ResultCode.APP_ERROR);
            }
        }
    }

    /**
     * An inner class, so each instance belongs to a client. The constructor throws JSONException
     * unless the body is a JSON object, so jsonBody is never null once an instance exists.
     */
    public class PushCallResponse extends Label {
        private JSONObject jsonBody;
        private String body;
        private int statusCode;

        public PushCallResponse(String contentType, String body) throws JSONException {
            super(contentType);
            this.body = body;
            this.jsonBody = new JSONObject(body);
        }

        /**
         * org.json's get throws JSONException for a missing name rather than returning null.
         */
        public Object getJsonValue(String name) throws JSONException {
            return jsonBody != null ? jsonBody.get(name) : null;
        }

        /**
         * Returns the code set by send, or 0 until it is set.
         */
        public int getStatusCode2() {
            return this.statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public void release() {
        this.shutdownConnectionManager();
    }

    @Override
    protected void addNoCacheHeader(HttpRequestBase httpRequest) {
        httpRequest.addHeader("Cache-Control", "max-age=0");
        httpRequest.addHeader("User-Agent", PushCallHelper.getClientInfo(getContext()));
    }

    @Override
    protected HttpRequestBase createRequest() {
        return new HttpPost(this.buildUri());
    }

    @Override
    protected Integer getTimeoutSeconds() {
        return PushCallHelper.getRequestTimeout(this.getContext());
    }

    @Override
    protected String getPath() {
        // No path is used: buildUri appends only the getHost string after the scheme.
        return null;
    }

    @Override
    @SneakyThrows
    protected URI buildUri() {
        String urlstr = this.getScheme() + "://" + this.getHost();
        URI uri = null;

        try {
            uri = new URI(urlstr);
        } catch (URISyntaxException e) {
            throw new HttpException2(ResultCode.PROTOCOL_ERROR,
                    "Failed to parse URI(" + urlstr + ")", e);
        }

        try {
            // The URL check rejects strings that URI accepts, such as an unknown protocol; the URL
            // object is discarded. @SneakyThrows lets the checked HttpException2 leave this
            // override.
            new URL(urlstr);
            return uri;
        } catch (MalformedURLException e) {
            throw new HttpException2(ResultCode.PROTOCOL_ERROR,
                    "Failed to parse URI(" + urlstr + ")", e);
        }
    }

    @Override
    protected String getHost() {
        return PushCallHelper.getPushServerUrl(this.getContext());
    }

    @Override
    protected Integer getPort() {
        // buildUri never adds a port, so this value is not used to build the address.
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return PushCallHelper.isSecureDefault(this.getContext());
    }

    @Override
    @SneakyThrows
    protected void configureRequest(HttpRequestBase httpRequest) {
        // @SneakyThrows lets the parameter-lack HttpException2 from buildJsonBody escape this
        // override.
        String json = this.buildJsonBody();

        StringEntity entity = null;
        try {
            // The body is encoded as UTF-8 to match the charset declared by getContentType.
            entity = new StringEntity(json, "UTF-8");
            entity.setContentType(this.getContentType());
        } catch (UnsupportedCharsetException e) {
            throw new HttpException2(ResultCode.CRITICAL_ERROR,
                    "Failed to set form parameters to body.");
        }

        ((HttpPost) httpRequest).setEntity(entity);
    }
}
