package scancommon.model.release;

/** Stand-in for the scan server's image output formats. */
public class ImageOutputUtils {
    public enum ImageFormat {
        TIFF("tif"), JPEG("jpg"), PNG("png"), PDF("pdf");

        private final String ext;

        ImageFormat(String ext) {
            this.ext = ext;
        }

        public String ext() {
            return ext;
        }
    }
}
