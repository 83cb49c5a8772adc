/*
 * Decodes 8-bit A-law bytes to 16-bit PCM through a 256-entry table that the static initializer
 * fills once from expandSample.
 */
package app.codec;

public class ALawDecoder {
    private static short[] decodeTable = new short[256];
    static {
        for (int i = 0; i < 256; ++i){
            decodeTable[i] = expandSample(i);
        }
    }
    /**
     * Calling this empty method forces class initialization, so the table is built before the
     * first decode.
     */
    public static void init() {
        // do nothing.
    }

    private static short expandSample(int data){
        int Seg, Q;
        // This reverses the XOR with 0xd5 that ALawEncoder applies; e.g. a byte that becomes 0x7F
        // gives Q=(15<<4)+8=248, plus 0x100 is 504, and shifted by 6 is 32256.
        data ^= 0xd5;
        int sign_value = data & 0x80;
        Q = data & 0x0F; // quantization level
        Seg = (data & 0x70) >> 4; // segment offset
        Q = (Q << 4) + 8; // shift into place plus half step
        if (Seg != 0) Q += 0x100;    // set segment index 0x100
        if (Seg > 1) Q = Q << (Seg - 1);
        if (sign_value != 0) Q = -Q;
        return (short)Q;
    }

    public static void decode(byte[] data,int offset,short[] pcm,int pcm_offset,int len){
        for(int i=0;i<len;i++){
            pcm[pcm_offset++] = decodeTable[(data[offset++] & 0xff)];
        }
    }
}
