/*
 * Computes the MAC, MAC-S, RES, CK, IK, AK and AK* outputs from RAND using a block cipher keyed
 * with the subscriber key and the derived OPc. init must run before any compute method, because it
 * keys the cipher and stores OPc, which every method xors in; opc stays null until then. Each
 * method encrypts RAND xor OPc, then forms a second block from OPc and either that output or SQN
 * and AMF. That block is rotated by a per-method byte offset (zero for RES and AK), most methods
 * xor a constant into its last byte, and it is encrypted, xored with OPc and sliced. The methods
 * are synchronized because they share one cipher instance.
 */
package aka;

import log.Logger;
import app.util2.LoggerFactory;

public class Milenage {
  private static final Logger LOG = LoggerFactory.forClass(Milenage.class);

  private byte[] key;
  private byte[] opc;
  
  private AesCipher cipher = new AesCipher();

  /**
   * OPc is the encryption of OP under the key, xored with OP. This also sets the cipher key that
   * every later encrypt call uses, and it needs at least 16 bytes of OP.
   */
  private synchronized byte[] computeOpc(byte[] parKi, byte[] parOp) {
        cipher.setKey(parKi);
        byte[] rslt = cipher.encrypt(parOp);
        for (int i = 0; i < 16; ++i) {
            rslt[i] ^= parOp[i];
        }
        return rslt;
    }

  public synchronized byte[] computeMacA(byte[] parRand, byte[] parSqn, byte[] parAmf) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
          temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    // Filled as SQN, AMF, SQN, AMF, which is 6+2+6+2 bytes.
    byte[] in1 = new byte[16];

    for(int i=0;i<6;i++){
    in1[i] = parSqn[i];
    in1[i+8] = parSqn[i];
    }

    for(int i=0;i<2;i++){
    in1[i+6] = parAmf[i];
    in1[i+14] = parAmf[i];
    }

    int rot = 8;
 
    // Writing byte i to (i+8)%16 swaps the two halves; for example, byte 0 lands at 8.
    for(int i=0;i<16;i++){
          temp[(i+rot)%16] = (byte)(in1[i] ^ this.opc[i]);
      }

    for(int i=0;i<16;i++){
          temp[i] ^= tempOut[i];
      }
    final byte[] out1 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out1[i] ^= this.opc[i];
      }
    // MAC-A is bytes 0-7; computeMacS builds the identical block and returns bytes 8-15 instead.
    byte[] mac_a=new byte[8];
    for(int i=0;i<8;i++){
    mac_a[i]=out1[i];
    }
    return mac_a;
  }

    public synchronized byte[] computeMacS(byte[] parRand, byte[] parSqn, byte[] parAmf) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
          temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    byte[] in1 = new byte[16];

    for(int i=0;i<6;i++){
    in1[i] = parSqn[i];
    in1[i+8] = parSqn[i];
    }

    for(int i=0;i<2;i++){
    in1[i+6] = parAmf[i];
    in1[i+14] = parAmf[i];
    }

    int rot = 8;
 
    for(int i=0;i<16;i++){
          temp[(i+rot)%16] = (byte)(in1[i] ^ this.opc[i]);
      }

    for(int i=0;i<16;i++){
          temp[i] ^= tempOut[i];
      }
    final byte[] out1 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out1[i] ^= this.opc[i];
      }
    // Only this slice differs from computeMacA: bytes 8-15 of the same output.
    byte[] mac_s=new byte[8];
    for(int i=0;i<8;i++){
    mac_s[i]=out1[i+8];
    }
    return mac_s;
  }

  /**
   * Builds the same block as computeAk; RES takes bytes 8-15 of it, while AK takes bytes 0-5.
   */
  public synchronized byte[] computeRes(byte[] parRand) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
        temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    for(int i=0;i<16;i++){
          temp[i] = (byte)(tempOut[i]^this.opc[i]);
    }
    temp[15] ^= 1;
    final byte[] out2 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out2[i] ^= this.opc[i];
      }
    byte[] res=new byte[8];
    for(int i=0;i<8;i++){
    res[i]=out2[i+8];
    }
    return res;
  }

  public synchronized byte[] computeCk(byte[] parRand) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
          temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);
    // Byte i moves to (i+12)%16, so for example byte 4 lands at 0.
    int rot = 12;
    for(int i=0;i<16;i++){
          temp[(i+rot)%16] = (byte)(tempOut[i]^this.opc[i]);
    }
    temp[15] ^= 2;
    final byte[] out3 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out3[i] ^= this.opc[i];
      }
    byte[] ck=new byte[16];
    for(int i=0;i<16;i++){
    ck[i]=out3[i];
    }
    return ck;
  }
  public synchronized byte[] computeIk(byte[] parRand) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
          temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    // Same half-swap rotation as computeMacA, but with a different constant xored into byte 15
    // below.
    int rot = 8;

    for(int i=0;i<16;i++){
          temp[(i+rot)%16] = (byte)(tempOut[i]^this.opc[i]);
    }
    temp[15] ^= 4;
    final byte[] out4 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out4[i] ^= this.opc[i];
      }
    byte[] ik=new byte[16];
    for(int i=0;i<16;i++){
    ik[i]=out4[i];
    }
    return ik;
  }
  /**
   * Repeats the computation of computeRes and keeps bytes 0-5 for the 6-byte AK that masks SQN in
   * AUTN.
   */
  public synchronized byte[] computeAk(byte[] parRand) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
        temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    for(int i=0;i<16;i++){
          temp[i] = (byte)(tempOut[i]^this.opc[i]);
    }
    temp[15] ^= 1;
    final byte[] out2 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out2[i] ^= this.opc[i];
      }
    byte[] res=new byte[6];
    for(int i=0;i<6;i++){
    res[i]=out2[i];
    }
    return res;
  }
  public synchronized byte[] computeAkStar(byte[] parRand) {
    byte[] temp = new byte[16];
    for(int i=0;i<16;i++){
        temp[i] = (byte)(parRand[i]^this.opc[i]);
    }
    final byte[] tempOut = cipher.encrypt(temp);

    // Byte i lands at (i+4)%16, so bytes 12-15 wrap to positions 0-3.
    int rot = 4;

    for(int i=0;i<16;i++){
          temp[(i+rot)%16] = (byte)(tempOut[i]^this.opc[i]);
    }
    temp[15] ^= 8;
    final byte[] out4 = cipher.encrypt(temp);
    for(int i=0;i<16;i++){
          out4[i] ^= this.opc[i];
      }
    byte[] res=new byte[6];
    for(int i=0;i<6;i++){
    res[i]=out4[i];
    }
    return res;
  }
  /**
   * Stores parKi by reference and replaces opc on each call.
   */
  public synchronized void init(byte[] parKi, byte[] parOp) {
    key = parKi;
    opc = computeOpc(parKi, parOp);
  }
}
