package network.metrics;

import com.google.firebase.perf.util.Timer;

import traffic.NetworkMetricBuilder;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Records the response into the metric and finishes it, then hands the response to the wrapped
 * handler.
 */
public class MetricResponseHandler<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> delegate;
    private final Timer timer;
    private final NetworkMetricBuilder metric;

    /**
     * Creates an instance of {@link MetricResponseHandler} with the corresponding {@link
     * ResponseHandler} delegate and the associated metric object.
     *
     * @param delegate The {@link ResponseHandler} that this MetricResponseHandler would wrap and
     *                 delegate to.
     * @param timer Timer used to take the time stamps.
     * @param metric The associated metric object.
     */
    public MetricResponseHandler(
            ResponseHandler<? extends T> delegate, Timer timer, NetworkMetricBuilder metric) {
        this.delegate = delegate;
        this.timer = timer;
        this.metric = metric;
    }

    /**
     * Called when there is server response to be handled. This method will delegate to the handler
     * object passed in when MetricResponseHandler is constructed. The metrics associated with the
     * response will also be recorded.
     *
     * @param response The complete server response.
     * @return The return value from the delegate response handler.
     */
    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        // Stamped when the response arrives and before the delegate runs, so time spent in the
        // delegate is not counted.
        metric.setTimeToResponseCompleted(timer.d());
        metric.setResponseCode(response.getStatusLine().getStatusCode());

        Long responseContentLength = HttpMetricsUtils.getContentLength(response);
        // Null when no length is found; bytes received then keeps its earlier value.
        if (responseContentLength != null) {
            metric.setBytesReceived(responseContentLength);
        }
        String responseContentMime = HttpMetricsUtils.getContentType(response);
        if (responseContentMime != null) {
            metric.setContentType(responseContentMime);
        }
        // Finished before delegating, so an exception from the delegate comes after the metric is
        // already finished.
        metric.finish();

        return delegate.handleResponse(response);
    }
}
