package aka;

import java.util.HashMap;

import app.util2.LoggerFactory;
import bus.FrameworkCore;
import bus.SessionInfo;
import log.Logger;
import sip.SipRequest;
import sip.SipResponse;
import sip.header.Challenge;
import sip.header.Credentials;

/**
 * Handles Digest/AKA authentication. One central manager can be used by different
 * type of authentication.
 */
public class DigestAuthManager
{

	private static final Logger LOG = LoggerFactory.forClass(DigestAuthManager.class);

	/**
	 * HashMap for server challenge cache.
	 */
	private HashMap<String , DigestAuthenticator> serverAuthenticators;

	/**
	 * HashMap for proxy challenge cache.
	 */
	private HashMap<String , DigestAuthenticator> proxyAuthenticators;

	/**
	 * Default realm for this AOR, if the stack needs to generate its own
	 * authentication header.
	 */
	private String defaultRealm;

	/**
	 * The session configuration.
	 */
	private SessionInfo config;

	private FrameworkCore factory;
	
	/**
	 * Creates a new instance of {@link DigestAuthManager}.
	 *
	 * @param sc session configuration
	 * @param factory framework core used to create credentials
	 */
	public DigestAuthManager(FrameworkCore factory, SessionInfo sc)
	{
		// Both caches are keyed as "realm:" plus the realm, e.g. realm "a" becomes "realm:a".
		// Every lookup must build the key the same way.
		this.serverAuthenticators = new HashMap<>();
		this.proxyAuthenticators = new HashMap<>();
		this.config = sc;
		this.factory = factory;
	}

	/**
	 * Check if blank credentials are disabled in the server.
	 *
	 * @return <code>true</code> if blank credentials are disabled
	 */
	private boolean isServerBlankCredentialsDisabled()
	{
		// When set, a cached server authenticator answers only method type 1.
		return this.config.isEnabled(131077);
	}

	/**
	 * Checks the option that blocks generating blank credentials.
	 *
	 * @return <code>true</code> if blank credentials must not be generated
	 */
	private boolean isBlankCredentialsEnabled() {
		// When set, a request sent before any 401 challenge is cached gets no authorization
		// header. When clear, it gets blank credentials.
		return this.config.isEnabled(131076);
	}
	
	/**
	 * Check if blank credentials are disabled in the proxy.
	 *
	 * @return <code>true</code> if blank credentials are disabled
	 */
	private boolean isProxyBlankCredentialsDisabled()
	{
		// When set, a cached proxy authenticator answers only method type 2.
		return this.config.isEnabled(131078);
	}

	/**
	 * Check if proxy challenges are kept in the server authenticator cache.
	 *
	 * @return <code>true</code> if the server cache is used for proxy challenges
	 */
	private boolean isProxyRealmsSeparated()
	{
		// When set, 407 challenges go into serverAuthenticators and share entries with 401
		// challenges of the same realm.
		return this.config.isEnabled(131079);
	}
	
	/**
	 * Check if the stale challenge header handling is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	private boolean isStaleHandlingEnabled()
	{
		// When set, a repeated challenge fails unless it carries stale=true. When clear, it fails
		// only if the nonce is unchanged.
		return this.config.isEnabled(131075);
	}


	/**
	 * Creates a new challenge response authenticator.
	 *
	 * @param proxy <code>true</code> for proxy authenticator, <code>false</code> for
	 * a server authenticator.
	 * @param challenge the challenge received
	 * @return the new challenge response authenticator
	 */
	private DigestAuthenticator createAuthenticator(final boolean proxy, final Challenge challenge)
	{
		// Types 3 and 4 get the AKA authenticator and types 1 and 2 the MD5 one. Any other type
		// only logs and yields null.
		DigestAuthenticator authenticator = null;
		switch (challenge.getAlgorithmType())
		{
			// AKAv1-MD5, AKAv2-MD5
			case 3:
			case 4:
				authenticator = new DigestAkaSession(this, proxy);
				break;
			case 1:
			case 2:
				authenticator = new Md5Authenticator(this, proxy);
				break;
			default:
				LOG.warn("unknown algorithm. algorithm=[" + challenge.getAlgorithm() + "]");
				break;
		}
		return authenticator;
	}

	/**
	 * Create blank credentials.
	 *
	 * @param request   SIP request.
	 * @return blank credentials
	 */
	private Credentials createBlankCredentials(final SipRequest request) {
		// Sent before any challenge: username, default realm and request URI, with an empty nonce
		// and response.
		Credentials blankCredentials = new Credentials();

		blankCredentials.setScheme("Digest");
		blankCredentials.setUsername(getUsername());
		blankCredentials.setRealm(getDefaultRealm());
		blankCredentials.setUri(request.getUri2().toString());
		blankCredentials.setNonce("");
		blankCredentials.setResponse("");
		return blankCredentials;
	}

	/**
	 * Adds authorization headers to the request.
	 *
	 * @param request the request
	 */
	public void addAuthHeaders(final SipRequest request) {
		Credentials creds = null;
		// Only the default realm is consulted here, so authenticators cached under other realms
		// never answer requests.
		String realm = "realm:" + this.getDefaultRealm();
		DigestAuthenticator server = serverAuthenticators.get(realm);

		if(server == null) {
			if (!isBlankCredentialsEnabled()) {
				LOG.info("no active authneticators. generate blank credential");
				creds = createBlankCredentials(request);
			}
			else {
				LOG.debug("skip adding blank credential");
			}
		}
		else {
			int methodType = request.getMethodType();
			// Method type 1 always gets server credentials once an authenticator exists. Other
			// types need the option clear and must not be type 3.
			if(methodType == 1) {
				creds = server.createResponse(request);
			}
			else if(!isServerBlankCredentialsDisabled())
				if(methodType != 3) {
					creds = server.createResponse(request);
				}
		}
		
		// Blank credentials go under the same header code as computed ones.
		if(creds != null)
			request.putHeaderValue(65546, creds);
		
		// check again about proxy
		DigestAuthenticator proxy = null;
		// The table choice must match handleChallenge, or the proxy entry is looked up in the
		// wrong cache.
		if (isProxyRealmsSeparated())
			proxy = serverAuthenticators.get("realm:" + this.getDefaultRealm());
		else
			proxy = proxyAuthenticators.get("realm:" + this.getDefaultRealm());
		
		if(proxy != null)
		{
			int methodType = request.getMethodType();
			
			// Method type 2 always gets proxy credentials. Others follow the same rule as the
			// server side.
			if(methodType == 2
					|| (!isProxyBlankCredentialsDisabled() && methodType != 3)
				)
			{
				// Each createResponse call advances that authenticator's nonce-count by one.
				creds = proxy.createResponse(request);
				request.putHeaderValue(65590, creds);
			}
		}
		
	}


	public PasswordCredentials createPasswordCredentials(final String username, final String password, final String userRealm, final boolean registration)
	{
		return factory.getApi().register(username, password, userRealm, registration);
	}

	
	public AkaCredentials createAkaCredentials(final byte[] nonceSeq, final byte[] authToken)
	{
		return factory.getApi().computeKey(nonceSeq, authToken);
	}
	
	/**
	 * After clearing, requests fall back to the blank-credential rule, and the next 401 or 407
	 * creates fresh authenticators.
	 */
	public void clearAuthenticators() {
		serverAuthenticators.clear();
		proxyAuthenticators.clear();
	}
	
	/**
	 * Returns the default realm. If default realm is not enabled or not set, this implementation
	 * returns the configured display name.
	 *
	 * @return the default realm
	 */
	public String getDefaultRealm() {
		// The display name is used whenever the option is off, even if setDefaultRealm stored a
		// value.
		if(!isDefaultRealmEnabled() || defaultRealm == null) {
			return config.getDisplayName();
		}

		return defaultRealm;
	}

	/**
	 * Returns the username that will be used to authenticate the client.
	 *
	 * @return the username for this authentication manager
	 */
	protected String getUsername() {
		return config.getDescription();
	}

	/**
	 * Checks if the default realm is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	public boolean isDefaultRealmEnabled() {
		return config.isEnabled(131080);
	}

	/**
	 * Returns if the specified realm is acceptable. Realm will be compared with
	 * authenticators cached. If a realm is not one of the cached realm, this
	 * method will return <code>false</code>.
	 *
	 * @param realm the realm to be checked
	 * @param proxy <code>true</code> if challening server is a proxy,
	 * <code>false</code> otherwise
	 * @return <code>true</code> if the realm is acceptable
	 */
	public boolean isAcceptableRealm(String realm, final boolean proxy)
	{
		// A null realm is rejected before any option is checked.
		if(realm == null)
		{
			LOG.warn("isAcceptableRealm; realm is null");
			return false;
		}

		// With the default realm enabled, any realm is accepted without consulting the caches.
		if(isDefaultRealmEnabled()) {
			return true;
		}

		LOG.debug("isAcceptableRealm; realm=[" + realm + "], isProxy=[" + proxy + "]");
		
		HashMap<String, DigestAuthenticator> table = null;
		if (proxy)
		{
			if (isProxyRealmsSeparated())
				table = serverAuthenticators;
			else
				table = proxyAuthenticators;
		}
		else
			table = serverAuthenticators;
		
		// An empty table means no challenge has been cached yet, so any realm is accepted.
		if (table == null || table.isEmpty())
		{
			LOG.debug("isAcceptableRealm; no authenticators are available. maybe, the first challenge");
			return true;
		}
		
		// Only the realm is matched. Server and proxy entries share keys when proxy realms are
		// separated.
		return table.containsKey("realm:" + realm);
	}
	
	/**
	 * Resets all counters associated to the specified response code.
	 *
	 * @param statusCode the response status code
	 */
	public void resetErrorCounts(final int statusCode)
	{
		DigestAuthenticator authenticator = null;
		
		// A 401 resets only the proxy-side counter, a 407 only the server-side counter, and any
		// other code resets both.
		if (statusCode != 401) {
			String realm = "realm:" + this.getDefaultRealm();
			authenticator = serverAuthenticators.get(realm);
			if (authenticator != null)
				authenticator.resetErrorCount();
		}
		
		if (statusCode == 407) return;
	
		// Same table choice as handleChallenge.
		if (isProxyRealmsSeparated()) {
			authenticator = serverAuthenticators.get("realm:" + this.getDefaultRealm());
		} else {
			authenticator = proxyAuthenticators.get("realm:" + this.getDefaultRealm());
		}
		
		if (authenticator != null) {
			authenticator.resetErrorCount();
		}
		
	}

	/**
	 * Handles challenge received with a 401, 407 response.
	 * If neither error code found, this method does nothing.
	 * ([WWW-Authenticate| Proxy-Authenticate]).
	 *
	 * @param response received response
	 * @throws AuthException if fails to authenticate
	 */
	public void handleChallenge(final SipResponse response) throws AuthException
	{
		// Other status codes leave the caches untouched.
		int statusCode = response.getStatusCode3();
		if(statusCode != 401 && statusCode != 407)
			return;
		DigestAuthenticator authenticator = null;
		String realm = "";

		if(statusCode == 401)
		{
			Challenge challenge = (Challenge)response.getHeader(65626);
			realm = challenge.getRealm();
			String key = "realm:" + realm; 
			
			authenticator = serverAuthenticators.get(key);
			// The first challenge for a realm creates and caches an authenticator; the log level
			// only marks whether it is the default realm.
			if(authenticator == null)
			{
				if(getDefaultRealm().equals(realm))
				{
					LOG.debug("create new authenticator. default-realm=[" + realm + "]");
				}
				else
				{
					LOG.info("create new authenticator. realm=[" + realm + "]");
				}

				authenticator = createAuthenticator(false, challenge);
				if (authenticator == null)
					throw new AuthException("unsupported algorithm. realm=[" + realm + "]");
				serverAuthenticators.put(key , authenticator);
			}
			else
			{
				// A second challenge for a cached realm means the previous answer was rejected.
				// Without stale=true the entry is dropped, so the next challenge starts from
				// scratch.
				if (isStaleHandlingEnabled()) {
					if(!challenge.isStale()) {
						serverAuthenticators.remove(key);
						String reason = "challenges failed for a realm. realm=[" + realm + "]";
						LOG.warn(reason);
						throw new AuthException(reason);
					}
					else {
						LOG.debug("received stale=TRUE. update auth info. realm=[" + realm + "]");
					}
				} else if(authenticator.getNonce() != null && authenticator.getNonce().equals(challenge.getNonce()))
				{
					// Without stale handling, the same nonce twice counts as failure; a new nonce
					// is taken as a refresh.
					serverAuthenticators.remove(key);
					String reason = "challenges failed for a realm. realm=[" + realm + "]";
					LOG.warn(reason);
					throw new AuthException(reason);
				}
				else
				{
					LOG.debug("received new nonce. update auth info. nonce=[" + authenticator.getNonce() + "]->[" + challenge.getNonce() + "]");
				}
			}
			// Every accepted challenge, new or refreshed, resets qop, cnonce, nonce-count and HA1.
			authenticator.setChallenge(challenge);
		}
		else
		{
			
			HashMap<String, DigestAuthenticator> table = null;
			// Same table choice as addAuthHeaders and isAcceptableRealm.
			if (isProxyRealmsSeparated())
				table = serverAuthenticators;
			else
				table = proxyAuthenticators;
			
			// Mirrors the 401 path, but reads the proxy challenge header and uses the chosen
			// table.
			Challenge challenge = (Challenge)response.getHeader(65589);
			realm = challenge.getRealm();
			String key = "realm:" + realm; 
			
			authenticator = table.get(key);
			if(authenticator == null)
			{
				if(getDefaultRealm().equals(realm))
				{
					LOG.debug("create new authenticator. default-realm=[" + realm + "]");
				}
				else
				{
					LOG.info("create new authenticator. realm=[" + realm + "]");
				}
			
				authenticator = createAuthenticator(true, challenge);
				if (authenticator == null)
					throw new AuthException("unsupported algorithm. realm=[" + realm + "]");
				table.put(key, authenticator);
			}
			else
			{
				if (isStaleHandlingEnabled()) {
					if(!challenge.isStale()) {
						table.remove(key);
						String reason = "challenges failed for a realm. realm=[" + realm + "]";
						LOG.warn(reason);
						throw new AuthException(reason);
					}
					else {
						LOG.debug("stale=TRUE. update auth info. realm=[" + realm + "]");
					}
				} else if(authenticator.getNonce() != null && authenticator.getNonce().equals(challenge.getNonce()))
				{
					table.remove(key);
					String reason = "challenges failed for a realm. realm=[" + realm + "]";
					LOG.warn(reason);
					throw new AuthException(reason);
				}
				else
				{
					LOG.debug("new nonce. update auth info. nonce=[" + authenticator.getNonce() + "]->[" + challenge.getNonce() + "]");
				}
			}
			
			authenticator.setChallenge(challenge);
		}
		
	}

	/**
	 * Sets the default realm of the AOR.
	 *
	 * @param realm the default realm of the AOR
	 */
	public void setDefaultRealm(final String realm)
	{
		// The realm is stored either way, but getDefaultRealm ignores it while the option is off.
		if (!isDefaultRealmEnabled()) {
			LOG.warn("setting read-only default realm. realm=[" + realm + "]");
		} else {
			LOG.info("set default realm. realm=[" + realm + "]");
		}

		this.defaultRealm = realm;
		
	}

	
	
}
