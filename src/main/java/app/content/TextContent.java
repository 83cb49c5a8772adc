/*
 * Keeps a text body as raw bytes, with no parsing.
 */
package app.content;

public class TextContent extends Content {

    public TextContent(final String type, final String dispo, final long length, final byte[] body) {
        super(type, dispo, length, body);
    }

}
