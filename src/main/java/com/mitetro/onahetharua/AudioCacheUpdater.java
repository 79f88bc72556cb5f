/*
 * Marks one downloaded URI as cached in a stored cache map and saves the map, under a foreground
 * notification. It uses the map AudioCacheService holds for the filename if there is one, else
 * reads the file, else starts an empty map. It then sets the path, the flag and the DOWNLOADED
 * state and writes the file back. A local broadcast always carries the key and reports either
 * SAVED, with the path and the autoplay extras passed through, or ERROR.
 */
package com.mitetro.onahetharua;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache map file it was started for, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mitetro.onahetharua.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra("com.mitetro.onahetharua.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mitetro.onahetharua.extra.KEY");
        final String path = intent.getStringExtra("com.mitetro.onahetharua.extra.PATH");
        // The intent starts as ERROR and switches to SAVED only after write succeeds, so any
        // IOException leaves the error action in place.
        final Intent localIntent = new Intent("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.ERROR");

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing file is not an error here: the download is recorded in a new map,
                    // and write then creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // setFlag and setState each notify the map's status listener, if one is set, so a
            // registered map reports this change twice.
            map.setCachedPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.write(this, filename);

            localIntent.setAction("com.mitetro.onahetharua.AudioCacheUpdater.broadcast.SAVED");
            localIntent.putExtra("com.mitetro.onahetharua.extra.PATH", path);
            localIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            localIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mitetro.onahetharua.extra.KEY", key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
