/*
 * Callback that receives a MessageEvent result through onResult.
 */
package callback;

import bus.MessageEvent;

public interface Listener {
    void onResult(MessageEvent messageEvent);
}
