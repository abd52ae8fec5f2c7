/*
 * UbuntuOneServer: a stand-in for the Ubuntu One servers, for this project's tests and example;
 * not the real service. It is a plain stand-in for the sign-in service (login.ubuntu.com) and a
 * small working replacement of the file storage (one.ubuntu.com) and content
 * (files.one.ubuntu.com) servers: one tree of volumes, folders and files with their bytes, kept in
 * memory for all accounts until it stops. The volume "Ubuntu One" exists from the start.
 *
 * Start it as root from the project's folder:
 *     java stubs/UbuntuOneServer.java USER:PASSWORD [USER:PASSWORD ...]
 * It listens on 127.0.0.1:443 with the certificate in stubs/ubuntuone.p12, and stubs/hosts leads
 * the three host names here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UbuntuOneServer {
    static final String API = "/api/file_storage/v1";
    static final String VALIDATE = "/oauth/sso-finished-so-get-tokens/";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /** A volume, folder or file; a volume is the folder at "/NAME". */
    static class Node {
        boolean dir;
        byte[] data = new byte[0];
        long time = System.currentTimeMillis();

        Node(boolean dir) {
            this.dir = dir;
        }
    }

    static final Map<String, String> passwords = new HashMap<>();
    /** token: user, consumer secret, token secret */
    static final Map<String, String[]> tokens = new HashMap<>();
    /** "/VOLUME" and "/VOLUME/PATH" to their nodes */
    static final TreeMap<String, Node> nodes = new TreeMap<>();
    static final SecureRandom random = new SecureRandom();
    static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] account = arg.split(":", 2);
            passwords.put(account[0], account[1]);
        }
        nodes.put("/Ubuntu One", new Node(true));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/ubuntuone.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", UbuntuOneServer::handle);
        server.start();
        System.out.println("UbuntuOneServer listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (nodes) {
            try {
                answer(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body);
            } catch (RuntimeException e) {
                send(ex, 400, null);
            }
        }
    }

    static void answer(HttpExchange ex, String method, String path, String query, byte[] body) throws IOException {
        if (path.equals("/api/1.0/authentications")) {
            signIn(ex, query);
            return;
        }
        String user = signer(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            send(ex, 401, null);
        } else if (path.startsWith(VALIDATE)) {
            send(ex, path.substring(VALIDATE.length()).equals(user) ? 200 : 401, null);
        } else if (path.equals(API + "/volumes") && method.equals("GET")) {
            List<String> volumes = new ArrayList<>();
            for (Map.Entry<String, Node> e : nodes.entrySet()) {
                if (e.getKey().indexOf('/', 1) < 0) {
                    volumes.add(volumeJson(e.getKey(), e.getValue()));
                }
            }
            send(ex, 200, "[" + String.join(",", volumes) + "]");
        } else if (path.startsWith(API + "/volumes/~/") && path.indexOf('/', (API + "/volumes/~/").length()) < 0) {
            volume(ex, method, path.substring((API + "/volumes/~").length()));
        } else if (path.startsWith(API + "/~/")) {
            node(ex, method, path.substring((API + "/~").length()), "true".equals(param(query, "include_children")), body);
        } else if (path.startsWith("/content/~/")) {
            content(ex, method, path.substring("/content/~".length()), body);
        } else {
            send(ex, 404, null);
        }
    }

    /** Basic user:password of an account it was started with gives a new token. */
    static void signIn(HttpExchange ex, String query) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] account = {};
        if (auth != null && auth.startsWith("Basic ")) {
            account = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
        }
        if (!"authenticate".equals(param(query, "ws.op")) || account.length != 2 || !account[1].equals(passwords.get(account[0]))) {
            send(ex, 401, null);
            return;
        }
        String key = hex(), secret = hex(), token = hex(), tokenSecret = hex();
        tokens.put(token, new String[] {account[0], secret, tokenSecret});
        send(ex, 200, "{\"consumer_key\":\"" + key + "\",\"consumer_secret\":\"" + secret
                + "\",\"token\":\"" + token + "\",\"token_secret\":\"" + tokenSecret + "\"}");
    }

    /**
     * The user whose token signed an OAuth PLAINTEXT Authorization header, or null. The secrets are
     * hex, so the signature is both secrets joined by "&" with nothing else to encode.
     */
    static String signer(String auth) {
        if (auth == null || !auth.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String part : auth.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), UTF_8));
            }
        }
        // Only the token and signature are checked; oauth_consumer_key is never looked at, whereas
        // an OAuth 1.0 provider also verifies the consumer key.
        String[] t = tokens.get(params.get("oauth_token"));
        return t != null && (t[1] + "&" + t[2]).equals(params.get("oauth_signature")) ? t[0] : null;
    }

    static void volume(HttpExchange ex, String method, String name) throws IOException {
        if (method.equals("PUT")) {
            nodes.putIfAbsent(name, new Node(true));
            send(ex, 200, volumeJson(name, nodes.get(name)));
        } else if (method.equals("DELETE") && nodes.containsKey(name)) {
            remove(name);
            send(ex, 200, null);
        } else {
            send(ex, 404, null);
        }
    }

    /** path is "/VOLUME[/PATH]"; the volume's own path is its root folder. */
    static void node(HttpExchange ex, String method, String path, boolean children, byte[] body) throws IOException {
        Node node = nodes.get(path);
        if (method.equals("GET") && node != null) {
            send(ex, 200, nodeJson(path, node, children));
        } else if (method.equals("PUT")) {
            String dest = jsonString(body, "path");
            if (dest != null) {
                dest = path.substring(0, volumeEnd(path)) + dest;
                if (node == null || !makeParents(dest)) {
                    send(ex, 404, null);
                    return;
                }
                for (String key : subtree(path)) {
                    nodes.put(dest + key.substring(path.length()), nodes.remove(key));
                }
                path = dest;
            } else if (node == null) {
                if (!makeParents(path)) {
                    send(ex, 404, null);
                    return;
                }
                nodes.put(path, new Node("directory".equals(jsonString(body, "kind"))));
            }
            send(ex, 200, nodeJson(path, nodes.get(path), false));
        } else if (method.equals("DELETE") && node != null) {
            remove(path);
            send(ex, 200, null);
        } else {
            send(ex, 404, null);
        }
    }

    static void content(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        Node node = nodes.get(path);
        if (method.equals("GET") && node != null && !node.dir) {
            send(ex, 200, node.data);
        } else if (method.equals("PUT") && (node == null ? makeParents(path) : !node.dir)) {
            if (node == null) {
                node = new Node(false);
                nodes.put(path, node);
            }
            node.data = body;
            node.time = System.currentTimeMillis();
            send(ex, 200, nodeJson(path, node, false));
        } else {
            send(ex, 404, null);
        }
    }

    /** Where "/VOLUME" ends in path, or -1 for a volume's own path. */
    static int volumeEnd(String path) {
        return path.indexOf('/', 1);
    }

    /** Makes the missing folders above path inside its volume; false when the volume is absent. */
    static boolean makeParents(String path) {
        int i = volumeEnd(path);
        if (i < 0 || !nodes.containsKey(path.substring(0, i))) {
            return false;
        }
        while ((i = path.indexOf('/', i + 1)) > 0) {
            nodes.putIfAbsent(path.substring(0, i), new Node(true));
        }
        return true;
    }

    /** path and all below it. */
    static List<String> subtree(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : nodes.keySet()) {
            if (key.equals(path) || key.startsWith(path + "/")) {
                keys.add(key);
            }
        }
        return keys;
    }

    static void remove(String path) {
        for (String key : subtree(path)) {
            nodes.remove(key);
        }
    }

    static String volumeJson(String name, Node node) {
        return "{\"node_path\":" + quote("/~" + name) + ",\"when_created\":\"" + format.format(node.time) + "\"}";
    }

    static String nodeJson(String path, Node node, boolean children) {
        StringBuilder json = new StringBuilder("{\"resource_path\":" + quote("/~" + path)
                + ",\"kind\":\"" + (node.dir ? "directory" : "file") + "\",\"size\":" + node.data.length
                + ",\"when_changed\":\"" + format.format(node.time) + "\"");
        if (children && node.dir) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, Node> e : nodes.entrySet()) {
                String key = e.getKey();
                if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0) {
                    list.add(nodeJson(key, e.getValue(), false));
                }
            }
            json.append(",\"children\":[").append(String.join(",", list)).append("]");
        }
        return json.append("}").toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The string under key in a JSON body, unescaped, or null. */
    static String jsonString(byte[] body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(body, UTF_8));
        if (!m.find()) {
            return null;
        }
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], UTF_8).equals(name)) {
                return URLDecoder.decode(kv[1], UTF_8);
            }
        }
        return null;
    }

    static String hex() {
        return String.format("%032x", new BigInteger(128, random));
    }

    /** body is a String, bytes or null for none. */
    static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] data = body instanceof String ? ((String) body).getBytes(UTF_8) : (byte[]) body;
        boolean empty = data == null || data.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) {
                out.write(data);
            }
        }
    }
}
