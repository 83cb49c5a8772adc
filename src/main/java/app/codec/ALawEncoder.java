/*
 * Encodes 16-bit PCM to A-law bytes by lookup in a 65536-entry table, which the static initializer
 * fills by running compressSample on every short value.
 */
package app.codec;

public class ALawEncoder {
    private static byte[] encodeTable=new byte[65536];
    static {
        for (int i = Short.MIN_VALUE; i <= Short.MAX_VALUE; ++i){
            // Maps the signed sample to its unsigned bit pattern, e.g. -1 becomes 65535, the same
            // index that encode computes.
            int index =i & 0xFFFF;
            encodeTable[index] = compressSample(i);
        }
    }
    public static void init() {
        // do nothing.
    }
    private static byte compressSample(int data){
        int sign_value = (data & 0x8000) >> 8;
        if (sign_value != 0) data = -data;
        // Only -32768 reaches this: negated it is 32768, which is clamped to 32767.
        if (data > 0x7FFF) data = 0x7FFF;
        int exp = 7;
        for (int expMask = 0x4000; (data & expMask) == 0 && exp > 0; exp--, expMask >>= 1) {} //exp
        int mantMask = 0x0F;      // for 8bit
        // Example: 4096 stops the exponent search at exp 5, giving mantissa (4096>>8)&0xF=0 and
        // byte 0x50, which XOR 0xd5 makes 0x85.
        int mant = (data >> (exp == 0 ? 4 : exp + 3)) & mantMask; // mant
        byte alawByte = (byte)(sign_value | (exp << 4) | mant); // value
        alawByte ^= 0xd5;
        return alawByte;
    }
    public static void encode(short[] pcm,int pcm_offset,byte[] data,int offset,int len){
        for(int i=0;i<len;i++){
            int index =(pcm[pcm_offset++]) & 0xFFFF;
            data[offset++] = encodeTable[index];
        }
    }
}
