/*
 * Transaction handler for INVITE requests that keeps a list of InviteSession objects. Sessions
 * join the list when created locally by createSession or from an incoming initial request in
 * onPendingMessage, and leave it through removeSession or when the listener throws
 * TransportException. Responses, later requests, send failures and missing ACKs go to the session
 * whose dialog equals the message's SipSession; a missed lookup throws ConnectorException for
 * responses and requests and is only logged for the others. All list access synchronizes on the
 * list, and SessionBroadcaster relays connector added and removed events to every session.
 */
package app.sip.timer;

import app.util2.LoggerFactory;
import bus.Enabler;
import bus.SpecTable;
import bus.TransactionHandler;
import log.Logger;
import net.dravelix.Connector;
import net.dravelix.ConnectorException;
import net.dravelix.TransportException;
import sip.Address;
import sip.EventHandler;
import sip.SipMessage;
import sip.SipRequest;
import sip.SipResponse;
import sip.SipSession;
import sip.TransactionEvent;
import sip.header.IdSetHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * INVITEリクエストを受け付け，INVITEセッションを管理する<br>
 * 
 */
public class InviteHandler extends TransactionHandler {
	private static final Logger log3 = LoggerFactory.forClass(InviteHandler.class);

	/**
	 * Only the connector added and removed callbacks act; the other event callbacks are empty.
	 */
	private class SessionBroadcaster implements EventHandler {
		@Override
		public void onSipOutboundStarted() {}

		@Override
		public void onSipOutboundStopped() {}

		@Override
		public void onStackStarted() {}

		@Override
		public void onStackStopped() {}

		@Override
		public void beforePingTask() {}

		@Override
		public void afterPingTask() {}

		@Override
		public void onPingFailed() {}

		@Override
		public void beforePongTimeoutTask() {}

		@Override
		public void afterPongTimeout() {}

		@Override
		public void onNoPongReceived() {}

		@Override
		public void onConnectorAdded(String reason, String target, Connector arg) {
			// The list stays locked while each session handles the event, so sessions cannot be
			// added or removed during the broadcast.
			synchronized (sessions) {
				for (InviteSession session : sessions) {
					session.onOutboundFlowCreated(reason, target, arg);
				}
			}
		}

		@Override
		public void beforeReceivingPong() {}

		@Override
		public void onConnectorRemoved(String reason, String target, Connector arg) {
			synchronized (sessions) {
				for (InviteSession session: sessions) {
					session.onOutboundFlowClosed(reason, target, arg);
				}
			}
		}

		@Override
		public void afterReceivingPong() {}
	}

	public interface InviteListener{
		/**
		 * Consulted only for requests that already passed this handler's method type 2 check.
		 */
		boolean accepts(SipRequest req);
		
		/**
		 * INVITEセッションが生成されたシグナル<br>
		 * <br>
		 * このシグナルの発行以降，該当INVITEセッションに対するメソッドのコールが可能となります
		 * 
		 * @param session 生成されたINVITEセッション
		 * @param req session発生元となるリクエストメッセージ
		 */
		void onSessionCreated(InviteSession session, SipRequest req) throws TransportException;
	}
	
	/**
	 * Shared by every handler. Code 7, once added by getAllowedMethods, stays for all of them.
	 */
	private static final IdSetHeader allowedMethods = new IdSetHeader();
	static {
		allowedMethods.addCode(2);
		allowedMethods.addCode(4);
		allowedMethods.addCode(5);
		allowedMethods.addCode(3);
		allowedMethods.addCode(10);
	}
	
	private InviteListener listener;
	/**
	 * Guarded by synchronizing on the list itself in every method that reads or changes it.
	 */
	private ArrayList<InviteSession> sessions;
	
	public InviteHandler(String name, Enabler enabler, int dialogUsage, InviteListener listener){
		super(name, enabler, dialogUsage);
		
		log3.info("InviteHandler");
		// The null check comes after the parent constructor, so a missing listener fails only
		// after the base handler is set up.
		if (listener == null) {
            throw new IllegalArgumentException("argument listener can't be null");
		}
		this.listener = listener;
		
		sessions = new ArrayList<InviteSession>();
		
		// relays outbound flow events to every session
		setHandler(new SessionBroadcaster());
	}

	/**
	 * Linear scan returning the first session whose dialog equals the target, or null when the
	 * list is empty or nothing matches.
	 */
	private InviteSession findSession(SipSession target){
		InviteSession session;
		synchronized (sessions) {
			log3.debug("findSession: target=["+target.getDialogId()+"], listSize=["+sessions.size()+"]");
			if (sessions.size()>0){
				Iterator<InviteSession> iter = sessions.iterator();
				while (iter.hasNext()){
					session = iter.next();
					log3.debug("findSession: check=[" + session+"]");
					if (session.getDialog().equals(target)){
						return session;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onFailure(int ecode, SipMessage msg) {
		InviteSession session = findSession(msg.getSession());

		log3.info("doSendError: ecode=["+TransactionHandler.TransactionResult.resultName(ecode)+"], msg=[" + msg + "]");
		// A failure for an unknown session is logged and dropped.
		if (session==null) {
			log3.warn("InviteSession not found. ecode=[" + TransactionHandler.TransactionResult.resultName(ecode)+"], msg=[" + msg + "]");
			return;
		}
		session.handleSendError(ecode, msg);
	}
	
	public InviteSession createSession(Address local, SipUri remote, SipUri contact, boolean zeroSessTimer) {
		// Only remote is checked; it is wrapped in a new Address with a null first argument.
		if (remote==null) throw new IllegalArgumentException("invalid arg (remotePuid==null)");
		InviteSession session = null;

		int timer = getSessionTimer();
		// The spec value picks the class, e.g. an IMS value with spec index 6 gives
		// InviteSession2, while index 5 or a non-IMS value gives InviteSession.
		if (SpecTable.isIms(timer)  && 
			SpecTable.getSpecIndex(timer) >= 6 ) {
				session = new InviteSession2(local, new Address(null, remote), contact, zeroSessTimer, this);
		}else{
				session = new InviteSession(local, new Address(null, remote), contact, zeroSessTimer, this);
		}
		
		log3.debug("createSession: isession=["+session+"]");
		
		synchronized(sessions) {
			sessions.add(session);
		}
		return session;
	}
	
	/**
	 * The spec type (local value 65537) of the framework.
	 */
	int getSessionTimer(){
		// Read fresh from the framework session on each call, so session type and allowed methods
		// follow the current value.
		return getSession().getLocalInt(65537);
	}
	
	protected void removeSession(InviteSession session){
		log3.debug("removeSession: isession=[" + session+"]");

	    // The session is notified before it leaves the list.
	    session.onRefreshDone();
	    
	    synchronized (sessions) {
	    	sessions.remove(session);
	    }
	}
	
	@Override 
	protected SipRequest createMessage(int method, SipUri2 target, Address localId,  Address remote){
		return super.createMessage(method, target, localId, remote);
	}
	
	@Override
	public void onPendingMessage(SipRequest req) {
		log3.info("doInitialRequest. req=["+req+"]");

		InviteSession session = null;
		try {
			int timer = getSessionTimer();
			if (SpecTable.isIms(timer)  && 
				SpecTable.getSpecIndex(timer) >= 6 ) {
				session = new InviteSession2(req, this);
			}else{
				session = new InviteSession(req, this);
			}
			// The session is listed before the listener runs, so messages for its dialog can be
			// routed while onSessionCreated is still working.
			synchronized (sessions) {
				sessions.add(session);
			}

			log3.debug("doInitialRequest: add isession=[" + session+"]");

			listener.onSessionCreated(session, req);
			
		} catch (TransportException e) {
			log3.error("doInitialRequest. unsupported extenstions are found.", e);
			// On TransportException from the listener the session is taken back out of the list.
			if (session!=null) {
				synchronized (sessions) {
					sessions.remove(session);
				}
			}
		}
	}
	
	@Override
	public void onResponse(SipResponse res) throws ConnectorException {
		log3.info("doResponse. res=["+res+"]");

		InviteSession session = findSession(res.getSession());
		if(session==null){
			// An unknown session is reported to the caller as ConnectorException, while an
			// IOException from the session is only printed.
			throw new ConnectorException("failed to find InviteSession");
		}
		try {
			session.handleResponse(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(SipRequest req) throws ConnectorException {
		log3.info("doSubseqRequest. req=[" + req + "]");
		InviteSession session = findSession(req.getSession());
		if(session==null){
			throw new ConnectorException("failed to find InviteSession");
		}
		try {
			session.handleRequest(req);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean accepts(SipRequest req) {
		// Only method type 2 is considered; the listener makes the final choice.
		if (req.getMethodType()!=2){
			return false;
		}
		return listener.accepts(req);
	}
	
	@Override
	public IdSetHeader getAllowedMethods(){
		// Under the access VoIP spec, code 7 is added to the static set shared by all handlers.
		if (SpecTable.isAccessVoip(getSessionTimer())){
			allowedMethods.addCode(7);
		}
		return allowedMethods;
	}

	@Override
	public void onAckNotReceived(TransactionEvent ev) {
		log3.notice("noAckReceived,event=["+ev+"]");
		
		// The response carried by the transaction event locates the session; without one only a
		// warning is logged.
		SipMessage msg = ev.getResponse();
		if (msg!=null) {
			SipSession sipssion = msg.getSession();
			InviteSession session = findSession(sipssion);
			if (session==null) {
				if (sipssion==null) {
					log3.warn("InviteSession not found.");
				}else{
					log3.warn("InviteSession not found. session=["+sipssion.getDialogId()+"]");
				}
				return;
			}
			session.noAckReceived();
			
		}else{
			log3.warn("no 200/INVITE response found");
		}
	}

	@Override
	public void onPrackNotReceived(TransactionEvent ev) {
		log3.notice("noPrackReceived,event=["+ev+"]");
		// Logs, then leaves handling to the parent.
		super.onPrackNotReceived(ev);
	}
}
