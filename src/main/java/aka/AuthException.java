/*
 * SIP exception thrown when digest authentication fails, carrying a reason text.
 */
package aka;

import sip.SipException;

public class AuthException extends SipException
{
	public AuthException(String reason)
	{
		super(reason);
	}
}
