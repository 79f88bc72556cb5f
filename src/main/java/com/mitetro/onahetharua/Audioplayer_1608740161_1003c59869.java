/*
 * Shows the playlist's tracks in a grid and plays them, fetching audio files through the bound
 * AudioCacheService and youtube-type tracks through TrackLoader. onCreate registers one local
 * receiver, binds the cache and asks the playlist manager to load the playlist. The receiver fills
 * the grid when the playlist is loaded or expanded, and plays the current track when a cache
 * broadcast names its URI. A long click shows a waiting dialog with a 10 second toast timeout,
 * then track info from TrackInfo.Reader on the cached file, or from a fallback that knows only the
 * title and path.
 */
package com.mitetro.onahetharua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks, played from the audio cache.
 */
public class Audioplayer_1608740161_1003c59869 extends Activity {
  private static final String PLAYLIST_FILENAME = "playlist.json";
  private static final String PREF_RECENTS = "recents";
  /**
   * The recents list in preferences never holds more than this many paths.
   */
  private static final int MAX_RECENTS = 10;
  private static final int MIN_COLUMNS = 2;
  /**
   * After this delay the waiting dialog gives way to a toast, unless a result has cancelled the
   * timeout first.
   */
  private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
  private static final int MENU_SETTINGS = 1;
  /**
   * The playlist manager's actions share this prefix; the filter and the receiver append
   * PLAYLIST_NOT_LOADED, PLAYLIST_LOADED or PLAYLIST_EXPANDED.
   */
  private static final String PLAYLIST_BROADCAST = Audioplayer_1608740161_1003c59869_PlaylistManager.getActionPrefix() + "broadcast.";

  /**
   * The fields that are not private are written by the static nested callbacks through their owner
   * reference.
   */
  String trackErrorMessage = "";
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoPath = "";
  boolean trackInfoAvailable;
  MediaPlayer mediaPlayer;

  /**
   * Null until the service connects and again after it disconnects; the click handlers check it
   * before using it.
   */
  private AudioCacheService cache;
  private AudioItem currentTrack;
  private final List<AudioItem> tracks = new ArrayList<>();
  private RecyclerView trackGrid;
  private final Handler handler = new Handler();
  private final Runnable trackInfoTimeout = new TrackInfoToastRunnable(this);

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cache = ((ServiceBinder<AudioCacheService>) binder).getService();
      // Each new connection selects the cache file named by the playlist_id string.
      cache.selectCacheFile(getString(R.string.playlist_id));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Actions are checked in order. DOWNLOADED and ALREADY_IN_CACHE fall to the last branch,
      // which plays only when EXTRA_FROM_URI equals the current track's path, so broadcasts for
      // other downloads are ignored.
      final String action = intent.getAction();
      // No saved playlist: an empty Playlist becomes current, and the manager is asked to expand
      // it from the resource arrays.
      if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
        Audioplayer_1608740161_1003c59869_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(Audioplayer_1608740161_1003c59869_PlaylistManager.createExpandIntent(context, PLAYLIST_FILENAME, R.array.playlist_files,
            R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));
      } else if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action) || (PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
        // The list is replaced rather than merged, and the adapter redraws all of it.
        tracks.clear();
        tracks.addAll(Audioplayer_1608740161_1003c59869_PlaylistManager.getCurrentPlaylist().tracks);
        trackGrid.getAdapter().notifyDataSetChanged();
      } else if (AudioCacheService.ACTION_ERROR.equals(action)) {
        // A download error carries its message in EXTRA_FILE
        final String message = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
        // An empty or missing message shows no dialog.
        if (message != null && message.length() > 0) {
          showError(message);
        }
      } else if (currentTrack != null && currentTrack.path.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
        // Downloaded or already in the cache
        play(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    trackGrid = findViewById(R.id.tracks);
    trackGrid.setAdapter(new TrackAdapter());
    mediaPlayer = new MediaPlayer();
    // Playback starts only when the asynchronous preparation that play begins with prepareAsync
    // has finished.
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer player) {
        player.start();
      }
    });

    final IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
    filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
    filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
    filter.addAction(AudioCacheService.ACTION_DOWNLOADED);
    filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
    filter.addAction(AudioCacheService.ACTION_ERROR);
    // Broadcasts that carry CATEGORY_DEFAULT, as the senders in this package add, match only if
    // the filter lists that category too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // Binding creates the service if needed. cache stays null until onServiceConnected, so a click
    // before then does not download.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // The answer to this load arrives through the receiver registered above.
    startService(Audioplayer_1608740161_1003c59869_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set here, so a changed setting applies
    trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
  }

  @Override
  protected void onDestroy() {
    // The receiver is unregistered first so no broadcast reaches a finished activity. The timeout
    // is removed so its toast cannot fire later, and the player is released last.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    unbindService(cacheConnection);
    cancelTrackInfoTimeout();
    mediaPlayer.release();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == MENU_SETTINGS) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Dialog 1 shows trackErrorMessage, 2 the track info, 3 that the info is being read.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (id == 1) {
      builder.setMessage(trackErrorMessage).setPositiveButton(android.R.string.ok, null);
    } else if (id == 2) {
      builder.setTitle(infoTitle).setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoPath))
          .setPositiveButton(android.R.string.ok, null);
    } else if (id == 3) {
      builder.setMessage(R.string.reading_track_info);
    } else {
      return super.onCreateDialog(id);
    }
    return builder.create();
  }

  void showError(String message) {
    trackErrorMessage = message;
    // showDialog reuses a dialog it has already built, so the old one is removed first; otherwise
    // the first message would be shown again.
    removeDialog(1);
    showDialog(1);
  }

  void play(String path) {
    // reset returns the player to idle, so a new data source can be set even while a track is
    // playing.
    mediaPlayer.reset();
    try {
      mediaPlayer.setDataSource(path);
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      showError(e.getMessage());
    }
  }

  void onTrackClicked(AudioItem item) {
    currentTrack = item;
    // youtube-type tracks are resolved by TrackLoader off the main thread, and the old error is
    // cleared so that it is not shown again. Other tracks go through the cache and are played when
    // its broadcast comes back.
    if ("youtube".equals(item.type)) {
      trackErrorMessage = "";
      new TrackLoadTask().execute(item);
    } else if (cache != null) {
      cache.download(item.path);
    }
  }

  /**
   * Plays the stream a youtube-type track's page names.
   */
  void loadTrackFromYT(AudioItem item, final LoadResult loadResult) {
    // play touches the player and may show a dialog, so it runs on the UI thread whichever thread
    // the callback arrives on.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        play(loadResult.url);
      }
    });
  }

  void onTrackLongClicked(AudioItem item) {
    currentTrack = item;
    trackInfoAvailable = false;
    showDialog(3);
    // Posted before either source starts. Both result paths remove it through
    // cancelTrackInfoTimeout; if it runs first, the toast replaces the waiting dialog.
    handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    // Tags can be read only from a cached file. Otherwise the fallback is posted, so it runs after
    // this method has returned and dialog 3 is already showing when the fallback removes it.
    if (cache != null && cache.isFileCached(item.path)) {
      new TrackInfo.Reader(new TrackInfoResultCallback(this, item)).execute(cache.getCachedPath(item.path));
    } else {
      handler.post(new TrackInfoFallbackRunnable(this, item));
    }
  }

  void cancelTrackInfoTimeout() {
    handler.removeCallbacks(trackInfoTimeout);
  }

  /**
   * Removes dialog 2, so it is built again with the new info.
   */
  void cancelTrackInfoDialog() {
    removeDialog(2);
  }

  /**
   * Puts the current track at the head of the recents, without duplicates.
   */
  void addCurrentTrackToRecents() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The new list starts with the current path, then older entries follow in order, skipping that
    // path and stopping at MAX_RECENTS. Example: stored [b, a, c] with current a gives [a, b, c].
    final JSONArray recents = new JSONArray().put(currentTrack.path);
    try {
      final JSONArray old = new JSONArray(prefs.getString(PREF_RECENTS, "[]"));
      for (int i = 0; i < old.length() && recents.length() < MAX_RECENTS; i++) {
        if (!currentTrack.path.equals(old.getString(i))) {
          recents.put(old.getString(i));
        }
      }
    } catch (JSONException e) {
    }
    // If the stored JSON fails to parse, whatever was collected so far, at least the current path,
    // is saved.
    prefs.edit().putString(PREF_RECENTS, recents.toString()).apply();
  }

  /**
   * Loads a youtube-type track off the main thread, then shows the error the callback kept.
   */
  private final class TrackLoadTask extends AsyncTask<AudioItem, Void, Void> {
    @Override
    protected Void doInBackground(AudioItem... items) {
      // The callback's error branch only stores a message; onPostExecute shows whatever message
      // trackErrorMessage holds once load has returned.
      TrackLoader.load(items[0].path, new TrackLoadCallback(Audioplayer_1608740161_1003c59869.this, items[0]));
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (trackErrorMessage != null && trackErrorMessage.length() > 0) {
        showError(trackErrorMessage);
      }
    }
  }

  private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final TextView view = new TextView(parent.getContext());
      view.setPadding(24, 24, 24, 24);
      return new RecyclerView.ViewHolder(view) {
      };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final AudioItem item = tracks.get(position);
      // Listeners are set on every bind, because a recycled view would otherwise keep the previous
      // item's listeners.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onTrackClicked(item);
        }
      });
      holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          onTrackLongClicked(item);
          return true;
        }
      });
      ((TextView) holder.itemView).setText(item.title);
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  }

  /**
   * A static class with an explicit owner, through which it reaches the activity's fields.
   */
  static final class TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1608740161_1003c59869 owner;
    final AudioItem item;
    TrackLoadCallback(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
      owner.loadTrackFromYT(item, loadResult); }

    /**
     * Codes other than -3 and -1 are ignored, and trackErrorMessage keeps its earlier value.
     */
    @Override
    public final void onLoadError(String message , int errorCode) {
      // Only these two error codes keep their message
      if (errorCode == -3 || errorCode == -1)
        owner.trackErrorMessage = message;
    }
  } // end TrackLoadCallback

  static final class TrackInfoResultCallback implements ResultCallback {
    final Audioplayer_1608740161_1003c59869 owner;
    final AudioItem item;
    TrackInfoResultCallback(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }

    @Override
    public final void onResult(TrackInfo trackInfo) {
      owner.removeDialog(3); // TrackInfo has been received
      owner.cancelTrackInfoTimeout();
      // The fields are filled before showDialog(2) because onCreateDialog reads them when it
      // builds the dialog.
      owner.infoTitle = item.title;
      // A null result still shows dialog 2, with title and path but empty artist, album and genre.
      if (trackInfo != null) {
        owner.infoArtist = trackInfo.artist;
        owner.infoAlbum = trackInfo.album;
        owner.infoGenre = trackInfo.genre;
      } else {
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
      }
      owner.infoComment = "";
      owner.infoPath = item.path;

      // Recents are updated only when info is shown, here or in the fallback; the timeout path
      // does not add the track.
      owner.addCurrentTrackToRecents();
      // Give the dialog the data
      owner.trackInfoAvailable = true; // track info available
      owner.cancelTrackInfoDialog();
      owner.showDialog(2);
    } // end onResult()
  } // end TrackInfoResultCallback

  /**
   * This gives the same outcome as a null TrackInfo result: title and path only, empty metadata,
   * then dialog 2.
   */
  static final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1608740161_1003c59869 owner;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }
    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.cancelTrackInfoTimeout();
      owner.cancelTrackInfoDialog();
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoComment = "";
      owner.infoPath = item.path;
      owner.addCurrentTrackToRecents();
      owner.trackInfoAvailable = true;
      owner.showDialog(2);
    }
  } // end TrackInfoFallbackRunnable

  /**
   * This removes dialog 3 and shows a toast instead of dialog 2. No info fields change.
   */
  static final class TrackInfoToastRunnable implements Runnable {
    final Audioplayer_1608740161_1003c59869 owner;
    TrackInfoToastRunnable(Audioplayer_1608740161_1003c59869 owner) { this.owner = owner; }
    @Override
    public final void run() {
      // A result that arrives after this runs still shows dialog 2 through its callback.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  } // end TrackInfoToastRunnable
}
