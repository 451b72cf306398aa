package scancommon.model.release;

/** Stand-in for the scan server's image release run levels. */
public class ImagesReleaseCommon {
    public enum Level {
        PAGE, DOCUMENT, BATCH
    }
}
