/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each outcome is
 * announced by a local broadcast. Progress is kept as a PlaylistStatus, both in the status field
 * and in SharedPreferences, so other components can query it through the static is…/getStatus
 * helpers while the service runs or after it stops. Load fills the static currentPlaylist, and
 * expand and save both read it, so a load or setCurrentPlaylist must come first. A cancel intent
 * is handled early in onStartCommand, which flags whatever file or expander is in progress.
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

public class Audioplayer_1608740161_1003c59869_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mitetro.onahetharua.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mitetro.onahetharua.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mitetro.onahetharua.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mitetro.onahetharua.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitetro.onahetharua.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitetro.onahetharua.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_STATUS_PREF = "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent lacks the max-age extra;
	 * createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	// Volatile because accessed by multiple threads.
	private volatile boolean cancelled;

	/**
	 * Holds the file being read or written so that onStartCommand and onDestroy, which run on the
	 * main thread, can mark it CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	// Volatile because updated from multiple threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1608740161_1003c59869_PlaylistManager() {
		super("Audioplayer_1608740161_1003c59869_PlaylistManager");
	}
 
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(context, Audioplayer_1608740161_1003c59869_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four ids go to Resources.getStringArray when the intent is handled; saveAfterExpanding
	 * is honoured only when playlistName is not the empty string.
	 */
	static Intent createExpandIntent(Context context, String playlistName, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(context, Audioplayer_1608740161_1003c59869_PlaylistManager.class);
		intent.setAction(ACTION_EXPAND);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled, fails, or the file is stale, missing or unreadable.
	 * On cancel the status is left unchanged; on the other paths it is set to STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		long currentTimeMilliSecs = System.currentTimeMillis();

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				playlistFile.open(this, playlistName);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return null;
				}
				// With maxAgeMilliSecs 86400000 and a timestamp 25 hours old, the age is 90000000,
				// which exceeds the limit and gives STALE. A timestamp in the future gives a
				// negative age, which is also treated as stale.
				long ageMilliSecs = currentTimeMilliSecs - playlistFile.timestamp;
				if (maxAgeMilliSecs > 0  && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null; 
				}
				playlist = playlistFile.read(this);
				// FRESH is set only after read returns, so a read that throws leaves the status
				// from a catch block instead.
				setStatus(PlaylistStatus.FRESH); 
				// AudioService is told about the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return "com.mitetro.onahetharua.Audioplayer_1608740161_1003c59869.PlaylistManager.";
	}

	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);	
	}	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any context. It
	 * gives UNKNOWN when the key is absent. A stored name must match an enum constant, because
	 * Enum.valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREF, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(STATUS_KEY))) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {	
		// A save in progress is left to finish; only a read or a write outside SAVING is marked
		// CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}		
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the name is checked, so isLoadingOrExpanding reports
				// true from the moment this intent starts.
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((playlistName == null) || ("".equals(playlistName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistName, maxAgeMilliSecs);
				// Cancellation can arrive by three routes: the cancelled flag, the file state set
				// by onStartCommand, or an expander cancelled earlier. Any of them turns the
				// result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistName, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded. On this path loadPlaylist has set STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Reads the static field once, so the whole expansion works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName passes this test, because "".equals(null) is false; a save
					// requested that way then ends in ERROR_SAVING inside savePlaylist.
					if (!("".equals(fileName))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Each id must name an existing string-array resource. An absent
								// extra defaults to 0, and Resources.getStringArray throws
								// NotFoundException for an unknown id; nothing here catches it.
								String[] files = resources.getStringArray(playlistFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
								
								playlistExpander.author = playlist.author;
								playlistExpander.coverImage = playlist.coverImage;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
	
								// The metadata fields are copied onto the expander first, so build
								// produces a playlist that keeps the original author, cover,
								// description and category.
								expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// Checked after build, so a cancel that lands during expansion discards any
					// built playlist and reports CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before currentPlaylist is
						// replaced and before receivers get the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							// Saving runs within this same intent, so the status goes from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Only currentPlaylist can be saved by this action; a null playlist or file name
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;	
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile with the writer lets cancellation and onDestroy see the write in
		// progress.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED); 
				sendSavedBroadcast(fileName);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREF, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				e.commit();
			}
		}
	}

	/**
	 * Keeps the field, read by the broadcasts, and the persisted copy, read by the static helpers,
	 * in step; all status changes go through here.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(STATUS_KEY, value);
	}

	/**
	 * The extra holds the current status field, which is why every caller sets the status before
	 * calling this.
	 */
	private void sendErrorBroadcast(String playlistName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
