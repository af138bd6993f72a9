/*
 * Runs SetRingtoneService once against an in-memory media store and a StationServer on a free
 * port, then checks the outcome. MediaStoreProvider is registered under the authority "media". Its
 * insert hands back ids that are 1-based list positions, and its openFile maps each id to
 * cacheDir/"media"+id. The file the service writes through the provider is therefore the one the
 * test reads back. The assertions cover the default ringtone Uri, the inserted row's columns and
 * the written bytes.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for the service's intent extra keys; each key is this prefix followed by the name, as
     * in "AUDIO_ITEM".
     */
    private static final String X = "com.mivorio.dev130378.app146358.SetRingtoneService.";

    /** Plays the system's media store: rows kept in memory, their files in the app's cache folder. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insert order. The field is package-private so the test can inspect what
         * the service inserted.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns …/1 and the second
            // …/2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Subtracting 1 maps the 1-based id back to its list index. An id that was never
            // inserted throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Id 1 maps to cacheDir/media1, the file the final assertion reads. parseMode turns
            // the caller's mode string into ParcelFileDescriptor flags.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void setsAudioFileAsDefaultRingtone() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Port 0 lets the server take any free port, and getPort supplies it for the item's URL.
        StationServer server = StationServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The URL's folder segment "K" matches the AUDIO_FOLDER extra set below.
            AudioItem item = new AudioItem("ring", "", "http://localhost:" + server.getPort() + "/K/ring.mp3", AudioItem.TrackType.FILE);
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(X + "AUDIO_ITEM", item)
                    .putExtra(X + "AUDIO_FOLDER", "K")
                    .putExtra(X + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // create() runs before handleIntent so the service's onCreate happens first, as it
            // would under the system.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        } finally {
            // Stopping in finally frees the port even if the service throws.
            server.stop();
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Id 1 means the default ringtone points at the first and only inserted row.
        assertEquals(1, ContentUris.parseId(uri));
        ContentValues row = media.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The file written through openFile must equal, byte for byte, StationServer.taggedMp3 for
        // these arguments.
        assertArrayEquals(StationServer.taggedMp3("ring", "K", "K album", "2019"),
                Files.readAllBytes(new File(app.getCacheDir(), "media1").toPath()));
    }
}
