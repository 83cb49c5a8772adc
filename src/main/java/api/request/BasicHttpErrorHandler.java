package api.request;

import android.content.Context;

import com.garrebex.voip.android.sdk050voip.R;

import app.http.BaseHttpClient;
import app.http.BaseHttpClient.ResultCode;
import app.screen.OssSettings.CommandCode;

import util.Logger;

/**
 * Default HTTP Error Handler
 * 
 * @description
 * Base class to handle HTTP errors of API requests.<br>
 * 
 * How to use:<br>
 * 1. Create a handler with the default CommandCode and retryable flag.<br>
 * 2. Use handleRequestError() when a http request failed.<br>
 * 3. Implement abstract methods in derived class.<br>
 */
public abstract class BasicHttpErrorHandler {

	// application's context
    private Context context;

    // default CommandCode
	private CommandCode config;

	// retryable flag for http request failure.
	private boolean retryable;

	// error message to show to the user.
	private String message;

	/**
	 * Constructor
	 * 
	 * @param ctx         Application context.
	 * @param ifConfig    Default CommandCode.
	 * @param ifRetryable Default retryable flag.
	 */
	protected BasicHttpErrorHandler(Context ctx, CommandCode ifConfig, boolean ifRetryable) {
		this.context = ctx;
		this.config = ifConfig;
		this.retryable = ifRetryable;
	}

    /**
     * Get application context.
     * 
     * @return application context.
     */
	protected Context getContext() {
		return this.context;
	}

	/**
     * Get error message to show to the user.
     * 
     * @return Error message to show to the user.
     */
	protected String getMessage() {
		return this.message;
	}

	/**
     * Get default CommandCode.
     * 
     * @return default CommandCode.
     */	
	protected CommandCode getConfig() {
		return this.config;
	}

	/**
     * Is the HTTP request has retry flag?
     * 
     * @return true if the HTTP request can be retry, or false.
     */
	protected boolean isRetryable() {
		return this.retryable;
	}


	// ----------------------------------------------------------------------
	//  Error Handler Methods
	// ----------------------------------------------------------------------

    /**
     * Set error message to show to the user.
     * 
     * @param resourceId Resource ID of the message.
     */
	private void setErrorResource(int resourceId) {
		setMessage(getContext().getString(resourceId));
	}

    /**
     * Set error message to show to the user.
     * 
     * @param msg Message string.
     */
	private void setMessage(String msg) {
		this.message = msg;
	}

	/**
	 * The method to show error message to the user.
	 */
	protected abstract void onError();


	// ----------------------------------------------------------------------
	//  Error Handler Methods.
	// ----------------------------------------------------------------------

    /**
     * Handle status code error.
     * 
     * @param statusCode Status code of HTTP response.
     * @param config API config for the defined message.
     * 
     * @return true if handler show/log message.
     */
	protected boolean handleStatusCode(int statusCode, CommandCode config) {
		// This method always returns true. Every status code gets a message before onError reads
		// it.
		boolean ret = true;

		// set callback message
		String message = null;
		// Ranges are half-open: 404 uses the 4xx text and 503 uses the 5xx text. Anything below
		// 400 or at 600 and above, including -1, uses the other text. The code is passed to
		// String.format as the only argument.
		if (400 <= statusCode && statusCode < 500) {
			message = String.format(getContext().getString(R.string.oss_app_err_sc_4xx),
					                statusCode);
		} else if (500 <= statusCode && statusCode < 600) {
			message = String.format(getContext().getString(R.string.oss_app_err_sc_5xx),
	                                statusCode);
		} else {
			message = String.format(getContext().getString(R.string.oss_app_err_sc_other),
	                                statusCode);
		}

		setMessage(message);

		// call callback
		onError();

		return ret;
	}

    /**
     * Handle error of HTTP request with the default config and retryable flag.
     * 
     * @param ex HTTP exception of the failed request.
     * 
     * @return true if handler show/log message.
     */
	public boolean handleRequestError(OssHttpException ex) {
		return handleRequestFailure(ex,
				                    getConfig(),
				                    isRetryable());
	}

    /**
     * Handle error of HTTP request.
     * 
     * @param ex HTTP exception of the failed request.
     * @param config API config for the defined message.
     * @param retryable Is the error retry-able?
     * 
     * @return true if handler show/log message.
     */
	protected boolean handleRequestFailure(OssHttpException ex,
                                           CommandCode config,
                                           boolean retryable) {

        // The reason is read before the cause checks below, because some of those branches rewrite
        // it to NO_RESP on the same exception.
        BaseHttpClient.ResultCode reason = ex.getReason();
		Logger.info("BasicOssHttpErrorHandler",
		         "doHttpRequestFailed. HttpError=[" + reason + "]");

		// HTTP Result error
		if (handleHttpError(reason, ex.getStatusCode(), config)) {
			// handleHttpError returns false only for NO_RESP, PROTOCOL_ERROR and IO_ERROR. Every
			// other reason has already set a message and called onError, so the cause is not
			// examined.
			return true;
		}

		// HTTP Exception error
		Throwable cause = ex.getCause();
		// An exception without a cause cannot be classified further, so it gets the generic 9800
		// message and counts as handled.
		if (null == cause) {
			// Unknown error
			setErrorResource(R.string.oss_app_err_other_9800);
			onError();  // call callback
			return true;
		}

		// SSL exception
		if (cause instanceof javax.net.ssl.SSLException) {

			// SSLException is a subclass of IOException, so the SSL check has to stay ahead of the
			// IOException branch. Otherwise TLS failures would be reported as connection errors.
			// Every SSL subtype currently maps to the same 9850 message.
			if (cause instanceof javax.net.ssl.SSLHandshakeException) {
				// SSL handshake failed
				setErrorResource(R.string.oss_app_err_tls_9850);
				onError();
				return true;

			} else if (cause instanceof javax.net.ssl.SSLKeyException) {
				// invalid private key
				setErrorResource(R.string.oss_app_err_tls_9850);
				onError();
				return true;

			} else if (cause instanceof javax.net.ssl.SSLPeerUnverifiedException) {
				// invalid peer certificate
				setErrorResource(R.string.oss_app_err_tls_9850);
				onError();
				return true;

			} else if (cause instanceof javax.net.ssl.SSLProtocolException) {
				// SSL protocol error
				setErrorResource(R.string.oss_app_err_tls_9850);
				onError();
				return true;

			} else {
				// unknown ssl error
				setErrorResource(R.string.oss_app_err_tls_9850);
				onError();
				return true;
			}

		} else if (cause instanceof org.apache.http.HttpException) {
			// HTTP protocol error
			setErrorResource(R.string.oss_app_err_bad_data_9824);
			// org.apache.http.HttpException is not an IOException, so it can be tested in any
			// order relative to the IO branch.
			onError();
			return true;
		}

		// IO exception.
		if (cause instanceof org.apache.http.conn.ConnectTimeoutException) {
			// HTTP connection timeout
			ex.setReason(ResultCode.NO_RESP);
			// ConnectTimeoutException is an IOException subtype, so it must be tested before the
			// generic IOException branch. The reason is rewritten to NO_RESP so later readers of
			// the exception see a timeout.
			setErrorResource(R.string.oss_app_err_trans_to_9811);
			handleTimeout();
			// Timeout and connection branches return the retryable flag instead of true. With
			// retryable false the result is false even though the message was set and the callback
			// already ran.
			return retryable;

		} else if (cause instanceof java.io.IOException) {
			// generic IO exception.

			if (cause instanceof java.net.SocketException) {
				// Socket exception
				if (cause instanceof java.net.BindException) {
					// socket binding failed.
					setErrorResource(R.string.oss_app_err_conn_9814);
					// All SocketException subtypes share the 9814 message and go to
					// onConnectionError rather than onError.
					onConnectionError();
					return retryable;

				} else if (cause instanceof java.net.ConnectException) {
					// socket connection error
					setErrorResource(R.string.oss_app_err_conn_9814);
					onConnectionError();
					return retryable;

				} else if (cause instanceof java.net.NoRouteToHostException) {
					// there is no route to the destination host, so hosts are not connected.
					setErrorResource(R.string.oss_app_err_conn_9814);
					onConnectionError();
					return retryable;

				} else if (cause instanceof java.net.PortUnreachableException) {
					// no listen port at destination host.
					setErrorResource(R.string.oss_app_err_conn_9814);
					onConnectionError();
					return retryable;

				} else {
					// generic socket error.
					setErrorResource(R.string.oss_app_err_conn_9814);
					onConnectionError();
					return retryable;
				}

			} else if (cause instanceof java.net.SocketTimeoutException) {
				// socket timeout error.
				ex.setReason(ResultCode.NO_RESP);
				// SocketTimeoutException is not a SocketException, so it reaches this branch and
				// is treated like a connect timeout.
				setErrorResource(R.string.oss_app_err_trans_to_9811);
				handleTimeout();
				return retryable;

			} else if (cause instanceof java.net.UnknownHostException) {
				// DNS error
				setErrorResource(R.string.oss_app_err_dns_resolve_9813);
				onConnectionError();
				return retryable;

			} else if (cause instanceof org.apache.http.ConnectionClosedException) {
				// connection closed
				setErrorResource(R.string.oss_app_err_conn_9815);
				onConnectionError();
				return retryable;

			} else if (cause instanceof org.apache.http.NoHttpResponseException) {
				// no HTTP response, handled as a timeout.
				ex.setReason(ResultCode.NO_RESP);
				// NoHttpResponseException is treated like a timeout, so handleTimeout runs rather
				// than onConnectionError.
				setErrorResource(R.string.oss_app_err_trans_to_9811);
				handleTimeout();
				return retryable;

			} else {
				// generic IO error
				setErrorResource(R.string.oss_app_err_conn_9815);
				onConnectionError();
				return retryable;
			}

		} else {
			// no more branch
			setErrorResource(R.string.oss_app_err_other_9800);
			// A cause that is neither an SSL, HTTP protocol nor IO exception counts as handled
			// with the generic message, regardless of retryable.
			onError();
			return true;
		}
	}

    /**
     * Handle timeout exception.
     * 
     * By default a timeout is handled as a connection error.
     */
	protected void handleTimeout() {
		// Subclasses can override this to tell timeouts apart from other connection errors. The
		// message is already set when it is called.
		onConnectionError();
	}

    /**
     * Handle connection error.
     */
	protected abstract void onConnectionError();

    /**
     * Handle the error returned from http request.
     * 
     * @param reason HTTP error reason.
     * @param statusCode Status code of HTTP response.
     * @param config API config for the defined message.
     * 
     * @return true if handler show/log message.
     */
	public boolean handleHttpError(ResultCode reason,
                                   int statusCode,
	                               CommandCode config) {

		boolean ret = true;
		// A null reason throws NullPointerException here.
		switch(reason) {

		case NO_COOKIE:
			// Cookie is missing.
			setErrorResource(R.string.oss_app_err_cookie_9841);
			onError();
			break;

		case ERROR_RESP:
			// Server returned an error status code
			ret = handleStatusCode(statusCode, config);
			break;

		// These three cases fall through on purpose to share the 9824 message.
		case NO_HEADER:
			// Can't get headers at response, or a specific header was not found.
		case NO_BODY:
			// Can't get body data at response.
		case CRITICAL_ERROR:
			// Unrecoverable error.
			setErrorResource(R.string.oss_app_err_bad_data_9824);
			onError();
			break;

		// These cases set no message and call no callback. The false return sends
		// handleRequestFailure on to classify the exception cause.
		case NO_RESP:
			// no server response
		case PROTOCOL_ERROR:
			// HTTP protocol violation
		case IO_ERROR:
			// handled by the exception cause
			return false;

        default:
            // not recoverable error.
            setErrorResource(R.string.oss_app_err_other_9800);
            onError();
            break;
		}

		return ret;
	}

}
