/*
 * Drives the Audioplayer_1608740161_1003c59869 activity under Robolectric in landscape, through an
 * AndroidHost rule that launches activities, binds AudioCacheService, serves HTTP responses and
 * runs queued work. Each test first writes a playlist with savePlaylist, or relies on the shipped
 * one, then launches the activity. It clicks or long-presses a child of the tracks grid and calls
 * host.runAll before checking the media player, the latest alert dialog or toast, the preferences
 * or the grid's span count. The grid and titles helpers read the RecyclerView's attached children,
 * so they only see rows that have been laid out.
 */
package com.mitetro.onahetharua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Landscape, where adaptive columns give more than the minimum span count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AudioplayerActivityTest {
    /**
     * As a JUnit rule it wraps each test, including bindCache, so every test gets a host set up
     * for that test alone.
     */
    @Rule
    public final AndroidHost host = new AndroidHost();
    /**
     * Kept so tests can turn a served URL into its cached file path and can download a track
     * before a long press.
     */
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void bindCache() {
        // The unchecked cast gives the binder its service type, which the return type of host.bind
        // does not carry.
        cache = ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    private ActivityController<Audioplayer_1608740161_1003c59869> start() {
        // The intent is null here; the first-start test calls this twice so that a second activity
        // reads what the first one saved.
        return host.launch(Audioplayer_1608740161_1003c59869.class, null);
    }

    static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.tracks);
    }

    static List<String> titles(Activity activity) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            // Each child is cast to TextView, so an item layout that is not a bare TextView would
            // throw ClassCastException here.
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void savePlaylist(AudioItem... tracks) throws Exception {
        final Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.addAll(asList(tracks));
        // Written as playlist.json before start(), and the tests then expect the grid to show
        // these tracks in this order, at child indexes 0 and 1.
        new Playlist.PlaylistFile(playlist).write(host.app, "playlist.json");
    }

    private static String dialogMessage() {
        // Reads the newest alert dialog, so this throws if no dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedPlaylistAndTheNextLoadsIt() {
        // With no saved file, the first launch shows the three shipped titles and leaves the
        // manager in SAVED.
        final Activity first = start().get();
        assertEquals(asList("Track one", "Track two", "Track three"), titles(first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1608740161_1003c59869_PlaylistManager.getStatus(first));

        // The second launch reports FRESH, with the same three titles, because it finds the file
        // that the first launch wrote.
        final Activity next = start().get();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608740161_1003c59869_PlaylistManager.getStatus(next));
        assertEquals(asList("Track one", "Track two", "Track three"), titles(next));
    }

    @Test
    public void tappingATrackPlaysItFromTheCacheOrShowsTheError() throws Exception {
        // The 404 route has an empty body, and tapping the second track is expected to end in a
        // dialog whose message contains that status code.
        final String served = host.serve("/song.mp3", 200, "audio/mpeg", "ID3".getBytes());
        final String failing = host.serve("/none.mp3", 404, "audio/mpeg", new byte[0]);
        savePlaylist(new AudioItem("Song", served, "", "audio"), new AudioItem("None", failing, "", "audio"));
        final Audioplayer_1608740161_1003c59869 activity = start().get();
        // Media info is registered for the cached file rather than the served URL, so the player
        // reaches STARTED only if the activity plays from the cache; 1000 is the duration in
        // milliseconds and 0 the preparation delay.
        final DataSource cached = DataSource.toDataSource(cache.getCachedPath(served));
        ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(1000, 0));

        grid(activity).getChildAt(0).performClick();
        // Lets the download and the preparation finish before the player state is checked.
        host.runAll();
        assertEquals(cached, shadowOf(activity.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());

        grid(activity).getChildAt(1).performClick();
        host.runAll();
        assertTrue(dialogMessage().contains("404"));
    }

    @Test
    public void longPressShowsTrackInfoOrTimesOut() throws Exception {
        final String served = host.serve("/tagged.mp3", 200, "audio/mpeg", "ID3".getBytes());
        // Nothing is served at this address, so no metadata is ever registered for it.
        final String other = "http://127.0.0.1/other.mp3";
        savePlaylist(new AudioItem("Tagged", served, "", "audio"), new AudioItem("Other", other, "", "audio"));
        final Activity activity = start().get();
        // The download runs before the long press so that the cached path exists as the key for
        // addMetadata.
        cache.download(served);
        host.runAll();
        ShadowMediaMetadataRetriever.addMetadata(cache.getCachedPath(served), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The artist");
        ShadowMediaMetadataRetriever.addMetadata(cache.getCachedPath(served), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        grid(activity).getChildAt(0).performLongClick();
        host.runAll();
        // Only artist and genre are set, so the field between them formats as an empty string, and
        // the track's path comes last.
        assertEquals(activity.getString(R.string.track_info, "The artist", "", "Jazz", served), dialogMessage());

        grid(activity).getChildAt(1).performLongClick();
        host.runAll();
        // With no metadata at all, every tag field is empty.
        assertEquals(activity.getString(R.string.track_info, "", "", "", other), dialogMessage());
        // recents is a JSON array with the most recently looked-up path first; replace removes the
        // backslash escaping of slashes in the stored JSON.
        assertEquals("[\"" + other + "\",\"" + served + "\"]",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("recents", "").replace("\\/", "/"));

        // The tags never arrive
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor drops every task, so the lookup never completes; idling the main looper for
        // 10 seconds lets the activity give up and show its toast.
        grid(activity).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Youtube-type tracks: a page naming its stream, a link the server does not know, a page with no og:audio. */
    private Audioplayer_1608740161_1003c59869 startWithYoutubeTracks() throws Exception {
        // og:audio holds a relative path, so the activity must resolve it against the page URL to
        // reach /media/clip.mp3.
        final String page = host.serve("/watch", 200, "text/html",
                "<html><head><meta content='/media/clip.mp3' property='og:audio'></head></html>".getBytes());
        final String silent = host.serve("/silent", 200, "text/html", "<html><head></head></html>".getBytes());
        // The first track adds a query to the page URL, and the second points to /unknown on the
        // same host, a route that was never served.
        savePlaylist(new AudioItem("Clip", page + "?v=clip", "", "youtube"),
                new AudioItem("Unknown", page.replace("/watch", "/unknown"), "", "youtube"),
                new AudioItem("Silent", silent, "", "youtube"));
        return start().get();
    }

    @Test
    public void youtubeTrackPlaysTheStreamItsPageNames() throws Exception {
        final String stream = host.serve("/media/clip.mp3", 200, "audio/mpeg", "ID3".getBytes());
        // Media info is registered for the resolved stream URL, so STARTED shows that the player
        // got the og:audio target and not the page.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Audioplayer_1608740161_1003c59869 activity = startWithYoutubeTracks();
        grid(activity).getChildAt(0).performClick();
        host.runAll();
        assertEquals(DataSource.toDataSource(stream), shadowOf(activity.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void youtubeLinkTheServerDoesNotKnowShowsTheLoaderMessage() throws Exception {
        final Audioplayer_1608740161_1003c59869 activity = startWithYoutubeTracks();
        grid(activity).getChildAt(1).performClick();
        host.runAll();
        // The dialog text must begin with the loader's HTTP status, and the activity keeps the
        // same text in trackErrorMessage.
        assertTrue(dialogMessage().startsWith("HTTP 404"));
        assertEquals(dialogMessage(), activity.trackErrorMessage);
    }

    @Test
    public void youtubePageWithoutAudioShowsTheNoStreamMessage() throws Exception {
        final Audioplayer_1608740161_1003c59869 activity = startWithYoutubeTracks();
        grid(activity).getChildAt(2).performClick();
        host.runAll();
        // The silent page has no og:audio tag, so the message names the page that lacked a stream.
        assertTrue(dialogMessage().startsWith("No audio stream found at "));
    }

    @Test
    public void uncheckingAdaptiveColumnsGivesTheMinimumSpanCount() {
        final ActivityController<Audioplayer_1608740161_1003c59869> main = start();
        // Landscape with adaptive columns on gives 3 spans at start, one more than the minimum
        // checked at the end.
        assertEquals(3, ((GridLayoutManager) grid(main.get()).getLayoutManager()).getSpanCount());

        // Menu item 1 starts the settings screen; the test reads that intent and launches the
        // activity by hand with it.
        shadowOf(main.get()).clickMenuItem(1);
        final Intent next = shadowOf(main.get()).getNextStartedActivity();
        final SettingsActivity settings = host.launch(SettingsActivity.class, next).get();
        final RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The first preference's title must not be limited to a single line.
        assertNotEquals(1, ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getMaxLines());
        // Clicking the first row switches adaptive columns off.
        list.getChildAt(0).performClick();

        // Pausing and resuming makes the activity pick up the changed preference, and idling lets
        // the grid lay out again with the minimum of 2.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) grid(main.get()).getLayoutManager()).getSpanCount());
    }
}
