/*
 * Runs an HTTP server on a free loopback port and drives the app's network code against it. Before
 * each call a test sets `status` and `reply`. The single handler logs each request as method, URI
 * and body in `requests`, then answers with those two values. `request` turns NetworkRequest's
 * asynchronous callback into a string. `checkVersion` points MainActivity's VersionUpdateEnforcer
 * at the server and pumps the main looper so Play Core's fake store can react. startServer and
 * stopServer bracket every test, so each test starts with an empty request log and a fresh port.
 */
package com.belmevex.vn;

import static com.belmevex.vn.TestSupport.startMain;
import static com.belmevex.vn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belmevex.vn.data.network.NetworkRequest;
import com.belmevex.vn.utils.VersionUpdateEnforcer;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.LazyKt;

/** NetworkRequest and the minimum-version check against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private HttpServer server;
    /**
     * The handler adds to this list on the server's threads while the test thread reads it, hence
     * a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the handler thread, so `volatile` makes a new value
     * visible to the next request.
     */
    private volatile int status = 200;
    private volatile String reply = "";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so an empty `reply` gives a
            // response with no body at all rather than a zero-length one.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange; without it the client would keep waiting for the response
            // to finish.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        // Ends in a slash: tests append "api", while the enforcer is given the base and adds its
        // own path, as the recorded "/app/minimum-version" request shows.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What newRequest handed its callback: the reply, or "error: " and the error. */
    private static String request(String params, String url) throws Exception {
        // Completed from whichever thread runs the callback, so the test thread can block on it.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        NetworkRequest.newRequest(params, url, new NetworkRequest.IRequestCallback() {
            @Override
            public void onCompleted(JSONObject jsonResponse) {
                outcome.complete(jsonResponse.toString());
            }

            @Override
            public void onError(String exception) {
                outcome.complete("error: " + exception);
            }
        });
        // The ten-second bound turns a callback that never fires into a TimeoutException instead
        // of a hung test.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void newRequestPostsTheFormAndHandsOnTheJsonReply() throws Exception {
        reply = "{\"Result\":\n\"ok\"}";
        // The reply holds a newline that the expected string lacks, so the callback gets a
        // re-serialized JSONObject rather than the raw body.
        assertEquals("{\"Result\":\"ok\"}", request("{\"Cust_ID\":\"C 1\"}", base() + "api"));
        // The params go out as the form field Param, URL-encoded: `{` becomes %7B, `"` %22, `:`
        // %3A and the space a `+`.
        assertEquals("POST /api Param=%7B%22Cust_ID%22%3A%22C+1%22%7D", requests.get(0));
    }

    @Test
    public void newRequestErrorsReachOnError() throws Exception {
        reply = "not json";
        // Three failures, each expected as "error: " plus the exception's text: a body that isn't
        // JSON, status 500 even with a valid "{}" body, and a port with no listener.
        assertTrue(request("a", base() + "api").startsWith("error: org.json.JSONException"));
        status = 500;
        reply = "{}";
        assertTrue(request("a", base() + "api").startsWith("error: java.io.IOException"));
        assertTrue(request("a", "http://127.0.0.1:" + TestSupport.closedPort() + "/api").startsWith("error: java.net.ConnectException"));
    }

    private FakeAppUpdateManager store;
    private VersionUpdateEnforcer enforcer;

    private void checkVersion(int code, String body) throws Exception {
        status = code;
        reply = body;
        // Counting first makes waitFor wait for this call's request, not one left by an earlier
        // check.
        int before = requests.size();
        enforcer.enforceMinimumVersion(base());
        waitFor(() -> requests.size() > before);
        // The reply is read on OkHttp's thread, and the store answers on the main looper.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 25 ms give roughly half a second of idling, since no signal marks
            // that the store has nothing more to do.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MainActivity's own enforcer, with Play Core's fake store offering version 80. */
    private void startWithStore() {
        MainActivity activity = startMain(new Intent(Intent.ACTION_MAIN));
        enforcer = activity.versionUpdateEnforcer;
        store = new FakeAppUpdateManager(activity);
        store.setUpdateAvailable(80);
        // The enforcer's Kotlin lazy property keeps its value in the field
        // appUpdateManager$delegate. Swapping in an already-initialized lazy makes every later
        // check use the fake store, so this must run before checkVersion.
        ReflectionHelpers.setField(enforcer, "appUpdateManager$delegate", LazyKt.lazyOf(store));
    }

    private boolean updateOffered() {
        // Either the flexible confirmation dialog or the immediate flow counts as an offered
        // update.
        return store.isConfirmationDialogVisible() || store.isImmediateFlowVisible();
    }

    @Test
    public void minimumVersionAboveOursStartsTheInAppUpdateOnce() throws Exception {
        startWithStore();

        // The test expects a minimum of 78 to start the immediate flow while the fake store offers
        // 80.
        checkVersion(200, "78");
        // A GET with the bundle id as query and an empty body, hence the trailing space.
        assertEquals("GET /app/minimum-version?bundleId=com.belmevex.vn ", requests.get(requests.size() - 1));
        assertTrue(store.isImmediateFlowVisible());
        store.userRejectsUpdate();
        // After the user rejects, a further check with an even higher minimum is expected to offer
        // nothing.
        checkVersion(200, "79");
        assertFalse(updateOffered());
    }

    @Test
    public void minimumAtOrBelowOursOrUnreadableStartsNothing() throws Exception {
        startWithStore();

        // In turn: a minimum equal to ours, an empty body, a non-number and a 500 status; each is
        // expected to start nothing. They run before the last check, so a wrong offer from any of
        // them would already show.
        checkVersion(200, "77");
        checkVersion(200, "");
        checkVersion(200, "seventy");
        checkVersion(500, "99");
        assertFalse(updateOffered());
        // Surrounding whitespace is expected to be trimmed, so " 78\n" counts as 78 and starts the
        // update.
        checkVersion(200, " 78\n");
        assertTrue(updateOffered());
    }
}
