/*
 * Drives the public LorvoRix calls and the direct Watcher, Event, Identity and Group calls against
 * a JDK HttpServer on 127.0.0.1. That server records every request into a blocking queue and
 * answers each one with the same JSON body and a status the test can set. The server lives for the
 * whole class. Each test gets a fresh Config aimed at it over plain HTTP, with LorvoRix configured
 * before the test and shut down after it. Queued calls are sent from another thread, so tests read
 * each request through next(), which waits for it.
 */
package io.lorvorix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.lorvorix.exception.ApiException;
import io.lorvorix.model.ApiResource;
import io.lorvorix.model.Event;
import io.lorvorix.model.Group;
import io.lorvorix.model.Identity;
import io.lorvorix.model.Watcher;
import io.lorvorix.request.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the library, called as an application calls it, against a recording HTTP server on
 * 127.0.0.1.
 */
public class LorvoRixTest {

    /**
     * One recorded request. The uri is the request-target exactly as sent, so it is a path
     * normally and a full URL when it arrives through a proxy.
     */
    static class Received {
        String method;
        String uri;
        com.sun.net.httpserver.Headers headers;
        /**
         * Gson parses a JSON object into a raw Map with every number as a Double, so a sent 7
         * reads back as 7.0.
         */
        Map<String, Object> body;
    }

    static HttpServer server;
    /**
     * Filled by the server's handler thread and drained by the test thread. A blocking queue lets
     * next() wait for a request that has not arrived yet.
     */
    static final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
    /**
     * Written by tests and read by the handler thread, hence volatile.
     */
    static volatile int answerStatus;

    Config config;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 makes the OS choose a free port. configure() reads the chosen one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", LorvoRixTest::record);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static void record(HttpExchange exchange) throws IOException {
        Received request = new Received();
        request.method = exchange.getRequestMethod();
        request.uri = exchange.getRequestURI().toString();
        request.headers = exchange.getRequestHeaders();
        // The body is parsed before the answer is sent, so the request is fully recorded by the
        // time the client has its response.
        request.body = ApiResource.GSON.fromJson(
            new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        received.add(request);
        byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Every request gets the current answerStatus and the same {"ok":true} body, whatever its
        // method or path.
        exchange.sendResponseHeaders(answerStatus, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    @BeforeEach
    void configure() {
        // Clears anything a previous test left queued, so next() only sees this test's requests.
        received.clear();
        answerStatus = 202;
        config = Config.builder("token-1", "space-1", "env-1")
            .apiHost("127.0.0.1:" + server.getAddress().getPort())
            .httpSecure(false)
            .build();
        // Sets up the background sender, which the after-each shutdown stops again.
        // queuedCallsGoOutFromTheBackgroundThreadUntilShutdown checks that a thread named
        // "lorvorix" is alive right after this.
        LorvoRix.configure(config);
    }

    @AfterEach
    void shutdown() {
        LorvoRix.shutdown();
    }

    static Received next() throws InterruptedException {
        // Waits up to 5 seconds so that a missing request fails the test instead of blocking it
        // forever.
        Received request = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(request, "no request arrived");
        return request;
    }

    /**
     * Returns a mutable HashMap so that tests can add further keys to it.
     */
    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    @Test
    void buildFillsOnlyMissingHostAndVersion() {
        Config defaults = Config.builder("t", "s", "e").build();
        assertEquals("api.lorvorix.io", defaults.apiHost());
        assertEquals("v1", defaults.apiVersion());
        assertEquals("v2", Config.builder("t", "s", "e").apiVersion("v2").build().apiVersion());
        // getConfiguration hands back the very instance passed to configure, not a copy.
        assertSame(config, LorvoRix.getConfiguration());
    }

    @Test
    void trackPostsAnEventWithContextHeadersAndHiddenFields() throws Exception {
        // The config is changed after configure, so the masking list is read when the event is
        // built. cvv is masked below without being named here, so naming pin still leaves cvv
        // masked.
        config.obfuscatedFields(new String[] {"pin"});
        Map<String, Object> payload = map("orderId", 7);
        Map<String, Object> card = map("cvv", "123");
        card.put("pin", "0000");
        card.put("holder", "Ann");
        payload.put("card", card);
        LorvoRix.track("Order Placed", payload);
        LorvoRix.flush();

        Received request = next();
        assertEquals("POST", request.method);
        assertEquals("/api/v1/events", request.uri);
        assertEquals("token-1", request.headers.getFirst("X-Account-Token"));
        assertEquals("space-1", request.headers.getFirst("X-Space-Name"));
        assertEquals("env-1", request.headers.getFirst("X-Environment-Name"));
        assertEquals("application/json", request.headers.getFirst("Content-Type"));
        assertEquals("application/json", request.headers.getFirst("Accept"));
        Map<String, Object> body = request.body;
        assertEquals("track", body.get("type"));
        assertEquals("Order Placed", body.get("name"));
        // The top-level key orderId arrives as order_id.
        assertEquals(7.0, body.get("order_id"));
        assertNotNull(body.get("timestamp"));
        assertNotNull(body.get("message_id"));
        assertNotNull(body.get("sent_at"));
        assertNotNull(((Map<?, ?>) body.get("server")).get("host"));
        Map<?, ?> library = (Map<?, ?>) body.get("library");
        assertEquals("lorvorix", library.get("name"));
        assertEquals(LorvoRix.VERSION, library.get("version"));
        assertEquals("java", library.get("language"));
        Map<?, ?> sentCard = (Map<?, ?>) body.get("card");
        assertEquals("[HIDDEN]", sentCard.get("cvv"));
        // Masking applies inside the nested card map, while holder passes through unchanged.
        assertEquals("[HIDDEN]", sentCard.get("pin"));
        assertEquals("Ann", sentCard.get("holder"));
    }

    @Test
    void identifyPostsAnIdentifyEvent() throws Exception {
        LorvoRix.identify("user-1", map("plan", "pro"));
        LorvoRix.flush();

        Received request = next();
        assertEquals("/api/v1/events", request.uri);
        assertEquals("identify", request.body.get("type"));
        assertEquals("user-1", request.body.get("user_id"));
        // The identify properties are merged flat into the event body next to user_id.
        assertEquals("pro", request.body.get("plan"));
    }

    @Test
    void watchPostsAWatcher() throws Exception {
        LorvoRix.watch("signup", map("userId", "u"));
        LorvoRix.flush();

        Received request = next();
        assertEquals("POST", request.method);
        assertEquals("/api/v1/watchers", request.uri);
        // The first argument becomes template_flow, and the property userId becomes user_id.
        assertEquals("signup", request.body.get("template_flow"));
        assertEquals("u", request.body.get("user_id"));
    }

    @Test
    void setIdentityAndSetGroupPatchTheirResource() throws Exception {
        LorvoRix.setIdentity("user-1", map("plan", "pro"));
        LorvoRix.setGroup("team-1", map("size", "large"));
        LorvoRix.flush();

        // The two requests arrive in the order the calls were made: identity first, then group.
        assertPatched(next(), "/api/v1/identities/user-1", "user-1", map("plan", "pro"));
        assertPatched(next(), "/api/v1/groups/team-1", "team-1", map("size", "large"));
    }

    static void assertPatched(Received request, String uri, String id, Map<String, Object> properties) {
        assertEquals("POST", request.method);
        // The PATCH travels as a POST carrying X-HTTP-Method-Override.
        assertEquals("PATCH", request.headers.getFirst("X-HTTP-Method-Override"));
        assertEquals(uri, request.uri);
        assertEquals(id, request.body.get("id"));
        assertEquals(properties, request.body.get("properties"));
    }

    @Test
    void queuedCallsGoOutFromTheBackgroundThreadUntilShutdown() throws Exception {
        assertTrue(senderAlive());
        // No flush is called in this test. The first request to arrive must be the track call, so
        // this call with a null id sends nothing ahead of it.
        LorvoRix.setIdentity(null, map("plan", "pro"));
        LorvoRix.track("Background");
        assertEquals("Background", next().body.get("name"));

        LorvoRix.shutdown();
        // Allows the sender thread up to 50 × 100 ms = 5 seconds to finish after shutdown.
        for (int i = 0; i < 50 && senderAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(senderAlive());
        // Configures again so the after-each shutdown has a running instance to stop, as in every
        // other test.
        LorvoRix.configure(config);
    }

    static boolean senderAlive() {
        // Finds the sender by scanning every live thread for the name "lorvorix".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("lorvorix".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void directCallsReturnTheResponseOrThrowOnIoFailure() throws Exception {
        answerStatus = 201;
        Response created = Watcher.create(map("templateFlow", "signup"));
        assertEquals(201, created.status);
        assertEquals("{\"ok\":true}", created.body);
        // The JDK server sends header names with only their first letter capitalised, so the
        // client sees "Content-type".
        assertEquals("application/json", created.headers.get("Content-type").get(0));
        assertEquals("/api/v1/watchers", next().uri);

        answerStatus = 404;
        Response missing = Watcher.delete("w-1");
        // A 404 still comes back as a Response. Only the I/O failure at the end throws
        // ApiException.
        assertEquals(404, missing.status);
        Received delete = next();
        assertEquals("DELETE", delete.method);
        assertEquals("/api/v1/watchers/w-1", delete.uri);

        answerStatus = 200;
        assertEquals(200, Event.create(map("type", "track")).status);
        assertEquals(200, Identity.update("u-1", map("id", "u-1")).status);
        assertEquals(200, Group.update("g-1", map("id", "g-1")).status);
        // Direct calls are synchronous, so their three requests are already queued in call order.
        assertEquals("/api/v1/events", next().uri);
        assertEquals("/api/v1/identities/u-1", next().uri);
        assertEquals("/api/v1/groups/g-1", next().uri);

        Config closed = closedPortConfig();
        assertThrows(ApiException.class, () -> Event.create(map("type", "track"), closed));
    }

    /**
     * A config whose calls fail with an I/O error: its port on 127.0.0.1 has nothing listening.
     */
    public static Config closedPortConfig() throws IOException {
        // Port 0 obtains a free port. Closing the socket leaves that port with nothing listening,
        // so connections to it are refused. The method is public because ProcessorTest reuses it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return Config.builder("t", "s", "e").apiHost("127.0.0.1:" + socket.getLocalPort()).httpSecure(false).build();
    }

    @Test
    void aProxyCarriesTheRequest() throws Exception {
        // The host api.lorvorix.test is never contacted. Every connection goes to the proxy, which
        // is the recording server.
        Config proxied = Config.builder("t", "s", "e")
            .apiHost("api.lorvorix.test")
            .httpSecure(false)
            .proxy(new Proxy(Proxy.Type.HTTP, server.getAddress()))
            .build();
        Event.create(map("type", "track"), proxied);

        // An HTTP proxy receives the absolute URL in the request line, which shows that the
        // request went through the proxy.
        assertEquals("http://api.lorvorix.test/api/v1/events", next().uri);
    }

    @Test
    void aSwitchedOffConfigSendsNothing() throws Exception {
        Config off = Config.builder("token-1", "space-1", "env-1")
            .apiHost(config.apiHost()).httpSecure(false).enabled(false).build();
        LorvoRix.track("Off", new HashMap<String, Object>(), off);
        LorvoRix.identify("user-1", new HashMap<String, Object>(), off);
        LorvoRix.watch("signup", new HashMap<String, Object>(), off);
        LorvoRix.setIdentity("user-1", new HashMap<String, Object>(), off);
        LorvoRix.setGroup("team-1", new HashMap<String, Object>(), off);
        LorvoRix.flush();
        // Waits half a second to show that none of the five calls produced a request.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        // The same call with the enabled config does go out, so the disabled config did not stop
        // the sender.
        LorvoRix.track("On", new HashMap<String, Object>(), config);
        LorvoRix.flush();
        assertEquals("On", next().body.get("name"));
    }
}
