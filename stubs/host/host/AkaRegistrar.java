/*
 * Stand-in for an IMS registrar (P-CSCF/S-CSCF with the HSS's authentication vectors) that
 * challenges with Digest AKAv1-MD5 (RFC 3310), which sipp cannot compute. UDP on 127.0.0.1.
 * For each REGISTER without a valid answer it makes a vector from the subscriber's K and OP with
 * Milenage (3GPP TS 35.206: f1 MAC-A, f2 RES, f5 AK; written here from the specification): a
 * random RAND, SQN = SEQ||IND counting up, AMF 8000, AUTN = SQN xor AK || AMF || MAC-A, and answers
 * 401 with nonce = Base64(RAND || AUTN). A REGISTER whose digest response matches the one computed
 * with the expected RES as password gets 200 OK (Expires 3600), any other answer 403.
 * HA1 is formed as the app's aka.DigestAkaSession forms it: Base64 of MD5(user:realm:RES); the rest
 * is RFC 2617 (hex MD5, qop=auth).
 */
package host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AkaRegistrar implements Runnable, AutoCloseable {
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)");

    private final DatagramSocket socket;
    private final byte[] k;
    private final byte[] op;
    private final String user;
    private final String realm;
    private final Map<String, byte[]> expected = new HashMap<>(); // nonce -> XRES
    private final SecureRandom random = new SecureRandom();
    private int seq;
    /** Counts REGISTERs answered 200 OK after a matching AKA response. */
    public volatile int registered;
    /** Counts answers that did not match (403). */
    public volatile int rejected;

    public AkaRegistrar(int port, String kHex, String opHex, String user, String realm) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        k = hex(kHex);
        op = hex(opHex);
        this.user = user;
        this.realm = realm;
        Thread t = new Thread(this, "AkaRegistrar");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                // Requests other than REGISTER get no answer at all, whereas a SIP server sends a
                // final response to every request it receives, such as 405 Method Not Allowed.
                if (!msg.startsWith("REGISTER ")) {
                    continue;
                }
                String reply = answer(msg);
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String answer(String msg) throws Exception {
        StringBuilder copied = new StringBuilder();
        String auth = null;
        String contact = null;
        for (String line : msg.split("\r\n")) {
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim().toLowerCase() : "";
            if (name.equals("via") || name.equals("from") || name.equals("call-id") || name.equals("cseq")) {
                copied.append(line).append("\r\n");
            } else if (name.equals("to")) {
                // Every response without a To tag gets the same fixed tag aka1, whereas RFC 3261
                // has a server pick a fresh random tag.
                copied.append(line).append(line.contains(";tag=") ? "" : ";tag=aka1").append("\r\n");
            } else if (name.equals("contact")) {
                contact = line;
            } else if (name.equals("authorization")) {
                auth = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        Map<String, String> a = new HashMap<>();
        if (auth != null) {
            Matcher m = PARAM.matcher(auth);
            while (m.find()) {
                a.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
            }
        }
        byte[] xres = expected.get(a.get("nonce"));
        if (xres == null) {
            return "SIP/2.0 401 Unauthorized\r\n" + copied + "WWW-Authenticate: Digest realm=\"" + realm
                    + "\", nonce=\"" + challenge() + "\", qop=\"auth\", algorithm=AKAv1-MD5\r\nContent-Length: 0\r\n\r\n";
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((user + ":" + realm + ":").getBytes(StandardCharsets.UTF_8));
        String ha1 = Base64.getEncoder().encodeToString(md5.digest(xres));
        String ha2 = md5Hex("REGISTER:" + a.get("uri"));
        String want = md5Hex(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":auth:" + ha2);
        if (user.equals(a.get("username")) && want.equals(a.get("response"))) {
            registered++;
            // The binding is always granted for 3600 seconds, whatever expiry the REGISTER asks
            // for. An RFC 3261 registrar instead takes the requested expiry, may shorten it, and
            // answers 423 Interval Too Brief to one that is too short.
            return "SIP/2.0 200 OK\r\n" + copied + (contact == null ? "" : contact + ";expires=3600\r\n")
                    + "Expires: 3600\r\nContent-Length: 0\r\n\r\n";
        }
        rejected++;
        return "SIP/2.0 403 Forbidden\r\n" + copied + "Content-Length: 0\r\n\r\n";
    }

    /** A new authentication vector; returns its nonce and keeps its XRES. */
    private String challenge() throws Exception {
        byte[] rand = new byte[16];
        random.nextBytes(rand);
        seq++;
        long sqnValue = ((long) seq << 5) | (seq & 31);
        byte[] sqn = new byte[6];
        for (int i = 0; i < 6; i++) {
            sqn[i] = (byte) (sqnValue >> (8 * (5 - i)));
        }
        byte[] amf = {(byte) 0x80, 0};
        byte[] opc = aes(op);
        for (int i = 0; i < 16; i++) {
            opc[i] ^= op[i];
        }
        byte[] temp = new byte[16];
        for (int i = 0; i < 16; i++) {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        temp = aes(temp);
        byte[] in1 = new byte[16];
        for (int i = 0; i < 16; i++) {
            in1[i] = i % 8 < 6 ? sqn[i % 8] : amf[i % 8 - 6];
        }
        byte[] out1 = out(opc, temp, in1, 8, 0);  // f1: MAC-A = OUT1[0..63]
        byte[] out2 = out(opc, null, temp, 0, 1); // f2: RES = OUT2[64..127], f5: AK = OUT2[0..47]
        byte[] nonce = new byte[32];
        System.arraycopy(rand, 0, nonce, 0, 16);
        for (int i = 0; i < 6; i++) {
            nonce[16 + i] = (byte) (sqn[i] ^ out2[i]);
        }
        System.arraycopy(amf, 0, nonce, 22, 2);
        System.arraycopy(out1, 0, nonce, 24, 8);
        String encoded = Base64.getEncoder().encodeToString(nonce);
        byte[] res = new byte[8];
        System.arraycopy(out2, 8, res, 0, 8);
        expected.put(encoded, res);
        return encoded;
    }

    /** OUT = E_K(x xor rot(y xor OPc, r bytes) xor c) xor OPc; x is TEMP for OUT1, none after. */
    private byte[] out(byte[] opc, byte[] x, byte[] y, int r, int c) throws Exception {
        byte[] in = new byte[16];
        for (int i = 0; i < 16; i++) {
            int j = (i + r) % 16;
            in[i] = (byte) ((x == null ? 0 : x[i]) ^ y[j] ^ opc[j]);
        }
        in[15] ^= (byte) c;
        byte[] o = aes(in);
        for (int i = 0; i < 16; i++) {
            o[i] ^= opc[i];
        }
        return o;
    }

    private byte[] aes(byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        return c.doFinal(block);
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Override
    public void close() {
        socket.close();
    }
}
