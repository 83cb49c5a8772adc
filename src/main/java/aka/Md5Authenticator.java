/*
 * Gives DigestAuthenticator the HA1 value for MD5 and MD5-sess. computeHA1 takes the realm, nonce
 * and cnonce from the base class and logs them. It then asks the DigestAuthManager for password
 * credentials, passing a session flag that is true only for algorithm 2. The value it returns is
 * taken from those credentials.
 */
package aka;

import log.Logger;
import sip.header.Credentials;
import app.util2.LoggerFactory;

/**
 * MD5 and MD5-sess digest (algorithm 1 and 2): HA1 comes precomputed from the manager's password
 * credentials, so the password never reaches this class.
 */
public class Md5Authenticator extends DigestAuthenticator {
  private static final Logger LOG3 = LoggerFactory.forClass(Md5Authenticator.class);

  public Md5Authenticator(DigestAuthManager parDigestManager, boolean parIsProxy) {
    super(parDigestManager, parIsProxy);
  }

  /**
   * MD5 adds no algorithm-specific fields to the credentials, so this hook is empty on purpose.
   */
  @Override
  protected void addAlgorithmFields(Credentials parCredentials) { }

  @Override
  protected String computeHA1() {
    LOG3.debug("calcHA1");
    
    String realm = getRealm();
    String nonce = getNonce();
    String cnonce = getCnonce();
    // algorithm 2 is the session variant that also hashes nonce and cnonce
    boolean paKaSess = getAlgorithm() == 2;
    
    // Only the session variant logs nonce and cnonce, because only then do they go into HA1.
    if (paKaSess) {
      LOG3.debug("realm=[" + realm
              + "], nonce=[" + nonce
              + "], cnonce=[" + cnonce + "]");
    }
    else {
      LOG3.debug("realm=[" + realm + "]");
    }
    
    // HA1 is read from the username field of the credentials the manager builds. It is not
    // computed in this class.
    String rslt = getManager()
            .createPasswordCredentials(realm, nonce, cnonce, paKaSess)
            .getUsername();
    // Can be null if the manager's credentials carry no username.
    return rslt;
  }
}
