/*
 * Handles playlist LOAD, EXPAND and SAVE requests in arrival order on one worker thread, and
 * handles CANCEL at once on the main thread. LOAD reads a stored playlist, accepts it only if it
 * is young enough, makes it current and tells AudioService. EXPAND builds a new playlist from four
 * string-array resources, keeping the current one's id, name and settings; it replaces the current
 * one and can save it. SAVE writes the current playlist. Each step persists a PlaylistStatus in
 * shared preferences and ends with a local broadcast carrying the status, file name or playlist
 * id.
 */
package com.jalmeza.bts.mapofthesoul7;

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
 * each request runs on one worker thread in arrival order. The volatile fields are also read and
 * written from onStartCommand and onDestroy on the main thread.
 */
public class PlaylistManager extends IntentService {
	/**
	 * All actions and broadcasts share the prefix from getPackagePrefix; calling it during static
	 * initialization is fine because it only returns a literal.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	/**
	 * Extras use their own fixed prefix, apart from the action prefix.
	 */
	public static final String EXTRA_STATUS = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalmeza.bts.mapofthesoul7.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Names the preferences file that holds the last status under SP_STATUS.
	 */
	private static final String SP_NAME = "com.jalmeza.bts.mapofthesoul7.Audioplayer_1586018692_be37159c5b.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * this is static, so the playlist outlives any one service instance. Load and expand replace
	 * it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, so broadcasts are sent only once the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The newest expander, kept so CANCEL and onDestroy on the main thread can stop the worker's
	 * expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by CANCEL, so any later LOAD or EXPAND this instance handles ends
	 * cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status set by this instance, sent in NOT_LOADED and ERROR broadcasts; UNKNOWN until
	 * the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The newest store, used for a load or a save; CANCEL and onDestroy mark it cancelled.
	 */
	private volatile Playlist.PlaylistStore loader;

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// a max age of 0 accepts the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * the status is persisted so other components can read it without the service. The stored name
	 * must match a PlaylistStatus constant, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With no stored value, or no preferences, the answer is UNKNOWN.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(SP_STATUS)) {
			String name = sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}

		return playlistStatus;
	}

	public static String getPackagePrefix() {
		// The trailing dot lets names join directly, as in prefix + "action.LOAD".
		return "com.jalmeza.bts.mapofthesoul7.Audioplayer_1586018692_be37159c5b.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they answer from any component without binding
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service's Context is only usable from onCreate on, so the manager is fetched here
		// rather than in the constructor.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a store that is being used to save is left alone. Only a pending or running load is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.state == Playlist.PlaylistStore.LoadState.PENDING) || (loader.state == Playlist.PlaylistStore.LoadState.RUNNING))) {
			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}

		// Only a pending or running expansion is cancelled; a finished one keeps its result.
		if ((expander != null) &&
			((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports it for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// with no extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			// A missing or empty name ends in ERROR_LOADING; the error broadcast carries the name
			// only when it is non-null.
			if ((null == fileName) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
			// LOADING when the load was cancelled.
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// a cancel that arrived during the load wins over any result the load produced.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				// CANCELLED_LOADING replaces whatever status the load set, and a loaded playlist
				// is dropped without becoming current. A cancelled expander left from an earlier
				// EXPAND in this instance also leads here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// the status tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				// The receiver gets the file name with the status, and no playlist id.
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// Only a fresh playlist becomes current; the FRESH status was already set by
				// loadPlaylist.
				setCurrentPlaylist(playlist);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is persisted first, so isExpanding and the other helpers see it
			// throughout.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// With no current playlist there is nothing to take the id, name and settings from, so
			// the error carries neither file name nor id.
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept for the later error broadcasts, which are sent after the current
			// playlist may have changed.
			String playlistId = playlist.id;
			// all four array ids must be supplied. The default 0 is not a resource id, and
			// getStringArray throws for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// a null file name passes this check, and the later save then ends in ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			// This check catches a cancel before any resource is read; one that comes later is
			// caught by the expander check below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				// Without resources nothing is built, expandedPlaylist stays null, and the result
				// is ERROR_EXPANDING.
				if (resources != null) {
					// The expander is stored before the arrays are read, so a CANCEL from here on
					// reaches it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Settings are copied but tracks are not: the expanded playlist holds only the
					// tracks from the resource arrays.
					expander.artwork = playlist.artwork;
					expander.shuffle = playlist.shuffle;
					expander.repeat = playlist.repeat;
					expander.autoPlay = playlist.autoPlay;
					// build returns null if a cancel arrived while tracks were added.
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}

			}

			// This also catches a cancel that came after build, so even a finished playlist is
			// then discarded.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				// Order: status EXPANDED, AudioService told, the playlist made current, then the
				// broadcast, and the save last if one was asked for.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlaylist);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				if (saveAfterExpanding) {
					// A null file name gets here, and the save then ends in ERROR_SAVING after
					// EXPANDED has already been broadcast.
					savePlaylist(expandedPlaylist, fileName);
					// the save sets its own final status and sends its own broadcast.
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The current playlist may be null, and then the save ends in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running job finishes. super still queues the CANCEL intent, and onHandleIntent
		// ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// The store is marked cancelled even if it is being used to save; save ignores the
			// state and sets DONE afterwards, so a running save still finishes.
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf ends the service, and IntentService's onDestroy quits the worker, so
			// requests still queued behind the running one are not handled.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// the field serves this instance, and the stored copy serves readStatus in other
		// components.
		saveStatus(SP_STATUS, playlistStatus);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		// If no preferences or no editor is returned, the status is kept only in the field.
		if ((sharedPreferences != null) && (null != (editor = sharedPreferences.edit()))) {
			editor.putString(key, playlistStatus.name());
			// commit writes synchronously, so a readStatus right after this sees the new value.
			editor.commit();
		}

	}

	/**
	 * this sends the current status, so callers set it before calling.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// A null name or id is left out, so receivers find no extra rather than a null value.
		if (null != fileName)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is the only extra on a SAVED broadcast.
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// A new store for each load is assigned before loading, so a CANCEL during the read can
		// reach it.
		loader = new Playlist.PlaylistStore();
		try {
			// the time is taken before loading, so a slow load does not make the file look
			// older.
			long timeMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled load returns from load without throwing, so no status is set here and
			// the caller turns LOADING into CANCELLED_LOADING.
			if ((!loader.isCancelled()) && (loader.state != Playlist.PlaylistStore.LoadState.FAILED)) {
				// a non-positive max age accepts the stored playlist regardless of its age
				long ageMillis = timeMillis - loader.timestamp;
				// a timestamp in the future gives a negative age and counts as stale unless
				// the max age is non-positive. With a one-day limit, a file saved two hours
				// ago has an age of 7,200,000 ms and is fresh.
				if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
					// The playlist is built from the JSON the store read, and only a fresh one is
					// handed to AudioService; a stale load returns null.
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.state == Playlist.PlaylistStore.LoadState.FAILED) {
				// a store that ends FAILED without throwing is a load error too.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fileNotFoundException) {
			// FileNotFoundException is an IOException, so it must be caught before the general
			// handler to give NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or file name ends in ERROR_SAVING before anything is written.
		if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is set before the store is replaced so that onDestroy does not mark the save as
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this save store until the next load or save replaces it.
		loader = new Playlist.PlaylistStore(playlist);

		try {
			// The saved JSON carries the save time, and a later LOAD measures the file's age from
			// it.
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when the save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
}
