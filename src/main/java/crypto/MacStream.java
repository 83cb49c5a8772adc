/*
 * Wraps a javax.crypto Mac and buffers streamed input in memory. The buffer is passed to the Mac
 * in 16-byte slices when it would grow past 4096 bytes or when the MAC is finished. init must run
 * before any data reaches the Mac, and finalizeMacTrimmed can leave out trailing bytes only from
 * what is still buffered.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacStream implements MacEngine {
    private static final int BUF_SIZE = 4 * 1024;

    private String algorithm;
    private ByteArrayOutputStream buffer;
    private Mac mac;
    private int macLength;

    public MacStream(String algorithm) {
        this.algorithm = algorithm;
        buffer = new ByteArrayOutputStream(BUF_SIZE);
        try {
            // An unknown algorithm surfaces as an unchecked RuntimeException.
            mac = Mac.getInstance(algorithm);
            macLength = mac.getMacLength();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void init(byte[] key) {
        try {
            mac.init(new SecretKeySpec(key, algorithm));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] doFinal(byte[] sourceBytes) {
        // Buffered stream data is fed before sourceBytes, so one MAC covers both.
        if(buffer.size() > 0) {
            flushBuffer(0);
        }

        return mac.doFinal(sourceBytes);
    }

    public int getMacLength() {
        return macLength;
    }

    public byte[] finalizeMac() {
        return this.finalizeMacTrimmed(0);
    }

    // 指定された末尾Nbyteを無視してHMAC計算
    public byte[] finalizeMacTrimmed(int trimCount) {
        if(buffer.size() > 0) {
            flushBuffer(trimCount);
        }

        return mac.doFinal();
    }

    public void update(byte[] sourceBytes, int offset, int len) {
        try {
            // A single write larger than 4096 bytes is still buffered whole.
            if(buffer.size() + len > BUF_SIZE) {
                flushBuffer(0);
            }
            buffer.write(sourceBytes, offset, len);
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    // バッファのデータを16byteずつHMACに通す
    // trimBytesはHMACを計算させない末尾バイト数
    private void flushBuffer(int trimBytes) {
        byte[] workBytes = buffer.toByteArray();
        // With 40 buffered bytes and trimBytes 4, slices of 16, 16 and 4 are fed. A trim larger
        // than the buffer feeds nothing, and the buffer is reset either way.
        int paddedLength = workBytes.length - trimBytes;

        int index = 0;
        while(index < paddedLength) {
            int len = 16;
            if(index + 16 > paddedLength) {
                len = paddedLength - index;
            }

            mac.update(workBytes, index, len);
            index += 16;
        }

        buffer.reset();
    }
}
