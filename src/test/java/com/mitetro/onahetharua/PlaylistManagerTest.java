/*
 * Sends each playlist manager action as an intent started on the service, once for each of the two
 * manager classes that the parameterized runner passes in. call reaches the static methods of the
 * class under test by name through reflection, and the action prefix it returns builds both the
 * action strings and the names of the recorded broadcasts. Each test starts services and lets
 * host.runAll deliver them, then checks the order of the recorded broadcasts and the extras of the
 * last one.
 */
package com.mitetro.onahetharua;

import static com.mitetro.onahetharua.AndroidHost.actions;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/** Each action runs for both managers, through intents as a caller sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use this fixed prefix for both managers, while actions and broadcasts use the
     * per-class prefix.
     */
    private static final String EXTRA = "com.mitetro.onahetharua.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds one constructor argument, and the name pattern {0} labels each run with
        // its class.
        return asList(new Object[][] {
                {Audioplayer_1608740161_1003c59869_PlaylistManager.class},
                {Audioplayer_1608739772_6821f61f2c_PlaylistManager.class}});
    }

    @Rule
    public final AndroidHost host = new AndroidHost();
    private final Class<?> manager;
    private String prefix;
    private List<Intent> events;

    public PlaylistManagerTest(Class<?> manager) {
        this.manager = manager;
    }

    @Before
    public void recordBroadcasts() throws Exception {
        // Read before recording, because the broadcast names are built from it.
        prefix = (String) call("getActionPrefix");
        events = host.record(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method with that name is invoked with a null receiver, so it must be
        // static; among overloads, which one is taken is unspecified, because getDeclaredMethods
        // has no fixed order.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) {
        // setClass aims the intent at the manager under test; the cancel test passes a null file
        // name.
        return new Intent(prefix + "action." + action).setClass(host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.runAll();
    }

    private String last(String extra) {
        // Reads the newest broadcast only, and throws if none has been recorded.
        return events.get(events.size() - 1).getStringExtra(EXTRA + extra);
    }

    private void saveMix() throws Exception {
        final Playlist mix = new Playlist("mix", "The mix");
        mix.author = "DJ";
        mix.coverImage = "cover.png";
        mix.tracks.add(new AudioItem("One", "http://h/one.mp3", "first", "audio"));
        // The playlist is placed directly in the manager's current playlist, and SAVE writes
        // mix.json from it.
        call("setCurrentPlaylist", mix);
        run(intent("SAVE", "mix.json"));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        saveMix();
        assertEquals(asList("PLAYLIST_SAVED"), actions(events));
        assertTrue(host.app.getFileStreamPath("mix.json").exists());

        // An empty file name makes saving fail, so the second broadcast is ERROR with the status
        // ERROR_SAVING.
        run(intent("SAVE", ""));
        assertEquals("ERROR", actions(events).get(1));
        assertEquals("ERROR_SAVING", last("STATUS"));
    }

    @Test
    public void loadsASavedPlaylistUnlessMissingOrStale() throws Exception {
        saveMix();
        // Clearing the current playlist first shows that the checked fields really come back from
        // the file.
        call("setCurrentPlaylist", (Playlist) null);
        run((Intent) call("createLoadIntent", host.app, "mix.json"));
        assertEquals("PLAYLIST_LOADED", actions(events).get(1));
        assertEquals("mix", last("PLAYLIST_ID"));
        final Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("DJ", loaded.author);
        assertEquals("http://h/one.mp3", loaded.tracks.get(0).path);
        // After a load, AudioService.playlist refers to the very same loaded object.
        assertSame(loaded, AudioService.playlist);

        run((Intent) call("createLoadIntent", host.app, "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", actions(events).get(2));
        assertEquals("NOT_FOUND", last("STATUS"));

        // Sleeping 20 ms makes the saved playlist older than the 10 ms MAX_AGE passed below, so
        // that load reports STALE.
        Thread.sleep(20);
        run(((Intent) call("createLoadIntent", host.app, "mix.json")).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", last("STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheShippedArraysAndSavesIt() throws Exception {
        saveMix();
        final Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);
        // saveMix gives the first SAVED; the expand then broadcasts EXPANDED and afterwards SAVED
        // for its own save.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(events));
        final Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // Title and cover are kept from the current playlist, while the three tracks come from the
        // shipped arrays.
        assertEquals("The mix", expanded.title);
        assertEquals("cover.png", expanded.coverImage);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track two", expanded.tracks.get(1).title);
        assertEquals("youtube", expanded.tracks.get(2).type);
        assertSame(expanded, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        // With no current playlist, the same expand intent fails with ERROR_EXPANDING.
        call("setCurrentPlaylist", (Playlist) null);
        run(expand);
        assertEquals("ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void cancelDuringALoadGivesCancelledLoading() throws Exception {
        // The load blocks on a named pipe until the cancel has been handed over
        final File pipe = host.app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // Needs a system with the mkfifo command; an exit code of 0 confirms that the pipe exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService((Intent) call("createLoadIntent", host.app, "pipe.json"));
        host.app.startService(intent("CANCEL", null));
        // Both started intents are delivered before any data is written, so the cancel arrives
        // while the load is still waiting on the pipe.
        host.deliverStarted();
        // Writing to the pipe releases the waiting read.
        Files.write(pipe.toPath(), "{\"timestamp\":0}".getBytes());
        host.runAll();

        // The cancelled load sends only ERROR, and neither LOADED nor NOT_LOADED.
        assertEquals(asList("ERROR"), actions(events));
        assertEquals("CANCELLED_LOADING", last("STATUS"));
    }

    @Test
    public void statusHelpersFollowTheStoredStatus() throws Exception {
        // The preferences file is named by the action prefix without its last character.
        final SharedPreferences prefs = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        final String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // The columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding; LOADING, for
        // example, gives false, true, false, and SAVED gives all false.
        final boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            prefs.edit().putString("STATUS", statuses[i]).commit();
            // The status name serves as the assertion message, so a mismatch shows which row
            // failed.
            assertEquals(statuses[i], asList(expected[i][0], expected[i][1], expected[i][2]),
                    asList(call("isExpanding", host.app), call("isLoadingOrExpanding", host.app), call("isSavingOrExpanding", host.app)));
        }
    }
}
