/*
 * An unchecked exception for JSON errors that keeps the wrapped throwable and reports it as its
 * cause.
 */
package org.syvolia.heiphossil.json;

public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 0;
    public Throwable cause;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(final Throwable cause) {
        super(cause.getMessage());
        this.cause = cause;
    }

    /**
     * Returns the field set by the Throwable constructor; this is null after the message-only
     * constructor.
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
