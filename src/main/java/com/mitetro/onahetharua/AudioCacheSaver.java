/*
 * Saves an in-memory cache map to private storage on the worker thread, running as a foreground
 * service while it does so. onCreate posts the notification once, when the service is created.
 * Each intent looks up the map registered with AudioCacheService under EXTRA_FILENAME, writes it
 * with AudioCacheMap.write, and broadcasts an action ending in SAVED or ERROR that carries the
 * filename.
 */
package com.mitetro.onahetharua;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // With no map registered there is nothing to write, and that case reports ERROR just as a
        // failed write does.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent localIntent = new Intent("com.mitetro.onahetharua.AudioCacheSaver.broadcast." + result);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
