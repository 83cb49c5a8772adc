/*
 * Parses a CPIM message body into sender, recipient, timestamp, inner content type and inner
 * payload, on top of the raw bytes kept by Content. The constructor runs parseBody, which drives
 * the nested CpimParser over a LineReader and then copies its strings into Address and Date
 * fields. Any exception during parsing is logged, and the fields it had not reached stay null. The
 * no-argument constructor skips parsing altogether.
 */
package app.content;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import log.Logger;
import sip.Address;

public class CpimContent extends Content {

    private static final Logger LOG4 = LoggerFactory.forClass(CpimContent.class);

    private Address from;
    private Address to;
    private Date dateTime;
    private String contentType;
    private byte[] body;

    /**
     * Its Z pattern accepts offsets like +0900, which is why parseDateTime retries once with the
     * colon removed. The single instance is static and shared by every parse.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public CpimContent() {
        super();
    }

    public CpimContent(final String type, final String dispo, final long length, final byte[] data) {
        super(type, dispo, length, data);
        parseBody();
    }

    private void parseBody() {
        // Either a nonpositive declared length or a null array skips parsing, so bytes whose
        // declared length is 0 are never parsed.
        if (length <= 0 || data == null) {
            LOG4.warn("no content. skip cpim parse");
            return;
        }

        try {
            final CpimParser parser = new CpimParser(data);

            parser.parse();

            from = new Address(parser.getFrom());
            to = new Address(parser.getTo());
            dateTime = parseDateTime(parser.getDateTime());
            contentType = parser.getContentType();
            body = parser.getBody();
        } catch (final Exception e) {
            LOG4.error("failed to parse cpim message", e);
        }
    }

    /**
     * Returns null for a null input or for a string that fails both attempts, so a bad timestamp
     * yields no exception.
     */
    protected static Date parseDateTime(final String dtime) {
        if (dtime == null) {
            return null;
        }

        try {
            LOG4.debug("parseDateTime; dtime=[" + dtime + "]");
            return DATE_FORMAT.parse(dtime);
        } catch (final ParseException pe) {
            // retry with the last ':' in 'dtime' removed.
            // yyyy-MM-ddThh:mm:ss+09:00 => yyyy-MM-ddThh:mm:ss+0900

            final int pos = dtime.lastIndexOf(":");
            final String dtime2 = dtime.substring(0, pos) + dtime.substring(pos + 1);
            try {
                LOG4.debug("parseDateTime; dtime2=[" + dtime2 + "]");
                return DATE_FORMAT.parse(dtime2);
            } catch (final ParseException pe2) {
                return null;
            }
        }
    }

    /**
     * Reads two header blocks and then the payload, in that order, from one LineReader: each block
     * ends at a blank line, and whatever remains after the second is the body.
     */
    private static class CpimParser {
        private String from;
        private String to;
        private String dateTime;
        private String contentType;
        private byte[] body;

        private LineReader reader;

        CpimParser(final byte[] data) {
            this.reader = new LineReader(data);
        }

        String getDateTime() {
            return dateTime;
        }

        String getFrom() {
            return from;
        }

        byte[] getBody() {
            return body;
        }

        String getContentType() {
            return contentType;
        }

        String getTo() {
            return to;
        }

        /*
         * example data:
         * From: <im:anonymous@anonymous.invalid>
         * To: <im:...>
         * DateTime: 2009-12-11T15:12:28+09:00
         * Content-Type: image/jpeg
         * Content-Length: 4534
         * data ...
         */
        void parse() {
            String line;

            // LineReader.readLine throws at a blank line or at the end of the stream, which is how
            // this loop ends; the catch then lets the second block start right after the
            // separator.
            try {
                while (true) {
                    line = reader.readLine("UTF-8").trim();

                    if (line == null || line.length() == 0) {
                        break;
                    }

                    // Lines split at the first colon, so a value may hold colons itself, as in a
                    // To address or a timestamp; a line with no colon or with a leading colon is
                    // skipped.
                    final int pos = line.indexOf(":");
                    if (pos > 0) {
                        final String key = line.substring(0, pos).trim();
                        final String value = line.substring(pos + 1).trim();

                        LOG4.debug("CpimParser.header; key=[" + key + "], value=[" + value + "]");

                        if ("from".equalsIgnoreCase(key)) {
                            from = value;
                        } else if ("to".equalsIgnoreCase(key)) {
                            to = value;
                        } else if ("datetime".equalsIgnoreCase(key)) {
                            dateTime = value;
                        } else {
                            LOG4.info("CpimParser; unknown header. key=[" + key + "], value=[" + value + "]");
                        }
                    }
                }
            } catch (final IOException ioe) {
                LOG4.debug("CpimParser; ioe=[" + ioe.getMessage() + "]");
            }

            // The inner MIME headers: only Content-Type is kept and Content-Length is logged as
            // unknown, so the body's size comes from what is left in the stream, not from that
            // header.
            try {
                while (true) {
                    line = reader.readLine("UTF-8").trim();

                    if (line == null || line.length() == 0) {
                        break;
                    }

                    final int pos = line.indexOf(":");
                    if (pos > 0) {
                        final String key = line.substring(0, pos).trim();
                        final String value = line.substring(pos + 1).trim();

                        LOG4.debug("CpimParser.header; key=[" + key + "], value=[" + value + "]");

                        if ("content-type".equalsIgnoreCase(key)) {
                            contentType = value;
                        } else {
                            LOG4.info("CpimParser; unknown MIME header. key=[" + key + "], value=[" + value + "]");
                        }
                    }
                }
            } catch (final IOException ioe) {
                LOG4.debug("CpimParser; ioe=[" + ioe.getMessage() + "]");
            }

            // Takes every remaining byte, including any trailing line break, as the payload.
            body = reader.readAll();
            LOG4.debug("CpimParser.msg; size=[" + body.length + "]");
        }
    }

}
