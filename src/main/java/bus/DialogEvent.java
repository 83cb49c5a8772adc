package bus;

import sip.DialogId;
import sip.TransactionEvent;

public class DialogEvent extends MessageEvent {
	
	private DialogId session;
	
	private TransactionEvent message;

	/**
	 * @param source
	 * @param destination
	 * @param message
	 */
	public DialogEvent(String source, String destination, TransactionEvent message) {
		// Typed SIP_ERROR; session stays null until setSession is called.
		super(MessageType.SIP_ERROR, source, destination); 
		this.message = message;
	}

	/**
	 * @return the transaction event
	 */
	public TransactionEvent getMessage() {
		return message;
	}

	/**
	 * @return the session
	 */
	public DialogId getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(DialogId session) {
		this.session = session;
	}

	@Override
	public String toString() {
		// Shows only the transaction event; a null message throws NullPointerException.
		return message.toString();
	}
}
