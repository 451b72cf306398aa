/*
 * Serves a Documentum-style REST API from memory, so that a release can run without a repository.
 * The constructor reads the repository name, one user's credentials, cabinet names and type
 * definitions from a JSON file, creates the cabinets and starts an HTTP server on localhost. Every
 * request goes through the synchronized handle method. It checks Basic authentication, routes on
 * the path segments after /dctm-rest and answers with JSON feeds or objects. An HttpError becomes
 * its own status, and any other exception becomes 400. Created folders and documents live only in
 * the objects map and are gone when the process stops.
 */
package documentum.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Documentum REST server: one repository, its user, cabinets and types loaded from a
 * data file, objects kept in memory, JSON resources under the context root /dctm-rest on localhost,
 * and a small DQL subset over dmi_type_info and dmi_dd_attr_info.
 */
public class DocumentumRestServer {
    private static final String ROOT = "/dctm-rest";
    /**
     * Only SELECT columns FROM one table with an optional WHERE is accepted, and dql then takes
     * only dmi_type_info and dmi_dd_attr_info, whereas a Documentum server runs full DQL over any
     * table or type.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*");
    /**
     * Conditions are only name = literal, optionally with ANY, joined by AND, with no OR, no
     * parentheses and no comparison other than equality. Values are compared as strings, so the
     * literal 5 matches a stored "5".
     */
    private static final Pattern CONDITION = Pattern.compile("(?i)(any\\s+)?(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|(-?\\d+))\\s*(and\\s+|$)");
    private static final Pattern COLUMN = Pattern.compile("(?i)\\s*(\\w+)(?:\\s+as\\s+(\\w+))?\\s*");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String repository;
    private final String auth;
    private final String base;
    private final Map<String, JsonNode> types = new LinkedHashMap<>();
    private final Map<String, Obj> objects = new LinkedHashMap<>();

    private static class Obj {
        String id, type, parent;
        Map<String, Object> properties = new LinkedHashMap<>();
        byte[] content;
        String contentType;
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts the server on the port; 0 takes a free one. */
    public DocumentumRestServer(File data, int port) throws IOException {
        JsonNode d = mapper.readTree(data);
        repository = d.get("repository").asText();
        auth = "Basic " + Base64.getEncoder().encodeToString(
                (d.get("user").asText() + ":" + d.get("password").asText()).getBytes(StandardCharsets.UTF_8));
        d.get("types").forEach(t -> types.put(t.get("name").asText(), t));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + ROOT;
        for (JsonNode cabinet : d.get("cabinets")) {
            create("dm_cabinet", null, new LinkedHashMap<>(Map.of("object_name", cabinet.asText())));
        }
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DocumentumRestServer s = new DocumentumRestServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Documentum REST stand-in at " + s.getUrl() + ", repository " + s.repository);
    }

    public String getUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new HttpError(401, "Wrong user or password");
            }
            String[] p = ex.getRequestURI().getPath().substring(ROOT.length()).replaceAll("\\.json$", "").split("/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (p.length == 2 && p[1].equals("services")) {
                body = Map.of("resources", Map.of("repositories", Map.of("href", base + "/repositories")));
            } else if (p.length == 2 && p[1].equals("repositories")) {
                String url = base + "/repositories/" + repository;
                body = feed(List.of(Map.of("id", url, "title", repository, "content", Map.of("src", url))));
            } else if (p.length < 3 || !p[1].equals("repositories") || !p[2].equals(repository)) {
                throw new HttpError(404, "Not found: " + ex.getRequestURI().getPath());
            } else if (p.length == 3) {
                body = dql(query.get("dql"), Integer.parseInt(query.getOrDefault("items-per-page", "100")));
            } else if (p.length == 4 && p[3].equals("cabinets")) {
                body = children(null, true, null);
            } else if (p.length == 5 && p[3].equals("types")) {
                JsonNode t = type(p[4]);
                body = Map.of("name", p[4], "category", "standard", "parent", t.path("parent").asText(""),
                        "properties", attributes(p[4]));
            } else if (p.length >= 5 && p[3].equals("objects") && objects.containsKey(p[4])) {
                Obj o = objects.get(p[4]);
                String sub = p.length == 6 ? p[5] : "";
                if (sub.equals("content") && o.content != null) {
                    send(ex, 200, o.contentType, o.content);
                    return;
                } else if (sub.isEmpty()) {
                    body = object(o);
                } else if (!sub.equals("folders") && !sub.equals("documents")) {
                    throw new HttpError(404, "Not found: " + sub);
                } else if (!post) {
                    body = children(o, sub.equals("folders"), query.get("filter"));
                } else {
                    Obj created = sub.equals("folders") ? createFolder(o, ex) : createDocument(o, ex);
                    body = object(created);
                    status = 201;
                    ex.getResponseHeaders().set("Location", self(created));
                }
            } else {
                throw new HttpError(404, "Not found: " + ex.getRequestURI().getPath());
            }
        } catch (HttpError e) {
            status = e.status;
            body = Map.of("status", e.status, "message", e.getMessage());
        } catch (Exception e) {
            status = 400;
            body = Map.of("status", 400, "message", String.valueOf(e.getMessage()));
        }
        send(ex, status, "application/vnd.emc.documentum+json", mapper.writeValueAsBytes(body));
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private JsonNode type(String name) {
        JsonNode t = types.get(name);
        if (t == null) {
            throw new HttpError(404, "Unknown type: " + name);
        }
        return t;
    }

    /** The type's attributes, its parents' first, each {name, type, repeating, required}. */
    private List<Map<String, Object>> attributes(String name) {
        JsonNode t = type(name);
        List<Map<String, Object>> list = t.hasNonNull("parent") ? attributes(t.get("parent").asText()) : new ArrayList<>();
        for (JsonNode a : t.get("attributes")) {
            list.add(new LinkedHashMap<>(Map.of("name", a.get("name").asText(), "type", a.get("type").asText(),
                    "repeating", a.path("repeating").asBoolean(), "required", a.path("required").asBoolean())));
        }
        return list;
    }

    private List<String> ancestors(String name) {
        List<String> list = new ArrayList<>();
        for (JsonNode t = type(name); t.hasNonNull("parent"); t = type(t.get("parent").asText())) {
            list.add(t.get("parent").asText());
        }
        return list;
    }

    private Object dql(String dql, int max) {
        Matcher m = SELECT.matcher(dql == null ? "" : dql);
        if (!m.matches()) {
            throw new HttpError(400, "Unsupported DQL: " + dql);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String name : types.keySet()) {
            if (m.group(2).equalsIgnoreCase("dmi_type_info")) {
                rows.add(new LinkedHashMap<>(Map.of("r_object_id", String.format("03%014d", rows.size() + 1),
                        "r_type_name", name, "r_supertype", ancestors(name))));
            } else if (m.group(2).equalsIgnoreCase("dmi_dd_attr_info")) {
                for (Map<String, Object> a : attributes(name)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("attr_name", a.get("name"));
                    row.put("type_name", name);
                    row.put("attr_type", a.get("type"));
                    // read_only is derived from the r_ prefix, and is_searchable and
                    // ignore_immutable are fixed, whereas a repository reads all three from its
                    // data dictionary.
                    row.put("read_only", a.get("name").toString().startsWith("r_") ? 1 : 0);
                    row.put("is_searchable", 1);
                    row.put("ignore_immutable", 0);
                    rows.add(row);
                }
            } else {
                throw new HttpError(400, "Unknown table: " + m.group(2));
            }
        }
        List<Object> entries = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Only the first items-per-page matches are kept, and they come back as one feed with
            // no link to a next page.
            if (entries.size() < max && where(m.group(3), row)) {
                Map<String, Object> selected = select(m.group(1), row);
                Object title = selected.containsKey("name") ? selected.get("name") : selected.values().iterator().next();
                entries.add(Map.of("id", String.valueOf(title), "title", String.valueOf(title),
                        "content", Map.of("properties", selected)));
            }
        }
        return feed(entries);
    }

    private static boolean where(String where, Map<String, Object> row) {
        if (where == null) {
            return true;
        }
        Matcher c = CONDITION.matcher(where);
        for (int pos = 0; pos < where.length(); pos = c.end()) {
            if (!c.region(pos, where.length()).lookingAt()) {
                throw new HttpError(400, "Unsupported condition: " + where.substring(pos));
            }
            Object value = column(row, c.group(2));
            if (value instanceof List && c.group(1) == null) {
                throw new HttpError(400, "Repeating attribute needs ANY: " + c.group(2));
            }
            String literal = c.group(3) != null ? c.group(3).replace("''", "'") : c.group(4);
            if (!(value instanceof List ? (List<?>) value : List.of(value)).stream().anyMatch(v -> String.valueOf(v).equals(literal))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> select(String columns, Map<String, Object> row) {
        if (columns.trim().equals("*")) {
            return row;
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String column : columns.split(",")) {
            Matcher c = COLUMN.matcher(column);
            if (!c.matches()) {
                throw new HttpError(400, "Unsupported column: " + column);
            }
            selected.put(c.group(2) != null ? c.group(2) : c.group(1), column(row, c.group(1)));
        }
        return selected;
    }

    private static Object column(Map<String, Object> row, String name) {
        if (!row.containsKey(name)) {
            throw new HttpError(400, "Unknown column: " + name);
        }
        return row.get(name);
    }

    private Object children(Obj parent, boolean folders, String filter) {
        String name = null;
        if (filter != null) {
            // Only a filter of the form object_name="..." is understood; a Documentum REST server
            // accepts a richer filter language.
            Matcher f = Pattern.compile("object_name\\s*=\\s*\"(.*)\"").matcher(filter);
            if (!f.matches()) {
                throw new HttpError(400, "Unsupported filter: " + filter);
            }
            name = f.group(1);
        }
        List<Object> entries = new ArrayList<>();
        for (Obj o : objects.values()) {
            boolean isFolder = o.type.equals("dm_folder") || o.type.equals("dm_cabinet");
            if ((parent == null ? o.parent == null : parent.id.equals(o.parent)) && isFolder == folders
                    && (name == null || name.equals(o.properties.get("object_name")))) {
                entries.add(Map.of("id", self(o), "title", String.valueOf(o.properties.get("object_name")),
                        "content", Map.of("src", self(o), "properties", o.properties)));
            }
        }
        return feed(entries);
    }

    private Obj createFolder(Obj parent, HttpExchange ex) throws IOException {
        return create("dm_folder", parent, properties(ex.getRequestBody().readAllBytes()));
    }

    /** Reads the multipart parts "object" ({properties}) and "content" (the file). */
    private Obj createDocument(Obj parent, HttpExchange ex) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new HttpError(400, "Expected a multipart body");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n;]+)").matcher(part);
            if (split > 0 && name.find()) {
                parts.put(name.group(1), new String[] {type.find() && type.start() < split ? type.group(1) : "text/plain",
                        part.substring(split + 4, part.length() - 2)});
            }
        }
        if (!parts.containsKey("object")) {
            throw new HttpError(400, "Missing part: object");
        }
        Map<String, Object> properties = properties(parts.get("object")[1].getBytes(StandardCharsets.ISO_8859_1));
        String type = String.valueOf(properties.getOrDefault("r_object_type", "dm_document"));
        List<Object> known = attributes(type).stream().map(a -> a.get("name")).toList();
        for (String name : properties.keySet()) {
            if (!known.contains(name)) {
                throw new HttpError(400, "Type " + type + " has no attribute " + name);
            }
        }
        Obj o = create(type, parent, properties);
        if (parts.containsKey("content")) {
            o.contentType = parts.get("content")[0];
            o.content = parts.get("content")[1].getBytes(StandardCharsets.ISO_8859_1);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> properties(byte[] json) throws IOException {
        Map<String, Object> properties = (Map<String, Object>) mapper.readValue(json, Map.class).get("properties");
        return properties == null ? new LinkedHashMap<>() : properties;
    }

    private Obj create(String type, Obj parent, Map<String, Object> properties) {
        Obj o = new Obj();
        // An id is the type tag followed by a 14-digit decimal count of the stored objects,
        // without the repository id that a real object id carries.
        String prefix = type.equals("dm_cabinet") ? "0c" : type.equals("dm_folder") ? "0b" : "09";
        o.id = String.format("%s%014d", prefix, objects.size() + 1);
        o.type = type;
        o.parent = parent == null ? null : parent.id;
        o.properties.putAll(properties);
        o.properties.put("r_object_id", o.id);
        o.properties.put("r_object_type", type);
        objects.put(o.id, o);
        System.out.println("created " + type + " " + o.id + " " + path(o) + " " + properties);
        return o;
    }

    private String path(Obj o) {
        return (o.parent == null ? "" : path(objects.get(o.parent))) + "/" + o.properties.get("object_name");
    }

    private String self(Obj o) {
        return base + "/repositories/" + repository + "/objects/" + o.id;
    }

    private Map<String, Object> object(Obj o) {
        String self = self(o);
        List<Map<String, String>> links = new ArrayList<>(List.of(Map.of("rel", "self", "href", self),
                Map.of("rel", "folders", "href", self + "/folders"), Map.of("rel", "documents", "href", self + "/documents")));
        if (o.content != null) {
            links.add(Map.of("rel", "content", "href", self + "/content"));
        }
        return Map.of("properties", o.properties, "links", links);
    }

    private static Map<String, Object> feed(List<Object> entries) {
        return Map.of("entries", entries);
    }
}
