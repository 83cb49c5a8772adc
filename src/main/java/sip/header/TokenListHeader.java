/*
 * Holds a sorted, duplicate-free set of string tokens. toString joins them with commas, and
 * toHeader wraps that text in a TokenValue. Mutators and readers synchronize on the instance.
 */
package sip.header;

import java.util.Iterator;
import java.util.TreeSet;

public class TokenListHeader extends HeaderValueBase implements Iterable<String> {

	private TreeSet<String> tokens = new TreeSet<String>();

	public synchronized void addToken(String token) {
		tokens.add(token);
	}

	public synchronized boolean containsToken(String token) {
		return tokens.contains(token);
	}

	@Override
	public Object clone() {
		// Gives the clone its own copy of the token set, so tokens added to the clone do not
		// appear in the original.
		TokenListHeader header = (TokenListHeader) super.clone();
		synchronized (header) {
			header.tokens = new TreeSet<String>();
			header.tokens.addAll(tokens);
		}
		return header;
	}

	public TokenValue toHeader() {
		return new TokenValue(toString());
	}

	@Override
	public synchronized Iterator<String> iterator() {
		// Iterates over a copy of the set, so a later addToken does not disturb an iteration
		// already in progress.
		return new TreeSet<String>(tokens).iterator();
	}

	public synchronized int size() {
		return tokens.size();
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();

		boolean first = true;
		Iterator<String> iterator = this.iterator();
		while (iterator.hasNext()) {
			if (!first)
				sb.append(",");
			sb.append(iterator.next());
			first = false;
		}
		return sb.toString();
	}
}
