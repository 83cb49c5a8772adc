/*
 * Checked exception that pairs a ResultCode reason with an optional HTTP status code, where -1
 * means no status was given. Constructors that take no status int set -1, and both fields can be
 * changed after construction through the setters.
 */
package app.http;

public class HttpException2 extends Exception {
    private int statusCode;
    private BaseHttpClient.ResultCode reason;

    public HttpException2(BaseHttpClient.ResultCode reason) {
        this.statusCode = -1;
        this.reason = reason;
    }

    public HttpException2(BaseHttpClient.ResultCode reason, int statusCode) {
        this.reason = reason;
        this.statusCode = statusCode;
    }

    public HttpException2(BaseHttpClient.ResultCode reason, String errMsg) {
        super(errMsg);
        this.statusCode = -1;
        this.reason = reason;
    }

    public HttpException2(BaseHttpClient.ResultCode reason, Throwable cause) {
        super(cause);
        this.statusCode = -1;
        this.reason = reason;
    }

    public HttpException2(BaseHttpClient.ResultCode reason, String errMsg, Throwable cause) {
        super(errMsg, cause);
        this.statusCode = -1;
        this.reason = reason;
    }

    public HttpException2(BaseHttpClient.ResultCode reason, int statusCode, String errMsg, Throwable cause) {
        super(errMsg, cause);
        this.reason = reason;
        this.statusCode = statusCode;
    }

    public BaseHttpClient.ResultCode getReason() {
        return this.reason;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setReason(BaseHttpClient.ResultCode reason) {
        this.reason = reason;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Leaves out the status when it is -1 and the message when it is null. For example, reason
     * IO_ERROR with message "x" and no cause gives
     * "BasicHttpException=[reason=[IO_ERROR],msg=[x],]". The constructors that take only a cause
     * pass it to Exception, which derives the message from the cause.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BasicHttpException=[");
        sb.append("reason=[" + getReason() + "],");
        if (getStatusCode() != -1) {
            sb.append("statusCode=[" + getStatusCode() + "],");
        }
        if (getMessage() != null) {
            sb.append("msg=[" + getMessage() + "],");
        }
        if (getCause() != null) {
            sb.append("cause=[" + getCause().getStackTrace() + "]");
        }
        sb.append("]");
        return sb.toString();
    }
}
