/*
 * STAND-IN for the test-management server, which cannot be had here. An in-memory REST server
 * that answers only the calls the client makes (logic.api, logic.helpers) under
 * /squash/api/rest/latest/: what is posted is stored, and later GETs return it. The client uses
 * the host and port it is given as an HTTP proxy, so requests arrive in proxy form and are routed
 * on the URI's path. Sign-in: admin/admin, Basic authentication; wrong credentials are redirected
 * to the login page. Start: mvn test-compile exec:java [-Dexec.args=PORT] (default 8080).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class StubServer {
    private static final String BASE = "/squash/api/rest/latest/";
    private static final String LOGIN_PAGE = "/squash/login";
    private static final String CREDENTIALS = "Basic "
            + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final List<String> CREATABLE = Arrays.asList(
            "projects", "test-case-folders", "requirement-folders", "test-cases", "requirements", "campaigns");

    /**
     * Every stored item by its id; ids are unique across all types, and each item holds its
     * "_type" and, where it has one, its "parent" ({"_type", "id"}).
     */
    private final Map<Long, Map<String, Object>> items = new LinkedHashMap<>();
    private long lastId = 0;
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.start();
        System.out.println("Stand-in server listening on port " + stub.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The stored items of one type ("project", "test-case", "execution", ...), oldest first.
     */
    public synchronized List<Map<String, Object>> all(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            if (type.equals(item.get("_type"))) found.add(item);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        Object body = null;

        if (path.equals(LOGIN_PAGE)) {
            status = 200;
            body = "Login";
        } else if (auth == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"squash\"");
            status = 401;
        } else if (!auth.equals(CREDENTIALS)) {
            exchange.getResponseHeaders().add("Location", LOGIN_PAGE);
            status = 302;
        } else if (!path.startsWith(BASE)) {
            status = 404;
        } else {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject posted = text.isBlank() ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
                synchronized (this) {
                    body = route(method, path.substring(BASE.length()).split("/"), posted);
                }
                status = body == null ? 404 : (body instanceof Integer) ? (Integer) body
                        : method.equals("POST") ? 201 : 200;
            } catch (Exception e) {
                status = 400;
                body = String.valueOf(e.getMessage());
            }
        }

        System.out.println(method + " " + path + " " + status);
        byte[] bytes = (body == null || body instanceof Integer) ? new byte[0]
                : (body instanceof String ? (String) body : JSONValue.toJSONString(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers a body (a Map, stored or listed), a status (an Integer) or null for 404.
     */
    private Object route(String method, String[] s, JSONObject posted) {
        switch (method + " " + s.length) {
            case "GET 1":
                return s[0].equals("projects") ? list("projects", all("project"), true) : null;
            case "POST 1":
                if (!CREATABLE.contains(s[0])) return null;
                if (s[0].equals("projects") && findProject(posted.get("name")) != null) return 409;
                return create(singular(s[0]), posted);
            case "GET 2":
                return get(s[0], s[1]);
            case "DELETE 2":
                if (!s[0].endsWith("-folders") || get(s[0], s[1]) == null) return null;
                delete(Long.parseLong(s[1]));
                return 200;
            case "PATCH 2":
                Map<String, Object> execution = s[0].equals("executions") ? get(s[0], s[1]) : null;
                if (execution == null) return null;
                posted.remove("_type");
                posted.remove("id");
                execution.putAll(posted);
                return execution;
            case "GET 3":
                return getList(s);
            case "POST 3":
                return createUnder(s, posted);
            case "GET 4":
                if (!s[0].equals("projects") || get(s[0], s[1]) == null || !s[3].equals("content")) return null;
                if (s[2].equals("test-cases-library")) {
                    return list("test-case-library-content", children(s[1], "test-case-folder", "test-case"), false);
                }
                if (s[2].equals("requirements-library")) {
                    return list("requirement-library-content", children(s[1], "requirement-folder", "requirement"), false);
                }
                return null;
            default:
                return null;
        }
    }

    private Object getList(String[] s) {
        if (get(s[0], s[1]) == null) return null;
        switch (s[0] + "/" + s[2]) {
            case "test-case-folders/content":
            case "requirement-folders/content":
                return list("content", children(s[1]), false);
            case "projects/test-cases": {
                List<Map<String, Object>> testCases = new ArrayList<>();
                for (Map<String, Object> testCase : all("test-case")) {
                    if (s[1].equals(projectOf(testCase))) testCases.add(testCase);
                }
                return list("test-cases", testCases, false);
            }
            case "projects/campaigns":
                return list("campaigns", children(s[1], "campaign"), false);
            case "campaigns/iterations":
                return list("iterations", children(s[1], "iteration"), false);
            default:
                return null;
        }
    }

    private Object createUnder(String[] s, JSONObject posted) {
        if (get(s[0], s[1]) == null) return null;
        switch (s[0] + "/" + s[2]) {
            case "campaigns/iterations":
                posted.put("parent", reference("campaign", s[1]));
                return create("iteration", posted);
            case "iterations/test-plan":
                posted.put("parent", reference("iteration", s[1]));
                return create("iteration-test-plan-item", posted);
            case "iteration-test-plan-items/executions":
                posted.put("parent", reference("iteration-test-plan-item", s[1]));
                posted.put("execution_status", "READY");
                return create("execution", posted);
            default:
                return null;
        }
    }

    /**
     * Stores the posted item with "_type" and a new "id" as its first two keys, as the client
     * reads the id of a created item from there.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> create(String type, JSONObject posted) {
        Map<String, Object> item = new LinkedHashMap<>();
        long id = ++lastId;
        item.put("_type", type);
        item.put("id", id);
        posted.remove("_type");
        posted.remove("id");
        item.putAll(posted);
        if (type.equals("test-case")) {
            item.putIfAbsent("steps", new JSONArray());
            item.putIfAbsent("verified_requirements", new JSONArray());
        }
        if (type.equals("requirement")) {
            // One version per requirement, sharing its id and showing its description.
            Map<String, Object> version = (Map<String, Object>) item.get("current_version");
            version.put("id", id);
            version.put("description", item.get("description"));
        }
        items.put(id, item);
        return item;
    }

    private void delete(long id) {
        for (Map<String, Object> child : children(String.valueOf(id))) {
            delete((Long) child.get("id"));
        }
        items.remove(id);
    }

    /**
     * The item of the collection named in the path ("test-cases", ...) with that id, or null.
     */
    private Map<String, Object> get(String collection, String id) {
        try {
            Map<String, Object> item = items.get(Long.parseLong(id));
            return item != null && singular(collection).equals(item.get("_type")) ? item : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The items whose parent is the item with that id, of the given types or of any type.
     */
    private List<Map<String, Object>> children(String parentId, String... types) {
        Map<String, Object> parent = items.get(Long.parseLong(parentId));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            if (parent != null && isChild(item, (String) parent.get("_type"), parentId)
                    && (types.length == 0 || Arrays.asList(types).contains(item.get("_type")))) {
                found.add(item);
            }
        }
        return found;
    }

    private static boolean isChild(Map<String, Object> item, String parentType, String parentId) {
        Object parent = item.get("parent");
        return parent instanceof Map && parentType.equals(((Map<?, ?>) parent).get("_type"))
                && parentId.equals(String.valueOf(((Map<?, ?>) parent).get("id")));
    }

    /**
     * The id of the project that holds the item, through its folders, or null.
     */
    private String projectOf(Map<String, Object> item) {
        while (item != null && item.get("parent") instanceof Map) {
            Map<?, ?> parent = (Map<?, ?>) item.get("parent");
            if ("project".equals(parent.get("_type"))) return String.valueOf(parent.get("id"));
            item = items.get(Long.parseLong(String.valueOf(parent.get("id"))));
        }
        return null;
    }

    private Map<String, Object> findProject(Object name) {
        for (Map<String, Object> project : all("project")) {
            if (project.get("name").equals(name)) return project;
        }
        return null;
    }

    /**
     * An empty list leaves "_embedded" out, unless it is always given.
     */
    private static Map<String, Object> list(String key, List<Map<String, Object>> entries, boolean always) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Each list is sent whole, with no "page" object and no "_links", while the real server's
        // REST API pages its lists and adds links.
        if (always || !entries.isEmpty()) {
            Map<String, Object> embedded = new LinkedHashMap<>();
            embedded.put(key, entries);
            body.put("_embedded", embedded);
        }
        return body;
    }

    private static Map<String, Object> reference(String type, String id) {
        Map<String, Object> parent = new LinkedHashMap<>();
        parent.put("_type", type);
        parent.put("id", Long.parseLong(id));
        return parent;
    }

    private static String singular(String collection) {
        return collection.substring(0, collection.length() - 1);
    }
}
