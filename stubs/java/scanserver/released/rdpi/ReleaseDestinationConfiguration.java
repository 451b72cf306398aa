package scanserver.released.rdpi;

/** Stand-in for the scan server's release API: the destination's settings. */
public interface ReleaseDestinationConfiguration {
    String getParameter(String name);
}
