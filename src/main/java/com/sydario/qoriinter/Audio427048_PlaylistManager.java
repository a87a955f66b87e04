/*
 * Runs playlist load, expand and save jobs from queued intents on a background worker and reports
 * each outcome through local broadcasts. The worker writes each job's status to private shared
 * preferences, and static helpers read it back so other components can poll it without binding.
 * The loaded or expanded playlist is kept in a static field, so an expand or save request acts on
 * the result of an earlier load. A cancel intent is caught in onStartCommand on the main thread
 * and flags the running persister or expander, and the worker checks those flags after each step.
 */
package com.sydario.qoriinter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427048_PlaylistManager extends IntentService {
	
	/**
	 * Action names pick the job in onHandleIntent, broadcast names tell receivers the outcome, and
	 * extras carry the inputs and the reported filename, playlist id and status.
	 */
	private static final String 
		//actions
		ACTION_LOAD					= "com.sydario.qoriinter.Audio427048.PlaylistManager.action.LOAD",
		ACTION_SAVE					= "com.sydario.qoriinter.Audio427048.PlaylistManager.action.SAVE",
		ACTION_EXPAND				= "com.sydario.qoriinter.Audio427048.PlaylistManager.action.EXPAND",
		ACTION_CANCEL				= "com.sydario.qoriinter.Audio427048.PlaylistManager.action.CANCEL",
		
		//broadcasts		
		BROADCAST_PLAYLIST_LOADED	= "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED= "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED	= "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED	= "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR				= "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.ERROR",
		
		//extras
		EXTRA_FILENAME				= "com.sydario.qoriinter.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS		= "com.sydario.qoriinter.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_TITLES_RES_ID			= "com.sydario.qoriinter.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID	= "com.sydario.qoriinter.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILES_RES_ID			= "com.sydario.qoriinter.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID	= "com.sydario.qoriinter.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING	= "com.sydario.qoriinter.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS				= "com.sydario.qoriinter.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID			= "com.sydario.qoriinter.PlaylistManager.extra.PLAYLIST_ID"
		;
	
	/**
	 * The trailing dot is stripped off when this prefix names the preferences file in readStatus
	 * and saveStatus.
	 */
	public static String getKeyPrefix() {
		
		return "com.sydario.qoriinter.Audio427048.PlaylistManager" + ".";
	}
	
	/** The {@link SharedPreferences} key under which the service status is stored. */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the most recent job so a cancel can reach it while the worker is still inside load or
	 * expand.
	 */
	private volatile Playlist.Persister persister;
	private volatile Playlist.Expander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, unlike an intent without
	 * the extra, which defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427048_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been written. Stored values come from saveStatus as enum
	 * names; valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setLastPlaylist(final Playlist pl) {
		lastPlaylist = pl;
	}

	public Audio427048_PlaylistManager() {
		super("Audio427048_PlaylistManager");
	}
	
	/**
	 * Returns null unless the load finished and passed the age check. A failed load leaves
	 * NOT_FOUND, STALE or ERROR_LOADING in status, while a cancelled load leaves status unchanged
	 * for the caller to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist pl = null;

		persister = new Playlist.Persister();
		
		if (persister != null) {
			
			try {
				
				// The time is taken before the load runs, so time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();

				persister.load(this, filename);
				
				if (persister.isCancelled() || persister.state == Playlist.Persister.State.FAILED) {
					//loading was cancelled or failed
					if (persister.state == Playlist.Persister.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				
				long ageInMillisecs = now - persister.timestamp;
				
				// With maxAge 5000, now 10000 and timestamp 4000, the age is 6000, which exceeds
				// 5000 and gives STALE. A timestamp later than now gives a negative age, which is
				// also STALE.
				if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
					//loaded a playlist that's too old
					setStatus(PlaylistStatus.STALE);
					return pl;
				}

				// Only a fresh playlist reaches AudioService, and status is already FRESH when the
				// callback runs.
				pl = new Playlist(persister, this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(pl);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to the error path. A successful
	 * save returns early, so the last two lines run only on bad input or an IOException.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		
		if (pl != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			persister = new Playlist.Persister(pl);
			
			if (persister == null) {
				return;
			}
			
			try {
				persister.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field serves error broadcasts and onDestroy. The preferences copy is committed
	 * synchronously, so readStatus elsewhere sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status tells receivers which stage failed, such as ERROR_SAVING or
	 * CANCELLED_EXPANDING. The id names the source playlist of an expansion.
	 */
	private void broadcastError(final String filename, final String id) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A running persister is marked cancelled when the service is destroyed, but not while
		// status is SAVING, so a save in progress is not flagged.
		if (status != PlaylistStatus.SAVING && 
				persister != null && 
				(
					persister.state == Playlist.Persister.State.PENDING || 
					persister.state == Playlist.Persister.State.RUNNING
				)
			) {
				persister.state = Playlist.Persister.State.CANCELLED;
		}
		
		if (expander != null && 
				(
					expander.state == Playlist.Expander.State.PENDING || 
					expander.state == Playlist.Expander.State.RUNNING
				)
			) {
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole job,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);
				
				// This runs before the null test, so a cancelled load is sent as an error with
				// CANCELLED_LOADING rather than as a not-loaded broadcast.
				if (cancelled || 
						(persister != null && persister.isCancelled()) || 
						(expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// By here status is NOT_FOUND, STALE or ERROR_LOADING, and the broadcast passes it
				// on.
				if (pl == null) {
					
					Intent notLoadedIntent = new Intent();
					
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
					
					return;
				}

				if (pl != null) {
					
					Intent loadedIntent = new Intent();
					
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before the broadcast, so a receiver that calls
					// getLastPlaylist gets this playlist.
					lastPlaylist = pl;
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;

				Playlist lastPl = getLastPlaylist();
				
				if (lastPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is captured before expansion so every error broadcast for this job names
				// the source playlist.
				final String linkedPlaylistId = lastPl.id;
				
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false. A null filename still reads the extra, because
				// "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(outputFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Resources res;
				String[] titles;
				String[] descriptions;
				String[] files;
				String[] trackTypes;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, linkedPlaylistId);
					return;
				} else if (lastPl != null) {
					
					res = getResources();
					
					if (res != null) {
						
						if ((expander = new Playlist.Expander(lastPl.id, lastPl.name)) != null) {
							
							// Four parallel string arrays come from resource ids in the intent;
							// any id left out defaults to zero.
							titles		= res.getStringArray(titlesId);
							descriptions	= res.getStringArray(descriptionsId);
							files			= res.getStringArray(filesId);
							trackTypes	= res.getStringArray(trackTypesId);

							expander.author = lastPl.author;
							expander.description = lastPl.description;
							expander.category = lastPl.category;
							expander.version = lastPl.version;
							// The expansion keeps the source's modes, the screen's current ones.
							expander.shuffleMode = lastPl.shuffleMode;
							expander.repeatMode = lastPl.repeatMode;
							
							pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				
				// A cancel from onStartCommand can arrive while expand runs, so this check comes
				// after it and before any status is reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, linkedPlaylistId);
					return;
				}
				
				// The final status is stored before the AudioService callback and the broadcast,
				// so both see EXPANDED or ERROR_EXPANDING.
				final PlaylistStatus finalStatus = pl != null ? 
						PlaylistStatus.EXPANDED :
							PlaylistStatus.ERROR_EXPANDING;
							
				setStatus(finalStatus);
				
				if (finalStatus == PlaylistStatus.EXPANDED) {
					// AudioService receives the expanded playlist, so a waiting play gets its items.
					AudioService.onPlaylistExpanded(pl);
				}
				
				if (pl != null) {
					
					Intent intentExpanded = new Intent();
					
					intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replacing the source with the expansion means a later SAVE intent writes the
					// expanded playlist.
					lastPlaylist = pl;
					
					intentExpanded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					
					broadcastManager.sendBroadcast(intentExpanded);
					
					// The save runs after the expanded broadcast, so receivers get SAVED or the
					// save error as a separate broadcast.
					if (saveAfterExpanding) {
						savePlaylist(pl, outputFilename);
					}
					
				} else {
					broadcastError(null, linkedPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread while the worker may be busy in a long job, so a cancel takes
	 * effect at once instead of waiting behind it in the queue. The cancelled flag stays true for
	 * the rest of this instance's life. The intent still goes to super and is queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (persister != null) {
					persister.state = Playlist.Persister.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
