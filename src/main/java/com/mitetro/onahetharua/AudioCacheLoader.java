/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. Each intent reads the file named by EXTRA_FILENAME through AudioCacheMap.read and
 * registers the result with AudioCacheService.putCacheMap. It then broadcasts an action ending in
 * LOADED, FILE_NOT_FOUND or ERROR, carrying the filename and the MERGE_AND_DELETE flag so the
 * receiver can decide what to do with the map.
 */
package com.mitetro.onahetharua;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file EXTRA_FILENAME into a new map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";

        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException has to be caught before IOException, its superclass, so that a
            // missing file gets its own action and no stack trace.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        final Intent localIntent = new Intent("com.mitetro.onahetharua.AudioCacheLoader.broadcast." + result);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localIntent.putExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mitetro.onahetharua.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
