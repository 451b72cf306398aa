package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Stand-in for the scan client's file helpers. */
public class FileUtils {
    /** The last segment of a path, with its extension. */
    public static String extractFileName(String path) {
        return Paths.get(path).getFileName().toString();
    }

    /** The text after the last dot of a file name, or "" when it has none. */
    public static String extractFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static byte[] readBytesFromFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /** Deletes a file, or a folder with all it holds; false when something stays. */
    public static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
