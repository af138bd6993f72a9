/*
 * Runs on the IntentService worker: it creates a media store row for the chosen sound type,
 * streams the audio into it and then points the system default for that type at the new row. Any
 * IOException or SecurityException is printed and turned into the ERROR broadcast; a row whose
 * copy failed is deleted again before the exception leaves setSound.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of AUDIO_FOLDER or a remote file) into the shared media store under
 * Ringtones, Notifications or Alarms, flagged for RINGTONE_TYPE, and makes it that type's default
 * sound. Answers RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to the ringtone, and any type other than notification or alarm
        // is also stored and set as a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            setSound(item, folder, type);
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev130378.app146358.SetRingtoneService." + result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dir = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dir = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dir = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The file name comes from the last part of the item's uri and the MIME type from that
        // name's extension; an unknown extension gives a null MIME type.
        String name = URLUtil.guessFileName(item.uri, null, null);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(flag, true);
        // From Android 10 the store places the file by RELATIVE_PATH; before it the absolute path
        // under the public directory goes into DATA, and that directory is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            File parent = Environment.getExternalStoragePublicDirectory(dir);
            parent.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(parent, name).getAbsolutePath());
        }
        // The row exists before any byte is written, which is why a failing copy below must remove
        // it again.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        try {
            // Assets are read from folder/uri inside the app's assets; other items are fetched
            // over HTTP with a 30 s connect and 60 s read timeout.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the data; a 0-byte read also ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Reached only after a complete copy, so the default never points at a partly written
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
