/*
 * Tests RestClient against TestServer. get stores the body and ETag in the given preferences under
 * the URL key and the URL-plus-"-ETag" key, sends If-None-Match, and keeps the stored body on a
 * 304. It decodes gzip, and stores nothing for a truncated gzip body, an error status, a non-JSON
 * type or an unreachable server. post sends its body and parses the JSON reply.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    private static final String LIST = "s3.amazonaws.com/hot_apps_lists/today.json";

    @Rule
    public final TestServer server = new TestServer();
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private boolean get(String hostAndPath) {
        // Builds the full URL and passes an empty extra-header table.
        return RestClient.get("http://" + hostAndPath, preferences, new Hashtable<String, String>());
    }

    @Test
    public void getStoresBodyAndETagAndKeepsTheCacheOn304() throws Exception {
        server.json(LIST, "[1]").headers.put("ETag", "\"v1\"");
        assertTrue(get(LIST));
        // The stored body gets a trailing newline, so "[1]" is read back as "[1]\n".
        assertEquals("[1]\n", preferences.getString("http://" + LIST, null));
        assertEquals("\"v1\"", preferences.getString("http://" + LIST + "-ETag", null));

        // This reply's body differs, so an unchanged stored value shows that the conditional
        // request kept the cache.
        server.json(LIST, "[2]").headers.put("ETag", "\"v1\"");
        assertTrue(get(LIST));
        // Header keys arrive lower-cased after the path.
        assertEquals("\"v1\"", server.requestHeaders.get(LIST + " if-none-match"));
        assertEquals("[1]\n", preferences.getString("http://" + LIST, null));
    }

    @Test
    public void getDecodesGzipAndStoresNoCutBodyErrorOrOtherTypeNorWithoutServer() throws Exception {
        // The status check builds a client of its own and leaves the shared one free.
        assertTrue(RestClient.get("http://" + LIST, new Hashtable<String, String>()));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("[\"zipped\"]".getBytes());
        }
        server.reply(LIST, 200, "application/json; charset=utf-8", zipped.toByteArray())
                .headers.put("Content-Encoding", "gzip");
        assertTrue(get(LIST));

        byte[] cut = Arrays.copyOf(zipped.toByteArray(), zipped.size() - 8); // without the gzip trailer
        server.reply(LIST, 200, "application/json", cut).headers.put("Content-Encoding", "gzip");
        // A gzip stream missing its trailer fails to decode, so get returns false.
        assertFalse(get(LIST));
        server.reply(LIST, 500, "application/json", "{\"error\":1}".getBytes());
        // A 500 status returns false even though the body is JSON.
        assertFalse(get(LIST));
        // A body left unread would keep one of the host's two pooled connections for good. The
        // shared client serves this host nowhere else, so a leak fails this case alone.
        server.reply("icons.example/page", 200, "text/html", "<html></html>".getBytes());
        // Three text/html gets run on another thread with a 10-second limit; each returns false. A
        // third request on the host can only start if the first two released their connections.
        assertFalse(Executors.newSingleThreadExecutor()
                .submit(() -> get("icons.example/page") || get("icons.example/page") || get("icons.example/page"))
                .get(10, TimeUnit.SECONDS));
        assertNull(preferences.getString("http://icons.example/page", null));
        // The stored feed is still the decoded gzip body, so none of the failed gets overwrote it.
        assertEquals("[\"zipped\"]\n", preferences.getString("http://" + LIST, null));

        server.stop();
        // An unreachable server makes get return false.
        assertFalse(get(LIST));
    }

    @Test
    public void postSendsTheBodyToTheGivenUrlAndParsesTheReply() throws Exception {
        server.json("api.example/v2/update", "{\"received\":2}");
        // post returns the parsed JSONObject, from which the reply's field is read.
        assertEquals(2, RestClient.post("http://api.example/v2/update", "[1,2]", null).getInt("received"));
        assertEquals("[1,2]", server.bodies.get("api.example/v2/update"));
    }
}
