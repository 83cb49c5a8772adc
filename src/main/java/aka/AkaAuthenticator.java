/*
 * Checks a network challenge made of RAND and AUTN against the subscriber key and OPc, and returns
 * either RES, CK and IK or a 14-byte resync token. It also builds a hash-based password from user
 * ID, realm and nonces. Setters supply the key, OPc, realm and user ID. The first authenticate
 * call hands key and OPc to the Milenage instance and clears the sequence store, so both must be
 * set before that call. authenticate recovers SQN from AUTN, checks its MAC, then asks the nested
 * SqnStore whether SQN is fresh; a refusal produces the resync token, built from the highest
 * stored SQN.
 */
package aka;

import codec.ByteCodec;
import crypto.HashUtil;
import log.Logger;
import app.util2.LoggerFactory;

public class AkaAuthenticator {
  private static final Logger LOG = LoggerFactory.forClass(AkaAuthenticator.class);

  private Milenage milenage;
  private SqnStore sqnStore;

  private byte[] key;
  private byte[] opc;

  private String userId;
  private String realm;

  /**
   * Set by the first authenticate call; after that, key or OPc changes made through the setters
   * are not passed on to milenage, and reset does not clear it.
   */
  private boolean flag = false;

  public AkaAuthenticator() {
    milenage = new Milenage();
    sqnStore = new SqnStore();
  }

  /**
   * Returns false on a length mismatch or at the first differing byte; both arrays must be
   * non-null.
   */
  private boolean bytesEqual(byte[] parBytes1, byte[] parBytes2) {
    if (parBytes1.length != parBytes2.length) {
      return false;
    }
    for (int i = 0, n = parBytes1.length; i < n; ++i) {
      if (parBytes1[i] != parBytes2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Hashes userId:nonce:realm into HA1; when the session flag is set, the result is hashed again
   * as HA1:cnonce:nc. A null userId or realm is concatenated as the text null rather than
   * rejected.
   */
  public PasswordCredentials computeResponse(String parNonce, String parCnonce,
          String parNc, boolean parPAlgAkaSha256Sess)
  {
    String ha1 = HashUtil.hash(userId + ":" + parNonce + ":" + realm);
    if (parPAlgAkaSha256Sess) {
      ha1 = HashUtil.hash(ha1 + ":" + parCnonce + ":" + parNc);        
    }
    return new PasswordCredentials(ha1);
  }

  /**
   * Both arrays need at least 16 bytes and only the first 16 are read. AUTN is split as SQN xor AK
   * in bytes 0-5, AMF in bytes 6-7 and MAC in bytes 8-15.
   */
  public AkaCredentials authenticate(byte[] parRand, byte[] parAutn) {
    if (parRand == null || parRand.length < 16
            || parAutn == null || parAutn.length < 16) {
        LOG.error("invalid RAND or AUTN length");
        throw new SecurityException("invalid RAND or AUTN length");
    }
    if(!flag){
      milenage.init(key, opc);
      sqnStore.resetEntries();
      flag = true;
     }

    // AK masks SQN inside AUTN; xoring the first six AUTN bytes with AK below yields the plain
    // SQN.
    byte[] ak = milenage.computeAk(parRand);

    byte[] sqn_ak = new byte[6];
    for(int i = 0; i < 6; i++)
    sqn_ak[i]=parAutn[i];

    byte[] amf = new byte[2];
    for(int i = 0; i < 2; i++)
    amf[i]=parAutn[i+6];

    byte[] autn_mac = new byte[8];
    for(int i = 0; i < 8; i++)
    autn_mac[i] = parAutn[i+8];

    byte[] sqn = new byte[6];
    for(int i = 0; i < 6; i++)
    sqn[i] = (byte)(sqn_ak[i] ^ ak[i]);
  
    byte[] xmac = milenage.computeMacA(parRand, sqn, amf);
    // A MAC mismatch throws before the sequence store is touched, so an AUTN that fails the check
    // never changes stored state.
    if(!bytesEqual(autn_mac, xmac)) {
        LOG.error("failed MAC and XMAC verfiy");
        throw new SecurityException("failed MAC and XMAC verfiy");
    }
    SqnEntry sqnentry = new SqnEntry(sqn);
    // Only an SQN accepted by the store yields keys, and RES, CK and IK are all derived from the
    // same RAND.
    if(sqnStore.updateSqn(sqnentry)){
        byte[] res = milenage.computeRes(parRand);
        byte[] ck = milenage.computeCk(parRand);
        byte[] ik = milenage.computeIk(parRand);
        return AkaCredentials.fromKeys(res, ck, ik);
    }

    LOG.error("invalid SQN. do resync");
    // On rejection, the highest SQN held is sent back so the network can resynchronize; its MAC-S
    // reuses the AMF taken from AUTN.
    byte[] new_sqn = sqnStore.getHighestEntry().getSqnBytes();
    byte[] mac_s = milenage.computeMacS(parRand, new_sqn, amf);
    byte[] ak_star = milenage.computeAkStar(parRand);

    // AUTS is the stored SQN masked with AK* in bytes 0-5, followed by the 8-byte MAC-S in bytes
    // 6-13.
    byte[] auts = new byte[14];
    for(int i = 0; i < 6; i++)
    auts[i] = (byte)(new_sqn[i] ^ ak_star[i]);
    System.arraycopy(mac_s, 0, auts, 6, 8);

    return AkaCredentials.fromResync(auts);
  }

  /**
   * Refills all 32 slots with zero entries without re-initializing milenage.
   */
  public void reset() {
    sqnStore.initEntries();
  }

  public byte[] getKey() {
    return key;
  }

  public byte[] getOpc() {
    return opc;
  }

  public String getRealm() {
    return realm;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public void setOpc(byte[] opc) {
    this.opc = opc;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Splits a 48-bit SQN into a 19-bit high part, a 24-bit low part and a 5-bit slot index.
   */
  private static class SqnEntry
  {
      private byte[] sqnBytes = new byte[6];
      private long seqHigh;
      private long seqLow;
      private int index;
      
      SqnEntry(byte[] sqnBytes) {
          System.arraycopy(sqnBytes, 0, this.sqnBytes, 0, 6);
          parse();
      }
      
      SqnEntry() {
          for (int i = 0; i < 6; ++i) {
              sqnBytes[i] = 0;
          }
          seqHigh = 0;
          seqLow = 0;
          index = 0;
      }
      
      /**
       * Reads the stored byte as unsigned, so -1 becomes 255.
       */
      private long unsignedByte(int parIndex) {
          long rslt = sqnBytes[parIndex];
          if (rslt < 0) {
              rslt += 256;
          }
          return rslt;
      }
      
      /**
       * Bits are read big-endian: 19 high bits, then 24 low bits, then 5 index bits. For example,
       * bytes 00 00 00 00 00 21 give seqHigh 0, seqLow 1 (0x21 >> 5) and index 1 (0x21 & 0x1F).
       */
      void parse()
      {
          seqHigh = unsignedByte(0) << 11;
          seqHigh |= unsignedByte(1) << 3;
          seqHigh |= unsignedByte(2) >> 5;
          
          seqLow = unsignedByte(2) & 0x1F;
          seqLow <<= 19;
          seqLow |= unsignedByte(3) << 11;
          seqLow |= unsignedByte(4) << 3;
          seqLow |= unsignedByte(5) >> 5;
          
          index = (int)(unsignedByte(5) & 0x1F);
      }

      byte[] getSqnBytes() { return sqnBytes; }
      int getIndex() { return index; }
      long getSeqHigh() { return seqHigh; }
      long getSeqLow() { return seqLow; }
      
      @Override
      public String toString()
      {
          return new String(ByteCodec.encode(sqnBytes));
      }
  }

    /**
     * Holds one SqnEntry per index 0-31. Slots must be filled by initEntries or resetEntries
     * before any lookup, or the null entries throw NullPointerException.
     */
    private static class SqnStore
  {
      private static final int INDEX_COUNT = 32;
      
      private SqnEntry[] entries = new SqnEntry[INDEX_COUNT];

      private void initEntries()
      {
          for (int i = 0; i < INDEX_COUNT; ++i) {
              entries[i] = new SqnEntry();
          }
      }

      /**
       * Find the index of the largest SEQ.
       */
      private int findHighestSqnIndex() {
          int idx = 0;
          long high = 0;
          long low = 0;
          long tmpHigh;
          long tmpLow;
          
          // Compares the high part first and the low part on ties. Strict greater-than keeps the
          // lowest index among equal entries, so an all-zero store returns 0.
          for (int i = 0; i < INDEX_COUNT; ++i) {
              tmpHigh = entries[i].getSeqHigh();
              tmpLow = entries[i].getSeqLow();
              if (tmpHigh > high || (tmpHigh == high && tmpLow > low)) {
                  idx = i;
                  high = tmpHigh;
                  low = tmpLow;
              }
          }
          
          return idx;
      }
      
      private SqnEntry getHighestEntry() {
          return entries[findHighestSqnIndex()];
      }

      
      private void logUpdate(int parIndex) {
          LOG.debug("update SQN[" + parIndex + "]=[" + entries[parIndex] + "]");
      }

      
      /**
       * Rejects any entry whose high part exceeds the highest stored high part. Otherwise the
       * entry replaces its own slot only when strictly greater than what that slot holds, so a
       * repeated SQN returns false. Example: if slot 1 holds seqLow 1, an index-1 entry with
       * seqLow 2 is stored, but seqLow 1 again is refused.
       */
      private boolean updateSqn(SqnEntry parEntry) {
          int entryIdx = parEntry.getIndex();
          long entryHigh = parEntry.getSeqHigh();
          long entryLow = parEntry.getSeqLow();
          
          int highIdx = findHighestSqnIndex();
          long highHigh = entries[highIdx].getSeqHigh();
          if (entryHigh > highHigh) {
              return false;
          }
          
          long idxHigh = entries[entryIdx].getSeqHigh();
          long idxLow = entries[entryIdx].getSeqLow();
          if (entryHigh > idxHigh 
                  || (entryHigh == idxHigh && entryLow > idxLow)) {
              entries[entryIdx] = parEntry;
              logUpdate(entryIdx);
              return true;
          }

          else {
              return false;
          }
      }
      
      /**
       * Same effect as initEntries; the first authenticate call runs it so every slot is non-null.
       */
      void resetEntries() {
          for (int i = 0; i < INDEX_COUNT; ++i) {
              entries[i] = new SqnEntry();
          }
      }
  }

    
}
