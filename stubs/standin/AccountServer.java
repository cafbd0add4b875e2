/*
 * Serves a fake account API over local HTTP for tests. start binds the server once, and each
 * request goes through handle, which parses its arguments, records them and asks answer for the
 * reply chosen by cmd. Accounts live in two in-memory maps, and one counter numbers them all.
 * answer is synchronized, so the maps and counter change one request at a time, while requests and
 * events are synchronized lists that tests can read from other threads.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the account server: a JDK HttpServer on 127.0.0.1:8765 (/api) answering the SDK's
 * commands (cmd: 1 fast login, 2 register, 3 login, 4 social login, 5 log event, 6 page; arguments
 * argN) in JSON, its accounts in memory. It keeps every request and the log events for tests.
 */
public final class AccountServer {
    public static final int PORT = 8765;
    /** Every request seen, as its decoded arguments (with cmd), in order. */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** The log events, as "event:type". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static final class Account {
        String id, name, password;
    }

    private static HttpServer m_kServer;
    private static final Map<String, Account> ACCOUNTS = new HashMap<>(); // by account name
    private static final Map<String, Account> SOCIAL = new HashMap<>(); // by provider:id
    /**
     * Next account id; create hands out the current value and then raises it. For fast login,
     * "guest" + m_nNextID is built before create runs, so the first guest is named "guest1000"
     * with id "1000".
     */
    private static int m_nNextID = 1000;

    private AccountServer() {
    }

    /** Starts the server once. */
    public static synchronized void start() {
        // Later calls return at once, so the server stays bound to its port for the life of the
        // process.
        if (m_kServer != null) {
            return;
        }
        try {
            // A backlog of 0 lets the JDK use its default queue length.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/api", AccountServer::handle);
            server.start();
            m_kServer = server;
        } catch (IOException e) {
            // A bind failure, such as the port already being in use, surfaces as an unchecked
            // exception from start.
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        // POST arguments come from the UTF-8 body and others from the raw query; a request with
        // neither gives no arguments.
        String raw = ex.getRequestMethod().equals("POST")
                ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : ex.getRequestURI().getRawQuery();
        Map<String, String> args = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped, only values are URL-decoded, and a
            // repeated name keeps its last value: "cmd=3&arg1=bob&x" gives {cmd=3, arg1=bob}.
            if (eq > 0) {
                args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        requests.add(args);
        String reply = answer(args);
        byte[] body = reply.getBytes(UTF_8);
        // The reply's first character picks the type; only the command 6 page starts with "<".
        ex.getResponseHeaders().set("Content-Type", (reply.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static synchronized String answer(Map<String, String> a) {
        String name = a.get("arg1");
        Account acc;
        // A missing cmd becomes "null" and falls through to the unknown-command refusal.
        switch (String.valueOf(a.get("cmd"))) {
            case "1":
                return ok(create(ACCOUNTS, "guest" + m_nNextID, UUID.randomUUID().toString().substring(0, 8)), 1);
            case "2":
                if (ACCOUNTS.containsKey(name)) {
                    return refuse("2", "This account name is taken.");
                }
                return ok(create(ACCOUNTS, name, a.get("arg2")), 1);
            case "3":
                acc = ACCOUNTS.get(name);
                // An unknown name and a wrong password give the same refusal.
                if (acc == null || !acc.password.equals(a.get("arg2"))) {
                    return refuse("3", "Wrong account or password.");
                }
                return ok(acc, 0);
            case "4":
                // Twitter sends its token in place of the user id: the provider says whose it is.
                String user = a.get("arg4").equals("twitter") ? SignIn.userOfToken(a.get("arg5")) : a.get("arg5");
                String key = a.get("arg4") + ":" + user;
                acc = SOCIAL.get(key);
                if (acc != null) {
                    return ok(acc, 0);
                }
                // A social account is named by its key, such as "google:123", and has an empty
                // password.
                return ok(create(SOCIAL, key, ""), 1);
            case "5":
                // Stored as "arg1:arg2", for example "AccountMakeTry:fast".
                events.add(name + ":" + a.get("arg2"));
                return new JSONObject(Map.of("status", "1")).toString();
            case "6":
                return "<html><body><h1>" + name + "</h1></body></html>";
            default:
                return refuse("0", "Unknown command.");
        }
    }

    private static Account create(Map<String, Account> into, String name, String password) {
        Account acc = new Account();
        acc.id = String.valueOf(m_nNextID++);
        acc.name = name;
        acc.password = password;
        into.put(name, acc);
        return acc;
    }

    /** A success with the account and a fresh token. */
    private static String ok(Account acc, int first) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", acc.id);
        data.put("account_name", acc.name);
        data.put("password", acc.password);
        data.put("token", UUID.randomUUID().toString());
        data.put("age_list", "0");
        data.put("default_server", "1");
        // 1 marks a newly made account, 0 an existing one.
        data.put("isfirst", first);
        return new JSONObject(Map.of("status", "1", "data", new JSONObject(data))).toString();
    }

    private static String refuse(String status, String msg) {
        return new JSONObject(Map.of("status", status, "msg", msg)).toString();
    }
}
