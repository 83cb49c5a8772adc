/*
 * Keeps a body of any other type as raw bytes, unparsed.
 */
package app.content;

public class PlainContent extends Content {

    public PlainContent(final String type, final String dispo, final long length, final byte[] data) {
        super(type, dispo, length, data);
    }

}
