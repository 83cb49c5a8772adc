/*
 * Declares the single callback the bridge fires when its held request is withdrawn.
 */
package bridge;

/**
 * Told when the pending incoming request held by the bridge is cancelled (CANCEL received).
 */
public interface BridgeListener {
    void onCancel();
}
