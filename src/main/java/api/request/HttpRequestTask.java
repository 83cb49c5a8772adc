package api.request;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.garrebex.voip.android.com050plus.setting.BasicOssActivity;

import api.message.AbstractFormClient;
import app.http.BaseHttpClient;
import app.http.HttpException2;
import util.CommonDialogFragment;
import util.ConcurrentUtils;
import util.Logger;
import xml.XmlResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Runs one request on a worker thread and delivers the result on the UI thread. When the progress
 * dialog is shown, the callback runs from the dialog's dismiss event, not directly.
 */
public class HttpRequestTask implements ConcurrentUtils.Action {

	private static final String TAG = "RequestTask";

	private AbstractFormClient request;
	private BasicOssActivity activity;
	private boolean showProgressDialog;
	private RequestCallback callback;
	private Future pendingTask;
	private OssHttpException failure;
	private Map<String, Object> responseData;
	private List<View> views;

	/**
	 * Constructor.(Controls show/hide of the ProgressDialog)
	 * @param activity
	 * @param callback
	 * @param views
	 */
	public HttpRequestTask(BasicOssActivity activity, RequestCallback callback, List<View> views) {
		this(activity, callback, true, views);
	}

	/**
	 * Constructor.
	 * @param activity
	 * @param callback
	 * @param flag
	 * @param views
	 */
	public HttpRequestTask(BasicOssActivity activity, RequestCallback callback, boolean flag, List<View> views) {
		this.activity = activity;
		this.callback = callback;
		this.showProgressDialog = flag;
		this.views = views;
	}

	/**
	 * Constructor.
	 * @param activity
	 * @param callback
	 * @param flag
	 */
	public HttpRequestTask(BasicOssActivity activity, RequestCallback callback, boolean flag) {
		this(activity, callback, flag, null);
	}

	/**
	 * Start the request task.
	 * @param requests
	 */
	public void start(AbstractFormClient... requests) {
		// Only the first request is sent, and the rest are ignored. An empty call throws
		// ArrayIndexOutOfBoundsException.
		this.request = requests[0];

		// Show ProgressDialog.
		showProgress();

		// Processing.
		pendingTask = ConcurrentUtils.submit(this);
	}

	/**
	 * Executed when the task finished after being cancelled.
	 */
	protected void onCancelled() {
		Logger.info(TAG, "onCancelled");
	}

	/**
	 * Execute Request as task.
	 */
	@Override
	public void perform() {
		try {
			XmlResult result = (XmlResult) request.execute();

			// Notify to UI-Thread.
			postResult(result.getMap());
		} catch (HttpException2 e) {
			// A non-null failure later makes notifyCallback choose onFailure over onSuccess.
			failure = new OssHttpException(e.getReason(), e.getStatusCode(), e.getMessage(), e.getCause());

			// Notify to UI-Thread.
			postResult(null);
		}
	}

	/**
	 * Cancel the request task.
	 */
	public void cancel() {
		// Cancel request.
		pendingTask.cancel(true);

		// Re-enable views.
		setViewsEnabled(views);

		// Disable DismissListener.
		activity.clearDismissListener();

		// ProgressDialogを閉じる.
		closeProgressDialog();

		// Initialize OSSHTTP-API session.
		activity.setOssSession(null);
	}

	/**
	 * Callback processing.
	 * @param result
	 */
	private void postResult(final Map<String, Object> result) {
		// If the activity is gone, nothing is posted, so neither callback method ever runs.
		if(activity == null || activity.isDestroyed()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a cancelled task skips the callback; a completed one reaches
				// onRequestCompleted.
				if (pendingTask != null) {
					if (pendingTask.isCancelled()) {
						// Cancel.
						onCancelled();
					} else {
						// onRequestCompleted.
						onRequestCompleted(result);
					}
				}
			}
		});
	}

	/**
	 * ProgressDialog exclusive listener.
	 */
	private class ProgressDismissListener implements DialogInterface.OnDismissListener {

		/**
		 * Closes the dialog and runs the callback.
		 */
		@Override
		public void onDismiss (DialogInterface dialog) {
			// With the dialog enabled, this is the only path that reaches notifyCallback, so the
			// callback waits until the dialog is actually dismissed.
			Logger.debug(TAG, "onDismiss");

			// Close dialog.
			CommonDialogFragment.dismissByActivity(getActivity(), 8);

			// Callback.
			notifyCallback();
		}
	}

	/**
	 * Execute SendRequestTask to Callback.
	 */
	protected void onRequestCompleted(final Map<String, Object> result) {

		// Re-enable views.
		setViewsEnabled(views);

		// Store the results first: closing the ProgressDialog may run its onDismiss (and so the
		// callback) at once.
		this.responseData = result;

		// Close ProgressDialog.
		closeProgressDialog();

		// Intrepret the results.
		if(showProgressDialog) {
			// Wait because the onDismiss in ProgressDialog are Callback queued.
			Logger.info(TAG, "Wait completed to dismiss ProgressDialog.....");
		} else {
			// Without a dialog there is no dismiss event, so the callback must be run here.
			notifyCallback();
		}
	}

	/**
	 * Display the ProgressDialog.
	 */
	protected void showProgress() {
		if (showProgressDialog) {
			activity.showProgressDialog(new ProgressDismissListener());

		}
	}

	/**
	 * Close the ProgressDialog.
	 */
	private void closeProgressDialog() {
		Logger.debug(TAG, "closeProgressDialog: isOpenProgressDialog=[" + showProgressDialog + "]");
		if (showProgressDialog) {
			try {
				CommonDialogFragment.dismissByActivity(activity, 8);
			} catch(IllegalArgumentException e) {
				// The activity is no longer running.
				Logger.warn(TAG, "Failed to dismissDialogCompat(). Activity is not running...");
			}
		}
	}

	/**
	 * Start callback processing.
	 */
	private void notifyCallback() {
		// The session is cleared in every outcome, including when the callback itself throws.
		try {
			OssHttpException failure = getFailure();
			if(failure == null) {
				// Success.
				getCallback().onSuccess(getResponseData());
			} else {
				Logger.warn(TAG, "Failed to send http request. ", failure);
				getCallback().onFailure(failure);
			}
		} catch (WindowManager.BadTokenException e) {
			// A window error means the activity is no longer showing, so it is only logged.
			Logger.warn(TAG, "Failed to Callback(onPostSend/onFailed). Activity is not running... Ignore.", e);
		} catch (Throwable e) {
			// Any other exception from the callback is reported as an application error rather
			// than propagated to the UI thread.
			getActivity().createOssApi().handleRequestError(new OssHttpException(BaseHttpClient.ResultCode.APP_ERROR, e));
			Logger.error(TAG, "Exception occurred. ", e);

		} finally {
			// Initialize OSSHTTP-API session.
			getActivity().setOssSession(null);
		}
	}

	/**
	 * Enable components.
	 * @param views
	 */
	private void setViewsEnabled(List<View> views) {
		if(views == null) {
			return;
		}
		for(View view : views) {
			view.setEnabled(true);
		}
	}

	private BasicOssActivity getActivity(){return activity;}
	private OssHttpException getFailure(){return failure;}
	private RequestCallback getCallback(){return callback;}
	private Map<String, Object> getResponseData(){return responseData;}
}
