/*
 * Exercises the media side without signalling: an SDP body is parsed out of an INVITE, edited and
 * written back, and G.711 audio is sent between two RTP transports on loopback. connectedPair sets
 * up and starts both transports and must be called before sending. Each test stops both transports
 * when done. The A-law and mu-law tables are initialised before any encode or decode.
 */
package sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.ALawDecoder;
import app.codec.ALawEncoder;
import app.codec.MuLawDecoder;
import app.codec.MuLawEncoder;
import app.content.SdpContent;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import media.rtp.MediaTransport;
import media.rtp.ReceivedPacket;
import media.rtp.RtpPacket;
import media.sdp.MediaDescription;
import media.sdp.RtpmapAttribute;
import media.sdp.SdpParser;
import media.sdp.SessionDescription;
import org.junit.Test;
import parser.SipParser;
import sip.SipRequest;

/** SDP read from and written into a SIP body; RTP packets carrying G.711 A-law and mu-law. */
public class MediaTest {

    /**
     * The offer lists payload types 8 and 0, with an rtpmap line for each, plus a z= line and a
     * crypto line, so parsing and rewriting must carry more than the basic lines.
     */
    private static final String SDP = "v=0\r\n"
            + "o=alice 2890844526 2890844526 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\n"
            + "z=2882844526 -1h 2898848070 0\r\n"
            + "m=audio 49170 RTP/AVP 8 0\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz\r\n";

    @Test
    public void sdpInSipBody() throws Exception {
        // Content-Length uses the character count, which equals the byte count because the body is
        // ASCII.
        String invite = "INVITE sip:bob@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\n"
                + "From: <sip:a@127.0.0.1>;tag=1\r\nTo: <sip:bob@127.0.0.1>\r\nCall-ID: c\r\nCSeq: 1 INVITE\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP;
        SipRequest req = (SipRequest) SipParser.parse(invite.getBytes(StandardCharsets.UTF_8));
        SessionDescription sdp = ((SdpContent) req.getContent()).getSdp();
        MediaDescription audio = sdp.getMediaDescription(0);
        assertEquals("audio", audio.getMediaType());
        assertEquals(49170, audio.getPort());
        assertEquals("8", audio.getFormat(0));
        // Attributes are looked up by payload type, and the first rtpmap for 8 names the encoding.
        assertEquals("PCMA", ((RtpmapAttribute) audio.getAttributes("8")[0]).getEncodingName());
        // The inline key material of the crypto line must yield 30 bytes.
        assertEquals(30, audio.getCrypto(3).getKeyBytes().length); // 3: AES_CM_128_HMAC_SHA1_80
        assertEquals("127.0.0.1", sdp.getConnection().getAddress());

        // A port changed on the parsed media description, with the content set again, must show in
        // the written message.
        audio.setPort(50000);
        req.setContent(new SdpContent(sdp));
        String written = new String(req.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(written.contains("m=audio 50000 RTP/AVP 8 0\r\n"));
        SessionDescription again = SdpParser.parseString(req.getBodyAsString());
        assertEquals(50000, again.getMediaDescription(0).getPort());
        // The reparsed body must print exactly as the edited description did, so nothing is lost
        // in the round trip.
        assertEquals(sdp.toString(), again.toString());
    }

    @Test
    public void g711OverRtp() throws Exception {
        short[] pcm = new short[160];
        // 160 samples of a sine with a 20-sample period and a peak of 8000, which is 20 ms of
        // audio at 8000 Hz.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 20));
        // The codec tables must be initialised before encoding or decoding.
        ALawEncoder.init(); ALawDecoder.init(); MuLawEncoder.init(); MuLawDecoder.init();
        for (int codec = 0; codec < 2; codec++) {
            final BlockingQueue<short[]> heard = new LinkedBlockingQueue<short[]>();
            // Round 0 uses payload type 8 with A-law; round 1 uses payload type 0 with mu-law.
            final int pt = codec == 0 ? 8 : 0;
            MediaTransport[] ab = connectedPair(new MediaTransport.MediaListener() {
                public void onRtcpPacket(ReceivedPacket packet) { }
                public void onRtpPacket(RtpPacket p) {
                    byte[] d = p.getData();
                    // The second RTP header byte holds the marker bit and the payload type;
                    // masking with 0x7f leaves the type.
                    assertEquals(pt, d[p.getOffset() + 1] & 0x7f);
                    // The payload starts after the 12-byte fixed header, so a 172-byte packet
                    // carries 160 samples.
                    short[] out = new short[p.getLength() - 12];
                    if (pt == 8) ALawDecoder.decode(d, p.getOffset() + 12, out, 0, out.length);
                    else MuLawDecoder.decode(d, p.getOffset() + 12, out, 0, out.length);
                    heard.add(out);
                }
            });
            MediaTransport a = ab[0], b = ab[1];
            RtpPacket packet = new RtpPacket(new byte[172]);
            packet.setHeader(pt, 0x1234);
            if (pt == 8) ALawEncoder.encode(pcm, 0, packet.getData(), 12, pcm.length);
            else MuLawEncoder.encode(pcm, 0, packet.getData(), 12, pcm.length);
            // Ten copies are sent and only the first one heard is checked, so one lost UDP
            // datagram does not fail the test.
            for (int i = 0; i < 10; i++) {
                a.sendRtp(packet, 1);
                Thread.sleep(5);
            }
            short[] out = heard.poll(5, TimeUnit.SECONDS);
            assertEquals(160, out.length);
            for (int i = 0; i < pcm.length; i++) {
                // G.711 is lossy: each sample may differ by a sixteenth of its magnitude plus 16.
                // That allows 516 at a sample of 8000 and 16 at zero.
                assertTrue("sample " + i + " codec " + pt, Math.abs(out[i] - pcm[i]) <= Math.abs(pcm[i]) / 16 + 16);
            }
            a.stop();
            b.stop();
        }
    }

    @Test
    public void resentRtpIsHeardOnce() throws Exception {
        final BlockingQueue<Integer> heard = new LinkedBlockingQueue<Integer>();
        MediaTransport[] ab = connectedPair(new MediaTransport.MediaListener() {
            public void onRtcpPacket(ReceivedPacket packet) { }
            public void onRtpPacket(RtpPacket p) {
                heard.add(p.getData()[p.getOffset() + 12] & 0xff);
            }
        });
        MediaTransport a = ab[0], b = ab[1];
        RtpPacket packet = new RtpPacket(new byte[172]);
        packet.setHeader(8, 0x1234);
        for (int i = 0; i < 10; i++) {
            // The first payload byte numbers the packet, so the listener can tell which one it
            // heard.
            packet.getData()[12] = (byte) i;
            a.sendRtp(packet, 2); // the sender's resend option: each packet goes out twice
            Thread.sleep(5);
        }
        for (int i = 0; i < 10; i++) {
            // Each of the ten numbers must arrive exactly once and in order, though every packet
            // went out twice.
            assertEquals(Integer.valueOf(i), heard.poll(2, TimeUnit.SECONDS));
        }
        // No further packet may arrive within 200 ms; one that did would be a duplicate getting
        // through.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
        a.stop();
        b.stop();
    }

    /** Two started transports on loopback, each sending to the other; b hands what it hears to its listener. */
    private static MediaTransport[] connectedPair(MediaTransport.MediaListener listenerOfB) throws Exception {
        // Port 0 lets the system pick free ports. All four sockets are on loopback, one RTP and
        // one RTCP socket per side.
        DatagramSocket rtpA = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket rtcpA = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket rtpB = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket rtcpB = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        MediaTransport a = new MediaTransport(rtpA, rtcpA);
        MediaTransport b = new MediaTransport(rtpB, rtcpB);
        b.setListener(listenerOfB);
        a.setBufferControl(160, 2);
        b.setBufferControl(160, 2);
        // Each side's remote party is the other side's RTP and RTCP ports, so what a sends reaches
        // b's listener.
        a.setRemoteParty(InetAddress.getLoopbackAddress(), rtpB.getLocalPort(), rtcpB.getLocalPort());
        b.setRemoteParty(InetAddress.getLoopbackAddress(), rtpA.getLocalPort(), rtcpA.getLocalPort());
        a.start();
        b.start();
        return new MediaTransport[] {a, b};
    }
}
