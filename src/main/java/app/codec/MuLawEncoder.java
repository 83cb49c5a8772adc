/*
 * Encodes 16-bit PCM to mu-law bytes through a 65536-entry table indexed by each sample's unsigned
 * bit pattern and built once from compressSample.
 */
package app.codec;

public class MuLawEncoder {
    private static final int MULAW_BIAS = 0x84;
    /**
     * Clamping to this value keeps data plus the bias at most 32767, so the value stays within the
     * 15 bits that the exponent search scans.
     */
    private static final int MULAW_MAX = 0x7F7B; // 32635
    private static byte[] encodeTable=new byte[65536];
    static {
        // first init all data.
        for (int i = Short.MIN_VALUE; i <= Short.MAX_VALUE; ++i){
            int index =i & 0xFFFF;
            encodeTable[index] = compressSample(i);
        }
    }
    public static void init() {
        // do nothing.
    }
    private static byte compressSample(int data) {
        int mask = 0x4000;
        int sign = 0;
        int exp = 7;
        if (data < 0) {
            data = -data;
            sign = 0x80;
        }
        if (data > MULAW_MAX) {
            data = MULAW_MAX;
        }
        data += MULAW_BIAS;
        // The loop ends by exp 0 at the latest, because the bias guarantees bit 7 (0x80) is set;
        // e.g. 0 becomes 132, giving exp 0, mantissa 0 and byte 0, which the complement turns into
        // 0xFF.
        while ((data & mask) == 0) {
            --exp;
            mask >>= 1;
        }
        int mantMask = 0x0F; // for 8bit
        byte ulawByte = (byte)(sign | (exp << 4) | ((data >> (exp + 3)) & mantMask));
        return (byte)~ulawByte;
    }

    public static void encode(short[] pcm,int pcm_offset,byte[] data,int offset,int len){
        for(int i=0;i<len;i++){
            int index =(pcm[pcm_offset++]) & 0xFFFF;
            data[offset++] = encodeTable[index];
        }
    }
}
