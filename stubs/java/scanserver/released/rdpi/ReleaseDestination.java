package scanserver.released.rdpi;

/** Stand-in for the scan server's release API: the plug-in interface that the scan server calls. */
public interface ReleaseDestination {
    void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException;

    void start() throws LifecycleException;

    void stop() throws LifecycleException;

    void release(ReleaseContext context) throws ReleaseException;

    int getMaxConcurrentThreads();
}
