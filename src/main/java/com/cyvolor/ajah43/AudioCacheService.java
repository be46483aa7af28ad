/*
 * Keeps an in-memory map of cached audio items for one current cache file, starts and tracks
 * downloads through FileDownloader, and loads and saves that map through the AudioCacheLoader and
 * AudioCacheSaver services. Maps pass between these services by filename through the static
 * cacheMaps registry: the service registers a map there before starting a save, and the LOADED
 * handler reads the map registered under the loaded name. Results come back as local broadcasts to
 * four inner receivers, which are registered in onCreate and unregistered in onDestroy. These
 * receivers update item status, the pendingDownloads set and the activeDownloads counter. When the
 * counter drains to zero, the cache is saved if changed and the foreground notification is
 * dropped. Outward events are re-sent as AudioCache broadcasts.
 */
package com.cyvolor.ajah43;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyvolor.ajah43.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Can be driven by start intents through onStartCommand or bound through onBind, which hands out a
 * ServiceBinder around this instance. Either way, every item query and update acts on currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is currentMap. It is empty until switchToFile or
     * setCurrentFile sets it. Downloads are tagged with it, so FileDownloaderReceiver can tell
     * whether a result belongs to the current cache or to one that was switched away from.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the in-flight save reports SAVED, CANCELLED
     * or ERROR, and is then cleared. loadFile also clears it when it starts a load of the same
     * name.
     */
    private String pendingFilename = "";
    /**
     * File a save is in flight for. startSaver refuses a second save of the same name while it is
     * set. AudioCacheSaverReceiver ignores saver broadcasts for any other name and resets it to ""
     * once the save ends. It is null until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * File a plain (non-merge) load is in flight for. It dedupes loadFile calls and filters loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. It is reset to "" when the load ends.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs queued by startDownload or reported as downloading. It is created lazily and set back
     * to null when it empties, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by startDownload that have not yet finished. Each finishing
     * handler decrements it and clamps it at zero. On reaching zero, the handler saves the cache
     * if it has changed and leaves the foreground state.
     */
    private int activeDownloads;
    private StatusListener listener;

    /**
     * Assigned in onCreate; every broadcast method sends through it, so they rely on onCreate
     * having run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock time of the last item status change or completed load/merge, compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the most recent save that was confirmed by a SAVED broadcast; copied from
     * savingTime.
     */
    private long lastSaveTime;
    /**
     * Start time of the save currently in flight, recorded by startSaver.
     */
    private long savingTime;

    /**
     * Process-wide registry from cache filename to map, created on first put and shared with the
     * loader and saver services. A ConcurrentHashMap lets those services read and write it
     * alongside this one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry for that name, and an empty or null filename is ignored.
     * Example: putCacheMap("a", m) then putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }
    /**
     * Returns null for an empty name or before any map has ever been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Saves under currentFilename only when a status change or load happened after the start of
     * the last confirmed save; called when downloads drain and from onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the filename in this service's private
     * preferences; loadAndMerge reads the same key and skips any file so flagged.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called by a map when it removes an item's file: success becomes a DELETED broadcast, failure
     * an ERROR broadcast carrying the path in its message.
     */
    private AudioCacheMap.RemovalListener mapRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map every query and update works on. It is replaced on file switches, loads and merges,
     * and set to null in onDestroy, which is why most methods test it for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapRemovalListener);

    /**
     * The saver receives only the filename, so the map is first registered under that name for it
     * to find. Ignores empty names, null maps and a second save of a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0
                || cacheMap == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts, so any change after this instant stays unsaved once the
        // save is confirmed.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, an empty map (or, when merging, the current one) is registered and
     * an asynchronous load is started; the LOADED broadcast calls this again. With a registered
     * map, that map becomes current and the listeners are moved onto it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap shared = getCacheMap(filename);
        if (shared == null) {
            // When merging, the existing currentMap is kept and simply registered under the new
            // name, so its items carry over; otherwise an empty map takes its place.
            if (!merge || currentMap == null)
                currentMap = new AudioCacheMap(mapRemovalListener);
            currentMap.statusListener = statusListener;
            putCacheMap(filename, currentMap);
            // The LOADED broadcast for this name calls setCurrentFile again, and that call takes
            // the other branch because a map is now registered.
            loadFile(filename);
        }
        else {
            shared.removalListener = mapRemovalListener;
            shared.statusListener = statusListener;
            // Merging is skipped when the registered map already is currentMap, so a map is never
            // merged with itself.
            if (merge && currentMap != null && shared != currentMap)
                shared.merge(currentMap);
            currentMap = shared;
        }
        currentFilename = filename;
    }

    /**
     * Attached to every map that becomes current. It turns each item status change into a
     * STATUS_CHANGE broadcast and forwards it to the external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheState status) {
            // Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until
            // a save started after it is confirmed.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Both times are wall-clock milliseconds. Example: a change at 2000 and a confirmed save
     * started at 1500 give true; a change at 1000 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so foreground starts and progress updates all edit the same
     * notification. The "audio_cache" channel id matches the channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * The backing set is created on first use because the receivers null it out whenever it
     * empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures not tied to a single
     * item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.audioapp.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A load of the name already loading is dropped. loadingFilename is set before the loader
     * starts and is cleared by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * These three setters forward to the current map and do nothing after onDestroy, when
     * currentMap is null.
     */
    public final void setProgress(String uri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(uri, progress);
    }

    public final void setStatus(String uri, CacheState status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloaded(uri, downloaded);
    }

    /**
     * Always saves currentMap, even when filename is not currentFilename, for example a SAVE_CACHE
     * intent naming another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastStatusChange(String uri, CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.STATUS", status.name());
        broadcast.putExtra("com.example.audioapp.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * filename must be non-null, since its length is read first. Example: with current file "a",
     * switching to "b" re-registers the current map under "a" and starts saving it without
     * checking for changes. It then makes "b" current from the registry, or from a fresh map plus
     * a load.
     */
    public final void switchToFile(String filename) {
        if (filename.length() <= 0)
            return;
        if (currentMap != null) {
            if (filename.equals(currentFilename))
                return;
            // With no current name yet, the unnamed map is adopted by the new file through a merge
            // rather than being saved under an empty name.
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            putCacheMap(currentFilename, currentMap);
            saveCache(currentFilename);
        }
        // Also reached when currentMap is null, in which case nothing is saved.
        setCurrentFile(filename, false);
    }

    /**
     * filename must be non-null. The loader runs in MERGE_AND_DELETE mode, and
     * AudioCacheLoaderReceiver folds the result into the current map and deletes the file.
     * loadingFilename is not involved, so repeated calls are not deduped here.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (sharedPref != null)
                    missing = sharedPref.getBoolean("notfound_" + filename, false);
            }
            // Files flagged by markNotFound and the current file itself are never merged in.
            if (!missing && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * True only while the URI is in pendingDownloads; null inputs give false.
     */
    final boolean isQueued(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Same as startDownload without overwrite, autoplay or callback.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URI is already queued, already cached with its file present, or a
     * download was started. Returns false with no current map, an empty URI, or caching disabled.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(uri))
            return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (currentMap != null && uri != null && uri.length() > 0) {
            // overwrite only decides whether this already-cached shortcut is tried. Example: a
            // downloaded item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE without any download.
            if (!overwrite
                    && currentMap.isDownloaded(uri)) {
                String path = currentMap.getPath(uri);
                // If the recorded file has gone missing, the item is downloaded again.
                if (new File(path).exists()) {
                    currentMap.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (AutoCacheSettings.isCacheEnabled()) {
                // The counter goes up only for a download that starts. Each call to
                // startForeground with the same id reuses one notification.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(uri, CacheState.QUEUED);
                new File(currentMap.getDirectory()).mkdirs();
                // The item's filename must be assigned before getPath is read for the TO_PATH
                // extra two lines down.
                currentMap.setFilename(uri, currentMap.createFilename(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", currentMap.getPath(uri));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it was started for; results are matched against
                // currentFilename when they arrive.
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Queued after the downloader is started; isQueued then makes repeat calls for
                // this URI return true at once.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached when there is no current map, the URI is empty, or caching is disabled.
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
     * broadcast, which FileDownloaderReceiver turns into the CANCELLED status and a decrement of
     * activeDownloads.
     */
    public final void cancelDownload(String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0)
            return;
        CacheState status = currentMap.getStatus(uri);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent cancellationIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancellationIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
            cancellationIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
            cancellationIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancellationIntent);
        }
    }

    /**
     * Returns true for any item marked downloaded, even when its path is empty and nothing is
     * done. Returns false when the item is not downloaded, the URI is empty, there is no map, or
     * caching is disabled.
     */
    public final boolean deleteFile(final String uri) {
        if (currentMap == null
                || uri == null || uri.length() <= 0)
            return false;
        if (!AutoCacheSettings.isCacheEnabled())
            return false;
        if (currentMap.isDownloaded(uri)) {
            final String path = currentMap.getPath(uri);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background and the item is updated in the
                // callback; for a file already gone, the item is updated at once.
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean fileDeleted) {
                            if (fileDeleted) {
                                // currentMap is read when the deletion finishes, not when it was
                                // requested. After onDestroy it is null.
                                if (currentMap != null) {
                                    currentMap.setDownloaded(uri, false);
                                    currentMap.setStatus(uri, CacheState.READY);
                                }
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                else {
                    // No DELETED broadcast is sent here, since there was no file to remove.
                    currentMap.setDownloaded(uri, false);
                    currentMap.setStatus(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String uri) {
        if (currentMap != null)
            return currentMap.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        return currentMap != null ? currentMap.contains(uri) : false;
    }

    public final boolean isDownloaded(String uri) {
        return currentMap != null ? currentMap.isDownloaded(uri) : false;
    }

    /**
     * Joins fileName onto the current map's directory; "" when no map is current.
     */
    public final String getFilePath(String fileName) {
        return currentMap != null ? new File(currentMap.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Each of the three outcomes acts only for the file in savingFilename, clears it, and then
     * starts any pending load. Only SAVED advances lastSaveTime, so after a cancelled or failed
     * save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // The save is confirmed as of its start, so a change made while it was in flight
                // stays unsaved. hasUnsavedChanges compares against this value.
                lastSaveTime = savingTime;
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                // Cleared so that startSaver accepts the next save of this same name.
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles both plain loads, started by loadFile, and merge loads, started by loadAndMerge; the
     * MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // Merge mode: the loaded map becomes current after taking in the old current map,
                // stays registered under currentFilename, and its source file is deleted and
                // flagged as not found.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || filename.length() <= 0
                            || filename.equals(currentFilename))
                        return;
                    // Merge the loaded cache into the current one, then drop its file
                    AudioCacheMap combined = getCacheMap(filename);
                    if (combined != null) {
                        combined.removalListener = mapRemovalListener;
                        combined.statusListener = statusListener;
                        // When there is no current map, the loaded map is taken as it is.
                        if (combined != currentMap && currentMap != null)
                            combined.merge(currentMap);
                        currentMap = combined;
                        // putCacheMap ignores this when currentFilename is empty, so the merged
                        // map is then only reachable as currentMap.
                        putCacheMap(currentFilename, currentMap);
                    }
                    else
                        return;
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the cache files live.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean fileDeleted) {
                            }
                        }).execute(path);
                    }
                    // Flagged so that later loadAndMerge calls skip this file even if it
                    // reappears.
                    markNotFound(AudioCacheService.this, filename);
                    // The loaded map now lives under currentFilename, so its own entry is dropped.
                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                        cacheMaps.remove(filename);
                    // Merged items are not yet saved anywhere, so they count as a change for the
                    // next conditional save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else {
                    // A load that finishes after a switch to another file is ignored.
                    if (!filename.equals(currentFilename))
                        return;
                    // Finds the map now registered under this name and makes it current, merging
                    // in the map that was current until now.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    // Counts the load as a change, so the next save writes the map as now merged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Only a cancellation of the load in flight is reported; others are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A missing merge source is only flagged; it is not an error for the current file.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Failures of merge loads are ignored; only a failure of the load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Downloader broadcasts carry the cache filename they were started for. Each handler acts when
     * that name is current or when the current map already tracks the URI. Only tagged downloads,
     * or ones still in pendingDownloads, move activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentCache;
            String action = intent.getAction();
            // currentCache is true only when the broadcast was tagged with the current file's
            // name.
            String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            if (filename == null || !filename.equals(currentFilename))
                currentCache = false;
            else
                currentCache = true;
            String uri;
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentCache || currentMap.contains(uri))) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    currentMap.setStatus(uri, CacheState.DOWNLOADING);
                    // Also records downloads that were not queued through startDownload, so
                    // isQueued holds for them afterwards.
                    addPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.audioapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || currentMap.contains(uri)) {
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        currentMap.setDownloaded(uri, true);
                        currentMap.setStatus(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent callback = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the URI is removed from pendingDownloads, because isQueued
                        // reads that set. Example: with activeDownloads at 2, the first completion
                        // leaves 1; the second leaves 0, saves if changed, and stops the
                        // foreground state.
                        boolean countDown = (currentCache || isQueued(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (countDown) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the URI is also tracked by the current map, both the block above and
                    // this one run for the same broadcast.
                    if (!currentCache) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // All original extras, autoplay ones included, are copied so the
                            // updater can send them back with its SAVED broadcast. The counter is
                            // settled in AudioCacheUpdaterReceiver when that broadcast arrives.
                            Intent updateTask = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateTask.putExtras(intent.getExtras());
                            updateTask.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updateTask.putExtra("com.example.audioapp.extra.KEY", uri);
                            updateTask.putExtra("com.example.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateTask);
                        }
                    }
                }
            }
            // Updates only the notification, not the item's stored progress.
            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentCache || currentMap.contains(uri))) {
                    long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    if (path != null) {
                        // Keeps the part after the last '/' or, failing that, the last '\\'.
                        // Example: "/files/audio/track.mp3" becomes "track.mp3".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            path = path.substring(pos + 1);
                    }
                    else
                        path = "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Same id as the startForeground call, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download leaves its item in CANCELLED and, if counted, frees its slot;
            // the item is not reset to READY.
            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || !currentCache && !currentMap.contains(uri))
                    return;
                currentMap.setStatus(uri, CacheState.CANCELLED);
                if (currentCache || isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            // The item is set to ERROR. The downloader's message is passed on when present;
            // otherwise a generic ERROR without a file is sent.
            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || !currentCache && !currentMap.contains(uri))
                    return;
                currentMap.setStatus(uri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.example.audioapp.extra.FILE", uri);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                    broadcastError();
                if (currentCache || isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the SET_DOWNLOADED tasks that FileDownloaderReceiver starts for
     * downloads belonging to other cache files. Only URIs still in pendingDownloads move
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            // On success, the autoplay callback copied from the download is fired, and a
            // DOWNLOADED broadcast is sent whether or not the URI was queued.
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent callback = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, path);
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only frees the download's slot; nothing is broadcast.
                uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update frees the slot the same way; no error is broadcast.
                uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (uri != null && uri.length() > 0
                        && isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new binder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, a usable current map and the four receivers before any
     * intent is handled. The receivers are created only if not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; they use low importance, are hidden on
        // the lock screen, and have no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is never used as the current map, so writes never reach it.
        if (currentMap == null
                || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapRemovalListener);
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts each service instance with no save or load in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can reach a handler after currentMap is
     * set to null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentMap is still set, since the save is made from it.
        saveCurrentCache();
        // Listeners are detached because the map can stay alive in the static registry after this
        // service is gone.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the default behaviour.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action are used without null checks. Actions outside the listed ones are
     * ignored. START_NOT_STICKY keeps the system from recreating the service with a null intent
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        // START does nothing beyond creating the service and running onCreate.
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            // Without a filename, the current file is used; if neither is set, startSaver ignores
            // the empty name.
            filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save
            // began.
            if (!intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            // Without a filename, the current file is reloaded; loadFile ignores an empty name.
            filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD")) {
            // The URI, autoplay and callback extras use this action's own prefix, while OVERWRITE
            // uses the shared extra prefix.
            String uri = intent.getStringExtra("com.cyvolor.ajah43.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvolor.ajah43.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cyvolor.ajah43.AudioCache.action.DELETE")) {
            // The result is ignored; outcomes reach clients as DELETED or ERROR broadcasts.
            deleteFile(intent.getStringExtra("com.cyvolor.ajah43.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
