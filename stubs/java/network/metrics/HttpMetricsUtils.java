// Stand-in for Firebase Performance's NetworkRequestMetricBuilderUtil as the vendored network
// metrics name it (firebase-perf is not served): response length and type for a metric, and the
// close of a metric on a client error.
package network.metrics;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

import traffic.NetworkMetricBuilder;

public final class HttpMetricsUtils {
    private HttpMetricsUtils() {
    }

    /** A request that failed on the client side ends its metric here. */
    public static void logError(NetworkMetricBuilder metric) {
        // This only finishes the metric; Firebase Performance's logError also sets a client error
        // reason when no response code was recorded, then builds the metric.
        metric.finish();
    }

    /** The Content-Length header as a number, or null when it is missing or not a number. */
    public static Long getContentLength(HttpMessage message) {
        Header header = message.getFirstHeader("content-length");
        try {
            return header == null ? null : Long.parseLong(header.getValue().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The media type of the Content-Type header, without parameters, or null when missing. */
    public static String getContentType(HttpMessage message) {
        Header header = message.getFirstHeader("content-type");
        if (header == null) {
            return null;
        }
        String value = header.getValue();
        int semicolon = value.indexOf(';');
        return (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
    }
}
