package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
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

    @Test
    public void getStoresBodyAndETagAndKeepsTheCacheOn304() throws Exception {
        server.json(LIST, "[1]").headers.put("ETag", "\"v1\"");
        assertTrue(RestClient.get("http://" + LIST, preferences, new Hashtable<String, String>()));
        assertEquals("[1]\n", preferences.getString("http://" + LIST, null));
        assertEquals("\"v1\"", preferences.getString("http://" + LIST + "-ETag", null));

        server.json(LIST, "[2]").headers.put("ETag", "\"v1\"");
        assertTrue(RestClient.get("http://" + LIST, preferences, new Hashtable<String, String>()));
        assertEquals("\"v1\"", server.requestHeaders.get(LIST + " if-none-match"));
        assertEquals("[1]\n", preferences.getString("http://" + LIST, null));
    }

    @Test
    public void getDecodesGzipAndStoresNothingForOtherTypesOrWithoutServer() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("[\"zipped\"]".getBytes());
        }
        server.reply(LIST, 200, "application/json; charset=utf-8", zipped.toByteArray())
                .headers.put("Content-Encoding", "gzip");
        assertTrue(RestClient.get("http://" + LIST, preferences, new Hashtable<String, String>()));
        assertEquals("[\"zipped\"]\n", preferences.getString("http://" + LIST, null));

        // The page's body stays unread and keeps a pooled connection, so it has a host of its own.
        server.reply("localhost/page", 200, "text/html", "<html></html>".getBytes());
        assertFalse(RestClient.get("http://localhost/page", preferences, new Hashtable<String, String>()));
        assertNull(preferences.getString("http://localhost/page", null));

        server.stop();
        assertFalse(RestClient.get("http://" + LIST, preferences, new Hashtable<String, String>()));
    }
}
