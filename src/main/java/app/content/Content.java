/*
 * Holds a message body as MIME type, disposition, declared length and raw bytes, and create picks
 * a subclass for a body by its type. Subclasses parse the bytes in their own constructors after
 * this base constructor stores them, and some override the getters to rebuild data on demand. The
 * base getData and setData copy the array, though the constructor keeps the caller's array as
 * given.
 */
package app.content;

import app.util2.LoggerFactory;
import log.Logger;

public abstract class Content {

    private static final Logger LOG = LoggerFactory.forClass(Content.class);

    protected String type;
    protected String disposition;
    protected long length;
    protected byte[] data;

    protected Content() {
    }

    protected Content(final String type, final String dispo, final long length, final byte[] data) {
        this.type = type;
        this.disposition = dispo;
        this.length = length;
        this.data = data;

        // A mismatch between the declared length and the array is only logged, never rejected; an
        // empty array is not checked, so length 10 with 8 bytes logs but length 10 with 0 bytes
        // does not.
        if (data == null) {
            if (length != 0) {
                LOG.info("illegal content and length. content.length=[" + 0 + "] and length=[" + length + "]");
            }
        } else if (length != data.length && data.length != 0) {
            LOG.info("illegal content and length. content.length=[" + data.length + "] and length=[" + length + "]");
        }
    }

    /**
     * Returns null when both type and body are missing, so callers must handle null; a body
     * without a type becomes PlainContent with a null type. The exact match for the PBX type is
     * tested before the prefix tests, and anything unmatched falls back to PlainContent.
     */
    public static Content create(final String type, final String dispo, final long length, final byte[] data) {
        if (type == null) {
            if (data == null || data.length <= 0) {
                LOG.warn("Content-Type and body are null");
                return null;
            }

            LOG.info("Content-Type is null");
            return new PlainContent(type, dispo, length, data);
        }

        if (type.equals("application/X-PBXSIPUA")) {
            return new PbxInfoContent(type, dispo, length, data);
        }

        if (type.startsWith("application/sdp")) {
            return new SdpContent(type, dispo, length, data);
        }

        if (type.startsWith("message/cpim")) {
            return new CpimContent(type, dispo, length, data);
        }

        if (type.startsWith("multipart/")) {
            return new MultipartContent(type, dispo, length, data);
        }

        if (type.startsWith("text/")) {
            return new TextContent(type, dispo, length, data);
        }

        return new PlainContent(type, dispo, length, data);
    }

    public byte[] getData() {
        if (this.data == null) {
            return null;
        }

        return this.data.clone();
    }

    public String getDisposition() {
        return this.disposition;
    }

    public long getLength() {
        return this.length;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Length follows the new array and replaces any declared length: null gives 0, and a 5-byte
     * array gives 5.
     */
    public void setData(final byte[] data) {
        if (data == null) {
            this.data = data;
            this.length = 0;
        } else {
            this.data = data.clone();
            this.length = data.length;
        }
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String describe() {
        final StringBuffer buf = new StringBuffer();

        buf.append("type=[").append(this.type).append("], ").append("length=[").append(this.length).append("]");

        return buf.toString();
    }

}
