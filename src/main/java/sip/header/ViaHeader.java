/*
 * Parses and builds a SIP Via value of the form protocol/version/transport sent-by;params. Parsing
 * from a string takes the protocol name, then the version, then the transport token, which
 * TransportTypes turns into an int, then host and optional port (with bracketed IPv6 literals
 * accepted), and finally hands any params to NameValueHeader.parseParams. toString rebuilds the
 * same layout from the fields, so fields changed through the setters show up in the output.
 */
package sip.header;

import parser.ParseException2;
import java.net.InetAddress;
import java.net.UnknownHostException;
import app.util2.LoggerFactory;
import log.Logger;
import app.sip.util.ParamUtil;
import net.dravelix.ConfigurationException;
import net.dravelix.TransportTypes;

public class ViaHeader extends NameValueHeader {
	private static Logger LOG = LoggerFactory.forClass(ViaHeader.class);

	private String protocolVersion;
	private int transport;
	private int port = -1;
	private String host;

	private boolean isIPv6Literal = false;

	/**
	 * Excluded from Java serialization. Only the four-argument constructor sets it, and only when
	 * the host resolves.
	 */
	private transient InetAddress resolvedAddress;

	public ViaHeader(String protocolVersion, int transport, String host, int port) {

		this.protocolVersion = protocolVersion;
		this.transport = transport;
		this.port = port;

		try {
			// getByName may perform a DNS lookup. When it succeeds, the numeric address text is
			// stored in place of the given name; when it fails, the original string is kept.
			this.resolvedAddress = InetAddress.getByName(host);
			this.host = resolvedAddress.getHostAddress();
		} catch (UnknownHostException e) {
			this.host = host;
		}

		isIPv6Literal = ParamUtil.isIpv6(this.host);
	}

	/**
	 * Creates a new ViaHeader instance.
	 *
	 * @param viaValue
	 * @exception ParseException2
	 */
	public ViaHeader(String viaValue) throws ParseException2 {
		super();

		if (viaValue == null)
			throw new ParseException2("via is null");

		parseViaBody(viaValue.trim());
	}

	/**
	 * colon comes from lastIndexOf. "host" gives port -1, "host:5060" gives host and 5060, "host:"
	 * is rejected, and "host:abc" fails as an illegal port.
	 */
	private void parseHostPortPlain(String sentby, int colon) throws ParseException2 {
		if (colon == -1) { // チェック済み(':'がなく、'['も']'もない場合).
			host = sentby;
			port = -1;
		} else if (sentby.length() - 1 <= colon) { // チェック済み("xxx:"的な物).
			throw new ParseException2("No port number : " + sentby);
		} else {
			host = sentby.substring(0, colon).trim();
			try {
				port = Integer.parseInt(sentby.substring(colon + 1).trim());
			} catch (NumberFormatException e) {
				throw new ParseException2("Illegal port : " + sentby);
			}
		}
	}

	/**
	 * For "[::1]:5060" the brackets are at 0 and 4 and the last colon is at 5, so the host is
	 * "::1" and the port is 5060. For "[::1]" the last colon (2) falls inside the brackets, so
	 * only the host is set and the port stays at its initial -1.
	 */
	private void parseBracketedHost(String sentby, int openBracket, int closeBracket, int colon)
			throws ParseException2 {
		isIPv6Literal = true;
		if (colon == -1 || closeBracket > colon) { // チェック済み("[xxx:x]"的な物).
			host = sentby.substring(openBracket + 1, closeBracket).trim();
		} else if (sentby.length() - 1 <= colon) { // チェック済み("[xxx:x]:"的な物).
			throw new ParseException2("No port number : " + sentby);
		} else {
			host = sentby.substring(openBracket + 1, closeBracket).trim();
			try {
				port = Integer.parseInt(sentby.substring(colon + 1).trim());
			} catch (NumberFormatException e) {
				throw new ParseException2("Illegal port : " + sentby);
			}
		}
	}

	private void parseSentBy(String sentby) throws ParseException2 {
		int openBracket = sentby.indexOf("[");
		int closeBracket = sentby.indexOf("]");
		int colon = sentby.lastIndexOf(":");
		if (openBracket != -1 || closeBracket != -1) {
			// Both brackets are required, with the opening one first and at least one character
			// between them, so "[]" and "]x[" are rejected.
			if (openBracket == -1 || closeBracket == -1 || openBracket + 1 >= closeBracket) // "[",
																							// "]"
																							// はセットで２つとも存在する必要あり.
				throw new ParseException2("Illegal sent-by : " + sentby);

			parseBracketedHost(sentby, openBracket, closeBracket, colon);

		} else {
			parseHostPortPlain(sentby, colon);
		}
	}

	private String parseProtocolName(String viaBody) throws ParseException2 {
		int slashIndex = viaBody.indexOf("/");
		// A slash that is missing, or that is the last character, is an error. The returned name
		// is not trimmed, which keeps the substring offset in parseViaBody correct.
		if (slashIndex == -1 || slashIndex == viaBody.length() - 1)
			throw new ParseException2("Illegal \"protocol-name\" field.");

		return viaBody.substring(0, slashIndex);
	}

	private String parseProtocolNameChecked(String portion) throws ParseException2 {
		int slashIndex = portion.indexOf("/");
		if (slashIndex == -1 || slashIndex == portion.length() - 1)
			throw new ParseException2("Illegal \"protocol-name\" field.");

		return portion.substring(0, slashIndex);
	}

	private String stripParams(String remainder) {
		int semiIndex = remainder.indexOf(";");
		if (semiIndex == -1)
			return remainder;

		return remainder.substring(0, semiIndex);
	}

	private String parseTransport(String portion) throws ParseException2 {
		int wsIndex = portion.indexOf(" ");
		// Everything before the first space is the transport token. With no space, or a space at
		// the very end, no sent-by can follow, so the value is rejected.
		if (wsIndex == -1 || wsIndex == portion.length() - 1)
			throw new ParseException2("Illegal \"transport\" field.");

		return portion.substring(0, wsIndex);
	}

	/**
	 * Example: "SIP/2.0/UDP host:5060;branch=x" gives protocolVersion "SIP/2.0", transport from
	 * "UDP", sent-by "host:5060", and the params ";branch=x". Each step cuts its part off the
	 * front of the remaining text, so the steps must run in this order.
	 */
	private void parseViaBody(String viaBody) throws ParseException2 {

		// 1. protocol-nameをパース.
		String protName = parseProtocolName(viaBody);

		// 2. "/"の次の分を取得.
		String remainingAfterProtocol = viaBody.substring(protName.length() + 1).trim();

		// 3. protocol-versionをパース.
		String protocolVersionStr = parseProtocolNameChecked(remainingAfterProtocol);

		protocolVersion = protName.trim() + "/" + protocolVersionStr.trim();

		// 4. ２番目の"/"の直後から残りを切り出し.
		String transportStr = remainingAfterProtocol.substring(protocolVersionStr.length() + 1).trim();

		// 5. 4の残りからtransportを取り出して、それをパース.
		String sentByAndParams = parseTransport(transportStr);

		try {
			transport = TransportTypes.parseTransport(sentByAndParams.trim());
		} catch (ConfigurationException e) {
			// The configuration error is rethrown as ParseException2, so callers deal with a
			// single parse exception type.
			throw new ParseException2(e.getMessage());
		}

		// 6. transportの残り部分を取得.
		String sentby = transportStr.substring(sentByAndParams.length()).trim();

		// 7. sent-byからparamを除去して、sent-headerだけを取り出し.
		String sentHeader = stripParams(sentby);
		// Only the text before the first semicolon is read as host and port, so a colon inside a
		// param cannot be mistaken for the port separator.
		parseSentBy(sentHeader.trim());

		// 8. paramがあれば、それをパース.
		if (sentby.length() > sentHeader.length())
			parseParams(sentby.substring(sentHeader.length()).trim(), ";");
	}

	public void setHost(String host) {
		// isIPv6Literal is not recomputed here, so toString keeps the bracketing decided when the
		// header was built.
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTransport(int transport) {
		this.transport = transport;
	}

	@Override
	public synchronized Object clone() {
		return super.clone();
	}

	public String getBranch() {
		return getParam("branch");
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getReceived() {
		return getParam("received");
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// プロトコル
		buffer.append(protocolVersion);

		// トランスポート
		buffer.append("/");
		buffer.append(TransportTypes.transportName(transport));
		buffer.append(" ");

		if (isIPv6Literal) {
			buffer.append("[");
			buffer.append(host);
			buffer.append("]");
		} else {
			buffer.append(host);
		}
		// A port of -1, set by parsing when no port was given, or any other non-positive value, is
		// left out of the output.
		if (port > 0) {
			buffer.append(":");
			buffer.append(port);
		}
		buffer.append(super.toString());

		return buffer.toString();
	}

	public int getTransport() {
		return transport;
	}

	public void setBranch(String branch) {
		setParam("branch", branch);
	}

}
