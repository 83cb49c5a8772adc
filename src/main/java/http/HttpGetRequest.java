/*
 * Performs one blocking HTTPS GET and returns the status code and body text. The constructor fixes
 * the URL and query parameters, addHeader collects headers, and execute builds the final URL,
 * opens the connection, applies the headers and reads the body. Headers are applied only inside
 * execute, so they must be added before it runs.
 */
package http;

import log.Logger;

import com.google.android.gms.common.internal.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest{

    /**
     * Must be non-null: buildQuery iterates it without a null check.
     */
    private final Map<String, String> params;

    private final String url;

    private final Map<String, String> headers;

    public HttpGetRequest(String url, Map<String, String> params){
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Keys are appended raw and only values are URL-encoded as UTF-8; a null value yields an empty
     * one. For example, a=x y and b=null give a=x+y&b=, in the map's iteration order, and an empty
     * map gives an empty string.
     */
    private String buildQuery(Map<String, String> postData) throws UnsupportedEncodingException {
        StringBuilder postDataBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = postData.entrySet().iterator();
        if (!iterator.hasNext()){
            return "";
        }
        Map.Entry<String , String> entry = iterator.next();
        postDataBuilder.append(entry.getKey());
        postDataBuilder.append("=");
        postDataBuilder.append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");
        while (iterator.hasNext()){
            entry = iterator.next();
            postDataBuilder.append("&");
            postDataBuilder.append(entry.getKey());
            postDataBuilder.append("=");
            postDataBuilder.append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");
        }
        return postDataBuilder.toString();
    }

    private String appendQuery(String baseUrl, Map<String, String> querySource) throws UnsupportedEncodingException {
        String queryString = buildQuery(querySource);
        if (queryString.isEmpty()){
            return baseUrl;
        }
        // Handles a base URL that already has a query: /p?x=1 becomes /p?x=1&a=1, /p?x=1& becomes
        // /p?x=1&a=1 with no doubled separator, and /p becomes /p?a=1.
        if (baseUrl.contains("?")){
            return baseUrl + (!baseUrl.endsWith("&") ? "&" + queryString : queryString);
        } else {
            return baseUrl + "?" + queryString;
        }
    }

    private String readStream(InputStream inputStream) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder builder = new StringBuilder();
        int length;
        // Reads in 8192-character chunks until end of stream, decoding UTF-8, so the whole body is
        // held in memory.
        while ((length = reader.read(buffer)) != -1){
            builder.append(buffer, 0, length);
        }
        return builder.toString();
    }

    public HttpResponse2 execute() throws IOException {
        InputStream response = null;
        HttpsURLConnection urlConnection = null;
        // Throws if called on the main thread, so execute must run on a background thread.
        Preconditions.checkNotMainThread();
        try {
            String url = appendQuery(this.url, this.params);
            Logger.getInstance().info("GET Request URL: " + url);
            URL obj = new URL(url);
            // The cast assumes an https URL; a plain http URL makes openConnection return a type
            // that fails this cast.
            urlConnection = (HttpsURLConnection) obj.openConnection();
            // Read and connect timeouts are both 10000 milliseconds, so a stalled server fails
            // with an IOException instead of blocking forever.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            for (Map.Entry<String, String> header : this.headers.entrySet()){
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            String body;
            // For error status codes HttpURLConnection throws here instead of returning a stream,
            // so execute propagates an IOException rather than returning such a response.
            response = urlConnection.getInputStream();

            if(null != response) {
                body = readStream(response);
            } else {
                body = null;
            }
            return new HttpResponse2(responseCode, body);
        } finally {
            // The finally block closes the stream and disconnects on both success and failure.
            if (response != null){
                response.close();
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }

    public HttpGetRequest addHeader(String key, String value){
        // A repeated key replaces the earlier value; returning this allows chained calls.
        this.headers.put(key, value);
        return this;
    }
}
