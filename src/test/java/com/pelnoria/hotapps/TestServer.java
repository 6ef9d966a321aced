/*
 * Starts a JDK HttpServer around each test through JUnit's ExternalResource and preloads replies
 * for the tracker and the three list files. Tests register replies keyed by host plus path through
 * reply, json and icon, then read what the app sent through requests, requestHeaders, bodies and
 * count. The handler runs on the server's threads while tests read on the JUnit thread, so the
 * shared collections are synchronized wrappers. await connects the two sides by idling
 * Robolectric's main looper until a condition holds.
 */
package com.pelnoria.hotapps;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;

/**
 * The tests' own HTTP server on 127.0.0.1:80, where stubs/hosts sends the names the app uses; a
 * rule that runs it around each test. Answers each "host/path" with the reply set for it, 304 when
 * If-None-Match matches its ETag, 404 otherwise, and records every request as "METHOD host/path".
 */
class TestServer extends ExternalResource {
    /**
     * A test may add headers such as ETag to a Reply after registering it; handle reads them on
     * every request, so such changes apply to later requests.
     */
    static class Reply {
        int status;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body;
    }

    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed as "host/path header-name" with the name lowercased; only the first value of each
     * header is kept, and a later request to the same path overwrites earlier values.
     */
    final Map<String, String> requestHeaders = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Holds the last request body per host/path, decoded with the platform default charset; a GET
     * leaves an empty string.
     */
    final Map<String, String> bodies = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Reply> replies = Collections.synchronizedMap(new HashMap<String, Reply>());
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 80 matches the hosts mapping; if the port is taken or not permitted, create throws
        // an IOException and the test fails before it runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        // As in the stub, the tracker answers without a body; each list is empty until a test sets it.
        reply("tracker.example/t/ha/open", 204, null, new byte[0]);
        for (String list : new String[] {"today", "alltime", "2010"}) {
            json("s3.amazonaws.com/hot_apps_lists/" + list + ".json", "[]");
        }
    }

    Reply reply(String hostAndPath, int status, String contentType, byte[] body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body;
        if (contentType != null) {
            reply.headers.put("Content-Type", contentType);
        }
        // Registering the same host/path again replaces the earlier reply, which is how a test
        // overrides the defaults set in before.
        replies.put(hostAndPath, reply);
        return reply;
    }

    Reply json(String hostAndPath, String json) {
        return reply(hostAndPath, 200, "application/json", json.getBytes());
    }

    /** Serves a small PNG as the icon of the package. */
    void icon(String packageName) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        reply("icons.example/icon/" + packageName + ".png", 200, "image/png", png.toByteArray());
    }

    int count(String request) {
        // The copy is taken under the list's lock, so counting does not race with the handler; two
        // GETs of the today list make count("GET s3.amazonaws.com/hot_apps_lists/today.json")
        // return 2.
        return Collections.frequency(new ArrayList<String>(requests), request);
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            // after may not throw checked exceptions, so an interrupt becomes an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Lets the app's queued background tasks finish first, so none reaches the next test. */
    void stop() throws InterruptedException {
        drainBackgroundTasks();
        // A delay of 0 closes the listener at once without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    /** Waits until the AsyncTasks queued so far have run: they run one after another. */
    static void drainBackgroundTasks() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // The result of await is not checked: after 10 seconds the method returns whether or not
        // the queue drained.
        drained.await(10, TimeUnit.SECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Strips a trailing ":80" from the Host header, so a request to s3.amazonaws.com:80 and
        // one without the port both give keys like "s3.amazonaws.com/hot_apps_lists/today.json".
        String key = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":80$", "")
                + exchange.getRequestURI().getPath();
        bodies.put(key, new String(exchange.getRequestBody().readAllBytes()));
        for (String name : exchange.getRequestHeaders().keySet()) {
            requestHeaders.put(key + " " + name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        requests.add(exchange.getRequestMethod() + " " + key);
        Reply reply = replies.get(key);
        String etag = reply == null ? null : reply.headers.get("ETag");
        // Example: a reply carrying an ETag, asked for with that same value in If-None-Match, gets
        // 304 and no body; a host/path never registered gets 404 and no headers.
        int status = reply == null ? 404
                : etag != null && etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304
                : reply.status;
        if (reply != null) {
            // The registered headers, ETag included, are also sent on a 304, because the status
            // choice above does not skip them.
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        }
        byte[] body = status == 304 || reply == null ? new byte[0] : reply.body;
        // A length of -1 tells HttpServer there is no body, which covers the tracker's empty 204;
        // the write below then writes nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep give the 10 seconds in the message; each round first runs
        // pending main-looper work, so callbacks posted by finished background tasks are
        // delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check catch a condition that became true during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }
}
