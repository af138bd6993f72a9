/*
 * Drives the stream-status and tag-reading tasks against a local StationServer and records what
 * they report to this test, which is their listener. Each test gets a fresh server on a free port.
 * run() clears the recorded results, waits for the task's background work, then idles the
 * Robolectric main looper so the listener calls queued there have run before the assertions.
 * Status parsing and three error codes are checked over HTTP. ID3 tags are checked in an MP3
 * served over HTTP and in ID3v2.2, v2.4 and v1 files read through an AssetFileDescriptor.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest implements StreamInfoTask.FetchListener, TrackInfoListener
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StationServer server;
    /**
     * The callbacks write these fields. run() resets streamInfo, errorCode and trackInfoCalled,
     * but not errorUrl or trackInfo, so trackInfo keeps its old value unless onTrackInfo
     * overwrites it.
     */
    private StreamInfo streamInfo;
    private String errorUrl;
    private int errorCode;
    private TrackInfo trackInfo;
    /**
     * Tells a callback that delivered null apart from no callback at all, which trackInfo alone
     * can't show.
     */
    private boolean trackInfoCalled;

    @Override
    public void onStreamInfo(StreamInfo info)
    {
        streamInfo = info;
    }

    @Override
    public void onError(String url, int code)
    {
        errorUrl = url;
        errorCode = code;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        trackInfo = info;
        trackInfoCalled = true;
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, so URLs are built through url() from getPort()
        // rather than from StationServer.PORT.
        server = StationServer.start(0);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private String url(String path)
    {
        return "http://localhost:" + server.getPort() + path;
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception
    {
        streamInfo = null;
        errorCode = 0;
        trackInfoCalled = false;
        // The bounded get fails the test after ten seconds if the task never finishes, instead of
        // hanging it.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // Work queued on the main looper, such as the listener calls, runs only when the looper is
        // idled here; without this the fields would still hold what run() reset.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception
    {
        // The status line's sixth comma comes before the song, so the comma inside this title
        // checks that everything after it is kept.
        server.setSong("K", "Artist, Song");
        run(new StreamInfoTask(this), url("/K/"));
        // StationServer's line is listeners, online flag, peak, capacity, unique clients, bitrate,
        // song; no stream connection is open, so listeners is 0 and the flag is 1.
        assertEquals(1, streamInfo.status);
        assertEquals(0, streamInfo.currentListeners);
        assertEquals(StationServer.MAX_LISTENERS, streamInfo.maxListeners);
        assertEquals(StationServer.BITRATE, streamInfo.bitrate);
        assertEquals("Artist, Song", streamInfo.getSongTitle());
    }

    @Test
    public void streamFailuresGiveUrlAndCode() throws Exception
    {
        // no status page on the server: -3
        run(new StreamInfoTask(this), url("/K/x/"));
        // /K/x/ and any path below it have more than two segments, which StationServer answers
        // with 404.
        assertEquals(-3, errorCode);
        assertEquals(url("/K/x/"), errorUrl);
        // a page without a status line: -1
        final HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            final byte[] page = "<html><body>It works</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            run(new StreamInfoTask(this), "http://localhost:" + web.getAddress().getPort() + "/");
            assertEquals(-1, errorCode);
        } finally {
            web.stop(0);
        }
        // server unreachable: -2
        server.stop();
        run(new StreamInfoTask(this), url("/K/"));
        assertEquals(-2, errorCode);
        // run() set streamInfo to null, and a failed fetch is expected to leave it so.
        assertNull(streamInfo);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception
    {
        // StationServer builds these tags from the request: the title from the file name, the
        // artist from the key, the album as key + " album", and the year 2019.
        run(new RemoteInfoTask(this), url("/K/Song.mp3"));
        assertEquals("Song", trackInfo.title);
        assertEquals("K", trackInfo.artist);
        assertEquals("K album", trackInfo.album);
        assertEquals("2019", trackInfo.year);
        // /K/missing has no .mp3 suffix and a non-empty second segment, so it gets a 404; the task
        // is expected to call back with null rather than stay silent.
        run(new RemoteInfoTask(this), url("/K/missing"));
        assertTrue(trackInfoCalled);
        // trackInfo still held the first run's result, so this null shows the callback overwrote
        // it.
        assertNull(trackInfo);
    }

    private static byte[] frame(String id, int version, int encoding, String text) throws Exception
    {
        // The encoding byte picks the charset: 0 ISO-8859-1, 1 UTF-16 (Java writes a byte-order
        // mark first), 2 UTF-16BE, 3 UTF-8. No terminator follows the text, and the frame size
        // counts the encoding byte plus the text.
        final byte[] body = text.getBytes(new String[]{"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}[encoding]);
        final int size = body.length + 1;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        if (version == 2) {
            // ID3v2.2 frames have a three-letter id and a three-byte big-endian size, with no
            // flags.
            out.write(new byte[]{0, (byte) (size >> 8), (byte) size});
        } else {
            // A four-byte synchsafe size with only its two low bytes set, then two flag bytes;
            // this is correct only below 16384. For example, 301 is written as 2, 45, because 2 ×
            // 128 + 45 = 301.
            out.write(new byte[]{0, 0, (byte) (size >> 7), (byte) (size & 0x7F), 0, 0});
        }
        out.write(encoding);
        out.write(body);
        return out.toByteArray();
    }

    private static byte[] tag(int version, byte[]... frames) throws Exception
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame);
        }
        final int size = body.size();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Major version, revision 0, no flags, then the synchsafe size of all frames, again
        // correct only below 16384 bytes.
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)});
        body.writeTo(out);
        // These zeros lie outside the declared tag size and make the file's last 128 bytes zero,
        // so they never begin with TAG.
        out.write(new byte[300]);
        return out.toByteArray();
    }

    private TrackInfo readAsset(byte[] bytes) throws Exception
    {
        final File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        run(new AssetInfoTask(this), new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
        // run() does not reset trackInfo, so a task that never calls back makes this return the
        // previous read's result.
        return trackInfo;
    }

    @Test
    public void assetTagsAreReadInEachId3Version() throws Exception
    {
        // 2.2: three-letter ids and sizes, UTF-16 text
        TrackInfo info = readAsset(tag(2, frame("TT2", 2, 1, "Title 22"), frame("TP1", 2, 1, "Artist 22")));
        assertEquals("Title 22", info.title);
        assertEquals("Artist 22", info.artist);
        // 2.4: synchsafe frame sizes (a title longer than 127 bytes), UTF-8, recording time, comment
        final String longTitle = new String(new char[150]).replace('\0', 'é');
        info = readAsset(tag(4, frame("TIT2", 4, 3, longTitle), frame("TDRC", 4, 3, "2001-02-03"),
                frame("COMM", 4, 0, "engshort\0A comment")));
        assertEquals(longTitle, info.title);
        // TDRC holds a full date, and only its first four characters are expected as the year.
        assertEquals("2001", info.year);
        // After the encoding byte, the COMM text is the language eng, the short description short,
        // a NUL, and then the comment that description should hold.
        assertEquals("A comment", info.description);
        // ID3v1 in the last 128 bytes
        final byte[] v1 = new byte[500];
        final byte[] fields = "TAGTitle 1".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(fields, 0, v1, 372, fields.length);
        // The year sits after TAG and the 30-byte title, artist and album fields: 3 + 30 + 30 + 30
        // = 93.
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 372 + 93, 4);
        info = readAsset(v1);
        assertEquals("Title 1", info.title);
        assertEquals("1999", info.year);
        // The artist field is all zeros and is expected to come back as null.
        assertNull(info.artist);
    }
}
