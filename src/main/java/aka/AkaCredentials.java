package aka;

/**
 * Holds either three key arrays (type 1, from fromKeys) or a resynchronization token (type 2, from
 * fromResync). The fields not set stay null. Arrays are stored and returned as given, not copied.
 */
public class AkaCredentials extends AuthCredentials
{
	private byte[] first;
	private byte[] second;
	private byte[] third;
	private byte[] resync;
	
	/**
	 * Creates a new instance.
	 *
	 * @param type type of the credentials.
	 */
	public AkaCredentials(final int type)
	{
		// This constructor leaves every array null, whatever type is passed.
		super(type);
	}
	
	/**
	 * Creates a new instance of {@link AkaCredentials} with the specified
	 * keys: {@code cipherKey}, {@code integrityKey}, and {@code simPassword}.
	 *
	 * @param cipherKey cipher key (CK)
	 * @param integrityKey integrity key (IK)
	 * @param simPassword Sim password (Password)
	 * @return generated instance
	 */
	public static AkaCredentials fromKeys(final byte[] cipherKey, final byte[] integrityKey, final byte[] simPassword)
	{
		// Type 1 selects the key-based HA1 path in DigestAkaSession.computeHA1Digest.
		AkaCredentials akaCredentials = new AkaCredentials(1);
		akaCredentials.first = cipherKey;
		akaCredentials.second = integrityKey;
		akaCredentials.third = simPassword;
		return akaCredentials;
	}
	
	
	/**
	 * Creates a new instance of {@link AkaCredentials} with the specified
	 * synchronization failure token {@code auts}.
	 *
	 * @param token authentication synchronization failure token (AUTS)
	 * @return generated instance
	 */
	public static AkaCredentials fromResync(final byte[] token)
	{
		// Type 2 selects the resync path, which also sends this token as auts.
		AkaCredentials akaCredentials = new AkaCredentials(2);
		akaCredentials.resync = token;
		return akaCredentials;
	}
	
	
	/**
	 * Returns re-synchronization token.
	 * This value is set only when this credential is created from {@link #fromResync(byte[])}.
	 *
	 * @return resynchronization token
	 */
	public byte[] getResync()
	{
		return resync;
	}
	
	/**
	 * Returns the integrity key given to {@link #fromKeys(byte[], byte[], byte[])}.
	 *
	 * @return integrity key
	 */
	public byte[] getSecond()
	{
		return second;
	}
	
	/**
	 * Returns the Sim password given to {@link #fromKeys(byte[], byte[], byte[])}.
	 *
	 * @return Sim password
	 */
	public byte[] getThird()
	{
		return third;
	}
	
	/**
	 * Returns the cipher key given to {@link #fromKeys(byte[], byte[], byte[])}.
	 *
	 * @return cipher key
	 */
	public byte[] getFirst()
	{
		return first;
	}
}
