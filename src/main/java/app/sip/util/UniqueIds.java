package app.sip.util;

import java.util.concurrent.atomic.AtomicLong;

import random.RandomUtil;

/**
 * <b>UniqueIds</b> creates various identifier strings.
 */
public final class UniqueIds
{

	/**
	 * Shared by all callers. getAndIncrement gives each call a distinct value within the process,
	 * starting at 0.
	 */
	private static AtomicLong counter = new AtomicLong( );

	/**
	 * Create a new unique, random identifier of the form id@host.
	 * 
	 * @param host the host portion of the ID
	 */
	public static String newIdForHost(String host)
	{
		if (host == null)
		{
			// With no host, the loopback literal keeps the id@host form.
			return newId(null) + "@127.0.0.1";
		}
		return newId(null) + "@" + host;
	}

	/**
	 * Create a new unique, random identifier with an optional prefix.
	 * 
	 * @param prefix the optional prefix string (may be null)
	 */
	public static String newId(String prefix)
	{
		StringBuffer b = new StringBuffer();

		// output the prefix if provided
		if (prefix != null)
		{
			b.append(prefix);
		}

		// output the rest of the ID
		b.append(RandomUtil.next()).append("-").append(Long.toString(counter.getAndIncrement(), 36));
		return b.toString();

	}

}
