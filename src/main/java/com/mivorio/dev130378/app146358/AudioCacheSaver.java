/*
 * An IntentService that saves a registered cache map on its worker thread. onStartCommand moves
 * the service to the foreground before each request is queued, and foregroundNotification builds
 * the notification that AudioCacheUpdater reuses. The result is the suffix of the broadcast
 * action, and FILENAME is echoed.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, in the
 * foreground, and answers SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache helpers show while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Posts to channel id "audio_cache" with no timestamp. Both cache helpers use the same
        // notification id, so they share one notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, ahead of the superclass queuing the intent, so the service is
        // already in the foreground while onHandleIntent works.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A filename with no registered map is reported as ERROR, the same as a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
