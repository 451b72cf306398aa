package scanserver.released.rdpi;

/** Stand-in for the scan server's release API: the log handed to a destination. */
public interface ReleaseLog {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
