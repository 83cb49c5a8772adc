package app.call.dialog;

/**
 * Base of the call log list holders (com.altaria.android.ims.call.client.CallLogAdapter).
 */
public abstract class CallLogBase {
}
