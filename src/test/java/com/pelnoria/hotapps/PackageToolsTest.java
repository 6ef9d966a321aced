/*
 * Exercises PackageTools icon handling against TestServer, with native graphics so that downloaded
 * bytes are really decoded. A name that would escape the icon directory is never requested, and a
 * 404 does not stop later downloads. A file that does not decode is removed so it is fetched
 * again. deleteInternalCache empties internal icons only when external storage is mounted.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes icon files for real
public class PackageToolsTest {
    private static final String ICONS = "icons.example/icon/";

    @Rule
    public final TestServer server = new TestServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageTools packageTools = new PackageTools(app);

    @Test
    public void downloadIconSkipsEscapingNamesAndGoesOnAfterA404() throws Exception {
        // One client is shared across the three downloads, so each download must release its
        // connection for the next one to proceed.
        HttpClient singleConnection = new DefaultHttpClient();
        server.icon("com.example.b");

        packageTools.downloadIcon(singleConnection, "../../escape");
        packageTools.downloadIcon(singleConnection, "com.example.a");
        packageTools.downloadIcon(singleConnection, "com.example.b");

        // Only the a and b icons reach the server; the escaping name is dropped before any
        // request.
        assertEquals(2, server.requests.size());
        // The process's open descriptors are listed to check that no handle to the written icon
        // file stays open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("the icon file is closed", fd.getCanonicalPath().endsWith("com.example.b.png"));
        }
        // The a icon got a 404, so no bitmap exists for it.
        assertNull(packageTools.getIconBitmap("com.example.a"));
        assertNotNull(packageTools.getIconBitmap("com.example.b"));
    }

    @Test
    public void undecodableIconIsDeletedAndFetchedAgain() throws Exception {
        HttpClient singleConnection = new DefaultHttpClient();
        server.reply(ICONS + "com.example.bad.png", 200, "image/png", "not a png".getBytes());

        packageTools.downloadIcon(singleConnection, "com.example.bad");
        // Bytes that do not decode give a null bitmap.
        assertNull(packageTools.getIconBitmap("com.example.bad"));
        packageTools.downloadIcon(singleConnection, "com.example.bad");
        // A second request shows the bad file was not kept as a cached icon.
        assertEquals(2, server.count("GET " + ICONS + "com.example.bad.png"));
    }

    @Test
    public void deleteInternalCacheEmptiesInternalIconsOnlyWhenStorageIsMounted() throws Exception {
        File icons = new File(app.getFilesDir(), "icons");
        icons.mkdirs();
        File icon = new File(icons, "com.example.a.png");
        icon.createNewFile();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PackageTools.deleteInternalCache(app);
        // The deletion may run off the calling thread, so the test waits before checking that the
        // icon is still there.
        Thread.sleep(100);
        assertTrue(icon.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageTools.deleteInternalCache(app);
        TestServer.await(() -> !icon.exists());
        // Only the directory's contents go; the icons directory itself remains.
        assertTrue(icons.exists());
    }
}
