package systems.oblazo.jsimmanager.lpa;

/** An error in the LPA workflow, from the eUICC, the transport or the SM-DP+. */
public class LpacException extends Exception {
    public LpacException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying transport or parsing failure as the cause.
     */
    public LpacException(String message, Throwable cause) {
        super(message, cause);
    }
}
