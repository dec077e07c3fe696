/*
 * Keeps an in-memory cache of audio downloads keyed by source URI, drives helper services that
 * download files and save, load or update cache files, and turns their local broadcasts into this
 * service's own status broadcasts. The current map lives in cache and is also registered in the
 * static cacheMaps registry under currentFileName, where setCurrent and mergeCache look maps up by
 * cache file name. Each download request raises downloadCount and enters pendingDownloads. Each
 * pending or current-file download that finishes, is cancelled or fails lowers the count, and at
 * zero the service saves if lastStatusChange is newer than lastSaveTime and leaves the foreground.
 * savingFileName and loadingFileName mark a save or load in flight so the same name is not started
 * twice. onCreate obtains broadcastManager, which every broadcast here uses, and registers the
 * four receivers that onDestroy removes.
 */
package com.alvaza.berbezakastayelseoffline.donate;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then changed in place: each progress update sets
     * new text and progress on this same builder, so every build carries the latest values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts showForeground calls not yet matched by a finished, cancelled or failed pending
     * download; the receivers clamp it at zero, then save if needed and call stopForeground.
     */
    private int downloadCount;
    /**
     * Millisecond clocks for change tracking: a status change or a load sets lastStatusChange, a
     * save records saveStartTime, and only a confirmed save copies saveStartTime into
     * lastSaveTime; isUnsaved compares lastStatusChange with lastSaveTime.
     */
    private long lastStatusChange = 0, lastSaveTime = 0, saveStartTime = 0;

    /**
     * Name of the cache file the current map belongs to; empty until setCurrent runs. Save and
     * load actions fall back to it when no name is given, and each download request carries it so
     * results can be matched to the current map.
     */
    String currentFileName = "";

    /**
     * A non-null receiver field means that receiver is registered; onCreate registers only null
     * ones, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names of the save and load in flight, empty when idle, plus a load to start once the current
     * save ends; savingFileName and loadingFileName stay null until onCreate sets them, which the
     * equals checks in startSaver and startLoader tolerate.
     */
    private String loadingFileName, savingFileName, queuedFileName = "";

    /**
     * Static, so maps registered here outlive any one service instance; created lazily by
     * putCache. ConcurrentHashMap takes no null values, which is why putCache removes the entry
     * for a null map instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * When set, it receives every item status change after the local broadcast has gone out.
     */
    private StatusListener externalStatusListener;
    /**
     * URIs handed to the downloader whose outcome has not arrived; the set is created on the first
     * add and dropped back to null when emptied, so every use checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Carries every broadcast this service sends and receives, within the app process only;
     * assigned in onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates or adopts; turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts as a fresh map of the default size; onCreate replaces it only if it is null or the
     * EMPTY instance, and onDestroy sets it to null, which is why each accessor below checks for
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamping lastStatusChange here is what makes isUnsaved true after any item change; the
     * broadcast carries the status as its enum name plus the item key, and the external listener
     * is called after it.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastStatusChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any listener can
        // broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // APIs 26+ need a notification channel
        boolean hasNotificationChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (hasNotificationChannel) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The channel id given here is the same one getNotificationBuilder uses, so download
            // notifications post to this low-importance channel on API 26 and later.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map so the service has a real map to write into from here
        // on.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Field initializers run in declaration order, so cacheStatusListener did not exist yet
        // when cache was built; it is attached here instead.
        cache.statusListener = cacheStatusListener;

        // Each block subscribes to one helper service's result actions with the default category
        // in the filter; the null check keeps a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A freshly registered saver receiver starts with no save in flight.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Likewise, a freshly registered loader receiver starts with no load in flight.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; every branch ends in START_NOT_STICKY, so the system does not
        // recreate the service after killing it. ACTION_START only brings the service up.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) return START_NOT_STICKY;

        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current cache file; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always runs; with it, only when isUnsaved,
            // e.g. lastStatusChange 5000 and lastSaveTime 4000 saves, while equal values skip the
            // save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isUnsaved()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent is passed unchanged to download, which forwards it to the
            // downloader.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // The item key to delete is read from the EXTRA_FROM_URI extra, not from
            // EXTRA_FILENAME.
            String fileName = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fileName);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more outstanding download; all calls use one notification id, so
     * repeated calls replace the same foreground notification.
     */
    private void showForeground(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when there are changes newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (isUnsaved()) {
            startSaver(currentFileName, cache);
        }
    }

    final void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Skips empty names, a null map, and a save of the same name already in flight. The map is
     * published in the static registry under the name and only the name travels in the intent;
     * saveStartTime is taken now so a confirmed save can later count everything up to this moment
     * as saved.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A load of the same name already in flight is not started again, while a different name
     * replaces loadingFileName. Starting a name that was queued consumes the queue entry.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the name's entry, with the registry
     * created first if needed.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(fileName, map);
            else cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null
                ? cacheMaps.get(fileName) : null);
    }

    /**
     * Makes the named map current. With none registered, a fresh map is created, registered and a
     * load started; when the loader reports LOADED for that name, this runs again with loadEntries
     * true and finds the registered map. With one registered, the listeners are attached and, if
     * asked and it is a different object, the entries held now are merged into it before it is
     * adopted, so in-memory items survive the switch.
     */
    final void setCurrent(String currentFilename, boolean loadEntries) {
        AudioCacheMap map = getCache(currentFilename);
        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(currentFilename, cache);
            startLoader(currentFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (loadEntries && cache != null && map != cache) map.mergeFrom(cache);
            cache = map;
        }
        currentFileName = currentFilename;
    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the start of the last
     * confirmed save counts as saved, e.g. both at 1000 gives false.
     */
    private boolean isUnsaved() {
        return lastStatusChange > lastSaveTime;
    }

    /**
     * The ArraySet is created on demand; adding a URI twice keeps a single entry.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Created on first use with the channel id from onCreate; setOnlyAlertOnce keeps later
     * progress updates from alerting again.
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
     * Returns true when the URI is already pending (no second request), when it is cached and its
     * file exists (status READY and an ALREADY_IN_CACHE broadcast, no download), or once a
     * download request is sent. Returns false for a null cache, an empty URI, or no connectivity.
     * A cached entry whose file is gone falls through and downloads again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips the already-cached check below; the request sent to the
            // downloader carries overwrite false in every case.
            if (!overwrite) {
                if (cache.isCached(fromUri)) {
                    String existingFilePath = cache.getFilePath(fromUri);
                    File existingFile = new File(existingFilePath);
                    if (existingFile.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, existingFilePath);
                        return true;
                    }
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Going foreground here raises downloadCount once for each request that is sent.
                showForeground(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File destDirectory = new File(cache.getDirectory());
                destDirectory.mkdirs();
                // The new file name is stored before the path is read for the intent, so the
                // request targets the new name rather than an older one.
                String newFileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, newFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                // The request asks for audio and lists text/html as unacceptable; it is tagged
                // with the current cache file name and a timestamp, and the downloader receiver
                // compares that tag with currentFileName.
                intent.putExtra("com.exampledev.berbezakastayelseoffline.donate.extra.ACCEPT_HEADER", MIME_AUDIO);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.exampledev.berbezakastayelseoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.berbezakastayelseoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);

                // Marked pending only after the request is sent, so the isPending check at the top
                // blocks a second request until the outcome arrives.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the key is cached, meaning the request was taken, not that a file was
     * removed: an empty path changes nothing, a missing file just resets the entry, and an
     * existing file is removed asynchronously. Returns false for a null cache, an empty key, no
     * connectivity, or an uncached key.
     */
    public final boolean delete(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(fileName)) {
                    final String path = cache.getFilePath(fileName);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Runs after the FileDeleteTask finishes; on success the entry is kept
                            // but marked not downloaded and READY, with a DELETED broadcast, and
                            // on failure an ERROR broadcast names the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fileName, false);
                                        cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset directly and no
                            // broadcast is sent.
                            cache.setDownloaded(fileName, false);
                            cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors delegate to the current map and return an empty string, false, or do nothing
     * once onDestroy has cleared it.
     */
    public final String cacheDirectory() {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) return cache.getItem(fromUri);
        // Without a map, an empty CacheItem is returned rather than null.
        return CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri) {
        if (cache != null) return cache.hasEntry(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) return cache.isCached(fromUri);
        return false;
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    public final void setStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fromUri, progress, status);
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) return cache.getFilePath(fromUri);
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) return cache.getFileName(fromUri);
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this instance is returned for each bind, so bound clients
        // call the public methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * Sent after a file lands, with the item key and the destination path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as DOWNLOADED, sent when a request finds the file already present.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Whole-cache results carry only the cache file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file extra and no message, for failures that come without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to an item key or cache name, with a message for display.
     */
    final void broadcastError(String fileName, String errorText) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every map this service creates gets 1024 as its constructor size argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the downloader's five result actions. A result is applied when its request was
     * tagged with the current cache file name or the current map already has an entry for the URI;
     * on DOWNLOADED, results tagged with another cache file also go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A null or differing tag means the request belongs to another cache file, or to none.
            boolean isCurrentDownload = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the URI pending even if this instance did not send the request, so its
                // final result runs the pending branch below; the count is then clamped at zero
                // rather than going negative.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    markPending(fromUri);
                    broadcastManager.sendBroadcast(new Intent(AudioCacheService.ACTION_DOWNLOADING)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                            .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
                }
            }

            if ("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentDownload || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is flagged downloaded before its status change goes out.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored; the download result stands.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the set is pruned, since removing the URI would make
                        // isPending false.
                        boolean isPending = isCurrentDownload || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The last outstanding download triggers a save if needed and takes the
                        // service out of the foreground, removing the notification.
                        if (isPending) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a request tagged with another cache file, the result goes to
                    // AudioCacheUpdater with that file name. Example: tag "b", current "a", no
                    // entry in the current map; the block above is skipped and the URI stays
                    // pending, so the updater's SAVED broadcast later clears it, broadcasts
                    // DOWNLOADED and lowers the count. A null or empty tag makes startUpdater do
                    // nothing.
                    if (!isCurrentDownload) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cache.hasEntry(fromUri))) {
                    // Missing byte extras default to 0.
                    long progressBytes = intent.getLongExtra("com.exampledev.berbezakastayelseoffline.donate.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.exampledev.berbezakastayelseoffline.donate.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (toPath != null) fileName = fileNameOf(toPath);
                    // The content text is the last path segment, e.g. /a/b/song.mp3 gives
                    // song.mp3. The longs are cast to int, and with a total of 0 setProgress(0, 0,
                    // false) shows no bar. Posting under the foreground notification's id updates
                    // that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cache.hasEntry(fromUri))) {
                    // A cancelled item keeps its entry, with status CANCELLED.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentDownload || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A message from the downloader is forwarded with the URI; otherwise the
                    // generic error goes out without a file.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent()
                                .setAction(ACTION_ERROR)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Same pending cleanup and count handling as for a cancel.
                    if (isCurrentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches only results for savingFileName, so outcomes of a save that is no longer the one in
     * flight are ignored. Whatever the outcome, the saver is then idle and a queued load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, to the time the save started,
                    // so a change made while it ran stays unsaved. After a cancelled or failed
                    // save the cache stays unsaved, and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    // The cache's own SAVED broadcast names the cache file.
                    Intent broadcast = new Intent()
                            .setAction(ACTION_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Cancel and error leave lastSaveTime unchanged.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Normal loads apply only to currentFileName. With EXTRA_MERGE_AND_DELETE the results belong
     * to another cache file being folded into the current one, and each branch returns early so
     * the normal handling below does not run.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // On a successful merge lastStatusChange is stamped so the merged map
                        // counts as unsaved and is written by the next saveIfChanged; a failed
                        // merge broadcasts nothing.
                        if (mergeCache(fileName)) {
                            lastStatusChange = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    if (fileName.equals(currentFileName)) {
                        // Adopts the map registered for this name and merges in the items held
                        // before the load.
                        setCurrent(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        // Stamped so the adopted map counts as unsaved.
                        lastStatusChange = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    // A missing merge source is only recorded in preferences; no error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors in merge mode are dropped without a broadcast.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Results of AudioCacheUpdater, keyed by EXTRA_KEY and EXTRA_PATH as startUpdater set them.
     * The pending branches close out what the downloader receiver left open for downloads tagged
     * with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Autoplay for downloads handed to the updater fires here, read from the
                        // updater's broadcast.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Both branches broadcast DOWNLOADED; only a pending URI also lowers the
                        // count and can end the foreground state.
                        broadcastDownloaded(fromUri, toPath);
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error broadcast nothing; they only close out a pending URI.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    }
                }
            }
            if ("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
                    }
                }
            }
        }
    }

    /**
     * Writes true under "notfound_" plus the cache name in the private preferences file named by
     * FILE_NAME, e.g. notfound_cache1; apply writes asynchronously. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.FILE_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(FILE_NOT_FOUND_PREFERENCE_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the map registered under another cache name into the current one. Returns false
     * without side effects for the current name, an empty name, or a name with no registered map.
     * On success the other map, with the current entries merged in, becomes cache and is
     * registered under currentFileName; the other name's file is deleted in the background, marked
     * not found, and its registry entry removed.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = cacheStatusListener;
                if (map != cache && cache != null) map.mergeFrom(cache);
                cache = map;
                putCache(currentFileName, cache);

                // getFileStreamPath resolves the name in the app's private files directory; the
                // delete result is not used.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    task.execute(path);
                }

                markNotFound(this, fileName);
                if (cacheMaps != null) cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * The currentFileName parameter shadows the field: it is the cache file the download was
     * tagged with, not the current one. All extras of the downloader broadcast are copied first,
     * then the name, key and path are set over them; nothing starts if any of the three is empty.
     */
    private void startUpdater(String currentFileName, String fromUri, String destinationPath, Intent fromIntent) {
        if (currentFileName != null && !currentFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && destinationPath != null && !destinationPath.isEmpty()) {
            Intent serviceIntent = new Intent("com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) serviceIntent.putExtras(fromIntent.getExtras());
            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            serviceIntent.putExtra(EXTRA_KEY, fromUri);
            serviceIntent.putExtra(EXTRA_PATH, destinationPath);
            android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'; a path
     * with neither comes back unchanged, and null gives an empty string.
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) return "";
        int index = filePath.lastIndexOf('/');
        if (index < 0) index = filePath.lastIndexOf('\\');
        if (index >= 0) return filePath.substring(index + 1);
        return filePath;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no further result can change state during shutdown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set, since saveIfChanged saves the current map; with
        // savingFileName reset above, startSaver does not treat this save as already in flight.
        saveIfChanged();
        if (cache != null) {
            // The map can remain in the static registry after this service is gone, so its
            // listeners are detached to stop it calling into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * These names are assigned in the static initializer at the end of the class; the EXTRA_
     * constants below are assigned inline.
     */
    public final static String ACTION_STATUS_CHANGE; // sends item status
    public final static String EXTRA_FILENAME;

    public final static String ACTION_START;
    public final static String ACTION_SAVE_CACHE;
    public final static String EXTRA_ONLY_IF_CHANGED;
    /**
     * FILE_NAME names the private preferences file markNotFound writes to, and the prefix starts
     * each of its keys.
     */
    private final static String FILE_NAME;
    private final static String FILE_NOT_FOUND_PREFERENCE_PREFIX;

    public final static String ACTION_LOAD_CACHE;

    public final static String ACTION_SAVED; // whole cache
    public final static String ACTION_LOADED; // whole cache

    public final static String ACTION_ALREADY_IN_CACHE; // sends item keys (already downloaded)

    public final static String ACTION_DELETE;

    public final static String ACTION_SET_ITEM;
    public final static String ACTION_DOWNLOAD;
    public final static String ACTION_DOWNLOADING;
    public final static String ACTION_DOWNLOADED; // sends item keys
    public final static String ACTION_DELETED; // sends item keys
    public final static String ACTION_CANCELLED;
    public final static String ACTION_ERROR; // error for current file (any operation)

    // Action extras
    public final static String EXTRA_FROM_URI = "com.exampledev.berbezakastayelseoffline.donate.extra.FROM_URI";
    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public final static String EXTRA_TO_PATH = "com.exampledev.berbezakastayelseoffline.donate.extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = "com.exampledev.berbezakastayelseoffline.donate.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = "com.exampledev.berbezakastayelseoffline.donate.extra.ERROR_MESSAGE";
    public final static String EXTRA_MERGE_AND_DELETE = "com.exampledev.berbezakastayelseoffline.donate.extra.MERGE_AND_DELETE";
    public final static String EXTRA_FILE = "com.exampledev.berbezakastayelseoffline.donate.extra.FILE";

    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.exampledev.berbezakastayelseoffline.donate.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_KEY = "com.exampledev.berbezakastayelseoffline.donate.extra.KEY";
    public final static String EXTRA_PATH = "com.exampledev.berbezakastayelseoffline.donate.extra.PATH";
    public final static String EXTRA_AUTOPLAY = "com.exampledev.berbezakastayelseoffline.donate.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.exampledev.berbezakastayelseoffline.donate.extra.AUTOPLAY_INTENT";

    public final static String EXTRA_STATUS = "com.exampledev.berbezakastayelseoffline.donate.extra.STATUS";

    // Audio acceptable mime types
    public static final String MIME_AUDIO = "audio/*";

    static {
        // Runs once when the class is initialized, before any instance code can read these
        // constants.
        ACTION_STATUS_CHANGE = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.STATUS_CHANGE";
        EXTRA_FILENAME = "com.exampledev.berbezakastayelseoffline.donate.extra.FILENAME";

        ACTION_START = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.START";
        ACTION_SAVE_CACHE = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.SAVE_CACHE";
        EXTRA_ONLY_IF_CHANGED = "com.exampledev.berbezakastayelseoffline.donate.extra.ONLY_IF_CHANGED";
        FILE_NAME = "AudioCacheService";
        FILE_NOT_FOUND_PREFERENCE_PREFIX = "notfound_";

        ACTION_LOAD_CACHE = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.LOAD_CACHE";

        ACTION_SAVED = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.SAVED";
        ACTION_LOADED = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.LOADED";

        ACTION_ALREADY_IN_CACHE = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE";

        ACTION_DELETE = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.DELETE";

        ACTION_SET_ITEM = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.SET_ITEM";
        ACTION_DOWNLOAD = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.action.DOWNLOAD";
        ACTION_DOWNLOADING = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.DOWNLOADING";
        ACTION_DOWNLOADED = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.DOWNLOADED";
        ACTION_DELETED = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.DELETED";
        ACTION_CANCELLED = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.CANCELLED";
        ACTION_ERROR = "com.exampledev.berbezakastayelseoffline.donate.AudioCache.broadcast.ERROR";
    }
}
