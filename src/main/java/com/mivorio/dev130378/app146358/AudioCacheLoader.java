/*
 * An IntentService that loads one cache file on its worker thread and publishes the map through
 * AudioCacheService.registerCache before it reports. The result is the suffix of the broadcast
 * action, so receivers filter on the exact action string.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers its map with AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR by local broadcast, passing MERGE_AND_DELETE
 * back so the service can merge the map into its own and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", false);
        // A missing file is reported as such, not as an error. registerCache is only reached when
        // parsing succeeded, so a corrupt file leaves any earlier registration untouched.
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast." + result);
        // With CATEGORY_DEFAULT on the intent, only receiver filters that also list that category
        // match it.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
