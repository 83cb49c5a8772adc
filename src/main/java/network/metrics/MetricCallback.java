/*
 * Pairs a Callback with a network metric builder made from the request, plus the timer and
 * duration limit it is given; the constructor only stores these and defines no other behaviour.
 */
package network.metrics;

import com.google.firebase.perf.util.Timer;

import traffic.NetworkMetricBuilder;

import http.Callback;

import net.Request;

public class MetricCallback implements Callback {
    private final Callback callback;
    private final NetworkMetricBuilder metric;
    private final long durationLimit;
    private final Timer timer;

    public MetricCallback(Callback callback, Request request, Timer timer, long durationLimit) {
        this.callback = callback;
        this.metric = NetworkMetricBuilder.forRequest(request);
        this.durationLimit = durationLimit;
        this.timer = timer;
    }

}
