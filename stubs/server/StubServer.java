/*
 * Stand-in for the app's servers: the content server, its API hosts, the image host and S3. One
 * program on the JDK alone, run as `java stubs/server/StubServer.java` from the project's root. It
 * listens on 127.0.0.1, port 80 and, with TLS, 443; stubs/hosts points the app's host names here,
 * and the certificate, made at start for exactly those names, is trusted through
 * stubs/run/truststore.p12. It serves one sample app from the JSON files in stubs/data, keeps what
 * the app posts in memory and computes each answer from it. The app's slug, config and API client
 * pair are read from its own strings.xml. An error is a JSON object with an "error" key.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Path DATA = Paths.get("stubs/data");
    static final Path RUN = Paths.get("stubs/run");
    static final List<String> FEEDS = Arrays.asList("categories", "items", "apps", "customScreens", "topics",
            "discussionposts", "profiles", "deletions");
    static final List<String> CONFIG_FEEDS = Arrays.asList("items", "apps", "customScreens");

    static Map<String, String> strings;
    static Map<String, List<Map<String, Object>>> feeds;
    static Map<String, byte[][]> s3;
    static Map<String, Map<String, String>> itemStates;
    static Map<String, List<String>> deviceTokens;
    static Map<String, List<String>> registrations;

    public static void main(String[] args) throws Exception {
        strings = new HashMap<>();
        Matcher m = Pattern.compile("<string name=\"(\\w+)\">([^<]*)</string>")
                .matcher(read(Paths.get("src/main/res/values/strings.xml")));
        while (m.find()) {
            strings.put(m.group(1), m.group(2));
        }
        reset(Collections.emptyList());
        Files.createDirectories(RUN);
        SSLContext tls = certificate(strings.get("APP_SLUG"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stub server ready");
    }

    /**
     * Back to the sample app as the data files hold it, without the feeds named; an item's
     * startDate is its Start Date.
     */
    static synchronized void reset(List<String> without) throws IOException {
        feeds = new HashMap<>();
        for (String feed : FEEDS) {
            if (without.contains(feed)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> records = (List<Map<String, Object>>) timed(Json.parse(read(DATA.resolve(feed + ".json"))));
            feeds.put(feed, records);
        }
        for (Map<String, Object> item : feeds.getOrDefault("items", Collections.emptyList())) {
            for (Object field : (List<?>) item.get("fields")) {
                if ("Start Date".equals(((Map<?, ?>) field).get("name"))) {
                    item.put("startDate", Double.valueOf((String) ((Map<?, ?>) field).get("value")));
                }
            }
        }
        s3 = new HashMap<>();
        itemStates = new HashMap<>();
        deviceTokens = new HashMap<>();
        registrations = new HashMap<>();
    }

    /**
     * A time in the data written "@now+3600" is that many seconds from the reset, in the form the
     * app reads date fields: the local time written as if it were UTC.
     */
    @SuppressWarnings("unchecked")
    static Object timed(Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((key, inner) -> timed(inner));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(StubServer::timed);
        } else if (value instanceof String && ((String) value).matches("@now[+-]\\d+")) {
            long local = (long) now() + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            return String.valueOf(local + Long.parseLong(((String) value).substring(4).replace("+", "")));
        }
        return value;
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** A key pair and certificate for the app's host names, made with keytool, and its trust store. */
    static SSLContext certificate(String slug) throws Exception {
        List<String> hosts = new ArrayList<>();
        for (String name : Arrays.asList("content", "events", "e", "e.apphost", "e.api-host", "e.platform", "app", "service")) {
            hosts.add("dns:" + slug + "." + name + ".example");
        }
        hosts.add("dns:s3.amazonaws.com");
        Path keys = RUN.resolve("server.p12"), trust = RUN.resolve("truststore.p12"), cert = RUN.resolve("server.cer");
        for (Path file : Arrays.asList(keys, trust, cert)) {
            Files.deleteIfExists(file);
        }
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + slug + ".content.example", "-ext", "SAN=" + String.join(",", hosts),
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", "changeit");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + new String(output));
        }
    }

    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    // ---- requests

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/")) {
                if (!part.isEmpty()) {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            synchronized (StubServer.class) {
                if (host.equals("s3.amazonaws.com")) {
                    s3(exchange, method, String.join("/", path), body);
                } else if (path.size() == 2 && path.get(0).equals("images")) {
                    image(exchange, path.get(1));
                } else if (method.equals("POST") && path.equals(Arrays.asList("stub", "reset"))) {
                    reset(Arrays.asList(form(body).getOrDefault("without", "").split(",")));
                    json(exchange, 200, Collections.singletonMap("status", "reset"));
                } else if (path.size() >= 2 && FEEDS.contains(path.get(0)) && path.get(1).equals("get")) {
                    feed(exchange, path);
                } else if (path.equals(Arrays.asList("statuses", "latest"))) {
                    statuses(exchange);
                } else if (path.size() >= 3 && path.get(0).equals("api")) {
                    api(exchange, method, path.subList(2, path.size()), form(body));
                } else {
                    json(exchange, 404, error("no such address"));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    static Map<String, Object> error(String text) {
        return Collections.singletonMap("error", text);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void image(HttpExchange exchange, String name) throws IOException {
        Path file = DATA.resolve("images").resolve(name);
        if (name.contains("..") || !Files.isRegularFile(file)) {
            json(exchange, 404, error("no image " + name));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }

    /** S3: an upload is kept with its type and served back; the data's own objects are files. */
    static void s3(HttpExchange exchange, String method, String key, byte[] body) throws IOException {
        // Any method other than PUT reads the object here, DELETE included, and no request
        // signature is checked; S3 deletes on DELETE and checks the signature of a signed request.
        if (method.equals("PUT")) {
            // Without a Content-Type header this stores the text null as the type, where S3 would
            // default to binary/octet-stream.
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            s3.put(key, new byte[][] { body, type.getBytes(StandardCharsets.UTF_8) });
            // S3 answers a PUT with an empty body and an ETag header; this stub answers with a
            // JSON object holding the key.
            json(exchange, 200, Collections.singletonMap("key", key));
        } else if (s3.containsKey(key)) {
            send(exchange, 200, new String(s3.get(key)[1], StandardCharsets.UTF_8), s3.get(key)[0]);
        } else if (!key.contains("..") && Files.isRegularFile(DATA.resolve("s3").resolve(key))) {
            // Files under stubs/data/s3 are always served as image/png, whatever they hold, where
            // S3 serves the type stored with the object.
            send(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve("s3").resolve(key)));
        } else {
            // S3 reports a missing key with status 404 and an XML error body, not a JSON object.
            json(exchange, 404, error("no object " + key));
        }
    }

    /** A content feed: the records updated later than the time that ends the path. */
    static void feed(HttpExchange exchange, List<String> path) throws IOException {
        String name = path.get(0);
        int rest = 2;
        if (!feeds.containsKey(name)) {
            json(exchange, 404, error("no such feed"));
            return;
        }
        if (CONFIG_FEEDS.contains(name)) {
            if (path.size() < 3 || !path.get(2).equals(strings.get("APP_CONFIG"))) {
                json(exchange, 404, error("no such app config"));
                return;
            }
            rest = 3;
        }
        double since = path.size() > rest ? Double.parseDouble(path.get(rest)) : 0;
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> record : feeds.get(name)) {
            if (((Number) record.get("updated")).doubleValue() > since) {
                Map<String, Object> copy = new LinkedHashMap<>(record);
                copy.remove("password");
                records.add(copy);
            }
        }
        json(exchange, 200, records);
    }

    /** The latest discussion posts as status updates, newest first, for the footer bar. */
    static void statuses(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> posts = new ArrayList<>(feeds.get("discussionposts"));
        posts.sort((a, b) -> Double.compare(((Number) b.get("created")).doubleValue(), ((Number) a.get("created")).doubleValue()));
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> post : posts) {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("text", post.get("name") + ": " + post.get("text"));
            status.put("id_str", post.get("_id"));
            statuses.add(status);
        }
        json(exchange, 200, statuses);
    }

    static Map<String, Object> find(String feed, String key, Object value) {
        for (Map<String, Object> record : feeds.get(feed)) {
            if (value != null && value.equals(record.get(key))) {
                return record;
            }
        }
        return null;
    }

    /** The API hosts: each call is checked against the app's client pair, then computed. */
    static void api(HttpExchange exchange, String method, List<String> call, Map<String, String> form) throws IOException {
        String pair = strings.get("API_CLIENT_ID") + ":" + strings.get("API_CLIENT_PW");
        String auth = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            json(exchange, 401, error("unknown API client"));
            return;
        }
        String name = call.get(0);
        Object answer;
        if (name.equals("name") && call.size() >= 4) {
            answer = login(call.get(1), call.get(3));
        } else if (name.equals("changepasswordforname") && call.size() >= 6) {
            answer = changePassword(call.get(1), call.get(3), call.get(5));
        } else if (name.equals("updateprofile") && call.size() >= 2) {
            answer = updateProfile(call.get(1), form);
        } else if (name.equals("subscribe_profile") && call.size() >= 2) {
            answer = subscribe(method, call.get(1), form);
        } else if (name.equals("post_create") && call.size() >= 2) {
            answer = createPost(call.get(1), form);
        } else if ((name.equals("postlike") || name.equals("postunlike")) && call.size() >= 4) {
            answer = like(call.get(1), call.get(3), name.equals("postlike"));
        } else if (name.equals("create_discussion_topic")) {
            answer = createTopic(form);
        } else if (name.equals("item") && call.size() >= 4) {
            answer = itemState(method, call, form);
        } else if (name.equals("checkwaitlistforitem") && call.size() >= 4) {
            answer = register(call.get(1), call.get(3));
        } else if (name.equals("mailinvite") && call.size() >= 4) {
            answer = invite(call.get(1), call.get(3));
        } else {
            answer = error("no such call " + name);
        }
        json(exchange, answer instanceof Map && ((Map<?, ?>) answer).containsKey("error") ? 400 : 200, answer);
    }

    static Object login(String name, String password) {
        Map<String, Object> profile = find("profiles", "name", name);
        if (profile == null || !password.equals(profile.get("password"))) {
            return error("wrong user name or password");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("profile", profile.get("_id"));
        answer.put("name", name);
        return answer;
    }

    static Object changePassword(String name, String oldPassword, String newPassword) {
        Map<String, Object> profile = find("profiles", "name", name);
        if (profile == null || !oldPassword.equals(profile.get("password"))) {
            return error("wrong user name or password");
        }
        if (newPassword.length() < 6) {
            return error("the new password is too short");
        }
        profile.put("password", newPassword);
        return Collections.singletonMap("status", "changed");
    }

    static Object updateProfile(String id, Map<String, String> form) {
        Map<String, Object> profile = find("profiles", "_id", id);
        if (profile == null) {
            return error("no profile " + id);
        }
        for (String field : Arrays.asList("bio", "linkedin", "image_url")) {
            if (form.containsKey(field)) {
                profile.put(field, form.get(field));
            }
        }
        if (!form.getOrDefault("password", "").isEmpty()) {
            profile.put("password", form.get("password"));
        }
        profile.put("updated", now());
        return Collections.singletonMap("status", "updated");
    }

    /** Records the device token a profile's messages go to; a GET lists them. */
    static Object subscribe(String method, String id, Map<String, String> form) {
        if (find("profiles", "_id", id) == null) {
            return error("no profile " + id);
        }
        List<String> tokens = deviceTokens.computeIfAbsent(id, key -> new ArrayList<>());
        if (method.equals("POST") && !tokens.contains(form.get("deviceToken"))) {
            tokens.add(form.get("deviceToken"));
        }
        return Collections.singletonMap("deviceTokens", tokens);
    }

    static Object createPost(String profileId, Map<String, String> form) {
        if (find("profiles", "_id", profileId) == null || find("items", "_id", form.get("item")) == null) {
            return error("no such profile or item");
        }
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("_id", "post-" + UUID.randomUUID().toString().substring(0, 8));
        post.put("item", form.get("item"));
        post.put("profile", profileId);
        post.put("name", form.get("name"));
        post.put("text", form.get("text"));
        for (String field : Arrays.asList("img_url", "parent")) {
            if (form.containsKey(field)) {
                post.put(field, form.get(field));
            }
        }
        post.put("created", now());
        post.put("updated", now());
        post.put("likes", new ArrayList<>());
        feeds.get("discussionposts").add(post);
        return Collections.singletonMap("post", post.get("_id"));
    }

    @SuppressWarnings("unchecked")
    static Object like(String postId, String profileId, boolean on) {
        Map<String, Object> post = find("discussionposts", "_id", postId);
        Map<String, Object> profile = find("profiles", "_id", profileId);
        if (post == null || profile == null) {
            return error("no such post or profile");
        }
        List<Object> likes = (List<Object>) post.get("likes");
        likes.removeIf(like -> profileId.equals(((Map<String, Object>) like).get("_id")));
        if (on) {
            Map<String, Object> like = new LinkedHashMap<>();
            like.put("_id", profileId);
            like.put("name", profile.get("name"));
            likes.add(like);
        }
        post.put("updated", now());
        return Collections.singletonMap("likes", likes.size());
    }

    /** A new discussion topic is a new item of the category. */
    static Object createTopic(Map<String, String> form) {
        if (find("categories", "_id", form.get("in_category")) == null || form.getOrDefault("topic", "").isEmpty()) {
            return error("a topic needs a name and a category");
        }
        List<Object> fields = new ArrayList<>();
        fields.add(field("Is Discussion", ""));
        fields.add(field("Byline", "Started by " + form.get("profile_name")));
        if (!form.getOrDefault("description", "").isEmpty()) {
            fields.add(field("Summary", form.get("description")));
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("_id", "it-" + UUID.randomUUID().toString().substring(0, 8));
        item.put("name", form.get("topic"));
        item.put("order", 1.0);
        item.put("startDate", 0.0);
        item.put("updated", now());
        item.put("categories", Collections.singletonList(Collections.singletonMap("_id", form.get("in_category"))));
        item.put("fields", fields);
        feeds.get("items").add(item);
        return Collections.singletonMap("item", item.get("_id"));
    }

    static Map<String, Object> field(String name, String value) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("name", name);
        field.put("type", "text");
        field.put("value", value);
        return field;
    }

    /** A user's state of an item (bookmark, check-in, notes, feedback, rating); a GET reads it. */
    static Object itemState(String method, List<String> call, Map<String, String> form) {
        if (find("items", "_id", call.get(1)) == null) {
            return error("no item " + call.get(1));
        }
        String key = call.get(1) + "/" + call.get(3) + (call.size() >= 6 ? "/" + call.get(5) : "");
        if (method.equals("POST")) {
            Map<String, String> state = new LinkedHashMap<>(form);
            state.remove("code");
            state.remove("hash");
            itemStates.put(key, state);
        }
        return itemStates.getOrDefault(key, Collections.emptyMap());
    }

    /** Registers for an event while it has places left; past its limit, onto the wait list. */
    static Object register(String itemId, String name) {
        Map<String, Object> item = find("items", "_id", itemId);
        if (item == null || find("profiles", "name", name) == null) {
            return error("no such event or profile");
        }
        List<String> registered = registrations.computeIfAbsent(itemId, key -> new ArrayList<>());
        int limit = item.get("limit") == null ? Integer.MAX_VALUE : ((Number) item.get("limit")).intValue();
        if (!registered.contains(name)) {
            if (registered.size() >= limit) {
                return error("waitlisted");
            }
            registered.add(name);
        }
        return Collections.singletonMap("registered", registered.size());
    }

    static Object invite(String name, String itemId) {
        if (find("items", "_id", itemId) == null || find("profiles", "name", name) == null) {
            return error("no such event or profile");
        }
        return Collections.singletonMap("invited", name);
    }

    /** Just enough JSON for the data files and the answers: objects, arrays, strings, numbers. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("JSON goes on at " + json.at);
            }
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    space();
                    String key = (String) value();
                    space();
                    at++; // :
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        char esc = text.charAt(++at);
                        if (esc == 'u') {
                            out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                            at += 4;
                        } else {
                            out.append(esc == 'n' ? '\n' : esc == 't' ? '\t' : esc == 'r' ? '\r' : esc == 'b' ? '\b' : esc == 'f' ? '\f' : esc);
                        }
                    } else {
                        out.append(ch);
                    }
                }
                at++;
                return out.toString();
            }
            for (String word : Arrays.asList("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.valueOf(text.substring(start, at));
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
                out.append(((Double) value).longValue());
            } else {
                out.append(value);
            }
        }
    }
}
