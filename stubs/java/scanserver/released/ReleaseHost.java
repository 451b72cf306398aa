/*
 * Stands in for the scan server around one EMCDocumentumRestRelease run. The constructor builds a
 * batch with one document of one page for each input file and copies the files into a temp folder.
 * It records the copies in the shared object ExportedFiles, keyed by the node id that RunLevel
 * selects. release configures and starts the destination, releases the batch, and stops the
 * destination even when the release throws. Expressions only substitute ${Name} from the node, its
 * ancestors, then the settings.
 */
package scanserver.released;

import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.INode;
import com.imagetrust.tc.model.object.IPage;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scancommon.model.release.ImagesReleaseCommon.Level;
import scanserver.released.dests.EMCDocumentumRestRelease;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

/**
 * Plays the scan server, and no more: {@code ReleaseHost <settings.properties> <file>...} builds a
 * batch with one document of one page per file, copies each file into a temp folder as the image
 * export step would, keyed after RunLevel, and runs the EMCDocumentumRestRelease destination on it.
 */
public class ReleaseHost implements ReleaseContext {
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(\\w+)\\}");

    /** Prints the destination's log lines on stdout. */
    public static final ReleaseLog LOG = new ReleaseLog() {
        public void debug(String message) {
            System.out.println("DEBUG " + message);
        }

        public void info(String message) {
            System.out.println("INFO  " + message);
        }

        public void warn(String message) {
            System.out.println("WARN  " + message);
        }

        public void error(String message) {
            System.out.println("ERROR " + message);
        }

        public void error(String message, Throwable cause) {
            System.out.println("ERROR " + message + ": " + cause);
        }
    };

    private final Properties settings;
    private final Node batch = new Batch();
    private final Map<String, Object> shared = new HashMap<>();

    private static class Node implements INode {
        final long id;
        final Node parent;
        final List<Node> children = new ArrayList<>();
        final Map<String, Object> values = new HashMap<>();

        Node(long id, Node parent) {
            this.id = id;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        public long getId() {
            return id;
        }

        public String getTypeName() {
            return getClass().getSimpleName();
        }

        public List<IPage> getPages() {
            return collect(IPage.class);
        }

        public List<IDocument> getDocuments() {
            return collect(IDocument.class);
        }

        private <T> List<T> collect(Class<T> type) {
            List<T> nodes = new ArrayList<>();
            for (Node child : children) {
                if (type.isInstance(child)) {
                    nodes.add(type.cast(child));
                }
                nodes.addAll(child.collect(type));
            }
            return nodes;
        }
    }

    private static class Batch extends Node implements IBatch {
        Batch() {
            super(1, null);
        }
    }

    private static class Document extends Node implements IDocument {
        Document(long id, Node batch) {
            super(id, batch);
        }
    }

    private static class Page extends Node implements IPage {
        Page(long id, Node document) {
            super(id, document);
        }
    }

    public ReleaseHost(Properties settings, List<File> files) throws Exception {
        this.settings = settings;
        Date now = new Date();
        batch.values.put("BatchName", "Batch-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now));
        batch.values.put("Date", now);
        Level level = Level.valueOf(settings.getProperty("RunLevel", "DOCUMENT"));
        Path temp = Files.createTempDirectory("release");
        Map<Long, List<File>> exported = new HashMap<>();
        for (File file : files) {
            Document document = new Document(batch.children.size() * 2L + 2, batch);
            document.values.put("DocumentName", file.getName().replaceAll("\\.[^.]*$", ""));
            Page page = new Page(document.id + 1, document);
            page.values.put("PageNumber", 1);
            Node key = level == Level.PAGE ? page : level == Level.BATCH ? batch : document;
            Path copy = Files.copy(file.toPath(), temp.resolve(page.id + "-" + file.getName()));
            exported.computeIfAbsent(key.id, id -> new ArrayList<>()).add(copy.toFile());
        }
        shared.put("RunLevel", level);
        shared.put("ExportedFiles", exported);
    }

    /** Configures, starts and stops the destination around the release of the files as one batch. */
    public static ReleaseHost release(Properties settings, List<File> files, ReleaseLog log) throws Exception {
        ReleaseHost host = new ReleaseHost(settings, files);
        EMCDocumentumRestRelease destination = new EMCDocumentumRestRelease();
        destination.configure(settings::getProperty, log);
        destination.start();
        try {
            destination.release(host);
        } finally {
            destination.stop();
        }
        return host;
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: ReleaseHost <settings.properties> <file>...");
            System.exit(2);
        }
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
            Properties settings = new Properties();
            settings.load(in);
            List<File> files = Arrays.stream(args, 1, args.length).map(File::new).collect(Collectors.toList());
            release(settings, files, LOG);
            System.out.println("Released " + files.size() + " file(s)");
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.err.println(t == e ? "Release failed: " + t : "  caused by: " + t);
            }
            System.exit(1);
        }
    }

    public INode getReleaseItem() {
        return batch;
    }

    public String getReleaseParameter(String name) {
        return settings.getProperty(name);
    }

    public Object getSharedObject(String name) {
        return shared.get(name);
    }

    /** Replaces each ${Name}; an expression that is one ${Name} alone gives the value itself. */
    public Object evaluateExpression(String expression, INode node) throws ReleaseException {
        Matcher m = EXPRESSION.matcher(expression);
        if (m.matches()) {
            return value(m.group(1), (Node) node);
        }
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(value(m.group(1), (Node) node))));
        }
        return m.appendTail(out).toString();
    }

    /** The value on the node, its document, its batch, then in the settings. */
    private Object value(String name, Node node) throws ReleaseException {
        for (Node n = node; n != null; n = n.parent) {
            if (n.values.containsKey(name)) {
                return n.values.get(name);
            }
        }
        if (settings.containsKey(name)) {
            return settings.getProperty(name);
        }
        throw new ReleaseException("Unknown name in expression: " + name);
    }
}
