/*
 * Decodes 8-bit mu-law bytes to 16-bit PCM via a 256-entry table that the static initializer fills
 * from expandSample; init only forces that class loading.
 */
package app.codec;

public class MuLawDecoder {
    private static short[] decodeTable = new short[256];
    static {
        for (int i = 0; i < 256; ++i){
            decodeTable[i] = expandSample(i);
        }
    }
    public static void init() {
        // do nothing.
    }
    private static short expandSample(int data) {
        data = ~data;
        int sample = (((data & 0x0F) | 0x10) << 1) + 1;
        int exp = (data & 0x70) >> 4;
        // The complement undoes the encoder's final ~; e.g. byte 0xFF gives sample 33, which
        // shifted by 2 is 132, and minus the bias 0x84 is 0.
        sample = (sample << (exp + 2)) - 0x84;
        if ((data & 0x80) != 0)
            sample = -sample;
        return (short)sample;
    }

    public static void decode(byte[] data,int offset,short[] pcm,int pcm_offset,int len){
        for(int i=0;i<len;i++){
            pcm[pcm_offset++] = decodeTable[(data[offset++] & 0xff)];
        }
    }
}
