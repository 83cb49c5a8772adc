package network.metrics;

import com.google.firebase.perf.util.Timer;

import traffic.NetworkMetricBuilder;

import java.io.IOException;
import java.io.InputStream;

/** Input stream for Network metrics. This class is not thread safe. */
public final class MetricInputStream extends InputStream {
    /**
     * Wraps a stream so reads, skips and close update the metric. Every IOException first stamps
     * the completion time and logs the metric, then is rethrown unchanged.
     */
    private final InputStream inputStream;
    private final NetworkMetricBuilder metric;
    private final Timer timer;

    /**
     * -1 means no first-byte time yet. The constructor copies the builder's value, and the first
     * read or skip stamps it only while it is still -1.
     */
    private long firstReadTime;
    /**
     * Stays -1 until end of stream or close. The -1 guard lets the end-of-stream branch call
     * finish() only once.
     */
    private long readEndTime = -1;
    /**
     * -1 means no count yet, and close() sends a count only once this has moved off -1.
     */
    private long bytesRead = -1;

    /**
     * Creates an instance of MetricInputStream with the corresponding http stream object and the
     * associated metric object.
     *
     * @param inputStream The inner stream implementation.
     * @param metric The associated metric object.
     * @param timer Timer used to take the time stamps.
     */
    public MetricInputStream(InputStream inputStream, NetworkMetricBuilder metric, Timer timer) {
        this.timer = timer;
        this.inputStream = inputStream;
        this.metric = metric;
        firstReadTime = metric.getTimeToFirstByte();
    }

    /** Reads the next byte of data from the input stream. See {@link InputStream#read()} */
    @Override
    public int read() throws IOException {
        try {
            int data = inputStream.read();
            // Taken after the inner read returns, so the time includes any blocking in that read.
            long time = timer.d();
            if (firstReadTime == -1) {
                firstReadTime = time;
            }
            if (data == -1 && readEndTime == -1) {
                readEndTime = time;
                metric.setTimeToResponseCompleted(time);
                metric.finish();
            } else {
                bytesRead = (bytesRead == -1 ? 0 : bytesRead) + 1;
                metric.setBytesReceived(bytesRead);
            }
            return data;
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Reads up to length bytes of data from the input stream. See {@link InputStream#read(byte[],
     * int, int)}
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int bytesReadSuccessfully = inputStream.read(buffer, offset, length);
            long time = timer.d();
            if (firstReadTime == -1) {
                firstReadTime = time;
            }
            if (bytesReadSuccessfully == -1 && readEndTime == -1) {
                readEndTime = time;
                metric.setTimeToResponseCompleted(time);
                metric.finish();
            } else {
                bytesRead = (bytesRead == -1 ? 0 : bytesRead) + bytesReadSuccessfully;
                metric.setBytesReceived(bytesRead);
            }
            return bytesReadSuccessfully;
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /** Reads some bytes from the input stream See {@link InputStream#read(byte[])} */
    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            int bytesReadSuccessfully = inputStream.read(buffer);
            long time = timer.d();
            if (firstReadTime == -1) {
                firstReadTime = time;
            }
            if (bytesReadSuccessfully == -1 && readEndTime == -1) {
                readEndTime = time;
                metric.setTimeToResponseCompleted(time);
                metric.finish();
            } else {
                bytesRead = (bytesRead == -1 ? 0 : bytesRead) + bytesReadSuccessfully;
                metric.setBytesReceived(bytesRead);
            }
            return bytesReadSuccessfully;
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Returns the number of bytes that are available before this stream will block See {@link
     * InputStream#available()}
     */
    @Override
    public int available() throws IOException {
        try {
            return inputStream.available();
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Closes this stream and releases any system resources associated with it. See {@link
     * InputStream#close()}
     */
    @Override
    public void close() throws IOException {
        // Taken before closing the inner stream, so a stream never read to its end records the
        // close time as its completion.
        long time = timer.d();
        if (readEndTime == -1) {
            readEndTime = time;
        }
        try {
            inputStream.close();
            if (bytesRead != -1) {
                metric.setBytesReceived(bytesRead);
            }
            if (firstReadTime != -1) {
                metric.setTimeToFirstByte(firstReadTime);
            }
            // Reports the end-of-stream time if one was taken, otherwise the close time from
            // above.
            metric.setTimeToResponseCompleted(readEndTime);
            metric.finish();
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /**
     * Sets a mark position in this stream. See {@link InputStream#mark(int)}
     */
    @Override
    public void mark(int readLimit) {
        // mark and markSupported pass straight through, record nothing and cannot throw
        // IOException.
        inputStream.mark(readLimit);
    }

    /** Returns a boolean indicating whether this stream type supports the mark and reset methods. */
    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    /** Repositions this stream to the position at the time the mark method was last called. */
    @Override
    public void reset() throws IOException {
        try {
            inputStream.reset();
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }

    /** Skips over and discards n bytes of data from this input stream. */
    @Override
    public long skip(long byteCount) throws IOException {
        try {
            // Skipped bytes go into the same count as read bytes. Unlike the read methods, this
            // path never calls finish().
            long skipped = inputStream.skip(byteCount);
            long time = timer.d();
            if (firstReadTime == -1) {
                firstReadTime = time;
            }
            if (skipped == -1 && readEndTime == -1) {
                readEndTime = time;
                metric.setTimeToResponseCompleted(time);
            } else {
                bytesRead = (bytesRead == -1 ? 0 : bytesRead) + skipped;
                metric.setBytesReceived(bytesRead);
            }
            return skipped;
        } catch (IOException e) {
            metric.setTimeToResponseCompleted(timer.d());
            HttpMetricsUtils.logError(metric);
            throw e;
        }
    }
}
