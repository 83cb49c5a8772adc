/*
 * Parses raw SIP text with SipParser, serializes it with toByteArray and parses that output again,
 * checking that header fields, the request URI and the body survive the round trip. One test
 * covers an INVITE, an IPv6 variant of it and a 180 response created from it. The other checks
 * that a multipart body holding binary bytes is rebuilt byte for byte from its parsed parts.
 */
package sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.content.Content;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import parser.SipParser;
import sip.SipRequest;
import sip.SipResponse;
import sip.uri.SipUri;

/** A SIP request and a response read off the wire and written back. */
public class SipMessageTest {

    /**
     * Content-Length 4 counts the three characters of v=0 plus the newline; the multipart test
     * edits this text by string replacement, so those exact substrings must stay as they are.
     */
    private static final String INVITE = "INVITE sip:bob@127.0.0.1:5070;transport=udp SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK776asdhds;rport\r\n"
            + "Max-Forwards: 70\r\n"
            + "To: Bob <sip:bob@127.0.0.1>\r\n"
            + "From: \"Alice\" <sip:alice@127.0.0.1>;tag=1928301774\r\n"
            + "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
            + "CSeq: 314159 INVITE\r\n"
            + "Contact: <sip:alice@127.0.0.1:5060>\r\n"
            + "Content-Type: application/sdp\r\n"
            + "Content-Length: 4\r\n\r\n"
            + "v=0\n";

    @Test
    public void requestAndResponseRoundTrip() throws Exception {
        SipRequest req = (SipRequest) SipParser.parse(INVITE.getBytes(StandardCharsets.UTF_8));
        assertTrue(req.isInvite());
        assertEquals("bob", ((SipUri) req.getUri2()).getUser());
        assertEquals("1928301774", req.getFrom().getTag());
        assertEquals("z9hG4bK776asdhds", req.getViaHeader().getBranch());
        assertEquals(314159, req.getExpires());
        assertEquals("v=0\n", req.getBodyAsString());

        String written = new String(req.toByteArray(), StandardCharsets.UTF_8);
        // Reparsing shows that toByteArray writes input the parser accepts, not just text that
        // looks right.
        SipRequest again = (SipRequest) SipParser.parse(written.getBytes(StandardCharsets.UTF_8));
        assertEquals(req.getCallId(), again.getCallId());
        assertEquals(req.getUri2().toString(), again.getUri2().toString());
        assertTrue(written.startsWith("INVITE sip:bob@127.0.0.1:5070;transport=udp SIP/2.0\r\n"));

        // the same request from a peer on IPv6
        SipRequest v6 = (SipRequest) SipParser.parse(INVITE.replace("bob@127.0.0.1:5070", "bob@[2001:db8::1]:5070")
                .getBytes(StandardCharsets.UTF_8));
        // The host comes back without its brackets, and the port after them is still parsed as
        // 5070.
        assertEquals("2001:db8::1", ((SipUri) v6.getUri2()).getHost());
        assertEquals(5070, ((SipUri) v6.getUri2()).getPort());

        // createResponse carries over the Via branch, From tag and CSeq method, which the checks
        // on back confirm after a wire round trip; the To tag is set by hand.
        SipResponse res = req.createResponse(180);
        res.getTo().setTag("314");
        String wire = new String(res.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(wire.startsWith("SIP/2.0 180 Ringing\r\n"));
        SipResponse back = (SipResponse) SipParser.parse(res.toByteArray());
        assertEquals(180, back.getStatusCode3());
        assertEquals("Ringing", back.getReasonPhrase());
        assertTrue(back.isInvite());
        assertEquals("314", back.getTo().getTag());
        assertEquals("1928301774", back.getFrom().getTag());
        assertEquals(req.getViaHeader().getBranch(), back.getViaHeader().getBranch());
    }

    @Test
    public void multipartBodyKeepsItsBinaryPart() throws Exception {
        // These bytes include CR LF, a lone LF, 0x1a and a byte above 0x7f, so any text decoding
        // or line splitting of the part would change them.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}; // the PNG signature
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b1\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi\r\n"
                + "--b1\r\nContent-Type: image/png\r\nContent-Length: 8\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(png);
        body.write("\r\n--b1--\r\n".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Reuses INVITE with the method, content type and body swapped; the length comes from the
        // built body, so it counts the binary bytes exactly.
        wire.write(INVITE.replace("INVITE", "MESSAGE").replace("application/sdp", "multipart/mixed;boundary=b1")
                .replace("Content-Length: 4\r\n\r\nv=0\n", "Content-Length: " + body.size() + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        body.writeTo(wire);
        SipRequest req = (SipRequest) SipParser.parse(wire.toByteArray());
        Content content = req.getContent();
        content.setData(null); // written again from the parts it was read into
        // Equality with the original bytes requires every boundary, part header and CRLF to be
        // regenerated exactly as it was sent.
        assertArrayEquals(body.toByteArray(), content.getData());
    }
}
