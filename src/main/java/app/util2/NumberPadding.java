/*
 * Renders a long in any radix, left-padded with zeros to a fixed width.
 */
package app.util2;

/**
 * Fixed-width number text.
 */
public final class NumberPadding {

    private NumberPadding() {
    }

    /**
     * Writes value in the given radix (lower-case digits) and pads it on the left with '0' up to
     * width characters; a longer text is returned whole. padNumber(1, 16, 8) gives "00000001",
     * the nonce-count form of digest authentication.
     */
    public static String padNumber(long value, int radix, int width) {
        String digits = Long.toString(value, radix);
        StringBuilder sb = new StringBuilder(Math.max(width, digits.length()));
        // Adds as many zeros as width exceeds the text length; a negative value keeps its sign
        // after the zeros, so padNumber(-5, 10, 4) gives "00-5".
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
