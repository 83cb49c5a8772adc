/*
 * Checked exception carrying the ErrorInfo that caused a failure. Its message is that info's text,
 * and toString appends the info again as a cause suffix.
 */
package bus;

public class FailureException extends Exception {
    private ErrorInfo failure;

    public FailureException(ErrorInfo failue, Throwable throwable) {
        super(failue.toString(), throwable);
        this.failure = failue;
    }

    public ErrorInfo getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        if (failure == null) {
            return super.toString();
        }
        return new StringBuffer(super.toString()).append("cause=[").append(failure.toString()).append("]").toString();
    }
}
