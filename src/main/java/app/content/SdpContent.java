/*
 * Wraps an SDP body as a parsed SessionDescription, built either from received bytes or from a
 * description to serialize. The byte constructor accepts only the exact type application/sdp with
 * a matching length, and parses at once. The description constructor fills data from toBytes, and
 * getData and getLength refill it while data is null.
 */
package app.content;

import java.io.IOException;
import media.sdp.SdpParser;
import media.sdp.SessionDescription;

public class SdpContent extends Content {

    private SessionDescription sdp;

    public SdpContent() {
        super();
    }

    public SdpContent(final String type, final String dispo, final long length, final byte[] data) {
        super(type, dispo, length, data);

        // This is stricter than the prefix test in Content.create, so 'application/sdp; x=y'
        // passes create but throws here.
        if (!"application/sdp".equals(type)) {
            throw new IllegalArgumentException("unexpected content-type. type=[" + type + "]");
        }

        // Unlike the base constructor, a length mismatch throws instead of only logging.
        if (data != null && data.length != length) {
            throw new IllegalArgumentException("illegal content length.");
        }

        try {
            parseSdp();
        } catch (final IOException ioe) {
            throw new IllegalArgumentException("illegal SDP data", ioe);
        }
    }

    public SdpContent(final SessionDescription sdp) {
        super("application/sdp", null, 0, null);

        this.sdp = sdp;
        fillData();
    }

    private void fillData() {
        // With no description, data stays null and the length is left unchanged.
        if (this.sdp == null) {
            return;
        }

        this.data = this.sdp.toBytes();
        this.length = this.data.length;
    }

    private void parseSdp() throws IOException {
        this.sdp = SdpParser.parseBytes(data);
    }

    /**
     * Returns the internal array rather than a copy.
     */
    @Override
    public byte[] getData() {
        if (this.data == null) {
            fillData();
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
            fillData();
        }

        return this.length;
    }

    @Override
    public String getType() {
        return "application/sdp";
    }

    public SessionDescription getSdp() {
        return sdp;
    }

}
