package bus;

import net.dravelix.ConnectorException;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSessionBase;
import sip.TransactionEvent;

public abstract class TransactionHandler extends SipSessionBase {
	
	public final static class TransactionResult {

		/**
		 * convert result code to String name
		 *
		 * @param result integer result code
		 * @return String result name
		 */
		public final static String resultName(int result) {
			switch (result) {
			case OK: return "OK";
			case FATAL_RESP: return "FATAL_RESP";
			case NETWORK_IO: return "NETWORK_IO";
			case TXN_TIMEOUT: return "TXN_TIMEOUT";
			case GENERIC: return "GENERIC";
			case TXN_TERMINATED: return "TXN_TERMINATED";
			default: return "<UNKNOWN>";
			}
		}
		
		/**
		 * Results are zero or negative; TXN_TIMEOUT is -2 and NETWORK_IO is -3.
		 */
		public static final int OK = 0;

		public static final int FATAL_RESP = -1;

		public static final int NETWORK_IO = -3;

		public static final int TXN_TIMEOUT = -2;

		public static final int TXN_TERMINATED = -4;
		
		public static final int GENERIC = -100;

		
	}
	
	/**
	 * Enabler 객체
	 */
	private Enabler parent;

	/**
	 * @param name String 문자열 트랜잭션 이름
	 * @param parent Enabler 트랜잭션 부모 객체
	 * @param role int role
	 */
	public TransactionHandler(String name, Enabler parent, int role) {
		super(name, role);
		
		// Rejected early because getName, getSession and getParent use parent without a null
		// check.
		if (parent == null) {
			throw new IllegalArgumentException("argument parent can't be null");
		}
		
		this.parent = parent;
	}

	/**
	 * Called when the transaction fails.
	 * 
	 * @param result integer response result code
	 * @param message SipMessage  sip message or response
	 */
	public abstract void onFailure(int result, SipMessage message);
	
	/**
	 * 트랜잭션의 이름을 반환한다.
	 * 
	 * @return String 트랜잭션의 이름
	 */
	public final String getName() {
		// Returns the parent's id, not the name passed to the constructor.
		return parent.getId();
	}

	/**
	 * 프레임워크 핵심 객체를 반환한다.
	 * 
	 * @return FrameworkCore 프레임워크 핵심 객체
	 */
	public final FrameworkCore getSession() {
		return parent.getFramework();
	}

	/**
	 * 트랜잭션의 부보객체를 반환한다.
	 * 
	 * @return Enabler 트랜잭션의 부모객체 
	 */
	public final Enabler getParent() {
		return parent;
	}

	/**
	 * Stops whatever the handler runs (timers, subscriptions); nothing by default.
	 */
	public void release() {
	}

	@Override
	public void onPendingMessage(SipRequest req) throws ConnectorException {
		super.onPendingMessage(req);
	}

	@Override
	public void dispatchMessage(SipRequest message) 	throws ConnectorException {
		super.dispatchMessage(message);
	}

	@Override
	public void onResponse(SipResponse res) 	throws ConnectorException {
		super.onResponse(res);
	}
	
	@Override
	public void onMessage(SipRequest req) throws ConnectorException {
		super.onMessage(req);
	}

	@Override
	public void onAckNotReceived(TransactionEvent event) {
		super.onAckNotReceived(event);
	}

	@Override
	public void onPrackNotReceived(TransactionEvent event) {
		super.onPrackNotReceived(event);
	}

	@Override
	public void handleEvent(TransactionEvent event) {
		super.handleEvent(event);
		
		// Base handling runs first; only error events with the three subtypes below reach
		// onFailure, and nothing else is reported.
		if (event.getEventType() == TransactionEvent.EventType.Error) {
			TransactionEvent.ErrorSubType sub = (TransactionEvent.ErrorSubType) event.getSubType();
			
			if (sub == TransactionEvent.ErrorSubType.TXN_TIMEOUT) {
				//UA에게 타임아웃 에러임을 알린다.
				onFailure(TransactionResult.TXN_TIMEOUT, event.getRequest());
				
			} else if (sub == TransactionEvent.ErrorSubType.NETWORK_IO) {
				// Uses the request when present, otherwise the response; with neither, no failure
				// is reported.
				if (event.getRequest() != null) {
					onFailure(TransactionResult.NETWORK_IO, event.getRequest());
				} else if (event.getResponse() != null) {
					onFailure(TransactionResult.NETWORK_IO, event.getResponse());
				}
			} else if (sub == TransactionEvent.ErrorSubType.TXN_TERMINATED) {
				//UA에게 정상시나리오에 따라 terminated 이벤트를 보낸다. 
				// A terminated CANCEL and any other terminated request both report TXN_TERMINATED.
				onFailure(TransactionResult.TXN_TERMINATED, event.getRequest());
			}
		}
	}
}
