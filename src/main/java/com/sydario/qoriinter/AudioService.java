/*
 * Plays the tracks of one playlist with a MediaPlayer that is created anew for each track.
 * Commands arrive as start intents. A PLAY for a list that is not loaded waits: the caller's
 * PendingIntent is sent to load it, and the list comes back through onPlaylistLoaded or
 * onPlaylistExpanded, which play it on the main thread. playIndex picks the data source and starts
 * asynchronous preparation. The prepared, completion and error listeners then move the state,
 * which setState mirrors into the playlist and broadcasts. The static instance and waitingIntent
 * link those loader callbacks to the running service.
 */
package com.sydario.qoriinter;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer: bundled assets, files in the download
 * cache, or anything else streamed from its uri. State changes go out as local broadcasts.
 */
public class AudioService extends Service {

	/**
	 * Position and duration are read only in Playing and Paused, the states in which the player
	 * has been prepared; in Preparing the player exists but is not ready yet.
	 */
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String
		ACTION_PLAY			= "com.sydario.qoriinter.audio.action.PLAY",
		ACTION_PAUSE		= "com.sydario.qoriinter.audio.action.PAUSE",
		ACTION_STOP			= "com.sydario.qoriinter.audio.action.STOP",
		ACTION_PREVIOUS		= "com.sydario.qoriinter.audio.action.PREVIOUS",
		ACTION_NEXT			= "com.sydario.qoriinter.audio.action.NEXT",
		EXTRA_TRACK_INDEX	= "com.sydario.qoriinter.extra.TRACK_INDEX",
		EXTRA_PLAYLIST_ID	= "com.sydario.qoriinter.extra.PLAYLIST_ID",
		EXTRA_LOAD_INTENT	= "com.sydario.qoriinter.extra.PLAYLIST_LOAD_INTENT";

	/** The running instance, and a play that waits for its playlist to be loaded. */
	private static volatile AudioService instance;
	/**
	 * Set while a PLAY waits for its playlist. It is cleared by the next PLAY, by a STOP, by a
	 * failed load send, by the delivery itself, or when the service is destroyed.
	 */
	private static volatile Intent waitingIntent;

	/** Where the next track starts, in ms. */
	public int startPosition;

	/**
	 * Cleared whenever a track gets prepared, so a pending resume never carries over to a
	 * different track.
	 */
	private boolean resumePending;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The seek comes before start, so playback begins at startPosition; the reset to 0
			// makes the following track start at its beginning.
			if (startPosition > 0)
				mp.seekTo(startPosition);
			startPosition = 0;
			resumePending = false;
			mp.start();
			setState(State.Playing);
		}
	};

	/** The playlist picks what follows a finished track; false from advance means stop. */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Passing COMPLETED rather than MANUAL lets the playlist tell an automatic advance
			// from a NEXT command.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
				playIndex(playlist.getCurrentIndex());
			else
				stop();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail(currentItem);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }
	public String getNextAction() { return ACTION_NEXT; }

	public State getState() { return state; }
	public boolean isPlaying() { return state == State.Playing; }
	public boolean isPaused() { return state == State.Paused; }
	public boolean isStopped() { return state == State.Stopped; }
	public boolean isPrepared() { return state == State.Playing || state == State.Paused; }
	/**
	 * streaming keeps its value after playback stops, so it is tested together with the state.
	 */
	public boolean isStreaming() { return streaming && state != State.Stopped; }

	public Playlist getPlaylist() { return playlist; }

	/** The list given up stops showing playback; the new one takes the service's state. */
	public void setPlaylist(Playlist pl) {
		if (playlist != null && playlist != pl)
			playlist.state = State.Stopped;
		playlist = pl;
		if (pl != null)
			pl.state = state;
	}

	/** When pending, the next PLAY of the current track seeks to startPosition. */
	public void setResumePending(boolean pending) { resumePending = pending; }

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	/**
	 * currentItem is kept after a stop; only the state check hides it.
	 */
	public AudioItem getCurrentItem() { return state == State.Stopped ? null : currentItem; }

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null) ? item.title : "";
	}

	public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

	public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

	/** Seeks a prepared track; otherwise the next track starts there. */
	public void seekTo(int ms) {
		if (isPrepared())
			player.seekTo(ms);
		else
			startPosition = ms;

		// POSITION_CHANGED goes out in both cases, so listeners see the requested position even
		// when it is only stored for the next track.
		Intent intent = newBroadcast("com.sydario.qoriinter.broadcast.POSITION_CHANGED");
		intent.putExtra("com.sydario.qoriinter.extra.SEEK_POSITION", ms);
		broadcastManager.sendBroadcast(intent);
	}

	public static void onPlaylistLoaded(Playlist pl) { deliver(pl); }

	public static void onPlaylistExpanded(Playlist pl) { deliver(pl); }

	/** Runs on the playlist manager's worker thread; the play itself runs on the main thread. */
	private static void deliver(final Playlist pl) {
		// The service is captured here and compared again on the main thread, so a post that lands
		// after this service was destroyed or replaced does nothing.
		final AudioService service = instance;
		if (service == null || pl == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = waitingIntent;
				// Only the list the waiting PLAY asked for is taken, matched by id. For example,
				// while waiting for id "a", a delivered list with id "b" returns here and leaves
				// waitingIntent set.
				if (instance != service || intent == null
						|| !ObjectUtils.equal(pl.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))
					return;
				waitingIntent = null;
				service.setPlaylist(pl);
				// A missing index extra gives -1, so play resumes the current track or picks the
				// first one.
				service.play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
			waitingIntent = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Any earlier waiting PLAY is dropped, so only the latest request can be delivered.
			waitingIntent = null;
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				// The playlist is not here: load it, and play once onPlaylistLoaded brings it
				waitingIntent = intent;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
				// With no load intent nothing is sent, but waitingIntent stays set, so a later
				// delivery of that list still plays it.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled PendingIntent will not load the list, so the wait is
						// dropped.
						waitingIntent = null;
					}
				}
			} else {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE acts only while Playing; during Preparing it is ignored, and the track still
			// starts once prepared.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			waitingIntent = null;
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When previous() returns false, nothing changes.
			if (playlist != null && playlist.previous())
				playIndex(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				playIndex(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the current track when index names it (or is below 0); otherwise plays the track at
	 * index, or with index below 0 and nothing current, the first in play order.
	 */
	private void play(int index) {
		if (playlist == null)
			return;

		// For example, while track 2 is playing, play(2) or play(-1) takes this branch and at most
		// applies a pending seek, while play(3) restarts with track 3. Another index whose item
		// has the same address also counts as current, because same compares normalized uris.
		if (state != State.Stopped && (index < 0 || AudioItem.same(playlist.getItem(index), currentItem))) {
			// Only a prepared player is seeked here; during Preparing, onPrepared seeks to
			// startPosition itself.
			if (isPrepared() && resumePending) {
				player.seekTo(startPosition);
				startPosition = 0;
				resumePending = false;
			}
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}

		if (index < 0) {
			index = playlist.getCurrentIndex();
			if (index < 0) {
				// With no current track, a MANUAL advance chooses where to start; when it returns
				// false, nothing plays.
				if (!playlist.advance(Playlist.AdvanceReason.MANUAL))
					return;
				index = playlist.getCurrentIndex();
			}
		}
		playIndex(index);
	}

	/** Starts preparing the track at index from the start; an invalid index changes nothing. */
	private void playIndex(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);

		// The old player is released before the new one is made, so at most one player exists at a
		// time.
		releasePlayer();
		currentItem = item;
		// Only the last branch, which hands MediaPlayer the uri itself, counts as streaming;
		// assets and cached files are local.
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			String cachedPath = null;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
				// or null folder opens "a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(
						(folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// setDataSource does not take over the descriptor, so it is closed here, even
					// when setDataSource throws.
					fd.close();
				}
			} else if ((cachedPath = getCachedPath(item.uri)) != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
		} catch (IOException | IllegalArgumentException e) {
			// A source that cannot be opened or set fails at once: the player is released and an
			// ERROR broadcast names the track, and no further track is tried.
			fail(item);
			return;
		}

		// These broadcasts go out before prepareAsync, so listeners learn of the new track while
		// it is still Preparing; onPrepared or onError follows later.
		setState(State.Preparing);
		broadcastManager.sendBroadcast(newBroadcast("com.sydario.qoriinter.broadcast.TRACK_CHANGED"));
		Intent intent = newBroadcast("com.sydario.qoriinter.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.sydario.qoriinter.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);

		player.prepareAsync();
	}

	/** The downloaded file of uri, or null when the cache holds none. */
	private static String getCachedPath(String uri) {
		// When getCacheMap gives null for this name, every non-asset track is streamed.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map != null && map.isDownloaded(uri)) {
			String path = map.getPath(uri);
			// The file is also checked on disk, so an entry whose file is gone falls back to
			// streaming.
			if (path != null && new File(path).exists())
				return path;
		}
		return null;
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void fail(AudioItem item) {
		stop();
		// The track title is filled into the error text; with no item it is empty.
		Intent intent = newBroadcast("com.sydario.qoriinter.broadcast.ERROR");
		intent.putExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, item != null ? item.title : ""));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		// The playlist's state is written before the equality check, so the playlist mirrors every
		// call, while the broadcast goes out only on a real change.
		if (playlist != null)
			playlist.state = newState;
		if (state == newState)
			return;
		state = newState;
		Intent intent = newBroadcast("com.sydario.qoriinter.broadcast.STATE_CHANGED");
		intent.putExtra("com.sydario.qoriinter.extra.STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Since every broadcast carries CATEGORY_DEFAULT, a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
