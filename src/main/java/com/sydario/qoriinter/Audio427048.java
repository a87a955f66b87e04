/*
 * Shows a track list and drives playback through a bound AudioService: UI actions send it intents,
 * and its state is read back through the binder and local broadcasts. The playlist is built from
 * resource arrays or, when expandable, loaded or expanded by the playlist manager service and
 * picked up from its broadcast. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes both, so those live only between the two calls. A background task
 * reconciles cache entries with files on disk and with playback, and context-menu actions
 * download, share, show track info or set a track as a system sound.
 */
package com.sydario.qoriinter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio427048 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme is the
	 * material one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Position of this class in activity_000_classes, found once in onCreate. It stays -1 when the
	 * class is not listed, and is passed to ActivityTitles.get to name the playlist in shared
	 * text.
	 */
	int activityIndex = -1;
	/**
	 * Sound request held while a permission dialog or the system write-settings screen is open: 1
	 * ringtone, 2 notification, 3 alarm. It is paired with pendingTrackIndex, and both go back to
	 * -1 once the request is answered, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart; the intents built here always send player type
	 * 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of
	 * this one toast instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Tint for enabled controls and for indicators whose mode is on; applyThemeColors replaces
	 * this starting value.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for indicators whose mode is off; applyThemeColors blends it from the toolbar theme
	 * color and activeColor.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Last toolbar tint from onToolbarSwatchReady, also used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action of the options menu. It is null before the menu is created or when the
	 * playlist is not expandable, and in that case startRefreshAnimation records the request in
	 * refreshAnimating instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh animation was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu starts it then. It is saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should show its content. It is cleared by the dialog's OK
	 * and cancel handlers and saved so onPrepareDialog fills the dialog again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Service taken from the binder in onServiceConnected and cleared in onDestroy; most methods
	 * check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound tracks a live connection. bindRequested marks a bindService call not yet
	 * undone, so onStart never binds twice and onStop still unbinds when the connection has not
	 * arrived or has dropped.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Cache service and its bound flag, set by cacheServiceConnection; context-menu actions fall
	 * back to intents sent to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCache pendingCacheRequest;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Views looked up lazily by the setters below; onStop clears seekBar and trackTitleView so
	 * they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Kept in fields because updatePlayPauseButtons shows exactly one of the two at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when Playlist.isExpandable says the list comes from the playlist manager; it decides
	 * whether onStop saves and onRestart reloads or expands the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both a playlist and the service are available.
	 * refreshList and onServiceConnected consume it, and onCreate clears it.
	 */
	private boolean pendingPlayFromStart;

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so it is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and comparing it with
	 * R.string.no_track decides whether a new now-playing text may replace it.
	 */
	private String statusText;

	/**
	 * Flipped on every blink tick; when true, the next tick makes the current time visible again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on that thread; used to change dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display when onCreate ran, or -1 when there was no display.
	 */
	private int displayRotation = -1;

	/**
	 * List shown in trackList. It can be null until the playlist manager reports a load or
	 * expansion, and it may be replaced by the service's own instance in onServiceConnected.
	 */
	private Playlist playlist;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. refreshList or
	 * onServiceConnected plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Ids for the managed dialogs: a progress dialog while tags or stream info are read, and the
	 * dialog showing the result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Keys in the getPrefs file; PLAYLIST_MODE_PREF_KEY holds the shuffle mode name.
	 */
	private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState reads it from the view, and
	 * onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While non-null, onCreate treats the progress dialog as
	 * still pending, and it is saved under "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * Task reading tags or stream info; it is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info came back empty. isNewErrorHtml compares against it
	 * so the same stream is not queried again, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The checks below allow for serviceRef.get() returning null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first so it matches the service's state before the playlist
			// logic below runs.
			updatePlayerUi();

			// A connection to a service that is paused on this playlist resumes the blinking time
			// that onStop stopped.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinkTimer();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no tracks takes this activity's playlist. A service whose
				// playlist matches is kept, and its instance is adopted here so both share one
				// current index and order.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				} else {
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);

						// The adapter must show the adopted instance, or row highlights would
						// follow the old object.
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}

				// The launch intent's track wins over a pending play-from-start, and both are
				// cleared so neither runs again on a later connection.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					pendingPlayFromStart = false;
				} else {
					if (pendingPlayFromStart) {
						playTrackAt(0);

						pendingPlayFromStart = false;
					}
				}
			}

			// The indicators are redrawn here because the service can now supply the modes when no
			// playlist exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// bindRequested stays true so onStop still calls unbindService for this connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Makes "audio_cache.dat" the service's cache file. A map open under another name is
			// written out and released first, and the merge below folds this activity's own file
			// into the shared one.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Switch to the shared cache file, saving the one in use
			AudioCacheService cache = cacheService;
			String cacheFilename = "audio_cache.dat";
			if (cache.cacheMap != null) {
				if (!cacheFilename.equals(cache.currentFileName)) {
					// A loaded map with no file name is switched with true, while the other two
					// switches pass false.
					if (cache.currentFileName == null || cache.currentFileName.length() <= 0) {
						cache.switchCache(cacheFilename, true);
					} else {
						AudioCacheService.writeCache(cache.currentFileName, cache.cacheMap);
						cache.releaseCache(cache.currentFileName);
						cache.switchCache(cacheFilename, false);
					}
				}
			} else {
				cache.switchCache(cacheFilename, false);
			}

			// Merge this activity's own cache file into the shared one
			String mergeFilename = "Audio427048_cache.dat";
			// The merge runs only when this activity's file is neither loaded nor already the
			// current file, so it does not merge a file into itself; MERGE_AND_DELETE asks the
			// loader to merge and then delete it.
			if (!AudioCacheService.isCacheLoaded(cache, mergeFilename)
					&& !mergeFilename.equals(cache.currentFileName)) {
				Intent intent = new Intent(cache, AudioCacheLoader.class);
				intent.putExtra("com.sydario.qoriinter.extra.FILENAME", mergeFilename);
				intent.putExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE", true);
				cache.startService(intent);
			}

			// activity must be set before execute because doInBackground reads the playlist and
			// both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio427048.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;

			// Drops a queued request that can no longer reach the service.
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, which makes the time
	 * blink while playback is paused on this playlist.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service's position. A position of -1 shows "0:00".
	 * It reposts itself every 1000 ms only while the service is playing, so the loop ends on pause
	 * or stop, and updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Once onStop clears seekBar, a pending run does nothing and does not repost.
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio427048_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent activity is reachable only under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write settings request
		if (requestCode == 50) {
			// The result code of the settings screen is not used; canWriteSettings is asked again,
			// and if it is granted the stored sound request goes on through handleSoundPermission.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Without write access the stored request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// The view id picks the action. Play, pause and stop go to the service as intents.
		// Previous and next go to the service only while it plays this playlist, and otherwise
		// just move this playlist's current index and redraw the list.
		if (view == null)
			return;

		int id = view.getId();
		Intent serviceIntent;

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				serviceIntent.putExtra(
						"com.sydario.qoriinter.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra(
						"com.sydario.qoriinter.extra.PLAYER_TYPE",
						0);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else {
			if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						serviceIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(serviceIntent);
					}
				} else {
					if (id == R.id.prev) {
						// Previous is sent to the service only while it plays this playlist;
						// otherwise the selection moves locally without starting playback.
						if (isPlayingCurrentPlaylist()) {
							serviceIntent = new Intent(
									audioService.getPreviousAction(), null,
									this, audioService.getClass());

							startService(serviceIntent);
						} else {
							if (playlist != null) {
								playlist.previous();

								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {
							// Next mirrors previous, with MANUAL as the reason for advancing the
							// local playlist.
							if (isPlayingCurrentPlaylist()) {
								serviceIntent = new Intent(
										audioService.getNextAction(), null,
										this, audioService.getClass());

								startService(serviceIntent);
							} else {
								if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);

									RecyclerView.Adapter adapter = trackList.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// The shuffle button toggles between the two modes and shows a toast
							// naming the new one.
							if (id == R.id.indicator_shuffle) {
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(
											Playlist.ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
								} else {
									setShuffleMode(
											Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off));
								}
							} else {
								if (id == R.id.indicator_repeat) {
									// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back
									// to OFF, with a toast for each step.
									Playlist.RepeatMode repeatMode = getRepeatMode();
									switch (repeatMode) {
									case OFF:
										setRepeatMode(
												Playlist.RepeatMode.ONE_TRACK,
												getString(R.string.repeating_current_song));
										break;
									case ONE_TRACK:
										setRepeatMode(
												Playlist.RepeatMode.ALL_TRACKS,
												getString(R.string.repeating_all_songs));
										break;
									case ALL_TRACKS:
										setRepeatMode(
												Playlist.RepeatMode.OFF,
												getString(R.string.repeat_is_off));
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onTrackContextMenu uses the group id for the action and the item id for the track index;
		// items with id -1 belong to the base class.
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

		final int index = item.getItemId();
		// Cases that need to reach the service while it may be unbound only fill serviceIntent,
		// which is started once after the switch.
		Intent serviceIntent = null;

		switch (item.getGroupId()) {
		// Play the track
		case 14:
		case 15:
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Download the track and play it when done
		case 11:
			// Group 11 downloads a cacheable, non-live track and plays it when the download
			// completes. The play request travels as a PendingIntent to AudioService carrying the
			// index, playlist id, manager key prefix, title, and a second PendingIntent that
			// reloads the saved playlist JSON.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					// The two PendingIntents get separate request codes from RequestCodeGenerator.
					int requestCode = RequestCodeGenerator.next();
					String title = trackItem.title;

					Intent intent = new Intent("com.sydario.qoriinter.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.sydario.qoriinter.extra.TRACK_INDEX", index);
					intent.putExtra("com.sydario.qoriinter.extra.PLAYER_TYPE", 0);
					intent.putExtra("com.sydario.qoriinter.extra.PLAYLIST_ID", playlist.id);
					intent.putExtra("com.sydario.qoriinter.extra.PLAYLIST_MANAGER_PREFIX",
							Audio427048_PlaylistManager.getKeyPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.sydario.qoriinter.extra.TITLE", title);
					Intent loadIntent = Audio427048_PlaylistManager.createLoadIntent(
							this, "Audio427048_playlist.json");
					intent.putExtra("com.sydario.qoriinter.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(
							this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// A bound cache service gets the request directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true carries the same PendingIntent to
						// AudioCacheService.
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true, pendingIntent);
						} else {
							// Queue up the request
							Intent downloadIntent = new Intent(
									"com.sydario.qoriinter.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.sydario.qoriinter.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.sydario.qoriinter.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Pause
		case 16:
			// Pause is sent only when the service plays this playlist and the index is its current
			// track; startPosition and the resume flag are reset first.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);

					serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
				}
			}
			break;
		// Stop
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);

					serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
				}
			}
			break;
		// Reload
		case 18:
			// Reload on the playing track seeks to 0 and resets its cached progress. On any other
			// track only the cached progress is reset, and only when the cache service is bound.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);

					if (cacheService != null)
						cacheService
								.setItemProgress(playlist.getItemUri(index), 0);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getItemUri(index), 0);

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Download into the cache
		case 12:
			// Group 12 queues a download for a cacheable, non-live track, either through the bound
			// service or through a DOWNLOAD intent with AUTOPLAY false.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (trackItem.isCacheable()) {
						if (!trackItem.type.isLiveStream()) {
							if (cacheService == null) {
								// Queue up the request
								Intent downloadIntent = new Intent(
										"com.sydario.qoriinter.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.sydario.qoriinter.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.sydario.qoriinter.extra.AUTOPLAY", false);
								serviceIntent = downloadIntent;
							} else {
								cacheService.requestDownload(
										trackItem.uri);
							}
						}
					}
				}
			}
			break;
		// Remove from the cache
		case 19:
			// Group 19 removes the track from the cache, directly or through a DELETE intent when
			// the service is unbound.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.sydario.qoriinter.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.sydario.qoriinter.extra.FROM_URI", trackItem.uri);
						serviceIntent = deleteIntent;
					} else {
						cacheService.delete(trackItem.uri);
					}
				}
			}
			break;
		// Cancel a queued or running download
		case 13:
			// Group 13 needs the bound cache service to read the status. A CANCEL goes to
			// FileDownloader only for a QUEUED or DOWNLOADING entry, stamped with the current time
			// and the cache file name.
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					String fromUri = trackItem.uri;

					if (cacheService.cacheMap != null) {
						if (fromUri != null && fromUri.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(fromUri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent(
										"com.sydario.qoriinter.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(),
										FileDownloader.class);
								intent.putExtra("com.sydario.qoriinter.extra.FROM_URI", fromUri);
								intent.putExtra("com.sydario.qoriinter.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
								cacheService.startService(intent);
							}
						}
					}
				}
			}
			break;
		// Track info
		case 6:
			// Track info only records the item and shows the progress dialog; onPrepareDialog
			// starts the fetch.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Share
		case 4:
			// Sharing returns at once after starting the chooser activity, so no service intent is
			// involved.
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						String content = describeTrack(trackItem);
						if (content.length() == 0) {
							String playlistName = ActivityTitles.get(
									this, activityIndex);
							content = getString(
									R.string.listening_to, playlistName);
						}

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, content);
						startActivity(sendIntent);

						return true;
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Set as ringtone
		case 1:
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
			// write-settings access they go on to the storage permission check; otherwise the user
			// is first sent to the system settings screen.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleSoundPermission(
							1, index);
				} else {
					requestWriteSettingsPermission(
							1, index);
				}
			}
			break;
		// Set as notification sound
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleSoundPermission(
							2, index);
				} else {
					requestWriteSettingsPermission(
							2, index);
				}
			}
			break;
		// Set as alarm sound
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleSoundPermission(
							3, index);
				} else {
					requestWriteSettingsPermission(
							3, index);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		if (serviceIntent != null) {
			// Only the cases that could not reach a bound service leave an intent here.
			startService(serviceIntent);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the content view must exist before the stub and buttons are looked
		// up, and activityIndex and saved state must be ready before the playlist is built.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio427048_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps the id set in its own layout instead of taking
			// the stub's.
			stub.setInflatedId(ViewStub.NO_ID);

			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is not null-checked, so the layout must contain R.id.recycler.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Finds this class in activity_000_classes by its full name. For example, entry
		// "Audio427048" is compared as "com.sydario.qoriinter.Audio427048". It stays -1 if absent.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(
					R.array.activity_000_classes);
			String className = getClass().getName();
			String packageDot = getPackageName() + ".";
			int count = classNames.length;
			for (int index = 0; index < count; index++) {
				String classRef = packageDot + classNames[index];
				if (className.equals(classRef)) {
					activityIndex = index;
					break;
				}
			}
		}

		// True when a saved state shows a track info fetch was still in progress.
		boolean showTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes back into the title view straight away.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated activity keeps its launch intent, whose autoplay has already run.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingPlayFromStart = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise one is built here from the four resource arrays. A max age of 0 is passed
		// while a track info dialog is being restored, and a day otherwise.
		if (!Audio427048_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist((showingTrackInfo || showTrackInfo) ? 0
						: AlarmManager.INTERVAL_DAY);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same id is used by expandPlaylist, so both ways of building the list produce
				// matching playlist ids.
				builder.id = "Audio427048/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCES;

				Resources resources = getResources();

				String[] filenames = resources
						.getStringArray(R.array.Audio427048_track_files);
				String[] titles = resources
						.getStringArray(R.array.Audio427048_track_titles);
				String[] descriptions = resources
						.getStringArray(R.array.Audio427048_track_descriptions);
				String[] trackTypes = resources
						.getStringArray(R.array.Audio427048_track_types);
				builder.setTracks(filenames, titles, descriptions, trackTypes);

				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		} else {
			// While the manager is busy, its result arrives later through playlistReceiver; the
			// flags are set only on a first creation, since a recreation restored them above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio427048_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The progress dialog can be cancelled, which stops the running task and forgets the item
		// so the fetch is not resumed.
		if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								// removeDialog drops the managed dialog so it is not restored with
								// the activity.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

			return progressDialog;
		} else {
			if (id == DIALOG_TRACK_INFO) {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The content view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				Dialog dialog = builder.create();

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an always-visible action, or removed entirely when sharing is off.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// Cancelling the task keeps its callback from showing dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPlaylistItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu,
			int index) {
		// Nothing is added for an invalid index. The group id encodes the action and the item id
		// the track index, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Track info
			menu.add(6, index, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a device with a phone radio.
		if (ringtoneEnabled && hasPhoneService()) {
			// Set as ringtone
			menu.add(1, index, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			// Set as notification
			menu.add(2, index, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			// Set as alarm
			menu.add(3, index, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			// Share
			menu.add(4, index, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the shuffle items even though they are applied here, so
		// super.onOptionsItemSelected also receives them.
		int id = item.getItemId();

		boolean handled = true;

		switch (id) {
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.share:
			String content = "";

			// With a prepared service the text is "listening to" plus its now-playing title, and
			// the URI is appended when the item allows sharing it. Without one, the playlist's
			// current track is described instead, and the playlist name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if (title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to,
								title);
					}
				}

				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null) {
					if (trackItem.isUriShareable()) {
						if (content.length() > 0)
							content += " ";
						content += trackItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						content += describeTrack(playlist.getCurrentItem());
					}
				}
			}

			if (content.length() == 0) {
				String playlistName = ActivityTitles.get(this, activityIndex);
				content = getString(R.string.listening_to,
						playlistName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(sendIntent);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.refresh:
			// The list position is saved before expanding because the new playlist restores it in
			// refreshList.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(serviceIntent);
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// onPause saves the scroll position and the playlist's current track to the activity's
		// preferences.
		saveListPosition();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each of the artist, album, year, stream and description sections is
		// shown with its heading and line only when its text is non-empty, and hidden otherwise. A
		// missing title shows R.string.track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View metadataHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View metadataLine = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (metadataHeading != null)
							metadataHeading.setVisibility(View.VISIBLE);
						if (metadataLine != null)
							metadataLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position once laid out
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (metadataHeading != null)
							metadataHeading.setVisibility(View.GONE);
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else {
			if (id == DIALOG_GETTING_TRACK_INFO) {
				// For the progress dialog, this starts the fetch: stream info for a live stream,
				// tags read from an asset descriptor or from a URL otherwise. Failures remove the
				// progress dialog through mainHandler, so the removal runs after showDialog has
				// finished.
				final AudioItem infoItem = trackInfoItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						// A stream whose URI equals lastBadHtml, or that has no URI, is not
						// queried again and shows empty info.
						final boolean newErrorHtml = isNewErrorHtml(infoItem.uri);

						if (newErrorHtml) {
							ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									// ShoutcastInfo.empty() is compared by identity, so only that
									// shared empty result marks the URI as bad.
									if (info == ShoutcastInfo.empty())
										lastBadHtml = infoItem.uri;
									showTrackInfo(infoItem, info);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							trackInfoTask = task;

							task.execute(infoItem.uri);
							return;
						}

						showTrackInfo(infoItem, ShoutcastInfo.empty());
					} else {
						TrackInfoTask.TagCallback callback = new TrackInfoTask.TagCallback() {
							@Override
							public void onTagsRead(String title, String album, String artist, String year) {
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);

								// Tag values replace the dialog fields; an empty tag title falls
								// back to the item's own title, and the stream section is cleared.
								trackInfoTitle = (title != null && title.length() > 0) ? title : infoItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = infoItem.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (infoItem.isAsset()) {
							AssetTagTask task = new AssetTagTask(callback);
							trackInfoTask = task;
							try {
								String folderPath = infoItem.uri;
								// Asset tracks sit under the playlist folder when one is set; for
								// example folder "music" and URI "a.mp3" open "music/a.mp3".
								String trackFolder = playlist.folder;
								if (trackFolder != null && !"".equals(trackFolder))
									folderPath = trackFolder + "/" + folderPath;

								AssetFileDescriptor fd = getAssets()
										.openFd(folderPath);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							UrlTagTask task = new UrlTagTask(callback);
							trackInfoTask = task;

							task.execute(infoItem.uri);
						}
					}
				} else {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenus check the item matching the current modes each time the menu is shown.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the sound type passed to requestPermissions by
		// handleSoundPermission, and the track comes from pendingTrackIndex. A denied or empty
		// result sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Both pending values are cleared for every request code, including ones handled by super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expandable playlist is brought up to date on restart: expanded again when the manager
		// reports EXPANDED, or reloaded with a one-day max age when it reports SAVED.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio427048_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(AlarmManager.INTERVAL_DAY);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is in progress, and its presence alone makes
		// onCreate treat the fetch as pending.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the dialog only while it is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The bind uses the START action with player type 0; the connection callback then
		// reconciles playlists and runs any autoplay.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"com.sydario.qoriinter.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.sydario.qoriinter.extra.PLAYER_TYPE",
					0);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver listens on the local broadcast manager and is registered only once per
		// start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydario.qoriinter.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.sydario.qoriinter.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.sydario.qoriinter.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.sydario.qoriinter.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sydario.qoriinter.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydario.qoriinter.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.sydario.qoriinter.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// The service may not be connected yet, in which case the UI shows the no-track state
		// until onServiceConnected calls this again.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable
				&& !Audio427048_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads the services through the activity, so it is cancelled before they
		// are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;

			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next updatePlayerUi and setTrackTitle look the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// The blink restarts when the service connects again after onStart.
		stopBlinkTimer();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarTintColor, int bodyTintColor) {
		// -1 means no toolbar tint was found, and only the body tint is applied.
		if (toolbarTintColor != -1) {
			toolbarColor = toolbarTintColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(bodyTintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int bodyTintColor) {
		// With -1 the active color is the contrast color of the toolbar theme; otherwise it is the
		// given tint. The inactive color starts equal to it and, when a toolbar theme exists, is
		// blended from the theme color and the active color.
		if (bodyTintColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int color = ThemeUtils.getThemeColor(this, theme);
				activeColor = ThemeUtils.getContrastColor(color);
			}
		} else
			activeColor = bodyTintColor;

		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int color = ThemeUtils.getThemeColor(this, theme);
			inactiveColor = ThemeUtils.blendContrastColor(color, activeColor);
		}

		// Play, pause, previous, next and both time texts use the active color; the shuffle and
		// repeat indicators start with the inactive one.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)" from the parts present and appends the URI when the
		// item allows sharing it. For example title "Song", album "A", artist "B" and no year give
		// "Song (A, B)". Without a title the URI alone is used, and the result is passed as the
		// argument of R.string.listening_to.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasArtist) {
						details += artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				description = item.isUriShareable()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// With real stream info, the title gets the current song after a blank line, and the
		// stream section lists status, listeners, peak, maximum and bitrate, one per line. Artist,
		// album and year are emptied so onPrepareDialog hides those sections.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getCurrentSong().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getCurrentSong()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fields are cleared at once so the progress dialog's cancel handler no longer sees a
		// running task.
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			// Dialog work is posted to mainHandler, so it runs on the main thread whichever thread
			// the task calls back on.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the resource arrays and save it
		// to the JSON file; the result comes back as PLAYLIST_EXPANDED. A playlist with no tracks
		// but the same id, modes and owner is registered as the last playlist first.
		Intent expandEntries = new Intent(
				"com.sydario.qoriinter.Audio427048.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio427048_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio427048/playlist_0";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist defaultPlaylist = builder.build();

		Audio427048_PlaylistManager.setLastPlaylist(defaultPlaylist);

		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio427048_track_files);
		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio427048_track_titles);
		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio427048_track_descriptions);
		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio427048_track_types);
		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.FILENAME",
						"Audio427048_playlist.json");
		expandEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(expandEntries);

		// The refresh animation runs until playlistReceiver sees the expansion finish or fail with
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private String getSoundTypeName(int soundType) {
		String string;

		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (soundType) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			string = getString(R.string.ringtone);
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			string = getString(R.string.notification_sound);
			break;
		case android.media.RingtoneManager.TYPE_ALARM:
			string = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return string;
	}

	private static String getEventName() {
		return "audio_event";
	}

	/**
	 * ageMillisecs is passed through as the maximum age of the saved file. onCreate and onRestart
	 * pass AlarmManager.INTERVAL_DAY, which is 24 hours.
	 */
	private void loadPlaylist(long ageMillisecs) {
		// The reply is PLAYLIST_LOADED, which adopts the loaded playlist, or PLAYLIST_NOT_LOADED,
		// which falls back to expandPlaylist.
		Intent loadIntent = new Intent(
				"com.sydario.qoriinter.Audio427048.PlaylistManager.action.LOAD",
				null, this, Audio427048_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.FILENAME",
						"Audio427048_playlist.json");

		loadIntent.putExtra(
				"com.sydario.qoriinter.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMillisecs);

		startService(loadIntent);
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is stored first so the adapter highlights the row, and the item is taken
			// from the adapter, whose list is this playlist.
			playlist.setCurrentIndex(index);
		}

		AudioItem trackItem = null;
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		if (adapter != null) {
			trackItem = adapter.getItem(index);
		}

		if (trackItem != null) {
			if (audioService != null) {
				// The service gets this playlist from the start, clearing any saved start position
				// and pending resume, so playback begins at the track's start.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePending(false);

				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				serviceIntent.putExtra(
						"com.sydario.qoriinter.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Clearing the view makes updatePlayerUi replace the title with the new
				// now-playing text.
				trackTitleView = null;

				// The play intent doubles as the bind intent when the service is not bound yet.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private boolean isNewErrorHtml(String html) {
		// False for a null URI or for the URI recorded in lastBadHtml, so only other streams are
		// queried.
		return html != null && !html.equals(lastBadHtml);
	}

	private void refreshList() {
		if (trackList == null)
			return;

		// The adapter is created once and afterwards only given the new playlist, then the saved
		// scroll position is restored.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this,
					this, playlist));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Autoplay starts when the service is stopped, or when it is paused on another playlist; a
		// playing service, or one paused on this same playlist, is left alone. The request is
		// dropped either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				} else {
					if (audioService.isPaused() && !samePlaylist) {
						playTrackAt(autoPlayTrack);
					}
				}

				autoPlayTrack = -1;
			} else {
				if (pendingPlayFromStart) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrackAt(0);
					} else {
						if (audioService.isPaused() && !samePlaylist) {
							playTrackAt(0);
						}
					}
				} else {
					// With no pending play request there is nothing more to do.
					return;
				}
			}

			pendingPlayFromStart = false;
		}
	}

	private void restoreListPosition() {
		// The position lives in the activity's own preferences under "listIndex" and defaults to
		// the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// The first fully visible row is saved, or row 0 when none is fully visible, together with
		// the playlist state name and current track.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", index);

		if (playlist != null) {
			editor.putString("playerState", playlist.state.name());

			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	private void savePlaylist() {
		// The playlist is handed over in memory through setLastPlaylist before the service is
		// started to write it to the JSON file.
		Intent saveEntries = new Intent(
				"com.sydario.qoriinter.Audio427048.PlaylistManager.action.SAVE",
				null, this, Audio427048_PlaylistManager.class);
		saveEntries
				.putExtra(
						"com.sydario.qoriinter.PlaylistManager.extra.FILENAME",
						"Audio427048_playlist.json");

		Audio427048_PlaylistManager.setLastPlaylist(playlist);

		startService(saveEntries);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service's playlist matches this one, whatever the playback state.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshAnimating = false;
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is remembered in refreshAnimating; with one the progress
		// view is shown and the flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void updatePlayerUi() {
		// Without a service playing this playlist, the bar is reset to the no-track state and the
		// list redrawn. Otherwise the seek bar takes the duration and position, the time texts
		// follow, and the progress loop starts while playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);

				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinkTimer();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was not cached, no status is
					// known, or the status is no-track, so an error message stays visible.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTimeText(TimeFormatter.format(length));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this playlist; the
				// time text follows the drag either way.
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				};

				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while this playlist is the one playing, and the play button
		// shows otherwise.
		playing = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference takes priority; the playlist, then the service, then SEQUENTIAL are
		// used only when no preferences are available. The same order holds in getRepeatMode.
		Playlist.ShuffleMode shuffleMode = readShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		// A missing key reads as SEQUENTIAL, so a fresh install starts unshuffled.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs
				.getString(PLAYLIST_MODE_PREF_KEY,
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is applied to this playlist, reshuffling it when turned on, and then to the
		// service's playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean useCurrentList = false;

				// The service's playlist copies this playlist's order when its item list is empty
				// or the same size, so both lists shuffle alike; for example an order of 10 and 10
				// service items copies. Otherwise the service's list is shuffled on its own.
				if (playlist != null) {
					if (playlist.order != null) {
						if (audioPlaylist.items == null
								|| audioPlaylist.items.size() == 0
								|| playlist.order.size() == audioPlaylist.items
										.size()) {
							audioPlaylist.order = new ArrayList<>(
									playlist.order);
							useCurrentList = true;
						}
					}
				}

				if (!useCurrentList) {
					audioPlaylist.shuffle();
				}
			}
		}

		// The new mode is also saved under PLAYLIST_MODE_PREF_KEY, so it survives restarts and
		// wins in getShuffleMode.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs
				.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat mode goes to the service, to this playlist and to the preference file, so every
		// later getRepeatMode returns it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// Shuffle on keeps the drawable and tints it active; sequential and unknown modes
			// reset the shuffle icon and tint it inactive.
			switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF and unknown modes return early with the inactive tint; ALL_TRACKS and ONE_TRACK
			// fall through to the active tint at the end, with ONE_TRACK showing the repeat-one
			// icon.
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in this named file, separate from the activity preferences that
		// hold the list position.
		return getSharedPreferences("com.sydario.qoriinter.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setAsSound(int index, int soundType) {
		// Checks, in order, mounted external storage, a playlist, a valid index, a non-live track
		// and, for ringtones, a phone radio; each failure shows its own toast. SetRingtoneService
		// then receives the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService()
								&& soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.sydario.qoriinter.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.sydario.qoriinter.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.sydario.qoriinter.SetRingtoneService.RINGTONE_TYPE",
									soundType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 write access to system settings comes with installation, so it is always
		// reported as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	private void requestWriteSettingsPermission(int soundType, int index) {
		// The request is stored first, because the dialog buttons, onActivityResult and the
		// permission callback read it later.
		pendingRequestCode = soundType;
		pendingTrackIndex = index;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;

							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// OK opens the system write-settings screen for this package with
							// request code 50, which onActivityResult handles; cancel or dismissal
							// drops the request.
							intent.setData(Uri.parse("package:com.sydario.qoriinter"));

							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void handleSoundPermission(int soundType, int index) {
		// Stored first so onRequestPermissionsResult and the rationale dialog can finish the
		// request.
		pendingRequestCode = soundType;
		pendingTrackIndex = index;

		if (ContextCompat
				.checkSelfPermission(
						this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains it and OK requests the storage permission
			// with the sound type as request code; otherwise the permission is requested directly
			// with the same code.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio427048.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat
					.requestPermissions(
							this,
							new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							soundType);
			return;
		}

		// With the permission already granted, the sound type maps to its RingtoneManager type and
		// the request finishes here.
		switch (soundType) {
		case 1:
			setAsSound(index,
					android.media.RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(index,
					android.media.RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(index,
					android.media.RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so it can be saved and
		// restored.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void startBlinkTimer() {
		if (blinkTimer != null) {
			// The running flag keeps a second call from posting a second tick loop.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void stopBlinkTimer() {
		// Stopping needs currentTimeView so the time can be made visible again after the blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is empty; otherwise the service
		// resolves the name to a path, which must exist.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener dialogClickListener,
			DialogInterface.OnCancelListener dialogCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(dialogCancelListener).create().show();
	}

	// Hands the playlist to the audio service, keeping the track it is playing selected
	private void bindPlaylist(Playlist newPlaylist) {
		// With no playlist on the service, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				Playlist current = playlist;
				// The playlist is taken as unchanged when it is the same object as the service's,
				// or when every listed field is equal. A missing playlist counts as changed.
				boolean same = true;
				if (current != servicePlaylist) {
					if (current != null) {
						same = ObjectUtils.equal(servicePlaylist.type, current.type)
								&& ObjectUtils.equal(servicePlaylist.id, current.id)
								&& ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
								&& ObjectUtils.equal(servicePlaylist.folder, current.folder)
								&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								&& ObjectUtils.equal(servicePlaylist.title, current.title)
								&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								&& ObjectUtils.equal(servicePlaylist.source, current.source)
								&& ObjectUtils.equal(servicePlaylist.items, current.items)
								&& ObjectUtils.equal(servicePlaylist.order, current.order);
					} else {
						same = false;
					}
				}

				if (!same) {
					// A changed playlist is handed over only when it matches the service's
					// playlist; otherwise the service keeps what it plays.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is trusted when it points at the item the service is
					// playing. Otherwise that item is searched in the new list, first by equals
					// and then by URI ignoring case; for example "A.MP3" finds "a.mp3" at index 2,
					// and 2 becomes the current index.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.same(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						position = -1;
						if (playingItem != null) {
							// Find the playing item in the new playlist
							if (newPlaylist.items != null) {
								int count = newPlaylist.items.size();
								for (int index = 0; index < count; index++) {
									if (playingItem.equals(newPlaylist.items.get(index))) {
										position = index;
										break;
									}
								}
							}

							// Fall back to matching the track uri
							if (position == -1) {
								String trackUri = playingItem.uri;
								if (newPlaylist.items != null && trackUri != null) {
									int count = newPlaylist.items.size();
									for (int index = 0; index < count; index++) {
										if (trackUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
											position = index;
											break;
										}
									}
								}
							}
						}
					}

					// A position not found stays -1, and the new playlist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new playlist takes over the service's playback state before the service gets
				// it.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread after the cache service connects. It walks this playlist and
	 * corrects each cache entry: a cached flag whose file is gone, a DOWNLOADED entry without its
	 * flag, stale playing states and queued downloads. It returns whether anything changed so the
	 * list is redrawn.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {
		Audio427048 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since only the existence of cached files is
				// checked.
				boolean canStore = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownload = ConnectionChecker.canAutoDownload();

				if (activity.audioService != null) {
					AudioItem currentItem = null;

					// Playing-state fixes need the service; when it plays another playlist,
					// AudioItem.empty() stands in for its current item.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							boolean playing = false;
							if (currentItem != null && item.uri != null
									&& currentItem.uri != null) {
								// URIs are normalized and compared ignoring case, so the same
								// track written two ways still counts as playing.
								String itemUri = AudioItem
										.normalizeUri(item.uri);
								String currentUri = AudioItem
										.normalizeUri(currentItem.uri);
								playing = itemUri
										.equalsIgnoreCase(currentUri);
							}

							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									// A cached item whose file is gone is no longer cached
									if (!(canStore && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(fromUri, false);

										updated = true;
									}
								} else {
									// A DOWNLOADED entry without the flag gets the flag when its
									// file exists, and otherwise goes back to NONE.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (canStore && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(fromUri, true);
										} else {
											activity.cacheService
													.setItemStatus(fromUri, CacheItem.Status.NONE);
										}
										updated = true;
									}
								}

								CacheItem.Status status = cacheItem.status;
								// Queued downloads are requested again only when ConnectionChecker
								// allows automatic downloads and the track can be cached and is
								// not live.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											// Requeue pending download requests
											activity.cacheService.requestDownload(item.uri);
										}
									}
								} else {
									// PLAYING or STREAMING on a track that is not the one being
									// played on this playlist becomes STOPPED.
									if (status == CacheItem.Status.PLAYING
											|| status == CacheItem.Status.STREAMING) {
										if (!samePlaylist || !playing) {
											activity.cacheService
													.setItemStatus(fromUri, CacheItem.Status.STOPPED);
											updated = true;
										}
									}
								}
							}

							// The track the service plays on this playlist gets STREAMING or
							// PLAYING while playing, or PAUSED while paused.
							if (samePlaylist && playing) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(
											fromUri,
											activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
													: CacheItem.Status.PLAYING);
									updated = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(
												fromUri, CacheItem.Status.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without the service only the cached flag and DOWNLOADED entries are
					// reconciled; continue skips the entries that need no change, so updated stays
					// false for them.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									if (canStore && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (canStore && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService
													.setItemFlag(fromUri, true);
										} else {
											activity.cacheService
													.setItemStatus(fromUri, CacheItem.Status.NONE);
										}
									} else {
										continue;
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task changes no views, and the list is redrawn only when some entry
			// changed.
			if (!isCancelled()) {
				if (updated) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String name = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist, so another playlist's
			// playback never changes this bar.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.sydario.qoriinter.broadcast.STATE_CHANGED"
					.equals(name)) {
				String stateName = intent.getStringExtra("com.sydario.qoriinter.extra.STATE");

				// The state name from the extra is turned back into the enum; Paused blinks the
				// time, Preparing resets the bar and shows the new title, Playing refreshes
				// everything, and Stopped clears the bar and any title other than no-track.
				AudioService.State state = AudioService.State
						.valueOf(stateName);
				switch (state) {
				case Paused:
					updatePlayPauseButtons(false);

					startBlinkTimer();
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopBlinkTimer();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlayerUi();

					updatePlayPauseButtons(true);

					stopBlinkTimer();
					break;
				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);

					stopBlinkTimer();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.sydario.qoriinter.broadcast.POSITION_CHANGED"
					.equals(name)) {
				if (seekBar != null) {
					// Position updates move the seek bar and time text, using 0 when the extra is
					// missing.
					int position = intent
							.getIntExtra("com.sydario.qoriinter.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.sydario.qoriinter.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(name)) {
				// handle changes to the currently playing item
				String nowPlaying = intent
						.getStringExtra("com.sydario.qoriinter.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no-track, and after a stop a non-empty text does
				// not replace a status other than no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.State.Stopped) {
							// Keep the last message out of the track title
							// after playback stops
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.sydario.qoriinter.broadcast.TRACK_CHANGED"
					.equals(name)) {

			} else if ("com.sydario.qoriinter.broadcast.ERROR"
					.equals(name)) {
				String message = intent
						.getStringExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE");
				// Error messages from the service are shown in place of the track title.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getAction();

			if ("com.sydario.qoriinter.SetRingtoneService.RINGTONE_SET"
					.equals(name)) {
			} else if ("com.sydario.qoriinter.SetRingtoneService.ERROR"
					.equals(name)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded or expanded playlist replaces this one with the current modes, is handed to
			// the service through bindPlaylist, and redraws the list and indicators. same is
			// computed before the replacement: it is true when the service has no playlist or its
			// playlist matches the old one, and can only be true while audioService is non-null.
			if ("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean same = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						same = true;
					} else {
						same = audioService.getPlaylist().matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist lastPlaylist = Audio427048_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					bindPlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again at once, and the blink is resumed if the
					// service is paused on it.
					savePlaylist();

					// A service that had no playlist or this one is given the new instance
					// directly as well.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinkTimer();
					}
				}
			} else {
				if ("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// No saved playlist means it has to be built from resources.
					expandPlaylist();
				} else {
					if ("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
						// An expansion is handled like a load without the extra save, since
						// expandPlaylist already asked the manager to save, and it ends the
						// refresh animation.
						boolean same = false;

						if (audioService != null) {
							if (audioService.getPlaylist() == null) {
								same = true;
							} else {
								same = audioService.getPlaylist().matches(playlist);
							}
						}

						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist lastPlaylist = Audio427048_PlaylistManager.getLastPlaylist();
						if (lastPlaylist != null) {
							playlist = lastPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							bindPlaylist(playlist);

							refreshList();

							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());

							if (same) {
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}

						stopRefreshAnimation();
					} else {
						if ("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action)) {
						} else {
							if ("com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.ERROR"
									.equals(action)) {
								// Of the error statuses, only ERROR_EXPANDING is acted on, by
								// ending the refresh animation.
								String statusName = intent
										.getStringExtra("com.sydario.qoriinter.PlaylistManager.extra.STATUS");
								if (statusName != null) {
									PlaylistStatus status = PlaylistStatus
											.valueOf(statusName);
									switch (status) {
									case ERROR_EXPANDING:
										stopRefreshAnimation();
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
