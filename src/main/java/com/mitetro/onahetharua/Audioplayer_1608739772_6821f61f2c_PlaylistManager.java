/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Static factory and query methods let
 * other components start work and read progress. Each step writes a PlaylistStatus to a volatile
 * field and to SharedPreferences, so readStatus and the is… checks work without a running
 * instance. The static currentPlaylist carries the result of a load or expand into later EXPAND
 * and SAVE requests. A CANCEL intent is acted on in onStartCommand, on the main thread, so it can
 * reach a read, write or expansion already under way.
 */
package com.mitetro.onahetharua;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608739772_6821f61f2c_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name below begins with this prefix, which getActionPrefix exposes
   * so receivers can match them; the extras use a shorter prefix.
   */
  private static final String INTENT_ACTION_PREFIX = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.";
  private static final String PREFS_NAME = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mitetro.onahetharua.Audioplayer_1608739772_6821f61f2c.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mitetro.onahetharua.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mitetro.onahetharua.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mitetro.onahetharua.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mitetro.onahetharua.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitetro.onahetharua.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives a single service instance and is shared by the static accessors and
   * every request the service handles.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so later requests on the same
   * instance still see it.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1608739772_6821f61f2c_PlaylistManager() {
    super("Audioplayer_1608739772_6821f61f2c_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608739772_6821f61f2c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * This returns null unless the file loads and is fresh enough. It sets NOT_FOUND, STALE or
   * ERROR_LOADING. A cancelled load leaves the status as it was.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        long nowMillis, currAgeMillis;
        nowMillis = System.currentTimeMillis();
        loader.open(this, playlistFileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age is measured against the time taken before the file was opened. For example, a
          // timestamp 2 days old gives 172800000 ms, which exceeds a one-day limit of 86400000 and
          // is STALE. A timestamp in the future gives a negative age, which is also STALE unless
          // the max age is non-positive.
          currAgeMillis = nowMillis - loader.timestamp;
          // A non-positive max age accepts a playlist of any age
          if (maxAgeMillis <= 0 || (currAgeMillis >= 0L && currAgeMillis <= maxAgeMillis)) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // On success the status is FRESH and AudioService is told before onHandleIntent makes
            // the playlist current.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by storeStatus and returns UNKNOWN when none has been stored.
   * Stored values are enum names, so valueOf maps them back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return INTENT_ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1608739772_6821f61f2c_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null or empty file name or a null playlist fails at once with ERROR_SAVING. Otherwise the
   * status goes to SAVING, then SAVED or ERROR_SAVING, with a matching broadcast each time.
   */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    try {
      loader.write(this, playlistFileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(playlistFileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }

  /**
   * The field and the stored copy are updated together; commit writes synchronously, so a status
   * query made just after this call sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String playlistFileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the error status first. The file
   * name and playlist id are added only when not null.
   */
  private void broadcastError(String playlistFileURI, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileURI != null) intent.putExtra(EXTRA_FILENAME, playlistFileURI);
    if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks rely only on the stored status, so a status left at EXPANDING, LOADING or SAVING
   * by a stopped service still reads as busy.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // A save in progress is left to finish; only a read or write running under another status is
    // marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    if (expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Resources resources;
      Playlist playlist;
      Intent loadNotifIntent;
      // LOADING is stored before anything else so that isLoadingOrExpanding reports true for the
      // whole load, including when the file name is rejected.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
        if (playlistFileName == null || "".equals(playlistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }
        playlist = loadPlaylist(playlistFileName, maxAgeMillis);
        // Checked after the load returns, so a CANCEL that arrived while the file was open is
        // reported as CANCELLED_LOADING in place of any load result.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }
        if (playlist == null) {
          loadNotifIntent = new Intent();
          loadNotifIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          loadNotifIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) lets receivers tell
          // why no playlist was loaded.
          loadNotifIntent.putExtra(EXTRA_STATUS, status.name());
          loadNotifIntent.putExtra(EXTRA_FILENAME, playlistFileName);
          broadcastManager.sendBroadcast(loadNotifIntent);
        } else {
          loadNotifIntent = new Intent();
          loadNotifIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadNotifIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the broadcast, so a receiver calling
          // getCurrentPlaylist sees the loaded playlist.
          currentPlaylist = playlist;
          loadNotifIntent.putExtra(EXTRA_FILENAME, playlistFileName);
          loadNotifIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadNotifIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier load or expand; without one it ends
        // with ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The source id is kept so later error broadcasts refer to the playlist that was being
        // expanded.
        String currPlaylistID = sourcePlaylist.id;
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // An empty file name turns saving off, but a null name with the flag set passes;
        // savePlaylist then ends with ERROR_SAVING and an error broadcast.
        final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else {
          resources = getResources();
          if (resources != null) {
            // The new playlist keeps the source id, title and metadata copied below, while its
            // tracks come from the four string-array resources named in the intent.
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (expander != null) {
              String[] fileURIs, titles, descriptions, trackTypes;
              fileURIs = resources.getStringArray(filesResID);
              titles = resources.getStringArray(titlesResID);
              descriptions = resources.getStringArray(descrResID);
              trackTypes = resources.getStringArray(trackTypesResID);
              expander.description = sourcePlaylist.description;
              expander.coverImage = sourcePlaylist.coverImage;
              expander.author = sourcePlaylist.author;
              expander.category = sourcePlaylist.category;

              playlist = expander.setTracks(fileURIs, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        }

        // A cancel that reached the expander while build ran wins over any result it produced.
        if ((expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currPlaylistID);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist. currentPlaylist is replaced only after
          // this call.
          AudioService.onPlaylistExpanded(playlist);
          loadNotifIntent = new Intent();
          loadNotifIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          loadNotifIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          loadNotifIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadNotifIntent);
          // Saving runs last, so the stored status moves from EXPANDED to SAVED or ERROR_SAVING
          // after the expanded broadcast has been sent.
          if (saveAfterExpanding) {
            savePlaylist(playlist, playlistFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currPlaylistID);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets the status again, to SAVING or to ERROR_SAVING when the current
        // playlist or the file name is missing.
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, playlistFileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing here; onStartCommand() handles the CANCEL intent
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while
   * onHandleIntent may still be busy with an earlier request. After flagging the instance and
   * cancelling the loader and expander, stopSelf ends the service, and the CANCEL intent is still
   * handed to super for queuing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
