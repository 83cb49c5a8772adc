package network.metrics;

import com.google.firebase.perf.util.Timer;

import traffic.NetworkMetricBuilder;

import java.io.IOException;
import java.io.OutputStream;

/** Output stream for Network metrics. This class is not thread safe. */
public final class MetricOutputStream extends OutputStream {
    /**
     * Counts bytes passed to the inner stream and reports them as bytes sent. An IOException
     * stamps the completion time and logs the metric before it is rethrown.
     */
    private final OutputStream outputStream;
    NetworkMetricBuilder metric;
    private final Timer timer;

    /**
     * -1 means nothing written yet, so close() reports a count only after at least one write.
     */
    long bytesWritten = -1;

    public MetricOutputStream(OutputStream outputStream, NetworkMetricBuilder metric, Timer timer) {
        this.outputStream = outputStream;
        this.metric = metric;
        this.timer = timer;
    }

    /**
     * Writes the byte to this stream. See {@link OutputStream#write(int)}
     *
     * @param oneByte The byte to be written into the output stream.
     */
    @Override
    public void write(int oneByte) throws IOException {
        try {
            outputStream.write(oneByte);
            // Counted only after the inner write returns, so a write that throws adds nothing.
            bytesWritten = bytesWritten + 1;
            metric.setBytesSent(bytesWritten);
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /** Writes bytes from the buffer to this stream. See {@link OutputStream#write(byte[])} */
    @Override
    public void write(byte[] buffer) throws IOException {
        try {
            outputStream.write(buffer);
            bytesWritten += buffer.length;
            metric.setBytesSent(bytesWritten);
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Writes length bytes from the buffer to this stream, starting at offset. See {@link
     * OutputStream#write(byte[], int, int)}
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            outputStream.write(buffer, offset, length);
            bytesWritten = bytesWritten + length;
            metric.setBytesSent(bytesWritten);
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Closes this stream and releases any system resources associated with it. See {@link
     * OutputStream#close()}
     */
    @Override
    public void close() throws IOException {
        if (bytesWritten != -1) {
            metric.setBytesSent(bytesWritten);
        }
        // Set before closing the inner stream, so the request end is recorded even when close
        // throws.
        metric.setTimeToRequestEnd(timer.d());
        try {
            outputStream.close();
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /** Indicates to the stream that all data has been written. See {@link OutputStream#flush()} */
    @Override
    public void flush() throws IOException {
        try {
            outputStream.flush();
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }
}
