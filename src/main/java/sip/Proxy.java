/*
 * Forwards one incoming request to one or more targets and relays their responses back. The
 * constructor checks the request, then createBranches clones it per target, puts a new Via value
 * at the top and stores each branch under that Via branch id. sendBranches sends each branch and
 * starts Timer C on a scheduler shared by all proxies. onResponse matches replies by branch id,
 * forwards those below 300 upstream and records the rest. Once every branch is completed, whether
 * by a final response or a timer, terminate sends the best 4xx-6xx (or 408), cancels branches and
 * ends their sessions.
 */
package sip;

import app.util2.LoggerFactory;
import net.dravelix.ConnectorException;
import parser.ParseException2;
import log.Logger;
import sip.header.BranchIds;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.ViaHeader;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Proxy {

	private static Logger log = LoggerFactory.forClass(Proxy.class);
	/**
	 * One thread for every Proxy instance, so TimerCTask.run and timeoutBranch execute on this
	 * thread, concurrently with response handling; hence the lock on the proxy in timeoutBranch
	 * and handleBranchResponse.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Stays null if parsing fails; createBranchRequest checks for null and then skips adding the
	 * record-route value.
	 */
	private static Address dummyAddress;

	static {
		try {
			dummyAddress = new Address("<sip:127.0.0.1;lr>;_dummy_");
		} catch (ParseException2 ex) {
			log.error("Failed to create dummy Address", ex);
		}
	}

	/**
	 * Keyed by the branch id of the Via value that createBranchRequest adds; every access locks
	 * the map itself, and readers iterate over copies from getBranches.
	 */
	private Map<String, ProxyBranch> branches = new HashMap<String, ProxyBranch>();
	/**
	 * When non-null, getOutboundRoute returns it for every branch instead of deriving a route from
	 * the branch request.
	 */
	private SipUri outboundRoute;
	private SipSession session;
	private SipRequest request;
	private String tag;
	private String sessionId;

	private class TimerCTask implements Runnable {
		private ProxyBranch branch;

		private TimerCTask(ProxyBranch branch) {
			this.branch = branch;
		}

		public void run() {
			if (log.isDebugEnabled()) {
				String branchId = branch.getRequest().getViaHeader().getBranch();
				log.debug("TimerC expired,branch=[" + branchId + "]");
			}
			timeoutBranch(branch);
		}
	}

	/**
	 * Creates proxy.
	 * 
	 * @param request request to proxy; must contain session.
	 */
	public Proxy(SipRequest request) {
		session = request.getSession();
		this.request = request;
		// Runs after the fields are set; a zero Max-Forwards makes checkMaxForwards throw, so no
		// Proxy is created.
		verifyRequest(request);
	}

	private void normalizeRoutes(SipRequest request) {
		SipUri2 requestUri = request.getUri2();
		// If the request URI is one of this dialog's own routes, it is replaced with the last
		// 201785414 value, which getLastRoute removes from the request.
		if (getRouteSet().contains(requestUri)) {
			SipUri lastRoute = getLastRoute(request);
			if (lastRoute != null) {
				if (log.isDebugEnabled()) {
					log.debug("replacing request URI with end of route,reqUri=[" + requestUri
							+ ",lastRoute=[" + lastRoute + "]");
				}
				request.setUri(lastRoute);
			}
		}
		SipUri topRoute = request.getRouteUri();
		if (topRoute != null) {
			if (topRoute.getUser() != null) {
				// The user part is cleared on a clone so the request's header stays intact; e.g.
				// sip:alice@host compares as sip:host against the route set.
				topRoute = (SipUri)topRoute.clone();
				topRoute.setUser(null);
			}
			if (getRouteSet().contains(topRoute)) {
				if (log.isDebugEnabled()) {
					log.debug("removing top Route header,topRoute=[" + topRoute + "]");
				}
				removeTopRoute(request);
			}
		}
	}

	/**
	 * Handles response on branch.
	 * 
	 * @param response response to handle
	 */
	private void handleBranchResponse(SipResponse response) {
		ProxyBranch branch = getBranch(response.getViaHeader().getBranch());
		if (branch == null) {
			if (log.isDebugEnabled()) {
				log.debug("No proxy branch found,branch=[" + response.getViaHeader().getBranch() + "]");
			}
			return;
		}
		if (response.getStatusCode3() < 200) {
			updateTimerC(branch);
		}
		// Drops the value at index 0 of entry 100728920, the one createBranchRequest inserted;
		// onResponse guaranteed at least two values, so one remains.
		response.getHeaderEntry(100728920).removeValueAt(0);
		branch.setResponse(response);
		// Provisional and 2xx replies are forwarded at once, and the forwarded copy's session is
		// kept for cleanupBranches; 3xx-6xx are only recorded for getBestResponse.
		if (response.getStatusCode3() < 300) {
			branch.setBranchSession(proxyResponse(response).getSession());
		}
		// Shares the proxy lock with timeoutBranch, so completion checks from the network and
		// timer threads don't interleave.
		synchronized (this) {
			if (allBranchesDone()) {
				terminate();
			}
		}
	}

	private SipResponse proxyResponse(SipResponse response) {
		SipResponse copy = (SipResponse) response.clone();
		// Binding the copy to the original request, transaction and credentials makes send()
		// deliver it on the upstream server transaction.
		copy.setRequest(request);
		copy.setTransaction(request.getTransaction());
		copy.setCredentials(request.getCredentials());
		SipSession responseSession = findOrCreateSession(copy);
		copy.setSession(responseSession);
		if (isAsync()) {
			try {
				responseSession.getListener().onResponse(copy);
			} catch (ConnectorException e) {
				log.warn("Failed to process response", e);
			} catch (Throwable t) {
				// Any listener failure is logged and swallowed so the copy is still sent.
				log.warn("Failed to process response", t);
			}
		}
		try {
			copy.send();
		} catch (IOException e) {
			log.error("Failed to proxy response, response=[" + response + "]", e);
		}
		return copy;
	}

	private SipUri getLastRoute(SipRequest request) {
		// Removes and returns the last value; with a single value the whole entry is dropped. E.g.
		// three values: index 2 is removed and two remain.
		HeaderField routes = request.getHeaderEntry(201785414);
		if (routes == null || routes.size() == 0) {
			return null;
		} else if (routes.size() == 1) {
			GenericHeader header = (GenericHeader) routes.resolveValueAt(0);
			request.removeHeader(201785414);
			return (SipUri) header.getInner().getURI();
		} else {
			return (SipUri) ((GenericHeader) routes.removeValueAt(routes.size() - 1)).getInner().getURI();
		}
	}

	private void cleanupBranches() {
		if (request.isDirty()) {
			request.getSession().terminate();
		}
		for (ProxyBranch branch : getBranches()) {
			SipResponse response = branch.getResponse();
			// Sessions are kept only for a 2xx to INVITE or SUBSCRIBE; e.g. a 486 to INVITE or no
			// response at all ends both sessions, while 200 to INVITE keeps them.
			if (response == null || !(response.isInvite() || response.isSubscribe()) || (200 > response.getStatusCode3() || response.getStatusCode3() >= 300)) {
				branch.getRequestSession().terminate();
				SipSession branchSession = branch.getBranchSession();
				if (branchSession != null) {
					branchSession.terminate();
				}
			}
		}
	}

	/**
	 * Removes first route from request.
	 * 
	 * @param request request to change.
	 */
	private void removeTopRoute(SipRequest request) {
		HeaderField routes = request.getHeaderEntry(201785414);
		if (routes == null) {
			return;
		}
		// One value means the whole entry is removed; an entry of size zero is left untouched.
		if (routes.size() == 1) {
			request.removeHeader(201785414);
		} else if (routes.size() > 1) {
			routes.removeValueAt(0);
		}
	}

	/**
	 * Starts Timer C for the branch.
	 */
	private void startTimerC(ProxyBranch branch) {
		if (log.isDebugEnabled()) {
			String branchId = branch.getRequest().getViaHeader().getBranch();
			log.debug("starting Timer C,branch=[" + branchId + "],timeout=[" + branch.getTimeout() + "]");
		}
		TimerCTask task = new TimerCTask(branch);
		int timeout = branch.getTimeout();
		// The future is stored so ProxyBranch.cancel can stop the timer; with ProxyBranch's
		// default of 180 the task fires after 180 seconds.
		branch.setTimerFuture(scheduler.schedule(task, timeout, TimeUnit.SECONDS));
	}

	/**
	 * Terminates proxy process.
	 */
	private void terminate() {
		if (log.isDebugEnabled()) {
			log.debug("terminate proxy");
		}
		SipResponse best = getBestResponse();
		// With no 2xx or 4xx-6xx reply recorded, 408 stands in as the outcome.
		int code = (best != null) ? best.getStatusCode3() : 408;
		// 2xx replies were already relayed in handleBranchResponse, so only codes of 400 and up
		// produce a new final response here.
		boolean sendFinalResponse = 400 <= code;
		if (sendFinalResponse) {
			SipResponse finalResponse = request.createResponse(code);
			String tag = (best != null) ? best.getTo().getParameter("tag") : null;
			if (tag != null) {
				finalResponse.getTo().setParameter("tag", tag);
			}
			String challenge = (best != null) ? best.getHeaderValueOrNull(65626) : null;
			if (challenge != null) {
				// Header 65626 of the best reply is copied upstream under the WWW-Authenticate
				// name so the client sees the challenge.
				finalResponse.setHeader("WWW-Authenticate", challenge);
			}
			if (isAsync()) {
				try {
					request.getSession().getListener().onResponse(finalResponse);
				} catch (ConnectorException e) {
					log.warn("Failed to process response", e);
				}
			}
			try {
				finalResponse.send();
			} catch (IOException e) {
				log.error("Failed to send final response", e);
			}
		}
		// Cancelling first marks every branch completed and stops its timer before cleanupBranches
		// ends sessions.
		cancelAllBranches();
		cleanupBranches();
	}

	/**
	 * Time out proxy branch.
	 * 
	 * @param branch branch to time out.
	 */
	private void timeoutBranch(ProxyBranch branch) {
		synchronized (this) {
			cancelBranch(branch);
			if (allBranchesDone()) {
				terminate();
			}
		}
	}

	private void updateTimerC(ProxyBranch branch) {
		if (log.isDebugEnabled()) {
			String branchId = branch.getRequest().getViaHeader().getBranch();
			log.debug("updating Timer C,branch=[" + branchId + "],timeout=[" + branch.getTimeout() + "]");
		}
	}

	private void verifyRequest(SipRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("verify request's validity");
		}
		// The order is headers, Max-Forwards, URI, content; the three empty hooks are protected so
		// subclasses can add checks.
		verifyHeaders(request);
		checkMaxForwards(request);
		verifyUri(request);
		verifyContent(request);
	}

	protected void verifyHeaders(SipRequest request) {
	}

	protected void checkMaxForwards(SipRequest request) {
		try {
			if (request.getMaxForwards() == 0) {
				throw new SipProtocolException("Max-Forwards header field has zero value");
			}
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, so the SipProtocolException escapes the
			// constructor without being declared.
			throw sneakyThrow(t);
		}
	}

	protected void verifyUri(SipRequest request) {
	}

	protected void verifyContent(SipRequest request) {
	}

	/**
	 * Stop branch client transaction.
	 * 
	 * @param branch branch which contains client transaction.
	 */
	private void cancelBranch(ProxyBranch branch) {
		if (log.isDebugEnabled()) {
			String branchId = branch.getRequest().getViaHeader().getBranch();
			log.debug("canceling branch,branch=[" + branchId + "]");
		}
		// Only INVITE branches still lacking a final response get a CANCEL built from the branch
		// request and sent; a send failure is logged and the branch is still cancelled.
		if (request.isInvite() && !branch.isCompleted()) {
			try {
				SipRequest branchRequest = branch.getRequest();
				branchRequest.forkInSession().send();
			} catch (IOException e) {
				log.error("Failed to cancel request", e);
			}
		}
		// Marks the branch completed even when no CANCEL was sent, so allBranchesDone can turn
		// true after a timeout.
		branch.cancel();
	}

	/**
	 * Stop all current branch transactions.
	 */
	private void cancelAllBranches() {
		for (ProxyBranch branch : getBranches()) {
			cancelBranch(branch);
		}
	}

	/**
	 * Returns if all branches done with responding.
	 * 
	 * @return <code>true</code> if all branches are responded.
	 */
	private boolean allBranchesDone() {
		for (ProxyBranch branch : getBranches()) {
			if (!branch.isCompleted()) {
				return false;
			}
		}
		// Also true when no branches exist.
		return true;
	}

	/**
	 * Creates forwarding request for a proxy branch.
	 * 
	 * @param target request's target.
	 * @param request request to copy.
	 * @return forwarding request for the branch.
	 */
	private SipRequest createBranchRequest(SipUri2 target, SipRequest request) {
		SipRequest copy = (SipRequest) request.clone();
		copy.setUri(target);
		int maxForwards = copy.getMaxForwards();
		if (maxForwards > 0) {
			// E.g. 70 becomes 69; a value of 0 is reset to 70.
			copy.setMaxForwards(maxForwards - 1);
		} else {
			copy.setMaxForwards(70);
		}
		if (isRecordRouting() && (dummyAddress != null)) {
			// Each branch gets its own clone so later edits, such as the user part set in
			// sendBranches, stay per branch.
			copy.addHeaderValue(201785402, new GenericHeader((Address) dummyAddress.clone()));
		}
		// Route fixing precedes Via creation so computeBranch sees the final URI and routes.
		fixLastRoute(copy);
		HeaderField via = copy.getHeaderEntry(100728920);
		ViaHeader viaHeader = new ViaHeader("SIP/2.0", 1, "127.0.0.1", -1);
		viaHeader.setBranch(BranchIds.computeBranch(copy));
		// Index 0 makes this the top value; its branch id keys the branches map and is how replies
		// are matched.
		via.insertValue(0, viaHeader);
		return copy;
	}

	private SipRequest createRequest(SipRequest source) {
		// Clones the proxy's stored request, then gives the clone its own proxy session before
		// route normalisation.
		SipRequest copy = (SipRequest) request.clone();
		copy.setSession(createProxySession(source));
		normalizeRoutes(copy);
		return copy;
	}

	private SipSession createProxySession(SipRequest request) {
		SipSession session = request.getSession();
		TransactionLayer manager = session.getDialogManager();
		// From and To are passed in request order; findOrCreateSession passes them swapped for the
		// response side.
		SipSession proxySession = manager.createSession(request.getUri2(), request.getCallId(), request.getFrom(), request.getTo());
		proxySession.setMode(3);
		proxySession.setListener(session.getListener());
		return proxySession;
	}

	/**
	 * Clones the key and copies Call-ID and remote tag into it, so lookups never change the
	 * response session's own id.
	 */
	private DialogId copyKey(DialogId key) {
		DialogId copy = (DialogId) key.clone();
		copy.setCallId(key.getCallId());
		copy.setRemoteTag(key.getRemoteTag());
		return copy;
	}

	/**
	 * Fetches branch by specified branch id.
	 * 
	 * @param branch branch id.
	 * @return branch transaction.
	 */
	private ProxyBranch getBranch(String branch) {
		synchronized (this.branches) {
			return this.branches.get(branch);
		}
	}

	/**
	 * Returns proxy branches list.
	 * 
	 * @return proxy branches list.
	 */
	private List<ProxyBranch> getBranches() {
		synchronized (branches) {
			// A copy is returned so callers can loop and cancel without holding the map lock.
			return new ArrayList<ProxyBranch>(branches.values());
		}
	}

	/**
	 * Gets best response, received from branches.
	 * 
	 * @return best response form branches.
	 */
	private SipResponse getBestResponse() {
		SipResponse best = null;
		for (ProxyBranch branch : getBranches()) {
			SipResponse response = branch.getResponse();
			if (response == null) {
				continue;
			}
			int code = response.getStatusCode3();
			if (code < 200) {
				continue;
			}
			if (code < 300) {
				// The first 2xx wins outright; among 4xx-6xx the last one seen wins. E.g. 180,
				// 302, 486 gives 486; 486 then 200 gives 200.
				return response;
			}
			if (code < 400) {
				continue;
			}
			best = response;
		}
		return best;
	}

	/**
	 * Returns dialog route set for current dialog.
	 * 
	 * @return dialog route set.
	 */
	private Set<SipUri> getRouteSet() {
		return session.getDialogSet();
	}

	/**
	 * Synchronized so two replies with the same dialog id don't both create a session.
	 */
	private synchronized SipSession findOrCreateSession(SipResponse response) {
		SipSession responseSession = response.getSession();
		TransactionLayer manager = responseSession.getDialogManager();

		// A copied key is used so the lookup can't alter the response session's own id.
		DialogId key = copyKey(responseSession.getDialogId());
		if (log.isDebugEnabled()) {
			log.debug("looking for session to proxy response,sessionId=[" + key + "]");
		}
		SipSession proxySession = manager.getSession(key);
		if (proxySession == null) {
			if (log.isDebugEnabled()) {
				log.debug("creating session to proxy response,sessionId=[" + key + "]");
			}
			proxySession = manager.createSession(request.getUri2(), response.getCallId(),
												  response.getTo(), response.getFrom());
			proxySession.setMode(3);
			proxySession.setListener(responseSession.getListener());
		}
		return proxySession;
	}

	private SipUri getStoredRoute(SipRequest request) {
		// Reads the first value under 201785402, the key createBranchRequest uses for the
		// record-route value; a non-SIP URI yields null.
		GenericHeader route = (GenericHeader) request.getHeader(201785402);
		if (route == null) {
			return null;
		}
		SipUri2 uri = route.getInner().getURI();
		if (uri.isSipUri()) {
			return (SipUri) uri;
		}
		return null;
	}

	private void fixLastRoute(SipRequest request) {
		SipUri topRoute = request.getRouteUri();
		// A top route with lr needs no change; without lr the request URI moves to the end of the
		// routes and the top route becomes the request URI.
		if (topRoute == null || topRoute.isLrParam()) {
			return;
		}
		SipUri2 requestUri = request.getUri2();
		if (requestUri.isSipUri()) {
			// E.g. URI sip:b with routes [sip:p1]: sip:b is appended, sip:p1 is removed and
			// becomes the URI, leaving routes [sip:b].
			setLastRoute(request, (SipUri) requestUri);
			removeTopRoute(request);
			request.setUri(topRoute);
		}
	}

	/**
	 * Appends route header with the specified URI.
	 * 
	 * @param request request
	 * @param uri last route uri.
	 */
	private void setLastRoute(SipRequest request, SipUri2 uri) {
		HeaderField routes = request.getHeaderEntry(201785414);
		GenericHeader header = new GenericHeader(new Address(uri));

		// Creates the entry when absent, otherwise appends to its end.
		if (routes == null) {
			request.putHeaderEntry(new HeaderField(201785414, header));
		} else {
			routes.addValue(header);
		}
	}

	/**
	 * Proxies request to multiple targets.
	 * 
	 * @param targets list of targets.
	 */
	public void proxyToTargets(List<? extends SipUri2> targets) {
		if (log.isDebugEnabled()) {
			log.debug("proxying request");
		}
		createBranches(targets).iterator();
		sendBranches();
	}

	/**
	 * Proxies request to only one specified target.
	 * 
	 * @param target request's target.
	 */
	public void proxyTo(SipUri2 target) {
		List<SipUri2> list = new ArrayList<SipUri2>(1);
		list.add(target);
		proxyToTargets(list);
	}

	public void sendBranches() {
		for (ProxyBranch branch : getBranches()) {
			try {
				SipRequest branchRequest = branch.getRequest();
				branchRequest.setRequestUri(getOutboundRoute(branchRequest));
				// Timer C starts only after a successful send; a failed send is logged and the
				// loop moves to the next branch.
				branchRequest.setTag(sessionId);
				if (tag != null) {
					getStoredRoute(branchRequest).setUser(tag);
				}
				branchRequest.send();
				startTimerC(branch);
			} catch (IOException e) {
				log.error("Failed to proxy request", e);
			}
		}
	}

	/**
	 * Creates proxy branches for the targets.
	 * 
	 * @param targets request forwarding targets (ignored if request URI has maddr parameter).
	 * @return all proxy branches.
	 */
	public List<ProxyBranch> createBranches(List<? extends SipUri2> targets) {
		SipRequest proxyRequest = createRequest(request);
		List<SipUri2> list = new ArrayList<SipUri2>();
		SipUri2 requestUri = proxyRequest.getUri2();
		// A SIP request URI with maddr overrides the targets: one branch goes to a clone of that
		// URI.
		if (!requestUri.isSipUri() || (((SipUri)requestUri).getParameter("maddr") == null)) {
			list.addAll(targets);
		} else {
			list.add((SipUri)requestUri.clone());
		}
		synchronized (branches) {
			for (SipUri2 target : list) {
				SipRequest branchRequest = createBranchRequest(target, proxyRequest);
				String branchId = branchRequest.getViaHeader().getBranch();
				ProxyBranch branch = new ProxyBranch(this, branchRequest);
				if (log.isDebugEnabled()) {
					String origBranchId = request.getViaHeader().getBranch();
					log.debug("creating proxy branch,orig.branch=[" + origBranchId
							+ "],forwarding.branch=[" + branchId + "]");
				}
				// Branches with the same id replace each other, and the returned list holds every
				// branch in the map, not just the new ones.
				branches.put(branchId, branch);
			}
			return new ArrayList<ProxyBranch>(branches.values());
		}
	}

	void onResponse(SipResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("response received");
		}
		// Replies to this proxy's CANCEL requests are not relayed.
		if (response.isCancel()) {
			return;
		}
		HeaderField via = response.getHeaderEntry(100728920);
		// Fewer than two values means no upstream value would remain after this proxy's own value
		// is removed, so the reply is dropped.
		if (via == null || (via.size() < 2)) {
			log.info("Unexpected Via header field found, ignore...");
			return;
		}
		handleBranchResponse(response);
	}

	public SipUri getOutboundRoute(SipRequest request) {
		SipUri route = outboundRoute;
		if (route == null) {
			// Without a set outboundRoute, the first 201785414 value is used, else a SIP request
			// URI, else null.
			HeaderField routes = request.getHeaderEntry(201785414);
			if (routes == null || routes.size() == 0) {
				SipUri2 uri = request.getUri2();
				return uri.isSipUri() ? (SipUri)uri : null;
			} else {
				return (SipUri) ((GenericHeader) routes.resolveValueAt(0)).getInner().getURI();
			}
		} else {
			return route;
		}
	}

	public boolean isRecordRouting() {
		return session.isEnabled();
	}

	public boolean isAsync() {
		return session.isOpen();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at runtime, so any throwable leaves without a throws
		// clause.
		throw (T) thrown;
	}
}
