/*
 * Abstract base for sending one HTTP request through an Apache HttpClient, where subclasses supply
 * the request object, host, port, path, scheme choice, timeout and extra setup. prepareRequest
 * builds and configures the request, buildUri assembles its address, and execute sends it and
 * records start and end times only when a response comes back. checkResponse then turns the
 * response into a ResultCode, and send failures become an HttpException2 carrying one of those
 * codes. The client, cookie policy and header map come from the constructor and are shared by all
 * these steps.
 */
package app.http;

import android.content.Context;
import android.os.Build;

import app.agc.SettingsUtil;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParamBean;
import org.apache.http.params.HttpParams;

import util.Logger;

public abstract class BaseHttpClient {
    private static final String TAG = "BasicHttpClient";
    /**
     * Byte limit handed to SettingsUtil.truncateToUtf8Bytes for the device model, OS name and OS
     * version fields.
     */
    private static int MAX_FIELD_LENGTH = 128;
    protected static final String DEVICE_MODEL = Build.MODEL;
    protected static final String OS_VERSION = Build.VERSION.RELEASE;
    /**
     * Set together with startTime only after a request returns without an exception; both stay
     * null before the first such send.
     */
    private Calendar endTime;
    private HashMap<String, String> headers;
    private HttpClient httpClient;
    /**
     * Holds whatever request prepareRequest built most recently.
     */
    private HttpRequestBase lastRequest;
    private Calendar startTime;
    private Context context;
    private boolean cancelled = false;
    private String cookiePolicy;

    /**
     * Each constant carries an int from 0 to 10 in declaration order, which getCode returns.
     */
    public enum ResultCode {
        OK(0),
        ERROR_RESP(1),
        NO_RESP(2),
        NO_HEADER(3),
        NO_COOKIE(4),
        NO_BODY(5),
        PROTOCOL_ERROR(6),
        IO_ERROR(7),
        APP_ERROR(8),
        CRITICAL_ERROR(9),
        INVALID_ARGUMENT(10);
        
        private int code;

        private ResultCode(int i) {
            this.code = i;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * All four values are stored as given; the header map is kept by reference, so later changes
     * by the caller show through getHeaders.
     */
    protected BaseHttpClient(Context context, HttpClient httpClient, String cookiePolicy, HashMap<String, String> headers) {
        this.context = context;
        this.httpClient = httpClient;
        this.cookiePolicy = cookiePolicy;
        this.headers = headers;
    }

    protected abstract HttpRequestBase createRequest();

    protected void disableExpectContinue(HttpParams params) {
        // With this turned off, requests with a body go out without first waiting for a
        // 100-continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);
    }

    protected void shutdownConnectionManager() {
        ClientConnectionManager manager;
        HttpClient client = this.httpClient;
        // Shuts down only when both the client and its connection manager exist; otherwise it does
        // nothing.
        if (client != null && (manager = client.getConnectionManager()) != null) {
            manager.shutdown();
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The unchecked cast is erased at runtime, so the original throwable passes through
        // unchanged; the return type only lets callers write "throw rethrow(e)" so the compiler
        // sees the method end there.
        throw (T) e;
    }

    /**
     * Checks run in order: a missing response or status line gives CRITICAL_ERROR, a non-success
     * code gives ERROR_RESP, and a missing entity matters only when haveBody is true. For example,
     * status 204 gives ERROR_RESP, while 200 with haveBody true and no entity gives NO_BODY.
     */
    protected ResultCode checkResponse(HttpResponse resp, boolean haveBody) {
        if (resp == null) {
            return ResultCode.CRITICAL_ERROR;
        }
        StatusLine line = resp.getStatusLine();
        if (line == null) {
            return ResultCode.CRITICAL_ERROR;
        }
        if (!isSuccessStatus(line.getStatusCode())) {
            return ResultCode.ERROR_RESP;
        }
        if (!haveBody || resp.getEntity() != null) {
            return ResultCode.OK;
        }
        return ResultCode.NO_BODY;
    }

    protected void addNoCacheHeader(HttpRequestBase httpRequest) {
        httpRequest.addHeader("Cache-Control", "no-cache");
    }

    protected void clearCookies() {
        ((AbstractHttpClient) getHttpClient()).getCookieStore().clear();
        Logger.info(TAG, "Delete http cookie.");
    }

    /**
     * Final so the order stays fixed: timeouts, expect-continue, cookie policy and the no-cache
     * header are set first, and configureRequest runs last so a subclass can change any of them.
     * getTimeoutSeconds must not return null, or the unboxing in applyTimeouts throws.
     */
    protected final HttpRequestBase prepareRequest() {
        HttpRequestBase request = createRequest();
        HttpParams params = request.getParams();
        applyTimeouts(params);
        disableExpectContinue(params);
        applyCookiePolicy(params);
        addNoCacheHeader(request);
        configureRequest(request);
        this.lastRequest = request;
        return request;
    }

    protected String getDeviceModel() {
        String model = DEVICE_MODEL;
        // A null or empty model is reported as "unknown" so the field is never blank.
        if (model == null || model.length() == 0) {
            model = "unknown";
        }
        return SettingsUtil.truncateToUtf8Bytes(model, MAX_FIELD_LENGTH);
    }

    protected String getOsName() {
        return SettingsUtil.truncateToUtf8Bytes("AndroidOS", MAX_FIELD_LENGTH);
    }

    protected String getOsVersion() {
        String version = OS_VERSION;
        if (version == null || version.length() == 0) {
            version = "unknown";
        }
        return SettingsUtil.truncateToUtf8Bytes(version, MAX_FIELD_LENGTH);
    }

    protected Context getContext() {
        return this.context;
    }

    protected HttpClient getHttpClient() {
        return this.httpClient;
    }

    protected abstract Integer getTimeoutSeconds();

    protected HashMap<String, String> getHeaders() {
        return this.headers;
    }

    protected abstract String getPath();

    protected String getScheme() {
        boolean secure = isSecure();
        if (secure) {
            return "https";
        }
        return "http";
    }

    protected URI buildUri() {
        try {
            try {
                // getPort must not return null, since it is unboxed here.
                int port = getPort().intValue();
                // Leave out the default HTTPS port.
                if (isSecure() && port == 443) {
                    port = 0;
                }
                return URIUtils.createURI(getScheme(), getHost(), port, getPath(), null, null);
            } catch (URISyntaxException e) {
                // The outer catch passes this checked exception on through rethrow, so it reaches
                // callers even though buildUri declares no exceptions.
                throw new HttpException2(ResultCode.CRITICAL_ERROR, "Failed to create URI.", e);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public Calendar getStartTime() {
        return this.startTime;
    }

    public Calendar getEndTime() {
        return this.endTime;
    }

    protected abstract String getHost();

    protected abstract Integer getPort();

    protected boolean isCancelled() {
        return this.cancelled;
    }

    protected abstract boolean isSecure();

    /**
     * Only 200 counts as success unless a subclass widens it, which is why checkResponse treats
     * 201 or 204 as ERROR_RESP.
     */
    protected boolean isSuccessStatus(int code) {
        return code == 200;
    }

    /**
     * Returns null without sending when isCancelled reports true. The start time is read before
     * sending, but both times are stored only after a response arrives, so a failed send leaves
     * the previous times in place.
     */
    protected HttpResponse execute(HttpRequestBase request) throws HttpException2 {
        try {
            HttpResponse resp;
            if (request != null) {
                Logger.info(TAG, "send. method=[" + request.getMethod() + "],uri=[" + request.getURI() + "]");
            }
            try {
                Calendar start = Calendar.getInstance();
                if (isCancelled()) {
                    Logger.warn(TAG, "send: Request is cancelled.");
                    return null;
                }
                resp = FirebasePerfHttpClient.execute(getHttpClient(), request);
                Calendar end = Calendar.getInstance();
                this.startTime = start;
                this.endTime = end;
                return resp;
            } catch (ClientProtocolException e) {
                throw new HttpException2(ResultCode.PROTOCOL_ERROR, e);
            } catch (IOException e) {
                throw new HttpException2(ResultCode.IO_ERROR, e);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    protected void applyCookiePolicy(HttpParams params) {
        String policy = this.cookiePolicy;
        // A null policy leaves the client's default cookie policy in force.
        if (policy != null) {
            HttpClientParams.setCookiePolicy(params, policy);
        }
    }

    protected abstract void configureRequest(HttpRequestBase httpRequestBase);

    protected void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    protected void applyTimeouts(HttpParams params) {
        HttpConnectionParamBean connectionParams = new HttpConnectionParamBean(params);
        // The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000 and
        // is used for both the connection timeout and the read timeout. The product is int
        // arithmetic, so it is exact only up to 2147483 seconds.
        int timeout = getTimeoutSeconds().intValue() * 1000;
        connectionParams.setConnectionTimeout(timeout);
        connectionParams.setSoTimeout(timeout);
    }
}
