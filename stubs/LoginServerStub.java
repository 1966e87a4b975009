// Stand-in for the app's login server, which can't be had here: a small HTTP server on
// 127.0.0.1 at a port chosen at start, answering LoginRequest's POSTs at /login from the accounts
// in stubs/login-accounts.json. Used by the example and the tests only.
package stubs;

import com.dorbevio.config.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServerStub {

    private final HttpServer server;
    private final JSONObject defaults;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** api token -> user name, for every token a login issued */
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    /** the form parameters of the last login request */
    public volatile Map<String, String> lastParams;

    public LoginServerStub() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/login-accounts.json")), StandardCharsets.UTF_8));
        defaults = data.getJSONObject("defaults");
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/login") || !exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, "Not found");
                return;
            }
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            lastParams = params;
            send(exchange, 200, login(params).toString());
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private JSONObject login(Map<String, String> params) throws Exception {
        JSONObject account;
        if (params.containsKey(AppConfig.API_TOKEN)) {
            // auto-login: only a token this server issued is taken
            String user = issuedTokens.get(params.get(AppConfig.API_TOKEN));
            if (user == null) {
                return failed("Session expired, please login again");
            }
            account = accounts.get(user);
        } else {
            account = accounts.get(params.get("username"));
            if (account == null || !account.getString("password").equals(params.get("password"))) {
                return failed("Invalid username or password");
            }
        }
        JSONObject reply = new JSONObject(defaults.toString());
        JSONObject profile = account.getJSONObject("profile");
        for (Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String key = it.next();
            reply.put(key, profile.get(key));
        }
        reply.put("lastlogin", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (account.getBoolean("otp")) {
            return reply.put("statuscode", "LOGINOTP").put("status", "OTP sent to your registered mobile").put("otpstatus", "true");
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.put(token, account.getString("username"));
        return reply.put("statuscode", "SUCCESS").put("status", "Login successful").put("otpstatus", "false").put("apiToken", token);
    }

    private static JSONObject failed(String message) throws Exception {
        return new JSONObject().put("statuscode", "FAILED").put("status", message);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
