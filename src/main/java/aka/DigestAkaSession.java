/*
 * Computes the Digest HA1 value for AKA challenges, taking the password from keys the manager
 * derives from the challenge nonce. computeHA1 splits the decoded nonce into two 16-byte halves,
 * asks the manager for AKA credentials, then hashes username, realm and a password chosen by
 * credential type and algorithm. Type 1 credentials hash the first key (algorithm 3, AKAv1) or an
 * HMAC-MD5 password (algorithm 4, AKAv2) and clear sessionKey. Type 2 credentials hash an empty
 * password and keep the resync token in sessionKey. addAlgorithmFields reads that state, so it
 * reflects the last computeHA1Digest call.
 */
package aka;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.util2.LoggerFactory;
import codec.ByteCodec;
import log.Logger;
import app.sip.util.Parsable;
import sip.header.Credentials;

public class DigestAkaSession extends DigestAuthenticator
{
	private static final Logger LOG = LoggerFactory.forClass(DigestAkaSession.class);
	/**
	 * Resync token from the last type 2 credentials; null after type 1 credentials, so no auts
	 * field is sent.
	 */
	private byte[] sessionKey;

	public DigestAkaSession(DigestAuthManager manager, final boolean proxy)
	{
		super(manager, proxy);
	}

	/**
	 * The decoded nonce must hold at least 32 bytes, or arraycopy throws; bytes 0-15 and 16-31 go
	 * to the manager as the two keys.
	 */
	private AkaCredentials deriveAkaKeys(final String nonce)
	{
		byte[] crtKey = ByteCodec.decode(nonce.getBytes());
		
		byte[] cipherKey = new byte[16];
		byte[] integrityKey = new byte[16];
		System.arraycopy(crtKey, 0, cipherKey, 0, cipherKey.length);
		System.arraycopy(crtKey, cipherKey.length, integrityKey, 0, integrityKey.length);
		
		return getManager().createAkaCredentials(cipherKey, integrityKey);
	}

	private byte[] computeAkaV2Password(final AkaCredentials keys)
	{
		// HMAC-MD5 over a fixed label, keyed with first || third || second
		try
		{
			byte[] ck = keys.getFirst();
			byte[] sp = keys.getThird();
			byte[] ik = keys.getSecond();

			// Key length is the sum of the three arrays, e.g. 16 + 8 + 16 = 40 bytes for keys of
			// those sizes.
			byte[] macKey = new byte[ck.length + sp.length + ik.length];
			System.arraycopy(ck, 0, macKey, 0, ck.length);
			System.arraycopy(sp, 0, macKey, ck.length, sp.length);
			System.arraycopy(ik, 0, macKey, ck.length + sp.length, ik.length);
			
			Key key = new SecretKeySpec(macKey, "HmacMD5");
			Mac mac = Mac.getInstance(key.getAlgorithm()); 
			mac.init(key);
			byte[] raw = mac.doFinal("http-digest-akav2-password".getBytes());
			
			// The encoded MAC, not the raw 16 bytes, becomes the password; on either caught
			// exception the method returns null.
			return ByteCodec.encode(raw);
		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.warn("Failed to create akav2 password", e);
		}
		catch (InvalidKeyException e)
		{
			LOG.warn("Failed to create akav2 password", e);
		}
		
		return null;
	}

	@Override
	protected String computeHA1()
	{
		LOG.debug("calcHA1");
		
		AkaCredentials credentials = deriveAkaKeys(this.getNonce());
		return this.computeHA1Digest(credentials);
	}

	@Override
	protected void addAlgorithmFields(Credentials response)
	{
		// respond only 'auts' if that exists.
		if(sessionKey == null) {
			return;
		}

		// encode the value of auts
		byte[] auts = ByteCodec.encode(sessionKey);
		// auts is the Base64 of the resync token.
		response.setAuts(new String(auts));
	}

	protected String computeHA1Digest(AuthCredentials credentials)
	{
		LOG.debug("resetHA1");
		
		final AkaCredentials akaCredentials = (AkaCredentials)credentials;

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			
			messageDigest.update(getUsername().getBytes());
			messageDigest.update(Parsable.colonBytes);
			
			messageDigest.update(getRealm().getBytes());
			messageDigest.update(Parsable.colonBytes);
			
			// Type 1 comes from fromKeys and type 2 from fromResync; any other type adds nothing
			// after the realm and leaves sessionKey as it was.
			switch (credentials.getType())
			{
				// AKA keys
				case 1:
				switch (getAlgorithm())
				{
					case 4:
					LOG.debug("resetHA1: AKAv2-MD5");
					messageDigest.update(computeAkaV2Password(akaCredentials));
					break;
					case 3:
					LOG.debug("resetHA1: AKAv1-MD5");
					messageDigest.update(akaCredentials.getFirst());
					break;
				}
				// Clearing sessionKey stops addAlgorithmFields from sending auts after a key-based
				// response.
				sessionKey = null;
				break;
				// AKA resynchronization
				case 2:
				LOG.debug("resetHA1: AKA_RESYNC");
				onChallengeReset();
				// An empty array adds no bytes, so a resync digest covers only the username, realm
				// and their colons.
				messageDigest.update("".getBytes());
				sessionKey = akaCredentials.getResync();
				break;
			}
			
			return new String(ByteCodec.encode(messageDigest.digest()));
		}
		catch(NoSuchAlgorithmException e)
		{
			LOG.error("MD5 not found", e);
			return null;
		}
	}
}
