/*
 * Message event of type 7 that carries an OutboundEvent and uses that event's text as its own.
 */
package bus;

import sip.OutboundEvent;

public class MessageEvent2 extends MessageEvent {
    private OutboundEvent evt;

    public MessageEvent2(String evtClass, String description, OutboundEvent evt) {
        super(7, evtClass, description);
        this.evt = evt;
    }

    public OutboundEvent getMessage() {
        return this.evt;
    }

    @Override
    public String toString() {
        // Delegates to the wrapped event, so a null event throws NullPointerException here.
        return this.evt.toString();
    }
}
