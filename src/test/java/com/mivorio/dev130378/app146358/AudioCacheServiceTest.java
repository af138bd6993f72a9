/*
 * Drives AudioCacheService under Robolectric against a local StationServer. A download writes the
 * served bytes, broadcasts progress and saves the cache map, so a fresh service can read it back.
 * A delete works with no network, and a refused content type or an unreachable host ends in ERROR.
 * Each test calls start, which hands an intent to onStartCommand and then runs every service that
 * call started, so the work is done before the assertions.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146358.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.mivorio.dev130378.app146358.";
    private StationServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The server's real port is read back through getPort in url, so each URL points at this
        // instance.
        server = StationServer.start(0);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectFile("test_cache.dat");
        runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
        // Registers null under the map file name, the same call the first test makes before it
        // builds a second service that must load the map from the saved file.
        AudioCacheService.registerCache("test_cache.dat", null);
    }

    /** Plays the system: runs every service the app started, then delivers the local broadcasts. */
    private void runStartedServices() {
        // Drains the queue: each started intent is built into its IntentService by class name and
        // handled on this thread, then the main looper is idled so its local broadcasts land
        // before the next one runs.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> c = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(c, i).create().handleIntent();
            } catch (ClassNotFoundException e) {
                // An unknown class fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(String action, String url) {
        // For DOWNLOAD the action becomes X plus AudioCache.action.DOWNLOAD, with the URL as the
        // FROM_URI extra, flags 0 and startId 1.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", url), 0, 1);
        runStartedServices();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    @Test
    public void downloadFetchesFileWithProgressAndMapSurvivesSaveAndLoad() throws Exception {
        final long[] progress = new long[2];
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        // A filter that lacks a category carried by a broadcast does not match it, so
        // CATEGORY_DEFAULT is added; the receiver keeps only the latest progress values.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = intent.getLongExtra(X + "extra.PROGRESS_BYTES", 0);
                progress[1] = intent.getLongExtra(X + "extra.TOTAL_BYTES", 0);
            }
        }, filter);
        String url = url("/K/song.mp3");
        start("DOWNLOAD", url);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        byte[] expected = StationServer.taggedMp3("song", "K", "K album", "2019");
        assertArrayEquals(expected, Files.readAllBytes(new File(item.fileName).toPath()));
        // Only the last broadcast is kept, so both values equal the file size only when the final
        // progress covers the whole file.
        assertEquals(expected.length, progress[0]);
        assertEquals(expected.length, progress[1]);
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // A new service instance reads the saved file back.
        controller.destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectFile("test_cache.dat");
        runStartedServices();
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(item.fileName, service.getLocalPath(url));
        assertTrue(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndResetsItsEntry() throws Exception {
        String url = url("/K/gone.mp3");
        start("DOWNLOAD", url);
        File file = new File(service.getLocalPath(url));
        assertTrue(file.exists());

        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", url);
        // Deletion can finish after start returns, so this polls for up to 2 s (200 × 10 ms),
        // idling the main looper each round; the idle after the loop delivers any callback queued
        // after the file went.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void refusedContentTypeOrUnreachableUrlEndsInError() throws Exception {
        // Binds a loopback port and closes it, so the second URL points at a port with no
        // listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        for (String url : new String[]{url("/K/7.html"), "http://localhost:" + closed.getLocalPort() + "/K/a.mp3"}) {
            start("DOWNLOAD", url);
            // The URL is the assertion message, so a failure names which case broke.
            assertEquals(url, CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(url, service.isCached(url));
            assertFalse(url, new File(service.getLocalPath(url)).exists());
        }
    }
}
