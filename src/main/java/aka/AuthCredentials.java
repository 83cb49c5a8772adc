package aka;

public abstract class AuthCredentials
{
	/**
	 * Type codes used in this package are 0 for password, 1 for AKA keys and 2 for AKA
	 * resynchronization.
	 */
	protected final int type;
	
	/**
	 * Creates a new instance.
	 *
	 * @param type type of the credentials
	 */
	AuthCredentials(final int type)
	{
		this.type = type;
	}
	
	/**
	 * Returns the type of the credentials.
	 * @return the type of the credentials
	 */
	public int getType()
	{
		return type;
	}
}
