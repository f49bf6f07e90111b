package eu.obrarix.exceptions;

/**
 * Error answer of the Piano server or of reading its data; code is the server's or a 50xx parsing code.
 */
public class PianoDataException extends Exception {

    /**
     * 5001 when a failed answer has no code; parsing failures use 5003 to 5005.
     */
    private final int code;

    public PianoDataException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
