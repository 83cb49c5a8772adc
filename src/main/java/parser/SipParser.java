/*
 * Line-based SIP reader. readLine pulls bytes up to LF, and parseStartLine decides between a
 * request and a response. The header loop joins continuation lines and passes each completed
 * header to addHeader. The body is read by Content-Length, to the end of input, or not at all. An
 * instance keeps no state, so one may be reused for message after message on the same stream.
 */
package parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import net.dravelix.ConfigurationException;
import net.dravelix.MessageParseException;
import sip.CrlfLineEnd;
import sip.SipMessage;
import sip.SipMethods;
import sip.SipRequest;
import sip.SipResponse;
import sip.uri.SipUri2;

/**
 * Reads SIP messages (RFC 3261 section 7) off a connector's stream or out of a byte array: start
 * line, header lines (folded lines joined), blank line, then Content-Length bytes of body. A blank
 * line where a start line should be is a keep-alive and comes back as a CrlfLineEnd. On a stream
 * transport a missing Content-Length means no body; in a datagram the body is the rest of it.
 */
public class SipParser {

	/**
	 * Parses one message held in bytes (as written by SipMessage.toByteArray).
	 */
	public static SipMessage parse(byte[] bytes) throws IOException, MessageParseException {
		// stream is false, so without Content-Length the whole rest of the array becomes the body.
		return new SipParser().parse(false, new ByteArrayInputStream(bytes), null);
	}

	/**
	 * Reads the next message. Throws EOFException when the stream ends before one is complete.
	 * The output stream of the connector is not written to.
	 */
	public SipMessage parse(boolean stream, InputStream is, OutputStream os) throws IOException, MessageParseException {
		String startLine = readLine(is, true);
		// An empty line, such as a CRLF keep-alive, gives a CrlfLineEnd with no headers and no
		// body read.
		if (startLine.length() == 0) {
			return new CrlfLineEnd();
		}
		SipMessage msg = parseStartLine(startLine);

		String header = null;
		while (true) {
			String line = readLine(is, false);
			// A line starting with a space or tab continues the pending header and is joined with
			// one space; for example "Subject: a" followed by "  b" becomes "Subject: a b".
			if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				if (header == null) {
					throw new MessageParseException("continuation line without header: [" + line + "]");
				}
				header = header + " " + line.trim();
				continue;
			}
			// A header is added only once the next line shows it is complete, so the blank line
			// flushes the last one.
			if (header != null) {
				addHeader(msg, header);
			}
			if (line.length() == 0) {
				break;
			}
			header = line;
		}

		// Content-Length is looked up only after all headers are added. A value of " 12 " is
		// trimmed to 12, while "abc" or "-1" is rejected.
		String length = msg.getHeaderByName("Content-Length");
		byte[] body;
		if (length != null) {
			int size;
			try {
				size = Integer.parseInt(length.trim());
			} catch (NumberFormatException e) {
				throw new MessageParseException("Illegal Content-Length: [" + length + "]");
			}
			if (size < 0) {
				throw new MessageParseException("Illegal Content-Length: [" + length + "]");
			}
			// Exactly size bytes are consumed, which leaves the next message unread on the stream.
			body = readBytes(is, size);
		} else if (!stream) {
			body = readRest(is);
		} else {
			// On a stream, reading to the end would block until the peer closes, so a missing
			// length means an empty body.
			body = new byte[0];
		}
		// setBody is never called for an empty body, so Content-Length 0 leaves the message
		// without one.
		if (body.length > 0) {
			msg.setBody(body);
		}
		return msg;
	}

	private SipMessage parseStartLine(String line) throws MessageParseException {
		// Responses start with SIP/. For example "SIP/2.0 200 OK" gives code 200 and reason "OK",
		// and "SIP/2.0 180" gives an empty reason.
		if (line.startsWith("SIP/")) {
			int sp1 = line.indexOf(' ');
			if (sp1 == -1) {
				throw new MessageParseException("Illegal status line: [" + line + "]");
			}
			int sp2 = line.indexOf(' ', sp1 + 1);
			String code = sp2 == -1 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
			SipResponse res = new SipResponse();
			try {
				res.setStatusCode(Integer.parseInt(code.trim()));
			} catch (NumberFormatException e) {
				throw new MessageParseException("Illegal status code: [" + line + "]");
			}
			// The reason phrase is everything after the second space, so "Not Found" stays whole.
			res.setReasonPhrase(sp2 == -1 ? "" : line.substring(sp2 + 1));
			return res;
		}
		// A request needs exactly three parts with a SIP/ version, such as "INVITE sip:x SIP/2.0";
		// runs of spaces count as one separator.
		String[] parts = line.trim().split(" +");
		if (parts.length != 3 || !parts[2].startsWith("SIP/")) {
			throw new MessageParseException("Illegal request line: [" + line + "]");
		}
		SipRequest req = new SipRequest();
		try {
			req.setMethod(SipMethods.parseMethod(parts[0]));
		} catch (ParseException2 e) {
			throw new MessageParseException(e.getMessage(), e);
		}
		try {
			req.setUri(SipUri2.parse(parts[1]));
		} catch (ConfigurationException e) {
			throw new MessageParseException("Illegal Request-URI: [" + parts[1] + "]", e);
		}
		return req;
	}

	private void addHeader(SipMessage msg, String header) throws MessageParseException {
		int colon = header.indexOf(':');
		// A colon at index 0 means an empty name and is rejected, the same as a missing colon.
		if (colon <= 0) {
			throw new MessageParseException("Illegal header line: [" + header + "]");
		}
		try {
			// Name and value are both trimmed. An IllegalArgumentException from the message
			// becomes a parse error.
			msg.addHeaderByName(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		} catch (IllegalArgumentException e) {
			throw new MessageParseException(e.getMessage(), e);
		}
	}

	/**
	 * One line without its CRLF (a bare LF also ends it). At the start of a message an end of
	 * stream before any byte is an EOFException too.
	 */
	private String readLine(InputStream is, boolean first) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int b = is.read();
			if (b == -1) {
				// End of input before any byte of a start line means "end of stream"; anywhere
				// else it means the message was cut short.
				throw new EOFException(first && line.size() == 0 ? "end of stream" : "message truncated");
			}
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		// Only one trailing CR is removed, so CRLF and a bare LF end a line the same way.
		if (len > 0 && bytes[len - 1] == '\r') {
			len--;
		}
		// Bytes are decoded as UTF-8 only after the whole line is collected, so multi-byte
		// characters are never split.
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}

	private byte[] readBytes(InputStream is, int size) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int off = 0;
		while (off < size) {
			// Each read asks for at most 1024 bytes and never more than remain; for a size of 1500
			// that is 1024, then 476.
			int n = is.read(buf, 0, Math.min(buf.length, size - off));
			if (n == -1) {
				throw new EOFException("body truncated");
			}
			body.write(buf, 0, n);
			off += n;
		}
		return body.toByteArray();
	}

	private byte[] readRest(InputStream is) throws IOException {
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads until the end of input, which for a byte array is the end of the datagram.
		while ((n = is.read(buf)) != -1) {
			rest.write(buf, 0, n);
		}
		return rest.toByteArray();
	}
}
