/*
 * Splits a multipart body into child Content objects, and can serialize a list of parts back into
 * multipart bytes. The parsing constructor takes the boundary parameter from the Content-Type
 * value, then parseMultipart cuts the bytes at boundary lines and hands each chunk to
 * parseChildPart, which reads the part headers and builds the child through Content.create. In the
 * other direction, getData and getLength call buildBody only while data is null, so parsed bytes
 * are returned as received. getType always reports multipart/mixed with the current boundary.
 */
package app.content;

import app.util2.LoggerFactory;
import sip.header.TokenParamHeader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import log.Logger;
import app.sip.util.Parsable;
import random.RandomUtil;

public class MultipartContent extends Content implements Parsable {

    private static final Logger LOG5 = LoggerFactory.forClass(MultipartContent.class);

    private String boundary;
    /**
     * Child parts in body order; buildBody casts each element to Content.
     */
    private List parts = new ArrayList();

    public MultipartContent() {
        super();
    }

    public MultipartContent(final String type, final String dispo, final long length, final byte[] data) {
        super(type, dispo, length, data);

        try {
            final TokenParamHeader header = new TokenParamHeader(type);
            final String boundary = header.getParam("boundary");
            // Without a boundary, parsing is skipped, so parts stays empty while data keeps the
            // raw bytes.
            if (boundary == null) {
                LOG5.info("failed to find boundary from Content-Type header. header=[" + type + "]");
                return;
            }

            setBoundary(boundary);
            parseMultipart();
        } catch (final Exception e) {
            LOG5.error("failed to parse Content-Type header. header=[" + type + "]", e);
        }
    }

    /**
     * Creates a random boundary on first use when none was parsed, and keeps it so the serialized
     * body and getType agree.
     */
    private String getBoundary() {
        if (boundary == null) {
            boundary = RandomUtil.randomString() + "=====";
        }

        return boundary;
    }

    /**
     * Writes each part as --boundary, headers, a blank line, the body and CRLF, then closes with
     * --boundary--. Bodies are copied byte for byte (ISO-8859-1 maps each byte to one char).
     */
    private void buildBody() {
        final StringBuffer buf = new StringBuffer();

        for (final Iterator iter = parts.iterator(); iter.hasNext();) {
            buf.append("--");
            buf.append(getBoundary());
            buf.append("\r\n");

            final Content part = (Content) iter.next();

            buf.append("Content-Type: ").append(part.getType()).append("\r\n");
            buf.append("Content-Length: ").append(part.getLength()).append("\r\n");

            if (part.getDisposition() != null) {
                buf.append("Content-Disposition: ").append(part.getDisposition()).append("\r\n");
            }

            buf.append("\r\n");
            buf.append(new String(part.getData(), StandardCharsets.ISO_8859_1));
            buf.append("\r\n");
        }

        buf.append("--").append(getBoundary());
        buf.append("--");
        buf.append("\r\n");

        this.data = buf.toString().getBytes(StandardCharsets.ISO_8859_1);
        this.length = data.length;
    }

    /**
     * Example: the chunk 'Content-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello\r\n' gives
     * type text/plain and length 5. The blank line ends the header loop, and the next 5 bytes,
     * hello, become the data, dropping the CRLF that came before the next boundary.
     */
    private Content parseChildPart(final String data) {
        LOG5.debug("parseChildPart");

        final LineReader reader = new LineReader(data.getBytes(StandardCharsets.ISO_8859_1));

        String type = null;
        String dispo = null;
        int length = -1;

        String line;
        while (true) {
            try {
                line = reader.readLine("UTF-8").trim();

                if (line == null || line.length() == 0) {
                    break;
                }

                final int pos = line.indexOf(":");
                if (pos > 0) {
                    final String key = line.substring(0, pos).trim();
                    final String value = line.substring(pos + 1).trim();

                    LOG5.debug("parseChildPart.header; key=[" + key + "], value=[" + value + "]");

                    // Each key is compared, ignoring case, with the start of the literal for as
                    // many characters as the key has.
                    if ("Content-Type: ".regionMatches(true, 0, key, 0, key.length())) {
                        type = value;
                    } else if ("Content-Length: ".regionMatches(true, 0, key, 0, key.length())) {
                        // A non-numeric value throws NumberFormatException, which the IOException
                        // catch here does not cover, so it reaches the constructor's catch and
                        // stops the whole parse, keeping the parts already added.
                        length = Integer.parseInt(value);
                    } else if ("Content-Disposition: ".regionMatches(true, 0, key, 0, key.length())) {
                        dispo = value;
                    } else {
                        LOG5.info("parseChildPart; unknown header. key=[" + key + "], value=[" + value + "]");
                    }
                }
            } catch (final IOException ioe) {
                // the empty line after the headers and the end of stream both end up here
                LOG5.debug("parseChildPart; ioe=[" + ioe.getMessage() + "]");
                break;
            }
        }

        byte[] octets;
        // The declared length is capped at the chunk's char count, which equals its byte count
        // under ISO-8859-1.
        if ((type != null) && (length >= 0)) {
            length = Math.min(length, data.length());
            octets = new byte[length];
            reader.read(octets, 0, length);
        } else {
            LOG5.info("parseChildPart; unexpected headers. type=[" + type + "], length=[" + length + "], dispo=[" + dispo + "]");

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int one = 0;
            while (one > -1) {
                one = reader.read();
                if (one > -1) {
                    stream.write(one);
                }
            }

            octets = stream.toByteArray();
            length = octets.length;
        }

        return Content.create(type, dispo, length, octets);
    }

    private void parseMultipart() {
        LOG5.debug("parseMultipart");

        final LineReader reader = new LineReader(data);
        final String start = "--" + boundary;
        final String end = "--" + boundary + "--";

        // The line buffer is as long as the whole body, so readLineBytes never splits a line.
        final byte[] buf = new byte[data.length];
        int count;
        StringBuilder content = new StringBuilder();

        while ((count = reader.readLineBytes(buf, 0, buf.length)) > 0) {
            // Each line keeps the terminator it had, one char per byte, so part bodies keep
            // their bytes.
            final String raw = new String(buf, 0, count, StandardCharsets.ISO_8859_1);
            final String line = raw.replaceFirst("\r?\n$", "");
            LOG5.trace("line=[" + line + "]");

            // The final part is added only here, at the closing boundary line.
            if (end.equals(line)) {
                LOG5.trace("end content");
                parts.add(parseChildPart(content.toString()));
            } else if (start.equals(line)) {
                LOG5.trace("start/switch content");

                // The length check skips the empty chunk before the first boundary, while any
                // preamble text there would be parsed as a part.
                if (content.length() > 0) {
                    parts.add(parseChildPart(content.toString()));
                }

                content = new StringBuilder();
            } else {
                content.append(raw);
            }
        }
    }

    private void setBoundary(final String boundary) {
        LOG5.debug("setBoundary. boundary=[" + boundary + "]");
        this.boundary = boundary;
    }

    /**
     * Returns the internal array, not a copy as Content.getData does.
     */
    @Override
    public byte[] getData() {
        if (this.data == null) {
            buildBody();
        }

        return this.data;
    }

    @Override
    public String getDisposition() {
        return this.disposition;
    }

    @Override
    public long getLength() {
        if (this.data == null) {
            buildBody();
        }

        return this.length;
    }

    /**
     * Reports multipart/mixed whatever subtype was parsed; a parsed boundary abc gives
     * multipart/mixed;boundary="abc".
     */
    @Override
    public String getType() {
        final StringBuffer buf = new StringBuffer();

        buf.append("multipart/mixed").append(";boundary=\"").append(getBoundary()).append("\"");

        return buf.toString();
    }

}
