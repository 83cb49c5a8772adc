// Stand-in for Firebase Performance's NetworkRequestMetricBuilder as the vendored network metrics
// name it (traffic.NetworkMetricBuilder); firebase-perf is not served. It keeps the values of one
// request's metric in memory; finish() only marks it done, nothing is sent.
package traffic;

import net.Request;

public class NetworkMetricBuilder {
    private long timeToFirstByte = -1;
    private long timeToRequestEnd = -1;
    private long timeToResponseCompleted = -1;
    private long bytesSent = -1;
    private long bytesReceived = -1;
    private int responseCode;
    private String contentType;
    private boolean finished;

    public static NetworkMetricBuilder forRequest(Request request) {
        return new NetworkMetricBuilder();
    }

    public long getTimeToFirstByte() {
        return timeToFirstByte;
    }

    public NetworkMetricBuilder setTimeToFirstByte(long micros) {
        timeToFirstByte = micros;
        return this;
    }

    public NetworkMetricBuilder setTimeToRequestEnd(long micros) {
        timeToRequestEnd = micros;
        return this;
    }

    public NetworkMetricBuilder setTimeToResponseCompleted(long micros) {
        timeToResponseCompleted = micros;
        return this;
    }

    public NetworkMetricBuilder setBytesSent(long bytes) {
        bytesSent = bytes;
        return this;
    }

    public NetworkMetricBuilder setBytesReceived(long bytes) {
        bytesReceived = bytes;
        return this;
    }

    public NetworkMetricBuilder setResponseCode(int code) {
        responseCode = code;
        return this;
    }

    public NetworkMetricBuilder setContentType(String type) {
        contentType = type;
        return this;
    }

    public void finish() {
        finished = true;
    }
}
