/*
 * Exercises AudioCacheService under Robolectric through the AndroidHost rule. The test either
 * binds the service to call its methods directly or starts intents on the app, and host.runAll
 * then delivers the intents, runs the workers and drains the main looper. Local broadcasts from
 * the service are recorded in events and compared by the last segment of their action. Files come
 * from the host's local HTTP server, and cache files live in the app's files dir.
 */
package com.mitetro.onahetharua;

import static com.mitetro.onahetharua.AndroidHost.actions;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    @Rule
    public final AndroidHost host = new AndroidHost();
    private AudioCacheService cache;
    private List<Intent> events;

    @Before
    public void bindCache() {
        // events collects the listed actions in arrival order; STATUS_CHANGE is not among them, so
        // setItem calls add nothing to it.
        cache = bindNew();
        events = host.record(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED);
    }

    /**
     * host.bind returns the running service if there is one, so getting a new instance needs
     * host.destroy first, as the save test does.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindNew() {
        return ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    /**
     * Boolean values go in as boolean extras and anything else as a String; runAll makes sure the
     * started intent is fully handled before send returns.
     */
    private void send(String action, String extra, Object value) {
        final Intent intent = new Intent(action).setClass(host.app, AudioCacheService.class);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        host.app.startService(intent);
        host.runAll();
    }

    @Test
    public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        final String uri = host.serve("/a/one.mp3", 200, "audio/mpeg", AUDIO);
        // The autoplay PendingIntent: after DOWNLOADED the test expects it to have fired, so
        // test.PLAY is the first broadcast the app sent.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD).setClass(host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        host.runAll();

        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), actions(events));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
        assertTrue(cache.isFileCached(uri));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Downloading a cached URI again still returns true; it broadcasts ALREADY_IN_CACHE, third
        // in events, and leaves the item READY.
        assertTrue(cache.download(uri));
        host.runAll();
        assertEquals("ALREADY_IN_CACHE", actions(events).get(2));
        assertEquals(CacheItem.State.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void failingDownloadsGiveErrors() throws Exception {
        // An empty body with status 404 and an HTML body with status 200 both fail: each error's
        // EXTRA_FILE carries the cause, either the status code or the content type, and no file is
        // left behind for the HTML one.
        final String missing = host.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        final String page = host.serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        cache.download(missing);
        cache.download(page);
        host.runAll();

        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions(events));
        assertTrue(events.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertTrue(events.get(3).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(missing).state);
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(page).state);
        assertFalse(new File(cache.getCachedPath(page)).exists());
    }

    @Test
    public void cancelledQueuedDownloadLeavesNoFile() throws Exception {
        final String first = host.serve("/first.mp3", 200, "audio/mpeg", AUDIO);
        final String second = host.serve("/second.mp3", 200, "audio/mpeg", AUDIO);
        // A latch of one holds every served response until the countDown below.
        host.gate = new CountDownLatch(1);
        cache.download(first);
        cache.download(second);
        cache.cancelDownload(second);
        // The first download is running and waits for the server; the second is queued behind it
        host.deliverStarted();
        // Releasing the server only now lets the first download finish; the second, cancelled,
        // ends as CANCELLED with no file.
        host.gate.countDown();
        host.runAll();

        assertTrue(cache.isFileCached(first));
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(second).state);
        assertFalse(new File(cache.getCachedPath(second)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final String uri = host.serve("/gone.mp3", 200, "audio/mpeg", AUDIO);
        cache.download(uri);
        host.runAll();
        final String path = cache.getCachedPath(uri);

        // DELETED follows DOWNLOADING and DOWNLOADED, hence index 2; both the file and the cache
        // entry are gone.
        assertTrue(cache.deleteCachedFile(uri));
        host.runAll();
        assertEquals("DELETED", actions(events).get(2));
        assertFalse(new File(path).exists());
        assertFalse(cache.isFileCached(uri));
    }

    @Test
    public void savesTheSelectedFileWhenChangedAndANewServiceLoadsIt() throws Exception {
        cache.selectCacheFile("saved");
        host.runAll();
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        cache.setItemValue("http://h/kept.mp3", 7);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // The selected file did not exist yet: ERROR; unchanged: no save; changed: one save
        assertEquals(asList("ERROR", "SAVED"), actions(events));
        // A change made after the saver has written, before its result arrives, counts as unsaved
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE).setClass(host.app, AudioCacheService.class));
        // runWorkers lets the saver write but keeps its result waiting on the main looper, so the
        // change to value 8 lands between the two.
        host.runWorkers();
        Thread.sleep(5);
        cache.setItemValue("http://h/kept.mp3", 8);
        // runAll delivers this save's SAVED; the only-if-changed save after it still writes, which
        // gives the third SAVED and stores value 8.
        host.runAll();
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        assertEquals(asList("ERROR", "SAVED", "SAVED", "SAVED"), actions(events));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        // A new process: no map registered, a new service
        host.destroy(AudioCacheService.class);
        // Clears the map registered under that name, so the next selection has to read the file
        // from disk.
        AudioCacheService.putCacheMap("saved", null);
        final AudioCacheService next = bindNew();
        next.selectCacheFile("saved");
        host.runAll();
        // After ERROR and three SAVED events, LOADED is the fifth, and the loaded item keeps value
        // 8.
        assertEquals("LOADED", actions(events).get(4));
        assertEquals(8, next.getCacheItem("http://h/kept.mp3").value);
    }

    @Test
    public void loadIfNeededMergesAnotherFileAndDeletesIt() {
        // Set before any file is selected, so it goes into the first one selected
        cache.setItemValue("http://h/early.mp3", 0);
        // Selecting a different file later writes other to disk, as the check below shows.
        cache.selectCacheFile("other");
        host.runAll();
        cache.setItemValue("http://h/other.mp3", 1);
        cache.selectCacheFile("current");
        host.runAll();
        assertTrue(host.app.getFileStreamPath("other").exists());
        cache.setItemValue("http://h/current.mp3", 2);

        // Merges other's items into the current map, the early, other and current ones alike, then
        // deletes the other file and broadcasts LOADED.
        cache.loadIfNeeded("other");
        host.runAll();
        assertTrue(cache.containsItem("http://h/other.mp3"));
        assertTrue(cache.containsItem("http://h/current.mp3"));
        assertTrue(cache.containsItem("http://h/early.mp3"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(actions(events).contains("LOADED"));

        // A second call for a name whose file is gone starts no service intent.
        cache.loadIfNeeded("other");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        final String uri = host.serve("/later.mp3", 200, "audio/mpeg", AUDIO);
        cache.selectCacheFile("first");
        host.runAll();
        // Queued while first is selected; the next select switches files before the download runs
        // in the following runAll.
        cache.download(uri);
        cache.selectCacheFile("second");
        host.runAll();

        final int downloaded = actions(events).indexOf("DOWNLOADED");
        assertEquals(uri, events.get(downloaded).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The finished download is recorded in first's file, read back from disk, with state
        // DOWNLOADED.
        final AudioCacheMap first = AudioCacheMap.read(host.app, "first");
        assertTrue(first.hasFile(uri));
        assertEquals(CacheItem.State.DOWNLOADED, first.getState(uri));
    }

    @Test
    public void setItemCallsBroadcastStatusChangesAndReachTheListener() {
        final List<Intent> changes = host.record(AudioCacheService.ACTION_STATUS_CHANGE);
        final List<String> heard = new ArrayList<>();
        // The listener hears all four calls; the flag and value changes keep the last state,
        // QUEUED.
        cache.setCacheStatusListener((key, state) -> heard.add(key + " " + state));
        cache.setItemValueWithState("k", 3, CacheItem.State.DOWNLOADED);
        cache.setItemState("k", CacheItem.State.QUEUED);
        cache.setItemFlag("k", true);
        cache.setItemValue("k", 4);
        host.runAll();

        assertEquals(asList("k DOWNLOADED", "k QUEUED", "k QUEUED", "k QUEUED"), heard);
        // Each call also sends one STATUS_CHANGE broadcast, which carries the state and the key as
        // EXTRA_FILE.
        assertEquals(4, changes.size());
        assertEquals("DOWNLOADED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("k", changes.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(4, cache.getCacheItem("k").value);
        assertTrue(cache.isFileCached("k"));
    }

    @Test
    public void aMapOverItsSizeDropsAndDeletesTheOldestFile() throws Exception {
        final String oldest = "http://h/oldest.mp3";
        // A real file at the cached path, so the test can see that dropping the item deletes it.
        final File file = new File(cache.getCachedPath(oldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        cache.setItemFlag(oldest, true);
        // With a cache size of N, the flagged item plus N new ones makes N+1 entries; the oldest,
        // added first, is dropped, its file is deleted, and one DELETED is sent with its URI.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemState("http://h/" + i + ".mp3", CacheItem.State.READY);
        }
        host.runAll();

        assertFalse(cache.containsItem(oldest));
        assertFalse(file.exists());
        assertEquals(asList("DELETED"), actions(events));
        assertEquals(oldest, events.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
