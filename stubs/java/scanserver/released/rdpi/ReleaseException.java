package scanserver.released.rdpi;

/** Stand-in for the scan server's release API. */
public class ReleaseException extends Exception {
    public ReleaseException(String message) {
        super(message);
    }

    public ReleaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
