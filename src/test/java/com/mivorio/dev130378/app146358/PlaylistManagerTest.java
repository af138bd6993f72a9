/*
 * Tests Radio3381_PlaylistManager's expand, save, load and cancel requests, and the broadcasts
 * they produce. run calls onHandleIntent directly on a manager made for the test, idles the main
 * looper, and turns each captured local broadcast into the name after PREFIX + "broadcast.", such
 * as "PLAYLIST_SAVED". The manager keeps its current playlist statically. expandIntent sets it
 * before each expand, and the tests clear or replace it to control what a load starts from. Only
 * the expand-and-reload test starts a StationServer, so the other tests check the paths where
 * fetching fails or no server is used.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    static final String PREFIX = Radio3381_PlaylistManager.ACTION_PREFIX;
    /**
     * One JSON file in the app's files directory; expanding saves to it and loading reads it.
     */
    static final String FILE = "Radio3381_playlist.json";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private StationServer server;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcasts, so the list keeps them in the order they were
        // sent.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Only one test starts a server, so the field may still be null here.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs one request through the manager and returns the broadcasts' last word after "broadcast.". */
    private List<String> run(Radio3381_PlaylistManager manager, Intent intent)
    {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Every captured action matches the filter, so it starts with the prefix. For example,
            // PREFIX + "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            names.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return names;
    }

    private static Radio3381_PlaylistManager manager()
    {
        return Robolectric.buildService(Radio3381_PlaylistManager.class).create().get();
    }

    static Intent expandIntent(Context context)
    {
        // Expanding works on the static current playlist, which is reset here and given the id
        // "Radio3381". That id is what a waiting play request and the error broadcast carry.
        Radio3381_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).build());
        Radio3381_PlaylistManager.getCurrentPlaylist().id = "Radio3381";
        // The four parallel resource arrays give the tracks' files, titles, descriptions and
        // types. SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        return new Intent(Radio3381_PlaylistManager.ACTION_EXPAND)
                .putExtra(Radio3381_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio3381_track_files)
                .putExtra(Radio3381_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio3381_track_titles)
                .putExtra(Radio3381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio3381_track_descriptions)
                .putExtra(Radio3381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio3381_track_types)
                .putExtra(Radio3381_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Radio3381_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and the test below shows that 0 loads a file
     * regardless of its age.
     */
    private static Intent loadIntent(long maxAge)
    {
        return new Intent(Radio3381_PlaylistManager.ACTION_LOAD).putExtra(Radio3381_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Radio3381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void expandsStationFetchingItsPlsThenSavesAndReloads() throws Exception
    {
        server = StationServer.start(StationServer.PORT);
        assertTrue(Playlist.isExpandable(app, R.array.Radio3381_track_types, R.array.Radio3381_track_files));

        // A play request waiting for the station starts on the expanded list: the stream the .pls names.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This service gets a play request for index 0 of playlist "Radio3381" before that
        // playlist exists. Once expansion finishes, it starts on the expanded track 0, the stream.
        final AudioService waiting = Robolectric.buildService(AudioService.class).create().get();
        waiting.onStartCommand(new Intent(waiting.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio3381"), 0, 1);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(), expandIntent(app)));
        final Playlist expanded = Radio3381_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost:18130/radio3381/", waiting.getCurrentItem().uri);
        assertEquals(3, expanded.size());
        // The .pls track became the stream its file names.
        assertEquals("http://localhost:18130/radio3381/", expanded.getItemUri(0));
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertTrue(expanded.getItem(2).isDownloadable());

        // Clearing the static playlist means the load must rebuild the list from the saved file.
        Radio3381_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager(), loadIntent(86400000L)));
        final Playlist loaded = Radio3381_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Radio3381_PlaylistManager.getStatus(app));
        assertEquals("Radio3381", loaded.id);
        assertEquals(expanded.size(), loaded.size());
        assertEquals(expanded.getItemUri(1), loaded.getItemUri(1));
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(2).type);

        // The service plays the reloaded station: the stream from the .pls goes through its states.
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(loaded);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // The state reads Preparing straight after the command; only after the looper idles does
        // it report streaming.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStreaming());
        assertEquals(expanded.getItemUri(0), service.getCurrentItem().uri);
    }

    @Test
    public void loadReportsNotFoundStaleAndCancelled() throws Exception
    {
        // Nothing has been saved in this test yet, so the load reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager(), loadIntent(86400000L)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Radio3381_PlaylistManager.EXTRA_STATUS));

        // A file saved two days ago is stale under a one-day limit, but loads with no limit.
        Radio3381_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio3381", "t").build());
        new Playlist.PlaylistLoader(Radio3381_PlaylistManager.getCurrentPlaylist()).save(app, FILE);
        final File file = new File(app.getFilesDir(), FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 2 × 86400000 = 172800000 ms. That exceeds the one-day
        // limit, so the load reports STALE, while loadIntent(0L) still loads the file.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager(), loadIntent(86400000L)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(Radio3381_PlaylistManager.EXTRA_STATUS));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager(), loadIntent(0L)));

        final Radio3381_PlaylistManager manager = manager();
        // Cancels through onStartCommand on the same instance before its load runs. That load then
        // ends in ERROR with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Radio3381_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertEquals(Arrays.asList("ERROR"), run(manager, loadIntent(0L)));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(Radio3381_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandErrorBroadcastsItsStatus()
    {
        // No station server: fetching the .pls fails.
        assertEquals(Arrays.asList("ERROR"), run(manager(), expandIntent(app)));
        // The error broadcast carries the status and also the id of the playlist that failed.
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(Radio3381_PlaylistManager.EXTRA_STATUS));
        assertEquals("Radio3381", broadcasts.get(0).getStringExtra(Radio3381_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A single stream track whose URL ends in .m3u, with no server to fetch it from, expands
        // to a null playlist.
        assertNull(new Playlist.PlaylistExpander("x", "y").expand(new String[]{"http://localhost:18130/radio1.m3u"},
                new String[]{"a"}, new String[]{"b"}, new String[]{"stream"}).build());
    }
}
