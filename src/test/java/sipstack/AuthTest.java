/*
 * Drives DigestAuthManager through a full 401 round trip for each challenge. A parsed 401 carrying
 * a WWW-Authenticate header goes into handleChallenge, then addAuthHeaders signs a second
 * REGISTER, whose serialized bytes are parsed again so its credentials header can be read back.
 * The manager's credential factories are routed to one AkaAuthenticator. Plain Digest answers come
 * from its user and password values, and AKAv1-MD5 answers come from its Milenage key and OPc.
 * Expected responses are recomputed with HashUtil and MessageDigest and compared with what was
 * sent.
 */
package sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aka.AkaAuthenticator;
import aka.AkaCredentials;
import aka.AuthException;
import aka.DigestAuthManager;
import aka.Milenage;
import aka.PasswordCredentials;
import bus.SessionInfo;
import codec.ByteCodec;
import crypto.HashUtil;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import parser.SipParser;
import sip.SipRequest;
import sip.SipResponse;
import sip.TransactionConfig;
import sip.header.Credentials;

/** Digest (MD5, MD5-sess, qop=auth) and AKAv1-MD5 answers to a 401. */
public class AuthTest {

    /** The account settings: realm and user name, all flags off. */
    static class Account extends TransactionConfig implements SessionInfo {
        public String getDisplayName() { return "p4.test"; }
        public String getDescription() { return "alice"; }
        public String getIdentifier() { return "alice"; }
        public boolean isEnabled(int feature) { return false; }
    }

    /**
     * The manager with the app's credential source in place of FrameworkApi: ImsService answers
     * register/computeKey from its AkaAuthenticator, set up with user, password, K and OPc.
     */
    static DigestAuthManager manager(final AkaAuthenticator isim) {
        // Each call builds a fresh manager over a new Account, so only the refusal test carries
        // one manager across two challenges.
        return new DigestAuthManager(null, new Account()) {
            @Override
            public PasswordCredentials createPasswordCredentials(String a, String b, String c, boolean sess) {
                return isim.computeResponse(a, b, c, sess);
            }

            @Override
            public AkaCredentials createAkaCredentials(byte[] rand, byte[] autn) {
                return isim.authenticate(rand, autn);
            }
        };
    }

    static Credentials exchange(DigestAuthManager auth, String challenge) throws Exception {
        String head = "REGISTER sip:p4.test SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKa\r\n"
                + "From: <sip:alice@p4.test>;tag=1\r\nTo: <sip:alice@p4.test>\r\nCall-ID: r1\r\n";
        // Cuts head at its first CRLF, so the 401 reuses every header after the request line and
        // carries the same Via, From and Call-ID as the request it answers.
        String status = "SIP/2.0 401 Unauthorized" + head.substring(head.indexOf("\r\n"));
        // The To tag 9 and CSeq 1 make this a final response to the first REGISTER, and the
        // challenge text goes in verbatim as the WWW-Authenticate value.
        SipResponse res = (SipResponse) SipParser.parse((status.replace("To: <sip:alice@p4.test>", "To: <sip:alice@p4.test>;tag=9")
                + "CSeq: 1 REGISTER\r\nWWW-Authenticate: " + challenge + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        auth.handleChallenge(res);
        // The retry is the same request with CSeq 2 and no credentials; addAuthHeaders adds them
        // from the stored challenge.
        SipRequest retry = (SipRequest) SipParser.parse((head + "CSeq: 2 REGISTER\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        auth.addAuthHeaders(retry);
        // Serializing and parsing the retry again means the credentials are checked as they would
        // arrive on the wire, not as the in-memory object holds them.
        SipRequest sent = (SipRequest) SipParser.parse(retry.toByteArray());
        return (Credentials) sent.getHeader(65546);
    }

    static String md5(String s) {
        return HashUtil.hash(s);
    }

    static String expected(String ha1, Credentials h) {
        // Rebuilds the qop=auth response as MD5 of HA1, nonce, nc, cnonce and auth joined by
        // colons, followed by HA2, which is MD5 of REGISTER:sip:p4.test (method and request URI);
        // nc and cnonce are read from the sent header because the client chooses them.
        return md5(ha1 + ":" + h.getUnquoted("nonce") + ":" + h.getUnquoted("nc") + ":" + h.getUnquoted("cnonce") + ":auth:" + md5("REGISTER:sip:p4.test"));
    }

    static byte[] hex(String s) {
        // The leading 10 keeps zero bytes at the front of s and keeps the number positive, and the
        // last s.length()/2 bytes are copied out: for "0021" the BigInteger 0x100021 yields bytes
        // 10 00 21, and out becomes 00 21; s must have even length.
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        byte[] out = new byte[s.length() / 2];
        System.arraycopy(b, b.length - out.length, out, 0, out.length);
        return out;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x pads each byte to two lowercase digits, so 0x0a becomes 0a and the result is twice
        // the array length.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The network's AKA nonce: Base64 of RAND || AUTN, AUTN = SQN^AK || AMF || MAC-A. */
    static String akaNonce(Milenage network, byte[] rand, byte[] sqn, byte[] amf) {
        byte[] ak = network.computeAk(rand);
        // Layout: RAND at 0 to 15, masked SQN at 16 to 21, AMF at 22 and 23, MAC-A at 24 to 31.
        byte[] nonce = new byte[32];
        System.arraycopy(rand, 0, nonce, 0, 16);
        // Only the first six bytes of AK mask SQN, while MAC-A is computed over the unmasked SQN.
        for (int i = 0; i < 6; i++) nonce[16 + i] = (byte) (sqn[i] ^ ak[i]);
        System.arraycopy(amf, 0, nonce, 22, 2);
        System.arraycopy(network.computeMacA(rand, sqn, amf), 0, nonce, 24, 8);
        return new String(ByteCodec.encode(nonce), StandardCharsets.US_ASCII);
    }

    @Test
    public void answersChallenges() throws Exception {
        AkaAuthenticator isim = new AkaAuthenticator();
        isim.setUserId("alice");
        isim.setRealm("secret");
        // HA1 built from alice, p4.test and secret, the same values the authenticator was given.
        String ha1 = md5("alice:p4.test:secret");

        Credentials md5 = exchange(manager(isim), "Digest realm=\"p4.test\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
        assertEquals("alice", md5.getUnquoted("username"));
        // The first request answering a nonce counts 1, written as eight hex digits.
        assertEquals("00000001", md5.getUnquoted("nc"));
        assertEquals(expected(ha1, md5), md5.getUnquoted("response"));

        Credentials sess = exchange(manager(isim), "Digest realm=\"p4.test\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5-sess");
        // For MD5-sess the HA1 is hashed again with the nonce and the client's cnonce, so the
        // expected value can only be built after cnonce is read from the sent header.
        assertEquals(expected(md5(ha1 + ":n0nce:" + sess.getUnquoted("cnonce")), sess), sess.getUnquoted("response"));

        // Milenage against 3GPP TS 35.207 test set 1 (K, OP, RAND, SQN, AMF -> MAC-A, RES, AK)
        byte[] k = hex("465b5ce8b199b49faa5f0a2ee238a6bc"), op = hex("cdc202d5123e20f62b6d676ac72cb318");
        byte[] rand = hex("23553cbe9637a89d218ae64dae47bf35"), amf = hex("b9b9");
        Milenage network = new Milenage();
        network.init(k, op);
        assertEquals("4a9ffac354dfafb3", toHex(network.computeMacA(rand, hex("ff9bb4d0b607"), amf)));
        assertEquals("a54211d5e3ba50bf", toHex(network.computeRes(rand)));
        byte[] ak = network.computeAk(rand);
        assertEquals("aa689c648370", toHex(ak));
        isim.setKey(k);
        isim.setOpc(op);
        // the network's challenge with SQN 1 in slot 1: AUTN = SQN^AK || AMF || MAC-A
        String akaNonce = akaNonce(network, rand, hex("000000000021"), amf);
        // The nonce carries RAND and AUTN; the ISIM has to accept the MAC-A and SQN to answer with
        // a response rather than an auts.
        Credentials aka = exchange(manager(isim), "Digest realm=\"p4.test\", nonce=\"" + akaNonce + "\", qop=\"auth\", algorithm=AKAv1-MD5");
        MessageDigest d = MessageDigest.getInstance("MD5");
        // For AKAv1-MD5 the raw RES bytes take the password's place in HA1, after the user and
        // realm.
        d.update("alice:p4.test:".getBytes(StandardCharsets.UTF_8));
        d.update(hex("a54211d5e3ba50bf")); // RES
        // The digest bytes are turned into text with ByteCodec before use as HA1.
        String akaHa1 = new String(ByteCodec.encode(d.digest()), StandardCharsets.US_ASCII);
        assertEquals("AKAv1-MD5", aka.getUnquoted("algorithm"));
        assertEquals(expected(akaHa1, aka), aka.getUnquoted("response"));
    }

    @Test
    public void sendsAutsWhenTheSequenceNumberIsOutOfStep() throws Exception {
        // TS 35.207 test set 1; its SQN is ahead of a fresh ISIM's, which asks for a resync
        byte[] k = hex("465b5ce8b199b49faa5f0a2ee238a6bc"), op = hex("cdc202d5123e20f62b6d676ac72cb318");
        byte[] rand = hex("23553cbe9637a89d218ae64dae47bf35"), amf = hex("b9b9"), sqn = hex("ff9bb4d0b607");
        Milenage network = new Milenage();
        network.init(k, op);
        AkaAuthenticator isim = new AkaAuthenticator();
        isim.setKey(k);
        isim.setOpc(op);
        Credentials aka = exchange(manager(isim), "Digest realm=\"p4.test\", nonce=\""
                + akaNonce(network, rand, sqn, amf) + "\", qop=\"auth\", algorithm=AKAv1-MD5");
        // auts is the Base64 of AUTS = SQN_MS ^ AK* || MAC-S; a fresh ISIM's SQN_MS is 0, so it opens with AK*
        byte[] auts = ByteCodec.decode(aka.getUnquoted("auts").getBytes(StandardCharsets.US_ASCII));
        // 14 bytes: six bytes of masked SQN_MS followed by an eight-byte MAC-S.
        assertEquals(14, auts.length);
        assertEquals("451e8beca43b", toHex(Arrays.copyOf(auts, 6)));
    }

    @Test
    public void refusesAnAlgorithmItCannotAnswerAndStillAnswersMd5() throws Exception {
        AkaAuthenticator isim = new AkaAuthenticator();
        isim.setUserId("alice");
        isim.setRealm("secret");
        DigestAuthManager auth = manager(isim);
        try {
            // The manager has to throw AuthException here; if any answer is produced, the test
            // fails.
            exchange(auth, "Digest realm=\"p4.test\", nonce=\"n0nce\", qop=\"auth\", algorithm=SHA-256");
            fail("a SHA-256 challenge was answered");
        } catch (AuthException refused) {
            // the realm is left without an authenticator
        }
        // A new nonce on the same manager shows that the refused challenge left nothing behind
        // that blocks a later MD5 answer.
        Credentials md5 = exchange(auth, "Digest realm=\"p4.test\", nonce=\"n1nce\", qop=\"auth\", algorithm=MD5");
        assertEquals(expected(md5("alice:p4.test:secret"), md5), md5.getUnquoted("response"));
    }
}
