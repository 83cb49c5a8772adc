package api.request;

import java.util.Map;

/**
 * Callback for OSS http request sending processing.
 *
 */
public interface RequestCallback {
	/**
	 * Success.
	 * @param response
	 */
	void onSuccess(Map<String, Object> response);

	/**
	 * Failure.
	 * @param error
	 */
	void onFailure(OssHttpException error);
}
