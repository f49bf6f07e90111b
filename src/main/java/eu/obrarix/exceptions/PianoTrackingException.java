package eu.obrarix.exceptions;

/**
 * An article view can not be begun or ended in the current tracking state.
 */
public class PianoTrackingException extends Exception {

    /**
     * Given by the thrower and returned unchanged by getCode.
     */
    private final int code;

    public PianoTrackingException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
