/*
 * Holds a Max-Forwards count and an Acceptor, both fixed by the protected constructor.
 */
package sip;

import net.dravelix.Acceptor;

public class ProxyParams {
	private final int maxForwards;
	private final Acceptor settings;

	protected ProxyParams(int maxForwards, Acceptor settings) {
		this.maxForwards = maxForwards;
		this.settings = settings;
	}

}
