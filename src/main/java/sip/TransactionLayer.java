/*
 * Declares the transaction layer's contract on top of MessageHandler. It covers tracking
 * transactions, creating, looking up and removing sessions, holding an address list, exposing
 * configuration and setting outbound proxies.
 */
package sip;

import java.util.List;
import java.util.Set;
import sip.uri.SipUri;
import sip.uri.SipUri2;

/**
 * sip transaction layer
 *
 */
public interface TransactionLayer extends MessageHandler {

	public Set<SipSessionBase> getTransactions();

	public void addTransaction(SipSessionBase transaction) ;

	public void clear();

	public void stop() ;

	public void addMessages(List<Address> messages) ;

	public SipSession getSession(DialogId id);

	public StackConfig getConfig();

	public List<Address> getMessages();
	
	public void setOutboundProxy(SipUri uri);

	/**
	 * Of the two createSession overloads, only the second takes an explicit call ID.
	 */
	public SipSession createSession(SipUri2 sessionUri, Address localPeer,
			Address remotePeer) ;

	void removeSession(SipSession dialog);

	void setSecureOutboundProxy(SipUri uri);

	public SipSession createSession(SipUri2 sessionUri, String callId,
			Address local, Address remote) ;
	
}
