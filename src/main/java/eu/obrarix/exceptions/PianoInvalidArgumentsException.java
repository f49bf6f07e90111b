package eu.obrarix.exceptions;

/**
 * An id given to a Piano call is null or empty.
 */
public class PianoInvalidArgumentsException extends Exception {

    /**
     * Given by the thrower and returned unchanged by getCode.
     */
    private final int code;

    public PianoInvalidArgumentsException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
