/*
 * Input filter that drops control characters and everything outside printable ASCII (space to
 * tilde) as text is typed or pasted.
 */
package common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only printable ASCII characters into a text field; others are dropped.
 */
public class AsciiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Stays null until the first dropped character. From then on it holds the kept prefix and
        // collects the later kept characters, so "ab\tc" becomes "abc".
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        // null keeps the input unchanged
        return kept;
    }
}
