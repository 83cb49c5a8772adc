/*
 * Carries the outcome of a call as a state code, a cause code, a phrase and a detail cause, and
 * renders all four into one string with each code turned into its name.
 */
package app.sdp;

public class CallStatus {

    private String phrase;
    private int state;
    private int cause;

    /**
     * Stays NONE unless the four-argument constructor is used.
     */
    private int detailCause = DetailCause.NONE;

    public CallStatus(int state, int cause, String phrase) {
        this.state = state;
        this.cause = cause;
        this.phrase = phrase;
    }

    public CallStatus(int state, int cause, String phrase, int detailCause) {
        this(state, cause, phrase);
        this.detailCause = detailCause;
    }

    public int getCause() {
        return cause;
    }

    public int getDetailCause() {
        return detailCause;
    }

    public String getPhrase() {
        return phrase;
    }

    /**
     * Each code goes through its own name table, so an unlisted value prints as that table's
     * fallback text rather than as a number.
     */
    public String toString() {
        return new StringBuffer("state=[")
                .append(ConnectionState.stateName(state))
                .append("], cause=[")
                .append(ErrorNames.describeError(cause))
                .append("], phrase=[")
                .append(phrase)
                .append("], detailCause=[")
                .append(DetailCause.detailCauseName(detailCause))
                .append("]")
                .toString();
    }
}
