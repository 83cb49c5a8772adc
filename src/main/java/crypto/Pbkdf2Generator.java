/*
 * Derives a key from a password in the PBKDF2 manner. The password bytes key a MAC, and each
 * output block is the XOR of count chained MAC results, starting from the salt followed by the
 * block number. generate keys the engine and calls deriveKey, which fills ceil(length / macLength)
 * blocks and trims the tail. A MacStream is created only when no engine was supplied, and it is
 * re-keyed on every generate.
 */
package crypto;

import java.util.Objects;

import encoding.PasswordBytes;

public class Pbkdf2Generator {
    private PbkdfParams params;
    private MacEngine engine;

    public Pbkdf2Generator(PbkdfParams params) {
        this(params, null);
    }

    public Pbkdf2Generator(PbkdfParams params, MacEngine engine) {
        this.params = params;
        this.engine = engine;
    }

    // PBKDF2
    // データをHashにかけて結果の先頭から要求サイズ分を取得する
    private byte[] deriveKey(
            MacEngine engine,
            byte[] saltBytes,
            int count,
            int requestedKeyLength) {

        // A null salt is treated as empty, so the first MAC input is just the four-byte block
        // number.
        if (saltBytes == null) {
            saltBytes = new byte[0];
        }

        int hlen = engine.getMacLength();
        // For a 40-byte request with a 32-byte MAC: l = 2 blocks and r = 8 bytes used from the
        // last block, so a 64-byte buffer is cut to 40. A 64-byte request gives r = 32 and returns
        // the whole buffer.
        int l = this.ceilDiv(requestedKeyLength, hlen);
        int r = requestedKeyLength - (l-1)*hlen;

        byte[] derivedKeyBytes = new byte[l * hlen];
        int offset = 0;

        for (int i = 1; i <= l; i++) {
            computeBlock(derivedKeyBytes, offset, engine, saltBytes, count, i);
            offset += hlen;
        }

        if(r < hlen) {
            // 要求サイズ分を抜き出して返す
            byte[] resizedBytes = new byte[requestedKeyLength];
            System.arraycopy(derivedKeyBytes, 0, resizedBytes, 0, requestedKeyLength);

            return resizedBytes;
        } else {
            // 全体を返す
            return derivedKeyBytes;
        }
    }

    private void computeBlock(
            byte[] destBytes,
            int destBlockOffset,
            MacEngine engine,
            byte[] saltBytes,
            int count,
            int index) {

        int outputSize = engine.getMacLength();

        // leadingBytes = saltBytes || INT(i)
        int saltLen = saltBytes.length;
        byte[] leadingBytes = new byte[saltLen + 4];
        System.arraycopy(saltBytes, 0, leadingBytes, 0, saltLen);
        this.writeInt(leadingBytes, saltLen, index);

        // result = F(Salt, count, index)
        byte[] result = new byte[outputSize];
        // The first pass MACs the salt plus block number, and each later pass MACs the previous
        // output. A count of zero or less leaves the block all zeros.
        for (int i = 0; i < count; i++) {
            leadingBytes = engine.doFinal(leadingBytes);
            xorInto(result, leadingBytes);
        }

        System.arraycopy(result, 0, destBytes, destBlockOffset, outputSize);
    }

    private void initEngine(byte[] passwordBytes) {
        if(engine == null) {
            engine = new MacStream(params.getAlgorithm());
        }
        engine.init(passwordBytes);
    }

    private int ceilDiv(int a, int b) {
        int c = 0;
        if ((a % b) > 0) {
            c = 1;
        }
        c += a / b;
        return c;
    }

    private void xorInto(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte)(a[i] ^ b[i]);
        }
    }

    protected void writeInt(byte[] buf, int off, int i) {
        // Writes the block number big-endian; each cast keeps the low eight bits, so 1 becomes 00
        // 00 00 01.
        buf[off + 0] = (byte)(i / 0x1000000);
        buf[off + 1] = (byte)(i / 0x10000);
        buf[off + 2] = (byte)(i / 0x100);
        buf[off + 3] = (byte)(i);
    }

    public byte[] generate(char[] password, int keyLengthBytes, boolean wipe) {
        Objects.requireNonNull(password);
        byte[] passwordBytes = PasswordBytes.toBytes(password, wipe);
        this.initEngine(passwordBytes);

        // A length of 0 asks for exactly one MAC output.
        int keyLength = keyLengthBytes == 0 ? engine.getMacLength() : keyLengthBytes;
        return this.deriveKey(engine, params.getSalt(), params.getIterations(), keyLength);
    }
}
