/*
 * Builds and parses the body of the application/X-PBXSIPUA type: a Version= line followed by one
 * Tone-Info= or Key-Event= line. The code-based constructors store version, code and extra info,
 * then encodeBody turns them into bytes and hands them to Content.setData. The byte-based
 * constructor lets Content store the bytes, and parseBody reads them back through PbxInfoParser.
 * ToneInfo and KeyEventInfo translate between numeric codes and text names in both directions, and
 * isToneCode decides which line a code becomes.
 */
package app.content;

import app.util2.LoggerFactory;
import java.io.IOException;
import log.Logger;

public class PbxInfoContent extends Content {

    private static final Logger LOG6 = LoggerFactory.forClass(PbxInfoContent.class);

    private String version;
    private int infoCode;
    private String auxInfo;

    public PbxInfoContent() {
        super();
    }

    /**
     * Defaults the version to 1.0, and throws IllegalArgumentException for codes 137 and 32771,
     * which need extra info.
     */
    public PbxInfoContent(final int code) {
        this("1.0", code);
    }

    public PbxInfoContent(final int code, final String aux) {
        this("1.0", code, aux);
    }

    /**
     * The check runs before any field is set, so a rejected code builds nothing.
     */
    public PbxInfoContent(final String ver, final int code) {
        if (needsAuxInfo(code)) {
            LOG6.info("auxInfo is required");
            throw new IllegalArgumentException("auxInfo is required");
        }

        this.version = ver;
        this.infoCode = code;
        this.auxInfo = null;

        super.setType("application/X-PBXSIPUA");
        super.setData(encodeBody());
    }

    /**
     * Nothing is checked here: when the code needs extra info but aux is null, encodeBody returns
     * null, and setData leaves data null with length 0.
     */
    public PbxInfoContent(final String ver, final int code, final String aux) {
        this.version = ver;
        this.infoCode = code;
        this.auxInfo = aux;

        super.setType("application/X-PBXSIPUA");
        super.setData(encodeBody());
    }

    public PbxInfoContent(final String type, final String dispo, final long length, final byte[] data) {
        super(type, dispo, length, data);

        parseBody();
    }

    // Call-Waiting-Tone (137) and Digit key events (32771) carry extra info
    private static boolean needsAuxInfo(final int code) {
        if ((code == 137) ||
                (code == 32771)) {
            return true;
        }

        return false;
    }

    private byte[] encodeBody() {
        final StringBuffer buffer = new StringBuffer();

        // Returns null, not an empty array, so the content ends up with null data and zero length.
        if (version == null || infoCode <= 0) {
            if (version == null) {
                LOG6.info("makeDate: version=[null]");
            }
            if (infoCode <= 0) {
                LOG6.info("makeDate: info=[null]");
            }

            return null;
        }

        if (needsAuxInfo(infoCode) && auxInfo == null) {
            LOG6.info("makeDate: auxInfo=[null]");
            return null;
        }

        // Example: version 1.0 with code 133 gives 'Version=1.0\r\nTone-Info=Busy-Tone\r\n', and
        // code 32771 with extra info 5 gives 'Version=1.0\r\nKey-Event=Digit 5\r\n'.
        buffer.append("Version=").append(version).append("\r\n");

        if (ToneInfo.isToneCode(infoCode)) {
            buffer.append(ToneInfo.formatToneInfo(infoCode, auxInfo));
        } else {
            buffer.append(KeyEventInfo.formatKeyEvent(infoCode, auxInfo));
        }

        buffer.append("\r\n");

        // getBytes here uses the platform default charset.
        return buffer.toString().getBytes();
    }

    private void parseBody() {
        if (length <= 0 || data == null) {
            LOG6.warn("no content. skip pbx info parse");
            return;
        }

        // The fields are copied only after parse returns, so if the parser throws, none of the
        // three is assigned.
        try {
            final PbxInfoParser parser = new PbxInfoParser(data);

            parser.parse();

            version = parser.getVersion();
            infoCode = parser.getInfoCode();
            auxInfo = parser.getAuxInfo();
        } catch (final Exception e) {
            LOG6.error("failed to parse cpim message", e);
        }
    }

    public String getAuxInfo() {
        return auxInfo;
    }

    public int getInfoCode() {
        return infoCode;
    }

    /**
     * Returns the whole Tone-Info= or Key-Event= line without its line break, chosen by
     * isToneCode, rebuilt from the code rather than from the stored text.
     */
    public String getInfoValue() {
        if (ToneInfo.isToneCode(infoCode)) {
            return ToneInfo.formatToneInfo(infoCode, auxInfo);
        }

        return KeyEventInfo.formatKeyEvent(infoCode, auxInfo);
    }

    private static class PbxInfoParser {

        private String version = null;
        /**
         * These defaults remain when the body lacks the matching line; -1 marks that no code was
         * found.
         */
        private int infoCode = -1;
        private String auxInfo = null;

        private LineReader reader;

        PbxInfoParser(final byte[] data) {
            this.reader = new LineReader(data);
        }

        String getAuxInfo() {
            return auxInfo;
        }

        int getInfoCode() {
            return infoCode;
        }

        String getVersion() {
            return version;
        }

        void parse() {
            String line;

            // The loop ends at a blank line or at the end of the stream, both reported by
            // LineReader as IOException. Lines split at the first '=', and keys match ignoring
            // case.
            try {
                while (true) {
                    line = reader.readLine("UTF-8").trim();

                    LOG6.debug("PbxInfoParser; line=[" + line + "]");

                    if (line == null || line.length() == 0) {
                        break;
                    }

                    final int pos = line.indexOf("=");
                    if (pos > 0) {
                        final String key = line.substring(0, pos).trim();
                        final String value = line.substring(pos + 1).trim();

                        LOG6.debug("PbxInfoParser; key=[" + key + "], value=[" + value + "]");

                        if ("version".equalsIgnoreCase(key)) {
                            version = value;
                        } else if ("Tone-Info".equalsIgnoreCase(key)) {
                            // Extra info is taken only for the call-waiting tone; for example,
                            // Call-Waiting-Tone 2 gives code 137 and extra info 2.
                            infoCode = ToneInfo.toneCodeOf(value);
                            if (ToneInfo.isCallWaitingTone(infoCode)) {
                                auxInfo = ToneInfo.parseToneAux(value);
                            }
                        } else if ("Key-Event".equalsIgnoreCase(key)) {
                            // Likewise, Digit 7 gives 32771 and extra info 7; any other key leaves
                            // auxInfo as it was.
                            infoCode = KeyEventInfo.keyCodeOf(value);
                            if (KeyEventInfo.isDigitKey(infoCode)) {
                                auxInfo = KeyEventInfo.parseDigitAux(value);
                            }
                        } else {
                            LOG6.info("PbxInfoParser; unknown header. key=[" + key + "], value=[" + value + "]");
                        }
                    }
                }
            } catch (final IOException ioe) {
                LOG6.debug("PbxInfoParser; ioe=[" + ioe.getMessage() + "]");
            }

        }
    }

    /**
     * Key event codes lie from 32769 to 32771, and none has bit 0x80 set (32771 is 0x8003), so
     * isToneCode sends them here.
     */
    public static final class KeyEventInfo {

        private static int keyCodeOf(final String info) {
            if (info.equals("Service-Activation")) {
                return 32770;
            }

            if (info.startsWith("Digit")) {
                return 32771;
            }

            // Any unrecognized key event becomes 32769, for which keyName returns null.
            return 32769;
        }

        /**
         * Takes the text after the last space; with no space, or a space only at the start, it
         * returns null.
         */
        private static String parseDigitAux(final String info) {
            final int pos = info.lastIndexOf(" ");
            if (pos > 0) {
                return info.substring(pos + 1);
            }

            return null;
        }

        public static final String formatKeyEvent(final int infoCode, final String auxInfo) {
            final StringBuffer buffer = new StringBuffer();

            buffer.append("Key-Event").append("=").append(keyName(infoCode, auxInfo));

            return buffer.toString();
        }

        public static final String keyName(final int infoCode, final String auxInfo) {
            switch (infoCode) {
                case 32770:
                    return "Service-Activation";
                case 32771:
                    return "Digit " + auxInfo;
                default:
                    return null;
            }
        }

        private static boolean isDigitKey(final int infoCode) {
            return (infoCode == 32771);
        }
    }

    public static final class ToneInfo {

        private static boolean isCallWaitingTone(final int toneCode) {
            return (toneCode == 137);
        }

        /**
         * Codes 129 to 138 all have bit 0x80 set (133 is 0x85), which separates tones from key
         * events.
         */
        public static final boolean isToneCode(final int code) {
            return ((code & 0x080) == 0x080);
        }

        private static int toneCodeOf(final String info) {
            if (info.equals("No-Tone")) {
                return 130;
            } else if (info.equals("Ring-Back-Tone")) {
                return 131;
            } else if (info.equals("Reorder-Tone")) {
                return 132;
            } else if (info.equals("Busy-Tone")) {
                return 133;
            } else if (info.equals("Special-Dial-Tone")) {
                return 134;
            } else if (info.equals("Hold-Tone")) {
                return 135;
            } else if (info.equals("Service-Set-Tone")) {
                return 136;
            } else if (info.startsWith("Call-Waiting-Tone")) {
                return 137;
            } else if (info.equals("Call-Waiting-Ring-Back-Tone")) {
                return 138;
            }

            // Unknown names map to 129, which toneName prints as <UNKNOWN>.
            return 129;
        }

        private static String parseToneAux(final String info) {
            final int pos = info.lastIndexOf(" ");
            if (pos > 0) {
                return info.substring(pos + 1);
            }

            return null;
        }

        public static final String formatToneInfo(final int infoCode, final String auxInfo) {
            final StringBuffer buffer = new StringBuffer();

            buffer.append("Tone-Info").append("=").append(toneName(infoCode, auxInfo));

            return buffer.toString();
        }

        public static final String toneName(final int infoCode, final String auxInfo) {
            switch (infoCode) {
                case 129:
                    return "<UNKNOWN>";
                case 130:
                    return "No-Tone";
                case 131:
                    return "Ring-Back-Tone";
                case 132:
                    return "Reorder-Tone";
                case 133:
                    return "Busy-Tone";
                case 134:
                    return "Special-Dial-Tone";
                case 135:
                    return "Hold-Tone";
                case 136:
                    return "Service-Set-Tone";
                case 137:
                    // A null extra info prints as 'Call-Waiting-Tone null'.
                    return "Call-Waiting-Tone " + auxInfo;
                case 138:
                    return "Call-Waiting-Ring-Back-Tone";
                default:
                    return null;
            }
        }
    }
}
