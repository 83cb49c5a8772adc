/*
 * Models one audio media session for SDP negotiation. It either starts from a local address and
 * port, or parses a remote session description into address, port, codecs, SRTP crypto, packet
 * times and transfer direction, and it can render its current state back into an SDP offer or
 * answer. Parsing walks each audio media description and turns each payload type into a Codec
 * subclass, using a factory method chosen by payload number or by rtpmap name. The accepted codecs
 * are kept in a set sorted by their position in the format list. toSdp reads the same fields, with
 * origin timestamps, the local address and the default SRTP suite coming from the shared
 * MediaNegotiator.
 */
package app.sdp;

import app.content.SdpContent;
import app.util2.LoggerFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import media.sdp.Attribute;
import media.sdp.ConnectionField;
import media.sdp.CryptoAttribute;
import media.sdp.FmtpAttribute;
import media.sdp.MediaDescription;
import media.sdp.Origin;
import media.sdp.RtpmapAttribute;
import media.sdp.SessionDescription;
import app.sip.util.Parsable;
import log.Logger;

/**
 * The codec set is guarded by synchronizing on the set itself in the accessor methods, while the
 * scalar fields such as port, ptime and direction are plain fields without locking.
 */
public class MediaSession implements Parsable {

    private static final Logger log =
            LoggerFactory.forClass(MediaSession.class);

    /** sendrecvモード(デフォルト) */
    public static final int DIRECTION_BOTH = 0;

    /** 送信モード */
    public static final int DIRECTION_SEND_ONLY = 1;

    /** 受信モード */
    public static final int DIRECTION_RECV_ONLY = 2;

    /** 待受モード */
    public static final int DIRECTION_INACTIVE = 3;

    /**
     * Maps a direction constant to the same SDP attribute name that toSdp writes; any other value,
     * for example 7, yields "undefined".
     */
    public static String directionName(int dir) {
        switch (dir) {
            case DIRECTION_BOTH:
                return "sendrecv";
            case DIRECTION_SEND_ONLY:
                return "sendonly";
            case DIRECTION_RECV_ONLY:
                return "recvonly";
            case DIRECTION_INACTIVE:
                return "inactive";
            default:
                return "undefined";
        }
    }

    /**
     * Kind value checked by isPrimaryKind; the kind itself is passed to the constructors as
     * sessionType and is not validated against this constant.
     */
    public static final int KIND_PRIMARY = 2;

    /** 接続アドレスが未指定(0.0.0.0)か否か */
    private boolean anyLocal = false;

    /** コーデックリスト */
    private TreeSet<Codec> codecs = new TreeSet<Codec>(new CodecOrderComparator());

    /** 接続種別 */
    private final int kind;
    /**
     * Orders codecs by their order field, so the codecs set iterates lowest order first; two
     * codecs with equal order compare as equal and TreeSet keeps only the first one added, so the
     * later one is dropped without notice.
     */
    private static final class CodecOrderComparator implements Comparator<Codec>{
        @Override
        public int compare(Codec o1, Codec o2) {
            // Example: orders 1 and 3 give -2, so the order-1 codec sorts first; for codecs built
            // in applySdp, order is the 1-based position in the m-line format list.
            return o1.order - o2.order;
        }
    }

    /** パケット長 */
    private int ptime = -1;

    /** 最大パケット長 */
    private int maxPtime = -1;

    /** 転送方向 */
    private int direction = DIRECTION_BOTH;

    /** SRTP暗号属性 */
    private CryptoAttribute crypto;

    /** ポート番号 */
    private int port;

    /** アドレス */
    private InetAddress address;

    /** オリジン */
    private Origin origin = null;

    /** 接続情報 */
    private MediaNegotiator context;

    /**
     * Local-side session: the address comes from the negotiator's local address and the port from
     * the caller, while codecs stay empty, crypto stays null and ptime and maxPtime stay -1 until
     * set through addCodec and the setters.
     */
    MediaSession(MediaNegotiator context, int sessionType, int localPort) {
        this.context = context;
        this.kind = sessionType;
        address = context.getLocalAddress();
        port = localPort;
    }

    /**
     * Remote-side session: the address comes from the session-level connection line, port, ptime,
     * maxPtime and direction are overwritten by each audio media description in turn so the last
     * one wins, and codecs accumulate across all of them.
     */
    MediaSession(MediaNegotiator context, int sessionType, SdpContent remoteSdp) {
        this.context = context;
        this.kind = sessionType;
        applySdp(remoteSdp.getSdp());
    }

    /**
     * Copies session-level direction attributes (sendrecv, sendonly, recvonly, inactive) into the
     * media description so the per-media attribute loop in applySdp also sees them; names are
     * trimmed before comparison and other session attributes are not copied.
     */
    private void addDefaultAttributes(
            MediaDescription media, SessionDescription session) {
        int n = session.getAttributeCount();
        for (int i = 0; i < n; i++) {
            String attr = session.getAttribute(i).getName();
            if (attr == null) continue;
            attr = attr.trim();
            if ("recvonly".equals(attr) ||
                    "sendrecv".equals(attr) ||
                    "sendonly".equals(attr) ||
                    "inactive".equals(attr)) {
                log.debug("adding default attribute=[" + attr + "]");
                media.addAttribute(new Attribute(attr, null));
            }
        }

    }

    /**
     * Compares the rtpmap clock text numerically, so "8000" and "8000.0" both match 8000, while
     * non-numeric text counts as a mismatch instead of throwing.
     */
    private boolean clockMatches(long clock, String rtpmapClock) {
        try {
            return clock == Double.parseDouble(rtpmapClock);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the encoding name of the rtpmap among this payload type's attributes, the last one
     * if several exist, or null when there is none; applySdp then treats the format as unknown
     * because equalsIgnoreCase on null is false.
     */
    private String getCodecName(MediaDescription media, int format) {
        Attribute[] attrs = media.getAttributes("" + format);
        String name = null;
        for (int i = 0; i < attrs.length; i++) {
            Attribute attr = attrs[i];
            if (attr instanceof RtpmapAttribute) {
                RtpmapAttribute rtpmap = (RtpmapAttribute) attr;
                name = rtpmap.getEncodingName();
            }
        }
        return name;
    }

    /**
     * Collects every fmtp attribute in input order and returns an empty array, not null, when none
     * exist.
     */
    private FmtpAttribute[] getFmtpAttributes(Attribute[] attrs) {
        List<FmtpAttribute> list = new ArrayList<FmtpAttribute>();
        for (Attribute attr :  attrs) {
            if (attr instanceof FmtpAttribute) {
                list.add((FmtpAttribute) attr);
            }
        }
        return list.toArray(new FmtpAttribute[0]);
    }

    /**
     * Returns only the first rtpmap; createSilkCodec relies on a null result to reject a SILK
     * payload that has no rtpmap.
     */
    private RtpmapAttribute getRtpmapAttribute(Attribute[] attrs) {
        for (Attribute attr : attrs) {
            if (attr instanceof RtpmapAttribute) {
                return (RtpmapAttribute) attr;
            }
        }
        return null;
    }

    /**
     * Builds an AMR codec at 8000 Hz. An rtpmap with another name or clock rejects the whole
     * payload type by returning null, while fmtp parameters are read as semicolon-separated
     * key=value pairs. Example: fmtp "octet-align=0; mode-set=0,2,7" gives octetAlign 0 and modes
     * {0,2,7}.
     */
    private AmrCodec createAmrCodec(
            int order, MediaDescription media, int format) {
        AmrCodec ret = new AmrCodec(order, format, Codec.AMR, 8000);
        Attribute[] attrs = media.getAttributes("" + format);
        boolean hasModeSet = false;
        for (int i = 0; i < attrs.length; i++) {
            Attribute attr = attrs[i];
            if (attr instanceof RtpmapAttribute) {
                RtpmapAttribute rtpmap = (RtpmapAttribute) attr;
                if (!"AMR".equalsIgnoreCase(rtpmap.getEncodingName())) {
                    log.warn("skip unsupported codec. ptype=[" + format +
                            "], codec=[" + rtpmap.getEncodingName() + "]");
                    return null;
                }
                if (!clockMatches(8000, rtpmap.getClockRate())) {
                    log.warn("skip illegal clock. ptype=[" + format +
                            "], clock=[" + rtpmap.getClockRate() + "]");
                    return null;
                }
            } else if (attr instanceof FmtpAttribute) {
                String params = ((FmtpAttribute) attr).getParameters();
                StringTokenizer st = new StringTokenizer(params, ";");
                while (st.hasMoreTokens()) {
                    String param = st.nextToken().trim();
                    int ix = param.indexOf("=");
                    // ix > 0 skips tokens without '=' and tokens that start with '=', since
                    // neither has a key.
                    if (ix > 0) {
                        String key = param.substring(0, ix).trim();
                        String str = param.substring(ix + 1).trim();
                        if (key.equals("octet-align")) {
                            try {
                                int v = Integer.parseInt(str);
                                ret.setOctetAlign(v);
                            } catch (NumberFormatException e) {
                                //skip
                                log.warn("skip illegal octet-align param. value=[" + str + "]");
                                // A bad octet-align value leaves the default of 1 in place and
                                // moves on to the next parameter.
                                continue;
                            }
                        } else if (key.equals("mode-set")) {
                            StringTokenizer mst = new StringTokenizer(str, ",");
                            while (mst.hasMoreTokens()) {
                                String mstr = mst.nextToken().trim();
                                try {
                                    ret.addMode(Integer.parseInt(mstr));
                                } catch (NumberFormatException e) {
                                    //skip
                                    log.warn("skip illegal mode-set param. value=[" + mstr + "]");
                                    // Only the unparseable entry is skipped and the other listed
                                    // modes are still added, so "0,x,7" yields {0,7}.
                                    continue;
                                }
                            }
                            // Set even when every listed mode failed to parse, which stops the
                            // all-modes fallback below from running.
                            hasModeSet = true;
                        }
                    }
                }
            } else {
                log.warn("skip unsupported attribute. attr=[" + attr + "]");
            }
        }
        // Without an explicit mode-set, modes 0 through SUPPORTED_BITRATE-1 (0..7) are all added,
        // which also makes needsFmtp and toFmtpAttribute leave mode-set out.
        if (!hasModeSet) {
            //add all modes
            for (int i = 0; i < AmrCodec.SUPPORTED_BITRATE; i++) {
                ret.addMode(i);
            }
        }
        return ret;
    }

    /**
     * Handles the fixed payload types 0, 3, 8, 9 and 18, each as a plain Codec at 8000 Hz, so
     * needsFmtp is false for every one of them. An rtpmap is optional, but if present its name
     * must equal the CodecNames name exactly, case included, and its clock must match 8000,
     * otherwise the format is dropped. Other attributes, such as an fmtp for 18, are logged and
     * ignored.
     */
    private Codec createStaticCodec(
            int order, MediaDescription media, int format) {
        int encoding;
        switch (format) {
            case 0: encoding = Codec.PCMU; break;
            case 3: encoding = Codec.GSM; break;
            case 8: encoding = Codec.PCMA; break;
            case 9: encoding = Codec.G722; break;
            case 18: encoding = Codec.G729; break;
            default:
                log.info("skip invalid format. format=[" + format + "]");
                return null;
        }
        String encodingName = CodecNames.sdpEncodingName(encoding);
        Codec ret = new Codec(order, format, encoding, 8000);
        Attribute[] attrs = media.getAttributes("" + format);
        for (int i = 0; i < attrs.length; i++) {
            Attribute attr = attrs[i];
            if (attr instanceof RtpmapAttribute) {
                RtpmapAttribute rtpmap = (RtpmapAttribute) attr;
                if (!encodingName.equals(rtpmap.getEncodingName())) {
                    log.info("skip illegal codec. format=[" + format +
                            "], codec=[" + rtpmap.getEncodingName() + "]");
                    return null;
                }
                if (!clockMatches(8000, rtpmap.getClockRate())) {
                    log.info("skip illegal clock. format=[" + format +
                            "], clock=[" + rtpmap.getClockRate() + "]");
                    return null;
                }
            } else {
                log.warn("skip unsupported attirbute. attr=[" + attr + "]");
            }
        }
        return ret;
    }

    /**
     * Builds a telephone-event codec. The rtpmap name is compared case-insensitively and must
     * carry an 8000 clock, and an fmtp replaces the default event list with its raw parameter
     * text, the last fmtp winning if there are several.
     */
    private DtmfCodec createDtmfCodec(
            int order, MediaDescription media, int format) {
        DtmfCodec ret = new DtmfCodec(order, format);
        Attribute[] attrs = media.getAttributes("" + format);
        for (int i = 0; i < attrs.length; i++) {
            Attribute attr = attrs[i];
            if (attr instanceof RtpmapAttribute) {
                RtpmapAttribute rtpmap = (RtpmapAttribute) attr;
                if (!"telephone-event".equalsIgnoreCase(rtpmap.getEncodingName())) {
                    log.warn("skip unsupported codec. ptype=[" + format +
                            "], codec=[" + rtpmap.getEncodingName() + "]");
                    return null;
                }
                if (!clockMatches(8000, rtpmap.getClockRate())) {
                    log.warn("skip illegal clock. ptype=[" + format +
                            "], clock=[" + rtpmap.getClockRate() + "]");
                    return null;
                }
            } else if (attr instanceof FmtpAttribute) {
                ret.setEvents(((FmtpAttribute) attr).getParameters());
            } else {
                log.warn("skip unsupported attribute. attr=[" + attr + "]");
            }
        }
        return ret;
    }

    /**
     * Parses the remote description in one pass: origin and connection first, then for each audio
     * media line its transport, port, payload formats, crypto and attributes. Fields are assigned
     * as they are met, so with several audio media descriptions the scalar fields end up from the
     * last one that sets them, whereas codecs from all of them go into the same set.
     */
    private void applySdp(SessionDescription session) {
        Origin origin = session.getOrigin();
        String addrType = origin.getAddressType();
        String origAddr = origin.getAddress();

        // The origin address is resolved only for logging; the stored origin is the parsed Origin
        // object itself, and a resolution failure is logged without stopping parsing.
        InetAddress oAddr = null;
        try {
            oAddr = InetAddress.getByName(origAddr);

        } catch (UnknownHostException e) {
            log.error("failed to parse orig.addr: addr=[" + oAddr + "]",
                    e);
        }

        this.origin = origin;

        ConnectionField connection = session.getConnection();
        addrType = connection.getAddrType();
        String connAddr = connection.getAddress();
        InetAddress connAddress = null;
        try {
            connAddress = InetAddress.getByName(connAddr);
            if (connAddress.isAnyLocalAddress()) {
                anyLocal = true;
            }
        } catch (UnknownHostException e) {
            log.error("failed to parse conn.addr: addr=[" + connAddress + "]",
                    e);
        }
        log.debug("remote addr: origin=[" + oAddr + "], connection=[" +
                connAddress + "]");
        // The remote endpoint address is taken from the connection line, not from the origin, and
        // is null when resolution failed.
        this.address = connAddress;

        String transport;
        int mediaCount = session.getMediaDescriptionCount();
        for (int i = 0; i < mediaCount; i++) {
            MediaDescription media = session.getMediaDescription(i);
            // Only audio media are parsed; a video line, for example, contributes nothing.
            if (!"audio".equals(media.getMediaType())) {
                log.warn("skip unsupported media type. type=[" + media.getMediaType() + "]");
                continue;
            }

            transport = media.getProtocol();
            int ttype;
            // ttype is 1 only for RTP/SAVP; plain RTP/AVP and any unrecognised transport are
            // treated as unencrypted and skip the crypto lookup below.
            if ("RTP/AVP".equals(transport)) {

                ttype = 0;

            } else if ("RTP/SAVP".equals(transport)) {

                ttype = 1;

            } else {
                ttype = 0;
                log.warn("unsupported transport type. transport=[" + transport + "]");
            }

            port = media.getPort();

            int formatCount = media.getFormatCount();
            // Each format's order is its 1-based index j + 1 in the m-line, so codec order mirrors
            // the remote preference. Example: "m=audio 5004 RTP/AVP 18 0 101" with 101 mapped to
            // telephone-event/8000 yields G729 order 1, PCMU order 2 and DTMF order 3.
            for (int j = 0; j < formatCount; j++) {
                String f = media.getFormat(j);
                int format;
                Codec c = null;
                try {
                    format = Integer.parseInt(f);
                    log.debug("ptype=[" + format + "]");
                    // Static payload numbers are decided by number alone; every other number is
                    // resolved through its rtpmap encoding name.
                    switch (format) {
                        case 0: //PCMU
                        case 8: //PCMA
                        case 3: //GSM
                        case 18://G729
                        case 9: //G722
                            c = createStaticCodec(j + 1, media, format);
                            break;
                        default:
                            String codecName = getCodecName(media, format);
                            if ("AMR".equalsIgnoreCase(codecName)) {
                                c = createAmrCodec(j + 1, media, format);
                            } else if ("telephone-event".equalsIgnoreCase(codecName)) {
                                c = createDtmfCodec(j + 1, media, format);
                            } else if ("SILK".equalsIgnoreCase(codecName)) {
                                // createSilkCodec signals a missing rtpmap, an unsupported clock
                                // rate or bad fmtp values with IllegalArgumentException; a
                                // NumberFormatException from parsing the clock rate is a subclass
                                // and lands here too, so each of these drops only this payload
                                // type.
                                try{
                                    c = createSilkCodec(j + 1, media, format);
                                }catch(IllegalArgumentException e){
                                    log.info("failed to parse silk sdp : "+e.getMessage());
                                    c=null;
                                }
                            } else { //unknown codec
                                log.info("skip unknown codec. ptype=[" + format +
                                        "], codec=[" + codecName + "]");
                            }
                    }
                } catch (NumberFormatException e) {
                    log.error("skip illegal format. format=[" + f + "]", e);
                    continue;
                }
                // The factory methods return null for rejected formats, so only accepted codecs
                // reach the set.
                if (c != null) {
                    addCodec(c);
                }
            }

            // Crypto is looked up only for RTP/SAVP, using the negotiator's default suite; a null
            // result leaves crypto null, so a later toSdp advertises RTP/AVP.
            if (ttype != 0) {
                crypto = media.getCrypto(context.getDefaultSrtpSuite());
                if (crypto == null) {
                    log.info("failed to negotiate crypto suite");
                }
            }

            // Session-level direction attributes are copied into the media before its attributes
            // are scanned, and since each direction attribute overwrites direction, whichever is
            // met last in the media's attribute list decides.
            addDefaultAttributes(media, session);//default attribute
            int attrCount = media.getAttributeCount();
            log.info("DEBUG: attribute: count=[" + attrCount + "]");
            for (int j = 0; j < attrCount; j++) {
                Attribute attribute = media.getAttribute(j);
                String key = attribute.getName();
                String val = attribute.getValue();
                log.info("DEBUG: attribute: name=[" + key + "]," +
                        " value=[" + val + "]");
                if (key == null) {
                    //ignore
                    log.info("illegal attribute. name is null");
                } else if ("rtpmap".equals(key) || "fmtp".equals(key) || "crypto".equals(key)) {
                    log.debug("skip known attribute. name=[" + key + "]");
                } else if ("ptime".equals(key)) {
                    // A non-numeric ptime is logged and the previous value, -1 if none, is kept;
                    // maxptime below behaves the same way.
                    try {
                        ptime = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        log.error("unexpected ptime value [" + val + "]", e);
                    }
                } else if ("maxptime".equals(key)) {
                    try {
                        maxPtime = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        log.error("unexpected maxptime value [" + val + "]", e);
                    }
                } else if ("sendrecv".equals(key)) {
                    direction = DIRECTION_BOTH;
                } else if ("sendonly".equals(key)) {
                    direction = DIRECTION_SEND_ONLY;
                } else if ("recvonly".equals(key)) {
                    direction = DIRECTION_RECV_ONLY;
                } else if ("inactive".equals(key)) {
                    direction = DIRECTION_INACTIVE;
                } else { //unknown attribute
                    log.info("skip unknown attribute: name=[" + key + "], value=[" + val + "]");
                }
            }
        }
    }

    /**
     * Maps the rtpmap clock to a SILK band: 8000 NB, 12000 MB, 16000 WB, 24000 SWB; any other
     * rate, a non-numeric rate or a missing rtpmap throws. Each recognised fmtp key goes through a
     * parse method that rebuilds the codec's fmtp, and other keys are ignored. Example: rtpmap
     * SILK/16000 with fmtp "useinbandfec=0" gives SILK_WB with bitrate 30 and fmtp
     * "maxaveragebitrate=30;useinbandfec=0;usedtx=0".
     */
    private SilkCodec createSilkCodec(
            int order, MediaDescription media, int format) {
        Attribute[] attrs = media.getAttributes("" + format);
        RtpmapAttribute rtpmap = getRtpmapAttribute(attrs);
        if(rtpmap==null){
            throw new IllegalArgumentException("no rtpmap attribute");
        }
        int clockRate = Integer.parseInt(rtpmap.getClockRate());
        int encoding;
        if (clockRate == 8000) {
            encoding = Codec.SILK_NB;
        } else if (clockRate == 12000) {
            encoding = Codec.SILK_MB;
        } else if (clockRate == 16000) {
            encoding = Codec.SILK_WB;
        } else if (clockRate == 24000) {
            encoding = Codec.SILK_SWB;
        } else {
            throw new IllegalArgumentException("unexpected clock rate,["
                    + clockRate + "]");
        }
        SilkCodec ret = new SilkCodec(order, format, encoding);
        FmtpAttribute[] fmtps = getFmtpAttributes(attrs);
        for (FmtpAttribute fmtp : fmtps) {
            String params = fmtp.getParameters();
            StringTokenizer st = new StringTokenizer(params, ";");
            while (st.hasMoreTokens()) {
                String param = st.nextToken().trim();
                int ix = param.indexOf("=");
                // Tokens without '=' or with an empty key are skipped.
                if (ix <= 0) {
                    continue;
                }
                String key = param.substring(0, ix).trim();
                String str = param.substring(ix + 1).trim();
                if ("maxaveragebitrate".equals(key)) {
                    ret.parseMaxAverageBitrate(str);
                } else if ("useinbandfec".equals(key)) {
                    ret.parseUseInbandFec(str);
                } else if("usedtx".equals(key)){
                    ret.parseUseDtx(str);
                }
            }
        }

        return ret;
    }

    /**
     * Unlike refreshCrypto and updateDirection, these setters do not advance the negotiator's
     * update time, so the origin version written by toSdp stays the same.
     */
    public void setCrypto(CryptoAttribute crypto) {
        this.crypto = crypto;
    }

    public void setMaxPtime(int maxPtime) {
        this.maxPtime = maxPtime;
    }

    public void setPtime(int ptime) {
        this.ptime = ptime;
    }

    /**
     * Package-private counterpart of updateDirection that does not advance the update time.
     */
    void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Controls whether toSdp writes an unspecified connection address instead of this session's
     * address.
     */
    public void setAnyLocal(boolean anyLocal) {
        this.anyLocal = anyLocal;
    }

    /** SDP(offer or answer)を生成 */
    public SessionDescription toSdp() {
        // Builds an SDP with one audio media. The origin uses the negotiator's creation and update
        // times as session id and version together with this session's address, written as IN IP4,
        // and the connection is that address, or an unspecified one when anyLocal is set.
        SessionDescription sdp = new SessionDescription();

        String local = address.getHostAddress();
        sdp.setOrigin(new Origin("-",
                context.getCreatedAt() + "", context.getUpdatedAt() + "",
                "IN", "IP4", local));
        sdp.setSessionName("-");
        sdp.setConnection(
                anyLocal ? ConnectionField.createUnspecified(false)
                        : ConnectionField.createAddress(local, false));
        // A time line of 0 0 marks a session not bounded in time.
        sdp.setTime(0, 0);

        MediaDescription media = new MediaDescription();
        media.setMediaType("audio");
        media.setPort(port);
        // The transport depends on crypto alone: RTP/SAVP with a crypto attribute, RTP/AVP
        // otherwise.
        if (crypto != null) {
            media.setProtocol("RTP/SAVP");
        } else {
            media.setProtocol("RTP/AVP");
        }
        // Formats are listed in codec order, the same order as the rtpmap and fmtp lines below, so
        // the first format is the preferred codec.
        for (Codec c : codecs) {
            media.addFormat("" + c.getPayloadType());
        }

        if (crypto != null) {
            media.addAttribute(crypto);
        }

        //SDPアトリビュートを詰める
        for (Codec c : codecs) {
            media.addAttribute(c.toRtpmapAttribute());
            // Only codecs that report needsFmtp get an fmtp line; a base Codec, or a SILK codec
            // whose fmtp was never built, gets only an rtpmap.
            if (c.needsFmtp()) {
                media.addAttribute(c.toFmtpAttribute());
            }
        }
        Attribute ptime = new Attribute();
        ptime.setName("ptime");
        // Written as-is, so an unset ptime appears as -1.
        ptime.setValue("" + this.ptime);
        media.addAttribute(ptime);
        Attribute direction = new Attribute();
        // Each of the four direction constants is written under its SDP attribute name.
        switch (this.direction) {
            case DIRECTION_BOTH:
                direction.setName("sendrecv");
                break;
            case DIRECTION_RECV_ONLY:
                direction.setName("recvonly");
                break;
            case DIRECTION_SEND_ONLY:
                direction.setName("sendonly");
                break;
            case DIRECTION_INACTIVE:
                direction.setName("inactive");
                break;
        }
        media.addAttribute(direction);
        sdp.addMediaDescription(media);
        return sdp;
    }

    /** ランダムキーを更新 */
    public void refreshCrypto() {
        // Only an existing crypto attribute is rekeyed, and the update time is advanced first so
        // the next toSdp carries a new origin version alongside the new key.
        if (crypto != null) {
            context.setUpdatedAt(System.currentTimeMillis());
            crypto.regenerateKey();
        }
    }

    /** 転送方向を更新 */
    public void updateDirection(int direction) {
        // Advances the update time before changing direction so the next toSdp reports a new
        // origin version.
        context.setUpdatedAt(System.currentTimeMillis());
        this.direction = direction;
    }

    /** コーデックを1件追加 */
    public void addCodec(Codec codec) {
        // Every codec-set access locks the set itself; adding a codec whose order equals an
        // existing one has no effect because the comparator treats the two as equal.
        synchronized (codecs) {
            this.codecs.add(codec);
        }
    }

    public int getCodecCount() {
        synchronized (codecs) {
            return codecs.size();
        }
    }

    /**
     * Iterates in order, so when several codecs share an encoding the lowest-order one is
     * returned, and null when none match; DTMF codecs carry encoding 999.
     */
    public Codec getCodecByEncoding(int encoding) {
        synchronized (codecs) {
            for (Codec codec : codecs) {
                if (codec.getEncoding() == encoding) {
                    return codec;
                }
            }
        }
        return null;
    }

    /** アドレス */
    public InetAddress getAddress() {
        return address;
    }

    /** 暗号属性を取得 */
    public CryptoAttribute getCrypto() {
        return crypto;
    }

    /** 最初のコーデック(order最小)を取得 */
    public Codec getFirstCodec() {
        // The set's first element has the lowest order, that is, the format listed first among
        // those accepted.
        synchronized (codecs) {
            if (codecs.size() > 0) {
                return codecs.iterator().next();
            }
        }
        return null;
    }

    /** 最大パケット長を取得 */
    public int getMaxPtime() {
        return this.maxPtime;
    }

    /** コーデックリストを取得(複製) */
    protected Codec[] getCodecs() {
        // Returns a new array in codec order; changing the array does not change the set, though
        // the Codec objects are the same instances.
        synchronized (codecs) {
            return codecs.toArray(new Codec[0]);
        }
    }

    /** ポート番号を取得 */
    public int getPort() {
        return port;
    }

    /** パケット長を取得 */
    public int getPtime() {
        return ptime;
    }

    /** オリジンを取得 */
    public Origin getOrigin() {
        return origin;
    }

    /** 転送方向を取得 */
    public int getDirection() {
        return direction;
    }

    /**
     * True only when the kind passed at construction equals KIND_PRIMARY (2).
     */
    public boolean isPrimaryKind() {
        return kind == KIND_PRIMARY;
    }

    /** 同一エンドポイントか否か */
    public boolean isSameEndpoint(MediaSession peer) {
        // Equal when both address and port match; a null address or a null peer throws inside the
        // try and is reported as not the same endpoint.
        try{
            if(!this.address.equals(peer.address)){
                return false;
            }
            return port==peer.port;
        } catch (Exception e){
            return false;
        }
    }

    public boolean isAnyLocal(){
        return anyLocal;
    }

    /** コーデック情報 */
    public static class Codec implements Cloneable{

        /**
         * Internal encoding identifiers shared by the codec classes; they are distinct from RTP
         * payload types, which are held in payloadType.
         */
        public static final int AMR = 0;
        public static final int GSM = 5;
        public static final int PCMU = 2;
        public static final int PCMA = 1;
        public static final int G729 = 4;
        public static final int G722 = 3;
        public static final int SILK_NB = 6;
        public static final int SILK_MB = 7;
        public static final int SILK_WB = 8;
        public static final int SILK_SWB = 9;

        /**
         * order sets the sort position in the session's codec set, payloadType is the RTP number
         * written into the m-line and rtpmap, encoding selects the codec kind, and clockRate is
         * written into the rtpmap.
         */
        protected int encoding;
        protected int order;
        protected int payloadType;
        protected int clockRate;

        public Codec(int order, int payloadType, int encoding, int clockRate){
            this.order = order;
            this.payloadType = payloadType;
            this.encoding = encoding;
            this.clockRate = clockRate;
        }

        @Override
        public Codec clone() throws CloneNotSupportedException{
            // Shallow copy; subclasses chain through this method and then duplicate their own
            // mutable state.
            Codec newItem = (Codec)super.clone();
            newItem.order = this.order;
            newItem.payloadType = this.payloadType;
            newItem.encoding = this.encoding;
            newItem.clockRate= this.clockRate;
            return newItem;
        }

        public int getEncoding(){
            return encoding;
        }

        /** SDPフォーマット情報(a=fmtp:xxx yyy)を生成 */
        public FmtpAttribute toFmtpAttribute() {
            // Base codecs have no fmtp; needsFmtp is false here, so toSdp never adds this null to
            // an SDP.
            return null;
        }

        public int getPayloadType(){
            return payloadType;
        }

        /** SDPフォーマット情報(a=rtpmap:xxx yyy)を生成 */
        public RtpmapAttribute toRtpmapAttribute() {
            // Builds the rtpmap from payloadType, the CodecNames name for encoding and clockRate,
            // for example payload 0 with clock 8000.
            RtpmapAttribute rtpmap = new RtpmapAttribute();
            rtpmap.setPayloadType(payloadType);
            rtpmap.setEncodingName(CodecNames.sdpEncodingName(encoding));
            rtpmap.setClockRate("" + clockRate);
            return rtpmap;
        }

        public boolean needsFmtp() {
            return false;
        }

        /**
         * Changing the order of a codec already held in a TreeSet does not re-sort it, so set the
         * order before adding the codec.
         */
        public void setOrder(int order){
            this.order=order;
        }
    }

    /**
     * G.729 variant whose fmtp always carries "annexb=no" for its payload type.
     */
    public static class G729Codec extends Codec {

        public G729Codec(int order, int payloadType, int encoding, int clockRate){
            super(order, payloadType, encoding, clockRate);
        }
        /** SDPフォーマット情報(a=fmtp:xxx yyy)を生成 */
        public FmtpAttribute toFmtpAttribute() {
            FmtpAttribute fmtp = new FmtpAttribute();
            fmtp.setFormat("" + payloadType);
            fmtp.setParameters("annexb=no");
            return fmtp;
        }

        public boolean needsFmtp() {
            return true;
        }
    }

    /** AMRコーデック情報 */
    public static class AmrCodec extends Codec{
        /**
         * Number of AMR modes, 0 through 7; a codec holding this many modes counts as supporting
         * all of them.
         */
        public static final int SUPPORTED_BITRATE = 8;
        /**
         * The default of 1 is kept unless an fmtp octet-align parameter is parsed, and 0 leaves
         * octet-align out of the generated fmtp.
         */
        private int octetAlign = 1;
        private TreeSet<Integer> modes = new TreeSet<Integer>();

        public AmrCodec(int order, int payloadType, int encoding, int clockRate){
            super(order, payloadType, encoding, clockRate);
        }
        /** SDPフォーマット情報(a=fmtp:xxx yyy)を生成 */
        public FmtpAttribute toFmtpAttribute() {
            // Appends "octet-align=N; " and then either a mode-set list or, when all modes are
            // supported, strips the trailing "; ". Example: octetAlign 1 with modes {0,2,7} gives
            // "octet-align=1; mode-set=0,2,7", while octetAlign 1 with all eight modes gives
            // "octet-align=1".
            FmtpAttribute fmtp = new FmtpAttribute();
            fmtp.setFormat("" + payloadType);
            StringBuffer fmtpBuf = new StringBuffer();
            if (octetAlign != 0) {
                fmtpBuf.append("octet-align=");
                fmtpBuf.append(octetAlign);
                fmtpBuf.append("; ");
            }
            if (modes.size() < SUPPORTED_BITRATE) {
                fmtpBuf.append("mode-set=");
                for (Iterator<Integer> itr = modes.iterator(); itr.hasNext(); ) {
                    fmtpBuf.append(itr.next() + ",");
                }
                // Removes the comma after the last mode.
                fmtpBuf.deleteCharAt(fmtpBuf.length() - 1);
            } else {
                int l = fmtpBuf.length();
                if (l > 2) {
                    fmtpBuf.delete(l - 2, l);
                }
            }
            fmtp.setParameters(fmtpBuf.toString());
            return fmtp;
        }

        /**
         * An fmtp is needed when octet-align must be stated or the mode set is restricted;
         * octetAlign 0 with all eight modes needs none.
         */
        public boolean needsFmtp() {
            return octetAlign != 0 || modes.size() < SUPPORTED_BITRATE;
        }

        /** サポートモードを追加 */
        public void addMode(int mode) {
            modes.add(mode);
        }

        @Override
        public AmrCodec clone() throws CloneNotSupportedException {
            // The modes set is copied into a new TreeSet so the clone and the original can change
            // their modes independently.
            AmrCodec newItem = (AmrCodec)super.clone();
            newItem.octetAlign = this.octetAlign;
            newItem.modes = new TreeSet<Integer>();
            newItem.modes.addAll(this.modes);
            return newItem;
        }

        /** サポート最大モードを取得 */
        public int getMaxMode() {
            // With all modes present the answer is 7; otherwise it is the largest mode held, or 0
            // for an empty set. Example: {0,2,5} returns 5.
            if(modes.size() >= SUPPORTED_BITRATE){
                return SUPPORTED_BITRATE-1;
            }
            int ret = 0;
            for (Integer mode : modes) {
                if (ret <= mode) {
                    ret = mode;
                }
            }
            return ret;
        }

        public void setOctetAlign(int octetAlign) {
            this.octetAlign = octetAlign;
        }
    }

    /** DTMFコーデック情報 */
    public static class DtmfCodec extends Codec{
        /**
         * Default event range sent when no fmtp was parsed; setEvents stores the remote text
         * verbatim.
         */
        private String events = "0-15";

        public DtmfCodec(int order, int payloadType){
            // DTMF uses the fixed encoding 999 and an 8000 Hz clock regardless of what the rtpmap
            // said.
            super(order, payloadType, 999, 8000);
        }

        @Override
        public Codec clone() throws CloneNotSupportedException {
            DtmfCodec newItem = (DtmfCodec)super.clone();
            // Strings are immutable, so sharing events with the clone is enough.
            newItem.events = this.events;
            return newItem;
        }

        public FmtpAttribute toFmtpAttribute() {
            FmtpAttribute fmtp = new FmtpAttribute();
            fmtp.setFormat("" + payloadType);
            fmtp.setParameters(events);
            return fmtp;
        }

        public boolean needsFmtp() {
            return true;
        }

        public void setEvents(String events) {
            this.events = events;
        }
    }

    /** silkコーデック情報 */
    public static class SilkCodec extends Codec{
        /**
         * Starts at 20, but the constructor resets it per band; fmtp stays null until a setter
         * triggers buildFmtp, so a SILK codec built without fmtp parameters emits only an rtpmap.
         */
        private int maxAverageBitrate = 20;
        private boolean useInbandFec = true;
        private boolean useDtx = false;
        private int complexity = 0;
        private int playbackRate = 0;
        private FmtpAttribute fmtp = null;

        public SilkCodec(int order, int payloadType, int encoding){
            // clockRateFor is evaluated before the super constructor runs, so an unknown encoding
            // throws before any field is set. Band bitrates are NB 20, MB 25, WB 30 and SWB 40.
            super(order, payloadType, encoding, clockRateFor(encoding));
            if (Codec.SILK_NB == encoding) {
                this.maxAverageBitrate = 20;
            } else if (Codec.SILK_MB == encoding) {
                this.maxAverageBitrate = 25;
            } else if (Codec.SILK_WB == encoding) {
                this.maxAverageBitrate = 30;
            } else if (Codec.SILK_SWB == encoding) {
                this.maxAverageBitrate = 40;
            }

        }
        private static int clockRateFor(int encoding){
            if (Codec.SILK_NB == encoding) {
                return 8000;
            } else if (Codec.SILK_MB == encoding) {
                return 12000;
            } else if (Codec.SILK_WB == encoding) {
                return 16000;
            } else if (Codec.SILK_SWB == encoding) {
                return 24000;
            }
            throw new IllegalArgumentException("unknown codec");
        }
        /**
         * Rebuilds the cached fmtp from the current bitrate, FEC and DTX values; complexity and
         * playbackRate are not part of it, so their setters leave it unchanged. Example: 40, true,
         * true gives "maxaveragebitrate=40;useinbandfec=1;usedtx=1".
         */
        private void buildFmtp(){
            StringBuffer fmtpBuf = new StringBuffer();
            fmtpBuf.append("maxaveragebitrate").append("=").append(maxAverageBitrate + "").append(";");
            fmtpBuf.append("useinbandfec").append("=").append(this.useInbandFec?"1":"0").append(";");
            fmtpBuf.append("usedtx").append("=").append(this.useDtx?"1":"0");

            FmtpAttribute fmtp = new FmtpAttribute();
            fmtp.setFormat("" + this.payloadType);
            fmtp.setParameters(fmtpBuf.toString());
            this.fmtp = fmtp;
        }

        @Override
        public Codec clone() throws CloneNotSupportedException {
            SilkCodec newItem = (SilkCodec)super.clone();
            newItem.maxAverageBitrate = this.maxAverageBitrate;
            newItem.useInbandFec = this.useInbandFec;
            newItem.useDtx = this.useDtx;
            // The cached FmtpAttribute instance is shared with the clone, but any later setter on
            // either side builds a new instance for that side only, leaving the other untouched.
            newItem.fmtp = this.fmtp;
            newItem.complexity = this.complexity;
            newItem.playbackRate = this.playbackRate;
            return newItem;
        }

        public FmtpAttribute toFmtpAttribute() {
            return this.fmtp;
        }

        public boolean needsFmtp() {
            return this.fmtp!=null;
        }

        public int getPlaybackRate() {
            return playbackRate;
        }

        /** 最大ビットレートを取得 */
        public int getMaxAverageBitrate(){
            return maxAverageBitrate;
        }

        public int getComplexity(){
            return this.complexity;
        }

        public boolean isUseDtx(){
            return this.useDtx;
        }

        public boolean isUseInbandFec(){
            return useInbandFec;
        }

        public void setPlaybackRate(int playbackRate) {
            this.playbackRate = playbackRate;
        }

        public void parseUseDtx(String useDtx) {
            // Accepts only "0" or "1" after trimming; anything else, including null, throws
            // IllegalArgumentException, which applySdp turns into dropping the SILK payload.
            if (useDtx == null || !(useDtx.trim().equals("0") || useDtx.trim().equals("1"))) {
                throw new IllegalArgumentException("usedtx has illegal value,value=["+useDtx+"]");
            }
            try {
                setUseDtx(Integer.parseInt(useDtx) == 1);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to set usesetdtx",e);
            }
        }
        public void setUseDtx(boolean useDtx){
            this.useDtx = useDtx;
            buildFmtp();
        }
        public void parseUseInbandFec(String inbandFec){
            if (inbandFec == null || !(inbandFec.trim().equals("0") || inbandFec.trim().equals("1"))) {
                throw new IllegalArgumentException("useinbandfec has illegal value,value=["+inbandFec+"]");
            }
            try {
                setUseInbandFec(Integer.parseInt(inbandFec) == 1);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to set useinbandfec",e);
            }
        }
        public void setUseInbandFec(boolean useInbandFec){
            this.useInbandFec = useInbandFec;
            buildFmtp();
        }
        public void setMaxAverageBitrate(int bps){
            this.maxAverageBitrate = bps;
            buildFmtp();
        }

        /**
         * A non-numeric bitrate becomes an IllegalArgumentException; any integer, including a
         * negative one, is accepted and written into the fmtp.
         */
        public void parseMaxAverageBitrate(String bpsStr) {
            try {
                setMaxAverageBitrate(Integer.parseInt(bpsStr));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to set maxaveragebitrate",e);
            }
        }
        public void setComplexity(int complexity) {
            this.complexity = complexity;
        }
    }
}
