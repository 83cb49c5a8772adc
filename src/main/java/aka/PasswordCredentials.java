package aka;

public class PasswordCredentials extends AuthCredentials
{
	private String username;
	
	/**
	 * Creates a new instance.
	 *
	 * @param username the username.
	 */
	public PasswordCredentials(final String username)
	{
		// Type code 0 marks password credentials; this class stores only the username.
		super(0);
		this.username = username;
	}
	
	/**
	 * Returns the username.
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}
}
