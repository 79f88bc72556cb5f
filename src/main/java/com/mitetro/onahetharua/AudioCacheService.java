/*
 * Runs an Android service that keeps an in-memory map of cached audio items, downloads files into
 * it, and saves or loads that map as named cache files. Loading, saving, updating and downloading
 * are handed to other services by intent. Their results return as local broadcasts to four
 * receivers, which update the map, the pending-download set and the foreground count, then send
 * events to the app. A static table keyed by cache file name holds the maps that loads and saves
 * refer to. Each status change stamps lastChangeTime, and a save happens only when that stamp is
 * newer than the start time of the last successful save.
 */
package com.mitetro.onahetharua;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * The single outside listener set through setCacheStatusListener; statusChangeListener
     * forwards every map status change to it after broadcasting.
     */
    private CacheManager.CacheStatusListener statusListener;
    /**
     * Static, so it is shared by every instance of the service in the process and outlives a
     * destroyed instance; it is created lazily by putCacheMap and stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * An empty string means no cache file is selected; the save and load actions fall back to this
     * name when their intent has none.
     */
    private String currentFilename = "";
    /**
     * Set by statusChangeListener and after each successful load; compared with lastSavedTime by
     * isSaveNeeded.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that succeeded, not its finish time, so changes made
     * during the save still count as unsaved.
     */
    private long lastSavedTime;
    /**
     * Start time of the save now running; it is copied into lastSavedTime only when SAVED arrives
     * for savingFilename.
     */
    private long savingTime;
    /**
     * Name of the save in progress, or empty when none; startSaver refuses a second save under the
     * same name until a result clears it.
     */
    private String savingFilename;
    /**
     * Name of the load started by startLoader, or empty when none; merge-and-delete loads from
     * loadIfNeeded never set it.
     */
    private String loadingFilename;
    private String queuedFilename = "";      // The queued name; if it isn't an empty string, do a load after save.

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts active reasons to stay in the foreground: each startForegroundNotification adds one
     * and each releaseForeground removes one.
     */
    private int foregroundCount;
    /**
     * URIs whose download was dispatched or reported as downloading; kept null instead of empty so
     * isDownloading can test it cheaply.
     */
    private Set<String> pendingDownloads;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every event this service sends or receives goes through this in-process manager, so none
        // leave the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and a notification posted on O or later
        // needs one, so the channel is created before any foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The low-importance channel is kept quiet: hidden on the lock screen, with no badge,
            // light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared empty sentinel is replaced by a fresh map of the default
        // size, so later calls have a real map to write into.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // The map built by the field initializer gets no status listener, so it is attached here;
        // without it, changes would not stamp lastChangeTime and would never be saved.
        cacheMap.statusChangeListener = statusChangeListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again, so it is never registered twice.
        if (downloaderReceiver == null) {
            // Listens for download lifecycle events sent by FileDownloader.
            IntentFilter intentFilter = new IntentFilter("com.mitetro.onahetharua.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mitetro.onahetharua.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mitetro.onahetharua.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mitetro.onahetharua.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mitetro.onahetharua.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitetro.onahetharua.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Empty marks that no save is running, so the first startSaver is accepted and stale
            // SAVED results are ignored.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitetro.onahetharua.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Empty marks that no load is running, so startLoader accepts any name.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string; an unknown action does nothing but still returns
        // START_NOT_STICKY.
        final String action = intent.getAction();

        // Nothing is done here: the start intent only brings the service up, after which clients
        // work through the binder.
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            boolean changed = false;

            // A missing or empty name falls back to the selected cache file; if neither is set,
            // the name stays empty and startSaver ignores it.
            if (name == null || name.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    name = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save; without it the save always runs.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (isSaveNeeded()) {
                    changed = true;
                }
            }
            else {
                changed = true;
            }

            if (changed) {
                saveCache(name);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving; startLoader then ignores an empty name or one that is
            // already loading.
            if (name == null || name.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    name = currentFilename;
                }
            }

            startLoader(name);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The overwrite flag decides only whether downloadFile skips its already-cached check.
            boolean overwrite = intent.getBooleanExtra("com.mitetro.onahetharua.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            downloadFile(uri, overwrite, autoplay, pi);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast can reach a half-destroyed
        // service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The pending save is started before the map reference is dropped, because startSaver
        // needs the map itself.
        saveCurrentCache();
        // The map may remain in the static table after this instance is gone, so its listeners are
        // detached to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusChangeListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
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
    public IBinder onBind(Intent intent) {
        // Each binding gets a binder wrapping this instance, so clients call the public methods
        // below directly on the service.
        return new ServiceBinder<>(this);
    }

    public AudioCacheService() {
    }

    private boolean isSaveNeeded() {
        // Both times start at zero, so nothing is saved until some change is stamped. Example: a
        // save starts at 900, a change lands at 1000, SAVED then sets lastSavedTime to 900, and
        // 1000 > 900 keeps the save needed.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves under the selected name only when needed; startSaver also ignores an empty
     * currentFilename.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    final void startLoader(final String filename) {
        // A load for the name already loading is skipped, so repeated requests do not start
        // duplicate loader runs.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;

            startService(intent);

            // A queued name that is now loading is cleared, so the saver receiver will not start
            // it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Null or empty names are ignored; passing a null map removes the entry for that name.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                }
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the table was never created, or nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            map = audioCacheMaps.get(filename);
        }

        return  map;
    }

    /**
     * Stores a per-file flag in SharedPreferences under the prefix plus the file name;
     * loadIfNeeded reads it to skip files already known to be missing. apply writes to disk in the
     * background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHESERVICE_PREFS, 0);

            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean(PREFS_NOT_FOUND + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * With no registered map, the in-memory map (kept when merging, else a new empty one) is
     * registered under this name, and the loaded map absorbs it later. With a registered map,
     * listeners are reattached because the map may have been created elsewhere.
     */
    private void setCurrentFile(final String filename, final boolean mergeAndRemove) {
        // The lookup decides the branch: no registered map means a load must still run, while a
        // registered map is adopted at once.
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            // A fresh map replaces the current one unless its items are meant to carry over; the
            // old map stays in the table under its old name.
            if (!mergeAndRemove || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            this.cacheMap.statusChangeListener = statusChangeListener;

            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusChangeListener = statusChangeListener;

            // Merging is skipped when the registered map is the current one, so a map never
            // absorbs itself.
            if (mergeAndRemove && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        // Changed last, so the earlier getCacheMap and startLoader calls all use the incoming
        // name.
        currentFilename = filename;
    }

    /**
     * Runs when a merge-and-delete load finishes: the loaded map absorbs the current map's items,
     * becomes the current map under the selected name, and the file it came from is deleted.
     * Example: current "b", loaded "a" gives a map holding both sets of items, registered as "b",
     * with file "a" removed. Returns false when the name is empty, is the selected file, or has no
     * registered map.
     */
    private boolean mergeAndDelete(final String filename) {
        boolean deleted = false;

        // Merging the selected file into itself is refused, since its file would then be deleted.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);

            if (map != null) {
                // The loaded map may have been built without this service's listeners, so they are
                // attached before it becomes current.
                map.deleteListener = deleteListener;
                map.statusChangeListener = statusChangeListener;

                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }

                cacheMap = map;

                // The merged map is registered under the selected name so a later save writes it
                // there.
                putCacheMap(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();

                if (file.exists()) {
                    // Deletion runs in the background and its result is ignored; the file counts
                    // as gone either way.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {

                        }
                    });

                    deleter.execute(filePath);
                }

                // The deleted file is flagged as not found so loadIfNeeded will not try to merge
                // it again.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                    // The entry for the absorbed file is dropped so a later getCacheMap cannot
                    // return the merged map under its old name.
                    audioCacheMaps.remove(filename);
                }

                deleted = true;
            }
        }

        return  deleted;
    }

    private void saveCache(final String filename) {
        // Saves the current map under the given name, whether or not that name is the selected
        // file.
        startSaver(filename, cacheMap);
    }

    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // Requests are dropped when the name is empty, the map is null, or a save under the same
        // name is still running.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is registered in the static table
            // under that name first.
            putCacheMap(filename, cacheMap);

            intent.putExtra(EXTRA_FILENAME, filename);

            savingFilename = filename;
            // The start time recorded here becomes lastSavedTime when SAVED arrives, as
            // isSaveNeeded requires.
            savingTime = System.currentTimeMillis();

            // startForegroundService is used because the saver may start while the app is in the
            // background; on Android O and later the started service must call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every call uses the same notification id, so the download progress posted later replaces
     * this foreground notification instead of adding another.
     */
    private void startForegroundNotification(final Notification notification) {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Foreground is kept until every start has been matched by a release. Example: two downloads
     * give a count of 2; the first finishing leaves 1, the second reaches 0, saves the map if
     * changed and removes the notification. Extra releases are clamped to 0.
     */
    private void releaseForeground() {
        foregroundCount--;

        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveCurrentCache();

            stopForeground(true);
        }
    }

    /**
     * One builder is created lazily and reused for the life of the service; callers set the
     * content text and progress on each use, and those values stay until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;

        }

        return notificationBuilder;
    }

    /**
     * Used when a download belongs to a cache file other than the selected one; AudioCacheUpdater
     * records the key and path in that file. Nothing starts if the file name, key or path is null
     * or empty.
     */
    private void startUpdater(final String audioCacheFilename, final String key, final String path, final Intent audioIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            final Intent intent = new Intent("com.mitetro.onahetharua.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (audioIntent != null) {
                // All extras of the downloader's broadcast, including the autoplay ones, are
                // copied so they travel to the updater.
                intent.putExtras(audioIntent.getExtras());
            }

            intent.putExtra("com.mitetro.onahetharua.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.mitetro.onahetharua.extra.KEY", key);
            intent.putExtra("com.mitetro.onahetharua.extra.PATH", path);

            ContextCompat.startForegroundService(this, intent);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mitetro.onahetharua.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the event's cache file was selected; such
            // events are applied even if the map no longer holds the URI.
            final boolean fromCurrentCacheList = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mitetro.onahetharua.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Events for URIs that are neither from the selected file nor in the current map
                // are ignored here.
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCacheList || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);

                    // Marks the download as pending so its foreground reason is released when
                    // DOWNLOADED, CANCELLED or ERROR arrives.
                    addPendingDownload(fromUri);

                    final Intent localIntent = new Intent();

                    localIntent.setAction(ACTION_DOWNLOADING);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    localIntent.putExtra(EXTRA_TO_PATH, toPath);

                    localBroadcastManager.sendBroadcast(localIntent);

                }
            }

            // A separate if, not an else-if; the actions differ, so only one branch still runs.
            if ("com.mitetro.onahetharua.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCacheList || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The file flag is set before the state, so listeners woken by the state
                        // change already see the file as present.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, which would otherwise make
                        // isDownloading false and skip the release matching downloadFile's start.
                        final boolean pendingDownload = fromCurrentCacheList || isDownloading(fromUri);

                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (pendingDownload) {
                            releaseForeground();
                        }
                    }

                    // A download for another cache file is recorded through the updater; when the
                    // current map also holds the URI, both branches run.
                    if (!fromCurrentCacheList) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.mitetro.onahetharua.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCacheList || cacheMap.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mitetro.onahetharua.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mitetro.onahetharua.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last segment of the target path is shown as the notification text.
                    final String fileName = toPath != null ? fileNameOf(toPath) : "";

                    // Posting under the foreground id updates the existing notification in place,
                    // and setOnlyAlertOnce keeps it from alerting on every update.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mitetro.onahetharua.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCacheList || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);

                    // Only downloads counted as pending release foreground, keeping the count
                    // matched with downloadFile's increments.
                    final boolean pendingDownload = fromCurrentCacheList || isDownloading(fromUri);

                    if (pendingDownload) {
                        removePendingDownload(fromUri);

                        releaseForeground();
                    }
                }
            }
            else if ("com.mitetro.onahetharua.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCacheList || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);

                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A message from the downloader is forwarded in EXTRA_FILE; without one, a
                    // generic error with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent localIntent = new Intent();

                        localIntent.setAction(ACTION_ERROR);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FILE, errorMessage);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        broadcastError();
                    }

                    final boolean pendingDownload = fromCurrentCacheList || isDownloading(fromUri);

                    if (pendingDownload) {
                        removePendingDownload(fromUri);

                        releaseForeground();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mitetro.onahetharua.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the result for the save in progress counts. The time is the save's start,
                // so a change stamped while it ran still counts as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = savingTime;

                    final Intent localIntent = new Intent();

                    localIntent.setAction(ACTION_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Results for any name other than the running save are ignored, so a stale result
                // cannot clear a newer save.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    // lastSavedTime is left unchanged, so isSaveNeeded stays true and the next
                    // release or onDestroy tries the save again.
                    savingFilename = "";

                    // A load queued behind the save starts once the save has ended, whatever its
                    // outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mitetro.onahetharua.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete loads come from loadIfNeeded; lastChangeTime is stamped
                    // only when the merge happens, so the merged map gets saved later.
                    if (intent.getBooleanExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer selected is ignored, so
                        // switching files quickly cannot overwrite the new selection.
                        if (filename.equals(currentFilename)) {
                            // Merging makes the loaded map absorb whatever was added to the
                            // in-memory map while the load was running.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamped after the merge so the combined map counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only here; the merge-and-delete path above never set
                            // loadingFilename.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // For a merge-and-delete load, the missing file is only flagged so it is not tried
                // again; no error goes to the app.
                if (intent.getBooleanExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Failed merge-and-delete loads are dropped silently; only the tracked load
                // reports an error.
                if (!intent.getBooleanExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mitetro.onahetharua.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mitetro.onahetharua.extra.PATH");

                    // Autoplay for another file's download fires only after the updater has
                    // recorded it, using the extras copied in startUpdater.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The downloaded event is sent in both branches; the foreground release
                    // happens only when the key was still pending.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        releaseForeground();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mitetro.onahetharua.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Only a still-pending key releases foreground; an unknown key leaves the
                    // count unchanged.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        releaseForeground();
                    }
                }
            }
            else if ("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mitetro.onahetharua.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Called by the map when it deletes an item's file; success and failure each produce one
     * broadcast, and a failure includes the path in its message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Created after deleteListener so the map gets a non-null listener.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change marks the map as needing a save, then broadcasts the new state name and
     * key, then calls the outside listener if one is set.
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();

            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return DEFAULT_FILE_CACHE_SIZE;
    }

    /**
     * Cuts off everything up to the last separator, trying '/' before '\'. Examples:
     * "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "track" is returned whole,
     * "dir/" gives "", and null gives "".
     */
    private static String fileNameOf(final String fullname) {
        String name = "";

        if (fullname != null) {
            int index = fullname.lastIndexOf('/');

            if (index < 0) {
                index = fullname.lastIndexOf('\\');
            }

            if (index < 0) {
                name = fullname;
            }
            else {
                name = fullname.substring(index + 1);
            }
        }

        return  name;
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isDownloading(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // Adding a key already in the set changes nothing, so a second DOWNLOADING event for the
        // same URI is harmless.
        pendingDownloads.add(key);
    }

    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            // The set is dropped when empty, keeping the null-means-none rule isDownloading relies
            // on.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file unless it is flagged as not found or is
     * the selected file. The name must not be null, since its length is read first.
     * loadingFilename is not set, so a normal load of the same name can run at the same time.
     */
    public final void loadIfNeeded(final String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;

            if (PREFS_NOT_FOUND.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(AUDIOCACHESERVICE_PREFS, 0);

                if (prefs != null) {
                    // The key combines the prefix and file name, as written by markNotFound.
                    markedNotFound = prefs.getBoolean(PREFS_NOT_FOUND + filename, false);
                }
            }

            if (!markedNotFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Switches the selected cache file. With a file already selected, its map is stored and saved,
     * and the new file starts from its registered map or an empty one. With no file selected, the
     * in-memory items are merged into the new file. Selecting the current file again does nothing.
     */
    public final void selectCacheFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Store the current map:
                        putCacheMap(currentFilename, cacheMap);

                        // Start saving in background:

                        saveCache(currentFilename);

                        setCurrentFile(filename, false);
                    }
                    else {
                        // If there is no current file, load and merge now:

                        setCurrentFile(filename, true);
                    }
                }
            }
            else {
                // If there is no cache map yet, select the file without merging:

                setCurrentFile(filename, false);
            }
        }
    }

    /**
     * Each setter delegates to the current map and does nothing when there is none; resulting
     * status changes reach statusChangeListener.
     */
    public final void setItemValue(final String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setItemValueWithState(final String key, final int value, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setValueWithState(key, value, state);
        }
    }

    public final void setItemState(final String key, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or dispatched to the
     * downloader, and false otherwise. Foreground starts before any check so a notification is
     * showing, and each path that does not dispatch releases it again. Example: count 0 goes to 1;
     * a cached hit releases it back to 0.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        boolean downloading = false;

        // An in-flight URI returns before touching the foreground count, so a repeated request is
        // not counted twice.
        if (isDownloading(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists on disk is reported as already
            // cached instead of being downloaded again.
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                final String toPath = cacheMap.getCachedPath(fromUri);

                if (new File(toPath).exists()) {
                    downloading = true;

                    // Put it in the ready state and signal it has been downloaded:

                    cacheMap.setState(fromUri, CacheItem.State.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    releaseForeground();

                    return true;
                }
            }

            // Nothing is queued without a network; the foreground reason is then released below
            // and false is returned.
            if (NetworkChecker.isAvailable()) {
                downloading = true;

                cacheMap.setState(fromUri, CacheItem.State.QUEUED);

                // Make sure the directory exists before starting:

                new File(cacheMap.getDirectory()).mkdirs();

                // The temp path is stored on the item, while the downloader is told the final
                // cached path.
                final String tempFilename = cacheMap.getNewTempPath(fromUri);

                cacheMap.setTempPath(fromUri, tempFilename);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getCachedPath(fromUri));
                intent.putExtra("com.mitetro.onahetharua.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the download with the selected file so FileDownloaderReceiver can tell
                // whether the result belongs to the current map or needs the updater.
                intent.putExtra("com.mitetro.onahetharua.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mitetro.onahetharua.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }

                // The downloader always receives false here; the overwrite argument only
                // controlled the cache check above.
                intent.putExtra("com.mitetro.onahetharua.extra.OVERWRITE", false);

                final ArrayList<String> mimetypes = new ArrayList<>();

                // Listed as unacceptable so the downloader can reject a response served as a web
                // page instead of audio.
                mimetypes.add("text/html");

                intent.putStringArrayListExtra("com.mitetro.onahetharua.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                startService(intent);

                // Marked pending so the matching release happens when the downloader reports an
                // end state.
                addPendingDownload(fromUri);
            }
        }

        if (!downloading) {
            releaseForeground();
        }

        return downloading;
    }

    @Override
    public final boolean download(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        // A cancel is sent only for items queued or downloading; foreground is released later,
        // when the CANCELLED broadcast arrives.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.State state = cacheMap.getState(fromUri);

            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.mitetro.onahetharua.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mitetro.onahetharua.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mitetro.onahetharua.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false when there is no map, the URI is empty, or NetworkChecker reports no
        // network.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            // Returns true once the entry has a file, even before the background deletion reports
            // its result.
            if (cacheMap.hasFile(fromUri)) {
                final String path = cacheMap.getCachedPath(fromUri);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                // On success the entry is kept but marked as having no file and
                                // READY, so it can be downloaded again.
                                if (result) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.State.READY);

                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                    }
                    else {
                        // A file already missing from disk only has its entry reset, and no
                        // deleted broadcast is sent.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final void setCacheStatusListener(final CacheStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        // The getters below fall back to an empty string, CacheItem.empty() or false when there is
        // no map.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    @Override
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    @Override
    public final boolean isFileCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }

        return false;
    }

    @Override
    public final String getCachedPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        }

        return "";
    }

    @Override
    public final String getTempPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }

        return "";
    }


    /**
     * This helper and the ones below send one local broadcast each, with the default category,
     * carrying the URI and path or the cache file name.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toUri) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_ALREADY_IN_CACHE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toUri);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toUri) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toUri);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toUri) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toUri);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file extra is an empty string rather than absent, so receivers can read it without a
        // null check.
        localIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        final Intent localIntent = new Intent();

        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localIntent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    private static final String AUDIOCACHESERVICE_PREFS = "AudioCacheService";
    /**
     * Prefix for the per-file not-found flags; for a cache file "cache1" the key is
     * "notfound_cache1".
     */
    private static final String PREFS_NOT_FOUND = "notfound_";
    /**
     * Every public action name below is built from this prefix, for both incoming start actions
     * and outgoing broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mitetro.onahetharua.AudioCache.";
    public static final String ACTION_START = ACTION_PREFIX + "action.START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "action.DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + "action.DELETE";
    public static final String ACTION_STATUS_CHANGE = ACTION_PREFIX + "broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE = ACTION_PREFIX + "broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = ACTION_PREFIX + "broadcast.DELETED";
    public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.SAVED";
    public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.LOADED";
    public static final String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Prefix shared by every extra key sent or read by this service.
     */
    private static final String EXTRA_PREFIX = "com.mitetro.onahetharua.extra.";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final int DEFAULT_FILE_CACHE_SIZE = 1024;
}
