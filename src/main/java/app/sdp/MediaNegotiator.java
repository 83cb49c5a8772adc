/*
 * Negotiates the SDP media of one call: it builds the local codec list from config settings chosen
 * by access type, stores the remote offer or answer, and intersects the two into a negotiated
 * description plus a matching local description. State lives in five MediaSession fields:
 * localOffer, localAnswer, remoteOffer, negoMedia and the saved prevRemote. negotiate() computes
 * its result lazily from localOffer and remoteOffer, or prevRemote, and caches it in negoMedia.
 * setRemoteOffer, clearNegotiation and refreshLocalOffer clear that cache, so the next call
 * recomputes it.
 */
package app.sdp;

import java.net.InetAddress;

import app.content.SdpContent;
import app.util2.LoggerFactory;
import media.sdp.CryptoAttribute;
import bus.AccessTypes;
import bus.SpecTable;
import log.Logger;

class MediaNegotiator {

    private static final Logger log = LoggerFactory.forClass(MediaNegotiator.class);
    /**
     * Index 0 is the fallback suite that getDefaultSrtpSuite returns for any unrecognized setting.
     */
    protected static final int[] SRTP_SUITES = new int[]{
            1,
            3,
            4,
            5
    };
    /**
     * Set once at construction; updatedAt is also stamped in the constructor but can be
     * overwritten through setUpdatedAt.
     */
    private final long createdAt = System.currentTimeMillis();
    private CallConfig config;
    private InetAddress localAddress;
    private CallSession session;
    private int callType;
    private String networkName;
    private long updatedAt;
    private MediaSession localOffer;
    private MediaSession localAnswer;
    private MediaSession remoteOffer;
    /**
     * Cached negotiation result; null means negotiate() must recompute it.
     */
    private MediaSession negoMedia;
    /**
     * Last remote description saved before remoteOffer is cleared; negotiate() uses it when no
     * current remote exists.
     */
    private MediaSession prevRemote;

    MediaNegotiator(int callType, CallConfig config, InetAddress localAddress, String networkName, CallSession session) {
        updatedAt = System.currentTimeMillis();
        prevRemote = null;
        localAnswer = null;
        this.callType = callType;
        this.config = config;
        this.localAddress = localAddress;
        this.networkName = networkName;
        this.session = session;
    }

    /**
     * Copies the remote SILK bitrate cap, FEC flag and DTX flag onto the negotiated clone; it
     * always returns true, so the codec count alone decides whether the clone is added.
     */
    private boolean copyStreamFields(
            MediaSession.SilkCodec from, MediaSession.SilkCodec to) {
        to.setMaxAverageBitrate(from.getMaxAverageBitrate());
        to.setUseInbandFec(from.isUseInbandFec());
        to.setUseDtx(from.isUseDtx());
        return true;
    }

    /**
     * Intersects codecs in the remote's order: each remote encoding that the local side also has
     * yields a clone of the local codec, whose order is the remote index. At most maxCodecNum
     * codecs are kept, starting at one, but each matched encoding 999 is added when dialType is 2
     * and raises the cap by one. Example: remote [4, 999, 8] with all three local and dialType 2
     * gives [4, 999], since 8 finds two codecs already at cap 2.
     */
    private MediaSession negotiate(MediaSession local, MediaSession remote) {
        if (session != null) {
            CallSession.CallListener l = session.getListener();
            if (l != null) {
                try {
                    // A failing listener is logged and swallowed, so negotiation still completes.
                    l.onStateChanged(local, remote);
                } catch (Throwable t) {
                    log.warn("onNegotiation failed", t);
                }
            }
        }
        MediaSession negoMedia = new MediaSession(this, 3, local.getPort());
        MediaSession.Codec codecs[] = remote.getCodecs();
        int maxCodecNum = 1;
        MediaSession.Codec codec;
        for (int i = 0; i < codecs.length; i++) {
            codec = codecs[i];
            MediaSession.Codec codec1 = local.getCodecByEncoding(codec.getEncoding());
            if (codec1 == null) {
                continue;
            }
            try {
                // Cloning keeps the local codec's settings; only the order is taken from the
                // remote list.
                MediaSession.Codec ncodec = (MediaSession.Codec) codec1.clone();
                ncodec.setOrder(i);
                if (codec1.getEncoding() == 0) {
                    MediaSession.AmrCodec acodec = (MediaSession.AmrCodec) codec;
                    MediaSession.AmrCodec ancodec = (MediaSession.AmrCodec) ncodec;
                    if (negoMedia.getCodecCount() < maxCodecNum) {
                        negoMedia.addCodec(ancodec);
                    }
                } else if (isSpecialCodec(ncodec)) {
                    if (negoMedia.getCodecCount() < maxCodecNum &&
                            copyStreamFields((MediaSession.SilkCodec) codec, (MediaSession.SilkCodec) ncodec)) {
                        negoMedia.addCodec(ncodec);
                    }
                } else if (codec1.getEncoding() == 999) {
                    int dialType = config.getInt(65564);
                    if (dialType == 2) {
                        negoMedia.addCodec(ncodec);
                        maxCodecNum++;
                    }
                } else if (negoMedia.getCodecCount() < maxCodecNum) {
                    negoMedia.addCodec(ncodec);
                }
            } catch (CloneNotSupportedException ce) {
            }
        }

        // Crypto is kept only when both sides carry it, and the local attribute is the one carried
        // over.
        if (local.getCrypto() != null && remote.getCrypto() != null) {
            negoMedia.setCrypto(local.getCrypto());
        }
        // Ptime precedence: the remote value if positive, else config 65556 for NcomFmc call
        // types, else 20.
        if (remote.getPtime() > 0) {
            negoMedia.setPtime(remote.getPtime());
        } else if (SpecTable.isNcomFmc(callType)) {
            negoMedia.setPtime(config.getInt(65556));
        } else {
            negoMedia.setPtime(20);
        }
        // The max ptime comes only from config, never from the remote side.
        if (config.getInt(65557) > 0) {
            negoMedia.setMaxPtime(config.getInt(65557));
        }
        // Directions 1 and 2 swap, 3 stays 3, and any other value becomes 0.
        switch (remote.getDirection()) {
            case 1:
                negoMedia.setDirection(2);
                break;
            case 2:
                negoMedia.setDirection(1);
                break;
            case 3:
                negoMedia.setDirection(3);
                break;
            default:
                negoMedia.setDirection(0);
                break;
        }
        return negoMedia;
    }

    /**
     * Builds the local counterpart of a negotiation: for each negotiated codec also present
     * locally it clones the negotiated codec, renumbers its order by position, and for SILK codecs
     * restores the local bitrate, FEC and DTX values over the remote ones copied during
     * negotiation. Crypto, ptime and max ptime carry over only when set; direction always does.
     */
    private MediaSession buildLocalMedia(MediaSession localMedia, MediaSession negoMedia) {
        log.debug("createLocalMedia2");
        MediaSession lmedia = new MediaSession(this, 2, localMedia.getPort());
        MediaSession.Codec codecs[] = negoMedia.getCodecs();
        for (int i = 0; i < codecs.length; i++) {
            MediaSession.Codec codec = localMedia.getCodecByEncoding(codecs[i].getEncoding());
            if (codec == null) {
                continue;
            }
            try {
                MediaSession.Codec ncodec = (MediaSession.Codec) codecs[i].clone();
                ncodec.setOrder(i);
                if (codec instanceof MediaSession.SilkCodec) {
                    MediaSession.SilkCodec scodec = (MediaSession.SilkCodec) codec;
                    MediaSession.SilkCodec nscodec = (MediaSession.SilkCodec) ncodec;
                    nscodec.setMaxAverageBitrate(scodec.getMaxAverageBitrate());
                    nscodec.setUseInbandFec(scodec.isUseInbandFec());
                    nscodec.setUseDtx(scodec.isUseDtx());
                }
                lmedia.addCodec(ncodec);
            } catch (CloneNotSupportedException ce) {
            }
        }

        if (negoMedia.getCrypto() != null) {
            lmedia.setCrypto(negoMedia.getCrypto());
        }
        if (negoMedia.getPtime() > 0) {
            lmedia.setPtime(negoMedia.getPtime());
        }
        if (negoMedia.getMaxPtime() > 0) {
            lmedia.setMaxPtime(negoMedia.getMaxPtime());
        }
        lmedia.setDirection(negoMedia.getDirection());
        return lmedia;
    }

    /**
     * Fills media with the codecs enabled in config, using idx 0 or 1 as an offset into paired
     * config keys, e.g. key 131078 + idx is read as 131079 when idx is 1. Codecs are added in a
     * fixed order: the AmrCodec, four plain codecs ending with a G729Codec, four SILK variants,
     * the createCngCodec result, then DTMF; crypto and ptime settings follow.
     */
    private void addLocalCodecs(MediaSession media, int activeAccessType) {
        int idx;
        // Access type 0 selects idx 0, types 1 and 6 select idx 1, and any other type is logged
        // and falls back to idx 0.
        switch (activeAccessType) {
            case 0:
                idx = 0;
                break;
            case 1:
            case 6:
                idx = 1;
                break;

            default:
                log.notice(new StringBuffer()
                        .append("unexpected network type. use mobile settings. type=[")
                        .append(AccessTypes.typeName(activeAccessType))
                        .append("]")
                        .toString());
                idx = 0;
                break;
        }
        if (config.getBoolean(131078 + idx)) {
            MediaSession.AmrCodec codec = new MediaSession.AmrCodec(config.getInt(65570 + idx), config.getInt(65566), 0, 8000);
            codec.setOctetAlign(config.getInt(65569));
            // A mode mask of 0 enables all eight modes 0 to 7; otherwise each set bit i enables
            // mode i, e.g. mask 5 adds modes 0 and 2, and bits above 7 are ignored.
            if (config.getInt(65567 + idx) == 0) {
                for (int i = 0; i < 8; i++) {
                    ((MediaSession.AmrCodec) codec).addMode(i);
                }
            } else {
                int modes = config.getInt(65567 + idx);
                for (int i = 0; i < 8; i++) {
                    if ((1 << i & modes) != 0) {
                        ((MediaSession.AmrCodec) codec).addMode(i);
                    }
                }
            }
            media.addCodec(codec);
        }
        if (config.getBoolean(131080 + idx)) {
            MediaSession.Codec codec = new MediaSession.Codec(config.getInt(65572 + idx), 8, 1, 8000);
            media.addCodec(codec);
        }
        if (config.getBoolean(131082 + idx)) {
            MediaSession.Codec codec = new MediaSession.Codec(config.getInt(65574 + idx), 0, 2, 8000);
            media.addCodec(codec);
        }
        if (config.getBoolean(131084 + idx)) {
            MediaSession.Codec codec = new MediaSession.Codec(config.getInt(65576 + idx), 9, 3, 8000);
            media.addCodec(codec);
        }
        if (config.getBoolean(131086 + idx)) {
            MediaSession.G729Codec codec = new MediaSession.G729Codec(config.getInt(65578 + idx), 18, 4, 8000);
            media.addCodec(codec);
        }
        // idx 0 reads silkKeyTable rows 0 to 3 and idx 1 reads rows 4 to 7; rows disabled in
        // config give null and are skipped.
        if (idx == 0) {
            MediaSession.Codec codec = createCodecByIndex(0);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(1);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(2);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(3);
            if (codec != null) {
                media.addCodec(codec);
            }
        } else {
            MediaSession.Codec codec = createCodecByIndex(4);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(5);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(6);
            if (codec != null) {
                media.addCodec(codec);
            }
            codec = createCodecByIndex(7);
            if (codec != null) {
                media.addCodec(codec);
            }
        }
        MediaSession.Codec cngCodec = createCngCodec(idx == 0);
        if (cngCodec != null) {
            media.addCodec(cngCodec);
        }
        // A DtmfCodec with encoding 999 is offered only when dialType is 2, the same case that
        // negotiate() lets past the codec cap.
        int dialType = config.getInt(65564);
        if (dialType == 2) {
            MediaSession.DtmfCodec codec = new MediaSession.DtmfCodec(999, config.getInt(65565));
            media.addCodec(codec);
        }
        // SRTP offer depends on the spec revision and, over VPN, on the session context
        boolean offeredSrtp = false;
        // The spec index qualifies from B_7 on (smart-PBX specs). On a "vpn;" network the
        // session's smart-PBX mode alone decides, and config 131090 + idx is not consulted.
        if (SpecTable.isNcomFmcB(callType) && SpecTable.SPEC_NCOM_FMC_B_7 - SpecTable.SPEC_NCOM_FMC_B <= SpecTable.getSpecIndex(callType)) {
            if (networkName != null && networkName.startsWith("vpn;")) {
                if (session.getContext().isSmartPbxMode()) {
                    offeredSrtp = true;
                }
            } else if (config.getBoolean(131090 + idx)) {
                offeredSrtp = true;
            }
        } else if (config.getBoolean(131090 + idx)) {
            offeredSrtp = true;
        }
        // The suite comes from getDefaultSrtpSuite, so offered crypto always uses the configured
        // default suite.
        if (offeredSrtp) {
            CryptoAttribute crypto = new CryptoAttribute(getDefaultSrtpSuite());
            media.setCrypto(crypto);
        }
        // Ptime and max ptime are set only for positive config values and are left untouched
        // otherwise.
        if (config.getInt(65556) > 0) {
            media.setPtime(config.getInt(65556));
        }
        if (config.getInt(65557) > 0) {
            media.setMaxPtime(config.getInt(65557));
        }
    }

    /**
     * Returns null when the selected enable flag is off; true reads keys 131123 and 1114167, false
     * reads 131124 and 1114168.
     */
    private MediaSession.Codec createCngCodec(boolean wideband) {
        MediaSession.Codec codec = null;
        if (wideband) {
            if (config.getBoolean(131123)) {
                codec = new MediaSession.Codec(config.getInt(1114167), 3, 5, 8000);
            }
        } else if (config.getBoolean(131124)) {
            codec = new MediaSession.Codec(config.getInt(1114168), 3, 5, 8000);
        }
        return codec;
    }

    /**
     * Indexes 0 to 3 and 4 to 7 both map to encodings 6, 7, 8 and 9 in turn, each with its own
     * silkKeyTable row; any other index throws IllegalArgumentException.
     */
    private MediaSession.Codec createCodecByIndex(int index) {
        MediaSession.Codec codec;
        switch (index) {
            case 0:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 6);
                break;
            case 1:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 7);
                break;
            case 2:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 8);
                break;
            case 3:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 9);
                break;
            case 4:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 6);
                break;
            case 5:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 7);
                break;
            case 6:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 8);
                break;
            case 7:
                codec = createCodecFromSettings(CallConfig.silkKeyTable[index], 9);
                break;
            default:
                throw new IllegalArgumentException("unexpected index");
        }
        return codec;
    }

    /**
     * The key table needs at least eight entries: enable flag, sample rate, rate, max average
     * bitrate, inband FEC, DTX, complexity and playback rate. Returns null when the flag is false.
     */
    private MediaSession.Codec createCodecFromSettings(int keyTable[], int encoding) {
        MediaSession.Codec codec = null;
        if (config.getBoolean(keyTable[0])) {
            int sampRate = config.getInt(keyTable[1]);
            int rate = config.getInt(keyTable[2]);
            codec = new MediaSession.SilkCodec(sampRate, rate, encoding);
            ((MediaSession.SilkCodec) codec).setMaxAverageBitrate(config.getInt(keyTable[3]));
            ((MediaSession.SilkCodec) codec).setUseInbandFec(config.getBoolean(keyTable[4]));
            ((MediaSession.SilkCodec) codec).setUseDtx(config.getBoolean(keyTable[5]));
            ((MediaSession.SilkCodec) codec).setComplexity(config.getInt(keyTable[6]));
            ((MediaSession.SilkCodec) codec).setPlaybackRate(config.getInt(keyTable[7]));
        }
        return codec;
    }

    /**
     * Matches exactly the encodings that createCodecByIndex produces as SilkCodec.
     */
    private boolean isSpecialCodec(MediaSession.Codec codec) {
        int encoding = codec.getEncoding();
        return encoding == 6 || encoding == 7 || encoding == 8 || encoding == 9;
    }

    public MediaSession createRemoteOffer(SdpContent content) {
        return new MediaSession(this, 1, content);
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Stores the answer in remoteOffer and returns true only when a previous remote existed with a
     * different endpoint, so the first answer always returns false.
     */
    public boolean setRemoteAnswer(SdpContent sdp) {
        log.debug("setRemoteAnswerSdp");
        boolean targetChanged = false;
        MediaSession ans = new MediaSession(this, 2, sdp);
        if (remoteOffer != null) {
            log.debug("overriding remote answer");
            if (!remoteOffer.isSameEndpoint(ans)) {
                log.info((new StringBuffer("remote target is updated. "))
                        .append("prev=[" + remoteOffer.getAddress() + ":" + remoteOffer.getPort() + "] -> ")
                        .append("new=[" + ans.getAddress() + ":" + ans.getPort() + "]")
                        .toString());
                targetChanged = true;
            }
        }
        remoteOffer = ans;
        return targetChanged;
    }

    public void setRemoteOffer(SdpContent sdp) {
        log.debug("setRemoteOfferSdp");
        // A new remote offer invalidates the local offer and the cached negotiation so both are
        // rebuilt; prevRemote is left as it was.
        remoteOffer = new MediaSession(this, 1, sdp);
        localOffer = null;
        negoMedia = null;
    }

    public void detachSession() {
        session = null;
    }

    public void clearNegotiation() {
        log.debug("clearNegotiation");
        if (remoteOffer != null) {
            // Saving the remote first lets negotiate() fall back to it after the clear.
            prevRemote = remoteOffer;
        }
        remoteOffer = null;
        negoMedia = null;
    }

    /**
     * remoteOffer must already be set, because negotiate() reads its codecs. The answer also
     * becomes localOffer, so getLocalPort and getLocalSocket report the answer's port and crypto.
     */
    public MediaSession createLocalAnswer(int localPort, int activeAccessType) {
        log.debug(new StringBuffer()
                .append("createLocalAnswerSdp. lport=[")
                .append(localPort)
                .append("], ntype=[")
                .append(activeAccessType)
                .append("]")
                .toString());
        MediaSession lsdp = new MediaSession(this, 2, localPort);
        addLocalCodecs(lsdp, activeAccessType);
        negoMedia = negotiate(lsdp, remoteOffer);
        localAnswer = buildLocalMedia(lsdp, negoMedia);
        localOffer = localAnswer;
        return localAnswer;
    }

    public MediaSession createLocalOffer(int localPort, int activeAccessType) {
        log.debug(new StringBuffer()
                .append("createLocalOffer. lport=[")
                .append(localPort)
                .append("], ntype=[")
                .append(activeAccessType)
                .append("]")
                .toString());
        // Replaces localOffer but leaves remoteOffer and negoMedia as they are.
        localOffer = new MediaSession(this, 1, localPort);
        addLocalCodecs(localOffer, activeAccessType);
        return localOffer;
    }

    /**
     * Keeps the current remote in prevRemote, renegotiates (which rebuilds localAnswer when it
     * computes anew), promotes localAnswer to localOffer, and clears the remote and the cache so
     * the next exchange starts fresh.
     */
    public MediaSession refreshLocalOffer() {
        log.debug("createRefreshLocalOffer");
        if (remoteOffer != null) {
            prevRemote = remoteOffer;
        }
        negotiate();
        localOffer = localAnswer;
        remoteOffer = null;
        negoMedia = null;
        return localOffer;
    }

    /**
     * Maps the configured suite name to an SRTP_SUITES entry by exact, case-sensitive match; null
     * or any other name gives index 0.
     */
    public int getDefaultSrtpSuite() {
        String csuite = config.getString(196611);
        log.debug((new StringBuffer("default suite=[")).append(csuite).append("]").toString());
        if ("aes_cm_128_hmac_sha1_32".equals(csuite)) {
            return SRTP_SUITES[0];
        }
        if ("aes_cm_128_hmac_sha1_80".equals(csuite)) {
            return SRTP_SUITES[1];
        }
        if ("aes_cm_256_hmac_sha1_32".equals(csuite)) {
            return SRTP_SUITES[2];
        }
        if ("aes_cm_256_hmac_sha1_80".equals(csuite)) {
            return SRTP_SUITES[3];
        } else {
            return SRTP_SUITES[0];
        }
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns the crypto attribute of localOffer, or null when there is no offer or it carries
     * none.
     */
    protected CryptoAttribute getLocalSocket() {
        MediaSession lsdp = localOffer;
        if (lsdp == null) {
            return null;
        } else {
            return lsdp.getCrypto();
        }
    }

    public MediaSession getLocalOffer() {
        return localOffer;
    }

    public MediaSession getLocalAnswer() {
        log.debug("getLocalMedia2");
        return localAnswer;
    }

    public int getLocalPort() {
        if (localOffer == null) {
            return -1;
        } else {
            return localOffer.getPort();
        }
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns the cached result if present, or localOffer itself when it reports isPrimaryKind.
     * Otherwise it negotiates localOffer against remoteOffer, caches the result and rebuilds
     * localAnswer. When nothing is cached, localOffer must be set, since it is dereferenced.
     */
    public MediaSession negotiate() {
        log.debug((new StringBuffer()).append("getNegotiated,")
                .append("negoMedia=[").append(negoMedia).append("],")
                .append("localMedia=[").append(localOffer).append("],")
                .append("localMedia.isAnswer=[").append(localOffer != null ? ((Object) (localOffer.isPrimaryKind())) : localOffer).append("],")
                .append("remote=[").append(remoteOffer).append("],")
                .append("prevRemote=[").append(prevRemote).append("]")
                .toString());
        if (negoMedia != null) {
            return negoMedia;
        }
        if (localOffer.isPrimaryKind()) {
            return localOffer;
        }
        // Falls back to prevRemote only when the current remote is null and a saved one exists.
        if (remoteOffer == null && prevRemote != null) {
            log.notice("remote media is null...");
            negoMedia = negotiate(localOffer, prevRemote);
        } else {
            negoMedia = negotiate(localOffer, remoteOffer);
        }
        localAnswer = buildLocalMedia(localOffer, negoMedia);
        return negoMedia;
    }

    public MediaSession getPrevRemote() {
        return prevRemote;
    }

    public InetAddress getRemoteAddress() {
        if (remoteOffer == null) {
            return null;
        } else {
            return remoteOffer.getAddress();
        }
    }

    protected CryptoAttribute getRemoteSocket() {
        if (remoteOffer == null) {
            return null;
        } else {
            return remoteOffer.getCrypto();
        }
    }

    public MediaSession getRemoteOffer() {
        return remoteOffer;
    }

    public int getRemotePort() {
        if (remoteOffer == null) {
            return -1;
        } else {
            return remoteOffer.getPort();
        }
    }

    /**
     * True only when both the local and the remote descriptions carry crypto attributes.
     */
    protected boolean isReady() {
        return getLocalSocket() != null && getRemoteSocket() != null;
    }
}
