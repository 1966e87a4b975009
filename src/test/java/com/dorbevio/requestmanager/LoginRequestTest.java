/*
 * Robolectric tests of LoginRequest.serverRequest against a local LoginServerStub and small inline
 * HttpServers. They check what a login leaves in the "session" preferences and in
 * Constant.NOTICES, which status and message the listener receives, and what the crash reports
 * under the files dir hold. setUp resets LoginRequest's singleton and Firebase, so every test
 * starts fresh. The login helper sends one request and runs the main looper until the listener
 * fires. crashReportsNaming polls the report files until a given URL shows up.
 */
package com.dorbevio.requestmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.dorbevio.config.AppConfig;
import com.dorbevio.utils.Constant;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import stubs.LoginServerStub;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    private Application app;
    private LoginServerStub server;
    private SharedPreferences session;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Creates the default Firebase app the way the manifest's provider does at process start;
        // tearDown clears it so the next setUp can create it again.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lordafen.scandata.firebaseinitprovider");
        // Without this, getInstance would return an instance from an earlier test that is tied to
        // that test's application.
        LoginRequest.mInstance = null;
        // Fixes the value that SessionManager.getDeviceID returns.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        server = new LoginServerStub();
        session = app.getSharedPreferences("session", 0);
    }

    @After
    public void tearDown() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** Sends one request as a login screen would and waits for the listener: {status, message}. */
    private String[] login(String autologin, boolean alreadyLoggedIn, String url, String user, String password) throws Exception {
        // The lambda cannot assign locals, so it writes into this array; a null got[0] means no
        // reply yet.
        String[] got = new String[2];
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", password);
        LoginRequest.getInstance(app).serverRequest((code, message) -> {
            got[0] = code;
            got[1] = message;
        }, user, autologin, alreadyLoggedIn, url, params);
        long deadline = System.currentTimeMillis() + 10000;
        // Volley delivers replies on the main looper, which Robolectric runs only when idled. The
        // wait gives up after 10 s and returns nulls, which then fail the assertions.
        while (got[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got;
    }

    /** The text of the crash reports written under the app's files dir, once one names url. */
    private String crashReportsNaming(String url) throws Exception {
        String text = "";
        // Sleeps before every scan to give the reports time to be written, and after 5 s returns
        // whatever text it has, even if the URL is missing.
        for (long deadline = System.currentTimeMillis() + 5000; !text.contains(url) && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
            StringBuilder all = new StringBuilder();
            try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
                // Stream has no Iterable, so its iterator is cast to one to loop over it with
                // for-each.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // ISO-8859-1 maps every byte to one character, so binary report files decode
                    // without errors and ASCII text stays searchable.
                    if (f.toString().contains("event")) all.append(new String(Files.readAllBytes(f), "ISO-8859-1"));
                }
            }
            text = all.toString();
        }
        return text;
    }

    @Test
    public void manualLoginStoresProfileNoticesAndChosenState() throws Exception {
        String[] got = login("0", false, server.url(), "retailer1", "secret123");
        assertEquals("SUCCESS", got[0]);
        assertEquals("Login successful", got[1]);
        // The request carried the app's version under "version".
        assertEquals(AppConfig.VERSION_NAME, server.lastParams.get(AppConfig.VER));
        // A manual login with alreadyLoggedIn false is expected to store "logout", even on
        // success.
        assertEquals("logout", session.getString("state", null));
        assertEquals("Asha", session.getString("firstname", null));
        assertEquals("Airtel", session.getString("lastrechargeprovidername", null));
        String token = session.getString("apitoken", null);
        assertEquals(36, token.length());
        // The two notices in the reply are loaded into the static list and also saved as JSON
        // under "notices".
        assertEquals(2, Constant.NOTICES.size());
        assertTrue(session.getString("notices", "").contains("New AEPS commission slab"));
        // The raw reply is stored through setLogin(String), so it holds the same token.
        assertTrue(session.getString("loginresponse", "").contains(token));

        // The same credentials with alreadyLoggedIn true should store "login": the state follows
        // the caller's flag.
        assertEquals("SUCCESS", login("0", true, server.url(), "retailer1", "secret123")[0]);
        assertEquals("login", session.getString("state", null));
    }

    @Test
    public void autoLoginSendsStoredTokenAndStoresLogin() throws Exception {
        // Stores a token for the auto-login below to send.
        login("0", false, server.url(), "retailer1", "secret123");
        String token = session.getString("apitoken", null);

        // The credentials are wrong, but "1" makes the request send the stored token instead of a
        // username, so it still succeeds.
        String[] got = login("1", false, server.url(), "nobody", "wrong");
        assertEquals("SUCCESS", got[0]);
        assertEquals(token, server.lastParams.get(AppConfig.API_TOKEN));
        assertFalse(server.lastParams.containsKey("username"));
        assertEquals(AppConfig.JSON, server.lastParams.get(AppConfig.FORMAT));
        // An auto-login is expected to store "login" even though alreadyLoggedIn is false.
        assertEquals("login", session.getString("state", null));
        // Each login stores the new token from the reply.
        assertNotEquals(token, session.getString("apitoken", null));
    }

    @Test
    public void otpAccountIsStoredLoggedOutWithTokenZero() throws Exception {
        // alreadyLoggedIn is true, yet an OTP account is expected to store "logout" and the token
        // "0".
        String[] got = login("0", true, server.url(), "distributor2", "otp-pass");
        assertEquals("LOGINOTP", got[0]);
        assertEquals("logout", session.getString("state", null));
        assertEquals("0", session.getString("apitoken", null));
        assertEquals("Kiran", session.getString("firstname", null));
        // The profile is stored anyway; a numeric field comes back as text such as "0.0".
        assertEquals("0.0", session.getString("lastrechargeamt", null));
        // The notices are an empty list, not null.
        assertEquals(0, Constant.NOTICES.size());
    }

    @Test
    public void refusalsAndBadRepliesReachTheListener() throws Exception {
        String[] got = login("0", false, server.url(), "retailer1", "wrong");
        assertEquals("FAILED", got[0]);
        assertEquals("Invalid username or password", got[1]);

        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            // /blocked answers with a BLOCKED status code; any other path answers SUCCESS with an
            // apiToken and nothing else.
            byte[] body = exchange.getRequestURI().getPath().equals("/blocked")
                    ? "{\"statuscode\":\"BLOCKED\",\"status\":\"Account blocked\"}".getBytes()
                    : "{\"statuscode\":\"SUCCESS\",\"status\":\"ok\",\"apiToken\":\"tok-9f3a\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            String base = "http://127.0.0.1:" + bad.getAddress().getPort();
            // A status code other than SUCCESS, FAILED or LOGINOTP is expected to reach the
            // listener as ERROR, carrying the reply's status text.
            got = login("0", false, base + "/blocked", "retailer1", "secret123");
            assertEquals("ERROR", got[0]);
            assertEquals("Account blocked", got[1]);

            // A SUCCESS reply without the profile fields is expected to give ERROR with a fixed
            // text.
            got = login("0", false, base + "/partial", "retailer1", "secret123");
            assertEquals("ERROR", got[0]);
            assertEquals("Something wrong happening!!!", got[1]);
            String reports = crashReportsNaming(base + "/partial");
            assertTrue(reports.contains(base + "/partial"));
            // The report names the URL but must not contain the token value from the reply.
            assertFalse(reports.contains("tok-9f3a"));
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void httpErrorsMapToMessagesAndReportNamesNotValues() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // The path gives the HTTP status code, for example "/503" gives 503; the length 2
            // matches the "{}" body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        try {
            String base = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
            // The local login server's URL with "/login" replaced by "/other" gives a 404.
            assertEquals(AppConfig.ERROR404, login("0", false, server.url().replace("/login", "/other"), "retailer1", "secret123")[1]);
            assertEquals(AppConfig.ERROR500, login("0", false, base + "500", "retailer1", "secret123")[1]);
            assertEquals(AppConfig.ERROR503, login("0", false, base + "503", "retailer1", "secret123")[1]);
            // A status code with no text of its own falls back to the generic ERROR text.
            assertEquals(AppConfig.ERROR, login("0", false, base + "400", "retailer1", "secret123")[1]);
            // Waits for the report of the last request, then checks the earlier 500 report as
            // well.
            String reports = crashReportsNaming(base + "400");
            assertTrue(reports.contains(base + "500"));
            // The reports name the parameter "password" but never its value.
            assertTrue(reports.contains("password"));
            assertFalse(reports.contains("secret123"));
        } finally {
            failing.stop(0);
        }
        // no connection, so the error carries no response
        String[] got = login("0", false, "http://127.0.0.1:" + failing.getAddress().getPort() + "/500", "retailer1", "secret123");
        // The server was stopped, so the port refuses connections and the listener still gets
        // ERROR.
        assertEquals("ERROR", got[0]);
        assertEquals(AppConfig.ERROR, got[1]);
    }
}
