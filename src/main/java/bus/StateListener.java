/*
 * Listener for error-state changes and bus message events.
 */
package bus;

import java.util.EventListener;

public interface StateListener extends EventListener {
    void onChange2(ErrorInfo state);

    void onMessage(MessageEvent evt);
}
