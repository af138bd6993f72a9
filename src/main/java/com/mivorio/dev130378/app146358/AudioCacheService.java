/*
 * Keeps per-file maps of cached audio downloads, starting helper services to load, save, download
 * and update them, and following each outcome through local broadcasts that four inner receivers
 * handle. A static map lets any code in the process reach an AudioCacheMap by file name, while
 * cacheMap is the one bound to currentFile. Each started download moves the service to the
 * foreground, enters pendingDownloads and raises activeDownloads. Its finish, cancel or error
 * broadcast undoes both, and at zero the map is saved if changed and the notification dropped.
 * Every change is re-announced to the app as an AudioCache broadcast.
 */
package com.mivorio.dev130378.app146358;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev130378.app146358.AudioCacheMap.FileDeletionListener;
import com.mivorio.dev130378.app146358.CacheItem.CacheState;
import com.mivorio.dev130378.app146358.FileDeleteTask.ResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Shared by every instance and by static callers, keyed by cache file name. It stays null
     * until the first registerCache, which is why getCache checks it. A ConcurrentHashMap rejects
     * null keys and values, so registerCache filters out both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty keys are ignored. A non-null map replaces any entry under the key, and a null
     * map removes it, so registerCache("a.cache", null) unregisters "a.cache". The registry is
     * created lazily on the first call with a usable key.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration has happened, or when nothing
     * is registered under the name. setCurrentFile answers that null by creating an empty map and
     * requesting a load, while the loader receiver's merge path simply skips.
     */
    public static AudioCacheMap getCache(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when a status change, load or merge is newer
     * than the last confirmed save. saveCache then still skips an empty currentFile and a save of
     * the same name that is already outstanding.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long ts = System.currentTimeMillis();
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Handles the outcome of a save started by saveCache. Each action is ignored unless its file
     * name equals savingFile, so results for an older save that a save of another name superseded
     * are dropped. Every handled outcome clears savingFile and then starts any load waiting in
     * nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Only a confirmed save advances lastSaveTime, so after a cancel or error
                        // hasChanges stays true and the next saveIfChanged tries again.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFile = "";
                        // Runs the load queued behind the save. The explicit reset covers the case
                        // where loadFile skipped the request because that file was already
                        // loading, since loadFile clears nextFile only when it actually starts a
                        // load.
                        if ((nextFile != null) && (nextFile.length() > 0)) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if ((nextFile != null) && (nextFile.length() > 0)) {
                            loadFile(nextFile);
                            nextFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts. A broadcast is acted on only when its URI belongs here:
     * either the cache file name it carries is the current one, or the current map already tracks
     * the URI. Every action except progress also maintains pendingDownloads, and the ending ones
     * lower activeDownloads, so the last tracked download to end saves the map and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.AUDIO_CACHE_FILENAME");
            // download() stamps the currentFile of that moment into each request, so this is false
            // for a download started before selectFile switched to another file.
            boolean isCurrentItem = ((filename != null) && filename.equals(currentFile));
            if ("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // addPendingDownload is a set add, so a URI already queued by download() is
                    // not listed twice; activeDownloads is left unchanged here.
                    if (isCurrentItem || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", fromUri);
                        i.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            // A finished download is recorded in the current map, autoplay is fired, tracking is
            // released and the app is told. When the broadcast's cache file is not current, the
            // updater is started as well.
            if ("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean qd = (isCurrentItem || cacheMap.contains(fromUri));
                    if (qd) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // If autoplay, call pending intent
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                        // The PendingIntent is read from the same extra that download() filled. If
                        // it has been cancelled meanwhile, the exception is swallowed and the
                        // download still counts as finished.
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException cEx) {
                                    // Play Intent Canceled
                                }
                            }
                        }
                        // Must be read before the removal below, because isQueued looks at
                        // pendingDownloads.
                        boolean wasQueued = isCurrentItem || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An emptied set is dropped to null; isQueued treats null as nothing
                            // queued and addPendingDownload recreates it.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started by download() give activeDownloads 2. The
                        // first DOWNLOADED brings it to 1 and the notification stays. The second
                        // brings it to 0, so the map is saved if it changed and
                        // stopForeground(true) removes the notification. The clamp keeps the count
                        // from going below zero.
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map tracked the URI, handing the file that
                    // was current when the download started to the updater's SET_DOWNLOADED
                    // action. When the current map does not know the URI, pendingDownloads still
                    // holds it. AudioCacheUpdaterReceiver then settles the count if the updater
                    // sends its SAVED, CANCELLED or ERROR broadcast.
                    if (!isCurrentItem) {
                        // Start updater service to set the downloaded flag on the item in the cache file that isn't current.
                        final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            Intent nextIntent = new Intent("com.mivorio.dev130378.app146358.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                // Every extra of the downloader's broadcast is copied, including
                                // the autoplay flag and PendingIntent, before the updater's own
                                // file name, key and path extras are set on top.
                                nextIntent.putExtras(bundle);
                            }
                            nextIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUDIO_CACHE_FILENAME", filename);
                            nextIntent.putExtra("com.mivorio.dev130378.app146358.extra.KEY", fromUri);
                            nextIntent.putExtra("com.mivorio.dev130378.app146358.extra.PATH", toPath);
                            // Android 8 and later require a service started this way to call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, nextIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean qd = (isCurrentItem || cacheMap.contains(fromUri));
                    if (qd) {
                        final long progress = intent.getLongExtra("com.mivorio.dev130378.app146358.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev130378.app146358.extra.TOTAL_BYTES", 0);
                        String title = "";
                        final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.TO_PATH");
                        // The notification shows the last path segment. "/data/cache/track12.mp3"
                        // gives "track12.mp3". A path without '/', such as dir\a.mp3, falls back
                        // to the last backslash and gives "a.mp3". A null path leaves the text
                        // empty.
                        if (toPath != null) {
                            title = toPath;
                            int p = title.lastIndexOf('/');
                            if (p < 0) {
                                p = title.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                title = title.substring(p + 1);
                            }
                        }
                        // The shared builder is reused, so the title and flags set in
                        // getNotificationBuilder carry over. Notifying with the id passed to
                        // startForeground in download() replaces the foreground notification
                        // instead of adding a second one.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean qd = (isCurrentItem || cacheMap.contains(fromUri));
                    if (qd) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        if (isCurrentItem || isQueued(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean qd = (isCurrentItem || cacheMap.contains(fromUri));
                    if (qd) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        // A message from the downloader is forwarded in the FILE extra, whereas
                        // broadcastErrorMessage puts the message in ERROR_MESSAGE and the key in
                        // FILE, so listeners see two different error shapes. Without a message,
                        // the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev130378.app146358.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // As with cancellation, the error ends tracking of the URI, so the counter
                        // and foreground state stay in step with the pending set.
                        if (isCurrentItem || isQueued(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose flag was handed to the updater for a file that was not current.
     * Results are keyed by the KEY extra and checked only against pendingDownloads, because the
     * current map may not know the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                    // Reads the autoplay extras under the same keys that FileDownloaderReceiver
                    // copied into the updater request.
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cEx) {
                                // Play Intent Canceled
                            }
                        }
                    }
                    // If the URI is still queued, FileDownloaderReceiver skipped it because the
                    // broadcast's file was not current and the current map did not track the URI,
                    // so the count is settled here. Otherwise that receiver already released it,
                    // and only the downloaded broadcast is sent again.
                    if (isQueued(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isQueued(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isQueued(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, selected by the MERGE_AND_DELETE extra. One
     * is a plain load of the current file requested by loadFile. The other is a merge requested by
     * mergeCache, which folds another cache file into the current map and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean res = false;
                        // A merge of the current file into itself is skipped, as is one whose map
                        // getCache cannot find. In both cases res stays false and no LOADED
                        // broadcast goes out.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deletionListener = mapDeletionListener;
                                    newMap.statusListener = statusCallback;
                                    // Entries of the in-memory map are merged into the loaded one,
                                    // which then becomes current and is registered under
                                    // currentFile. Until the removal below, the same object sits
                                    // under both names in cacheMaps.
                                    if ((newMap != cacheMap) && (cacheMap != null)) {
                                        newMap.merge(cacheMap);
                                    }
                                    cacheMap = newMap;
                                    registerCache(currentFile, cacheMap);
                                }
                                res = true;
                                // Destroy cached file
                                {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. Deletion runs on a FileDeleteTask, and the
                                    // merge counts as done whether or not the deletion succeeds.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new ResultListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // The result of deleting the merged file is ignored.
                                            }
                                        });
                                        task.execute(path);
                                    }
                                }

                                // The notfound_ flag makes later mergeCache calls skip this name,
                                // so a merged and deleted file is not loaded again; no method here
                                // resets it.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        // Only the merged file's entry goes; the same map stays
                                        // registered under currentFile.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        if (res) {
                            // Bumping lastChangeTime makes hasChanges true, so the next
                            // saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is accepted only for the current file; a LOADED for any
                        // other name is ignored and loadingFile is left as it was. With merge
                        // true, setCurrentFile folds the previous in-memory map into the map
                        // registered under that name when they are different objects.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores notfound_<name> = true in the preferences file that mergeCache reads. Mode 0 is
     * Context.MODE_PRIVATE, and apply() writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context c, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key =   "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name just before AudioCacheSaver is started with only
     * that name in its intent. savingFile is set first, so a repeat call for the same name is
     * skipped until AudioCacheSaverReceiver clears it. A call for a different name replaces
     * savingFile: saving "a" then "b" makes the SAVED broadcast for "a" ignored, so lastSaveTime
     * moves only when "b" is confirmed.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (((filename != null) && filename.length() > 0) &&
                ((map != null))) {
            if (!filename.equals(savingFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
        }
    }

    /**
     * When nothing is registered under the name, a fresh empty map becomes current, is registered
     * and gets a load request, whatever merge says, so the previous map's entries are not carried
     * over. A registered map is reused, given this service's listeners and, with merge, filled
     * from the previous map. currentFile is updated last, after the map is in place.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCache(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapDeletionListener);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newMap.deletionListener = mapDeletionListener;
            newMap.statusListener = statusCallback;
            if ((merge) && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Both timestamps start at 0, so nothing counts as changed until a status change, load or
     * merge sets lastChangeTime; only a confirmed save moves lastSaveTime.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused by download() and the progress handler, so values set by one call
     * remain for the next. The progress bar from an earlier download is still on the builder when
     * a new download calls startForeground; only the content text is reset. The channel id matches
     * the channel created in onCreate, which Android 8 and later require.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, even under a name other than currentFile, as happens when
     * SAVE_CACHE carries an explicit FILENAME.
     */
    private void saveFile(String file) {
        saveCache(file, cacheMap);
    }

    /**
     * Recreates the set that the handlers drop to null when it empties; adding a key twice has no
     * effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * An empty currentFile means no file has been selected yet; selectFile then adopts the
     * in-memory map for the first file with a merge.
     */
    private String currentFile = "";
    /**
     * loadingFile and savingFile hold the name of the outstanding load or save and are empty
     * otherwise. They are null until onCreate sets them, and equals with a null argument simply
     * returns false.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * A file to load once the running save ends; the save receiver starts it, and loadFile clears
     * it when it starts that load.
     */
    private String nextFile = "";

    /**
     * Counts downloads started by download() that have not yet finished, been cancelled or failed.
     * Every decrement is clamped at zero, and reaching zero saves the map and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Given to every map that becomes current; turns the map's deletion results into DELETED
     * broadcasts or ERROR broadcasts with a readable message.
     */
    private FileDeletionListener mapDeletionListener = new FileDeletionListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced by setCurrentFile and the merge path, and set to null in onDestroy, which is why
     * every public accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeletionListener);

    /**
     * Installed as statusListener on each map that becomes current. Stamping lastChangeTime here
     * is what makes hasChanges true, so every status change leads to a save at the next
     * saveIfChanged. The change is also broadcast and passed on to externalListener when one is
     * set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast method and receiver registration uses it, so none of them
     * may run earlier. LocalBroadcastManager delivers only within this process.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;

    private StatusListener externalListener;

    /**
     * URIs whose download this service is following; null instead of empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock milliseconds compared by hasChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    public AudioCacheService() {
        super();
    }

    /**
     * The status travels as its enum name, and the key goes in the FILE extra.
     */
    void broadcastStatus(String key, CacheState status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILE", key);
        broadcaster.sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Generic error without details: FILE is empty and ERROR_MESSAGE is absent.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }

    /**
     * Carries the readable message in ERROR_MESSAGE and the affected key in FILE.
     */
    final void broadcastErrorMessage(String items, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILE", items);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sent by download() instead of DOWNLOADED when the file is already on disk, with the same
     * extras.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app146358.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * A load of the file already in loadingFile is skipped. Another name replaces loadingFile, so
     * cancel and error results for the earlier name are then ignored. Unlike saves, the loader is
     * started with plain startService.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
                loadingFile = filename;
                startService(i);
                if (filename.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * This setter and the two below are no-ops after onDestroy nulls cacheMap.
     */
    public final void updateProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void updateStatus(final String key, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(final String key, final boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Returns true when the key is already queued, its file is already on disk, or a download
     * request was sent. It returns false for an empty key, no network or no map. The service
     * enters the foreground first and leaves it again at the end if nothing ended up in flight.
     */
    public final boolean download(final String key, final boolean overwrite,
                            final boolean autoPlay, final PendingIntent playIntent) {
        boolean res = false;
        // A repeated request neither sends a second download nor raises the counter.
        if (isQueued(key)) {
            res = true;
        } else {
            // Start service in foreground mode
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Moved to the foreground before the checks below and counted only once a download
            // starts. The notification id is the one that progress updates reuse.
            startForeground(R.id.audio_download_notification, notification);

            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // If already cached, don't download again unless overwrite is true.
                boolean requestNewFile = overwrite || !cacheMap.isCached(key);
                // A cached entry is trusted only if its file still exists. If the map says cached
                // but the file is gone, requestNewFile returns to true and the file is downloaded
                // again. If it exists, READY is reasserted and ALREADY_IN_CACHE is sent instead.
                if (!requestNewFile) {
                    requestNewFile = true;
                    final String toPath = cacheMap.getPath(key);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        res = true;
                        // Make sure the status cache says it's ready
                        cacheMap.setStatus(key, CacheState.READY);
                        requestNewFile = false;
                        broadcastAlreadyInCache(key, toPath);
                    }
                }
                if (requestNewFile) {
                    // When NetworkState reports no network, nothing is queued and res stays false.
                    if (NetworkState.isAvailable()) {
                        cacheMap.setStatus(key, CacheState.QUEUED);
                        // The directory is created on demand; mkdirs returns false when it already
                        // exists, which is harmless here.
                        File parent = new File(cacheMap.getDirectory());
                        parent.mkdirs();
                        // The new path is stored in the map and then read back for the request, so
                        // the map and the downloader get the same destination.
                        final String toPath = cacheMap.createPath(key);
                        cacheMap.setPath(key, toPath);
                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", key);
                        i.putExtra("com.mivorio.dev130378.app146358.extra.TO_PATH", cacheMap.getPath(key));
                        i.putExtra("com.mivorio.dev130378.app146358.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", autoPlay);
                        // The file that is current now travels with the request. The downloader
                        // receiver compares the name it gets back with currentFile to tell whether
                        // the result belongs to the file shown now.
                        i.putExtra("com.mivorio.dev130378.app146358.extra.AUDIO_CACHE_FILENAME", currentFile);
                        i.putExtra("com.mivorio.dev130378.app146358.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playIntent);
                        }
                        // The request always carries OVERWRITE false; the overwrite argument only
                        // decides whether the cache check above is bypassed.
                        i.putExtra("com.mivorio.dev130378.app146358.extra.OVERWRITE", false);
                        ArrayList<String> usm = new ArrayList<String>();
                        usm.add("text/html");
                        i.putStringArrayListExtra("com.mivorio.dev130378.app146358.extra.UNACCEPTABLE_MIME_TYPES", usm);
                        startService(i);
                        res = true;
                        // Counted only once the request has gone out, matching the decrements in
                        // the receivers.
                        addPendingDownload(key);
                        activeDownloads++;
                    }
                }
            }
            // Example: with no network and nothing else downloading, the count is 0 and the key is
            // not queued, so the notification shown above is removed. If another download is
            // running, the count is above 0 and the service stays in the foreground.
            if (!isQueued(key) && (activeDownloads <= 0)) {
                stopForeground(true);
            }
        }
        return res;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean startDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a cancel request. The map and counters change later,
     * when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheState status = cacheMap.getStatus(key);
                if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
                    Intent i = new Intent("com.mivorio.dev130378.app146358.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", key);
                    i.putExtra("com.mivorio.dev130378.app146358.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.mivorio.dev130378.app146358.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, or the key is empty or not cached, and true otherwise.
     * An empty stored path changes nothing. A missing file resets the entry to not downloaded and
     * READY at once. An existing file is deleted in the background, with the result reported by
     * broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null) {
            return false;
        } else if ((key == null) || (key.length() <= 0)) {
            return false;
        } else if (!cacheMap.isCached(key)) {
            return false;
        } else if (cacheMap != null) {
            final String path = cacheMap.getPath(key);
            if ((path == null) || (path.length() <= 0)) {
                return true;
            }
            // If file doesn't exist, mark as ready
            final File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new ResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheState.READY);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty name does nothing, nor does the current name. With no file selected yet, the
     * in-memory map is merged into the new file's map, so entries gathered before selection
     * survive. Otherwise the outgoing map is registered and saved under its own name, and the
     * switch does not merge.
     */
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // If the current file is the same as the requested file, do nothing.
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCache(currentFile, cacheMap);
                // Must come before setCurrentFile, since saveFile writes whatever cacheMap holds
                // at the time of the call.
                saveFile(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * After onDestroy, the accessors answer as for an unknown key: an empty item, false or an
     * empty path.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getLocalPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * A null URI or no pending set gives false.
     */
    final boolean isQueued(final String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Asks the loader to merge another cache file into the current map and delete it. Names
     * flagged notfound_ by markNotFound are skipped, and so is the current file. Example: if the
     * loader answers FILE_NOT_FOUND for "old.cache", the flag is stored and every later
     * mergeCache("old.cache") returns without starting the loader.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean load = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
                if (prefs != null) {
                    final String key = "notfound_" + filename;
                    load = !prefs.getBoolean(key, false);
                }
            }
            if (load) {
                if (!filename.equals(currentFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev130378.app146358.extra.FILENAME", filename);
                    i.putExtra("com.mivorio.dev130378.app146358.extra.MERGE_AND_DELETE", true);
                    AudioCacheService.this.startService(i);
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before the receivers below are registered and before any
        // broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later. Low importance keeps download
        // progress from making sound, and the channel also hides it from the lock screen and turns
        // off badges, lights and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int lvs = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), lvs);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Hide the notification dot for this item.
            channel.setShowBadge(false);
            // Disable lights
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY instance is replaced with a fresh one. The status
        // callback is attached either way, so changes reach hasChanges and the broadcasts.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeletionListener);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev130378.app146358.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saveFilter);
                // The outstanding save name starts empty once its receiver listens; the load name
                // below is handled the same way.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev130378.app146358.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Dispatches by action; START and SET_ITEM have no work here. START_NOT_STICKY means Android
     * does not recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
            // Without a FILENAME, the current file is used; if both are empty, saveCache ignores
            // the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            boolean changed = true;
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last confirmed
            // save.
            if (intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.ONLY_IF_CHANGED", false)) {
                changed = hasChanges();
            }
            if (changed) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty result.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD")) {
            // Download and delete requests carry the same values that the public download and
            // deleteCachedFile methods take.
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.mivorio.dev130378.app146358.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so that save is started but its SAVED
     * broadcast is no longer handled and lastSaveTime does not move. The map's listeners are then
     * detached, because the map can stay reachable through the static cacheMaps after this service
     * is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
