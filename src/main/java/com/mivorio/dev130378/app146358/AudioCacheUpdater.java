/*
 * An IntentService that records one finished download. It finds the map for the cache file,
 * loading and registering one if none is registered, then updates the entry and writes the file.
 * Path, downloaded flag and state are set in that order, so a status listener notified by the
 * later setters can already read the new path. AUTOPLAY and AUTOPLAY_INTENT pass through unchanged
 * so the receiver of the broadcast can start playback.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146358.CacheItem.CacheState;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map), saves the file in the foreground and answers
 * SAVED or ERROR by local broadcast with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification and notification id while it works.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev130378.app146358.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns without broadcasting, so a sender waiting for SAVED or
            // ERROR gets neither.
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file gives a fresh map. A corrupt file throws IOException and reports
                // ERROR without registering anything.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                // Registered before the update, so later lookups of the same filename get this
                // same instance.
                AudioCacheService.registerCache(filename, map);
            }
            map.setPath(key, path);
            // setDownloaded and setStatus notify only on change, so repeating the same update
            // notifies no one.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.KEY", key);
        i.putExtra("com.mivorio.dev130378.app146358.extra.PATH", path);
        i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false));
        // The PendingIntent is forwarded as it came, or null when the request had none.
        i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
