package app.agc;

import android.text.TextUtils;

import app.zaldavan.CallControl;

public class Request {

    private static final String[] SCHEMES = {"tel:", "sip:"};

    private CallControl callControl;

    public Request(CallControl control) {
        this.callControl = control;
    }

    public static String normalizeNumber(String number) {
        return PhoneNumberFormat.normalizeNumber(number, null);
    }

    /**
     * Strips the scheme from the provided dial string and, for "sip:", keeps only the part before the first "@".
     */
    public static String stripScheme(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        // Scheme matching is case-sensitive, and input without a known scheme is returned
        // unchanged.
        if (number.startsWith(SCHEMES[0])) {
            // Anything after "tel:" is a number.
            return number.substring(SCHEMES[0].length());
        } else if (number.startsWith(SCHEMES[1])) {
            // Anything after "sip:" up to the "@" is a number.
            number = number.substring(SCHEMES[1].length());
            int i = number.indexOf("@");
            // "sip:alice@host" gives "alice". With no "@", or one at index 0, the whole rest is
            // kept, so "sip:@host" gives "@host".
            if (i > 0) {
                number = number.substring(0, i);
            }
        }

        return number;
    }

    /**
     * Strips the telephone scheme from the provided dial string.
     */
    public static String stripTelScheme(String number) {
        // Null input throws, and input without "tel:" gives "" rather than null.
        return number.startsWith(SCHEMES[0]) ? stripScheme(number) : "";
    }
}
