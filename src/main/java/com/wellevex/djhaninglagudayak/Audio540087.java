/*
 * Presents a playlist screen: a RecyclerView of tracks, a transport bar with seek bar, play/pause,
 * skip and shuffle/repeat toggles, and per-row context actions, while playback itself runs in
 * AudioService, driven through startService action intents and a bound reference. The playlist is
 * either built directly from resource arrays or, for expandable track sets, loaded, expanded and
 * saved by Audio540087_PlaylistManager, which passes the result through a static slot and
 * announces it with local broadcasts that PlaylistManagerReceiver applies. onStart binds the audio
 * and cache services and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat modes persist in shared preferences and take precedence
 * over the playlist's own modes. Setting a track as a sound chains a write-settings check and a
 * storage permission request before SetRingtoneService runs, and track metadata comes from dialogs
 * 2 and 3, which are backed by background lookup tasks.
 */
package com.wellevex.djhaninglagudayak;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Serves as its own listener for the transport buttons and for row clicks and row context menus,
 * passing itself three times to PlaylistAdapter in refreshAdapter. Playback lives in AudioService:
 * the activity mostly sends it action intents via startService and reads its state through the
 * bound reference.
 */
public class Audio540087 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Menu group of the sound action waiting on a permission (1 ringtone, 2 notification, 3
	 * alarm), or -1 when none. The same number serves as the permission request code, which lets
	 * onRequestPermissionsResult pick the sound type.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position the pending sound action targets, or -1. Both pending fields are set
	 * together by the two permission helpers and cleared together when a request is granted,
	 * refused or cancelled.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Single toast reused by showToast: setting new text on it replaces the previous message, so
	 * rapid shuffle or repeat taps don't queue up a line of toasts.
	 */
	private Toast toast = null;
	
	// Broadcasters and receivers.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Like the other two receivers, this one is created and registered in onStart only while null,
	 * and unregistered then nulled in onStop, which keeps each registered at most once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Color scheme.
	private int toolbarSwatchColor;
	/**
	 * Tint for play, pause, skip buttons, time texts and active mode indicators. The initial value
	 * stays in effect only when applyThemeColors gets -1 and the toolbar theme attribute resolves
	 * to 0.
	 */
	private int lightIconColor = -0x20000001;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors resets it to
	 * lightIconColor and then, if the toolbar theme resolves, to the theme's secondary text color.
	 */
	private int darkIconColor  = -0x20000001;
	
	// Audio service.
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives
	 * doesn't bind again; onStop unbinds if either flag is set.
	 */
	private boolean serviceBindRequested = false;
	// Audio cache service.
	private AudioCacheService audioCacheService;
	/**
	 * Tracks the cache service binding; onStart binds whenever it is false.
	 */
	private boolean cacheServiceBound = false;
	private AudioCacheApi cacheServiceConnectionItem;
	
	// Local sync tasks/services.
	private CacheSyncTask cacheSyncTask;
	
	// Activity and its current behavior.
	private boolean contextRingtoneEnabled = true;
	/**
	 * These flags gate the ringtone, notification and alarm entries twice: when the context menu
	 * is built and again in onContextItemSelected.
	 */
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * When true, the share item is kept and forced into the toolbar; when false it is removed from
	 * the options menu.
	 */
	private boolean optionsShareEnabled = true;
	/**
	 * Request to play track 0 once both a playlist and the service exist; refreshAdapter and
	 * onServiceConnected clear it after acting on it. onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * refreshAdapter and onServiceConnected first has both a playlist and a service consumes it,
	 * resetting it to -1 even when playback isn't started.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	// Playlist for this activity.
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Internal variables to keep track of the UI.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility the next blink tick applies; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the main thread and may touch dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	
	// Metadata.
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved with the instance state so a reopened
	 * dialog scrolls back; setupTrackInfoView, showTrackInfo and the non-stream lookup reset it to
	 * 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Set before showDialog(3), cleared by results,
	 * asset-open failures and cancellation, and parceled into the saved state, so a recreated
	 * activity showing dialog 3 can start the lookup again in onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup (StreamInfoTask, AssetInfoTask or ScrapeTask); cancelled with
	 * interruption when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose status lookup failed with an HTTP-status or not-a-status-page
	 * error; isNewUrl skips querying that URI again. Written from the StreamInfoTask error
	 * callback and kept across recreation in the saved state.
	 */
	volatile String lastFailedUrl;
	
	// Status of the common player.
	private String statusText;
	
	// Last display rotation.
	private int lastRotation = -1;
	
	// Expandable playlist.
	private boolean playlistExpandable;
	
	// Properties for toolbar menu items.
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh indicator was requested while refreshMenuItem was still null;
	 * onCreateOptionsMenu calls showRefreshAction again once the item exists.
	 */
	private boolean progressRefreshPending;
	/**
	 * The refresh menu item, kept only when needRefreshAction is set; while null,
	 * showRefreshAction only records a deferred request.
	 */
	private MenuItem refreshMenuItem;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
	 * from this one.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the app-name resource as not yet looked up; onCreate resolves it once, and sharing
	 * falls back to that name.
	 */
	int appNameResId = -1;

	// Toggles the current time view while playback is paused.
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time label between shown and hidden, which makes a
			// paused position blink; stopBlinking leaves it VISIBLE.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 marks the return from the system write-settings screen opened by
		// runWithWriteSettingsPermission. If writing settings is now allowed and an action is
		// pending, it continues into the storage-permission step; otherwise the pending action is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					runWithStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is handing an instance across a configuration change; onPause
		// clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Left empty without calling super, so the superclass's leave-hint handling is skipped here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540087_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return Audio540087.sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Yields "audio_event" in every case.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(final int selected) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (selected < 0)
			return;
		playTrack(selected);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first gives the service this playlist and a start position of 0, then sends
				// the play action with the playlist's current index (0 without a playlist), so
				// pressing play switches a service busy with another list to this one.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Skip buttons drive the service only when it holds this playlist. Otherwise they just
			// move the local cursor and redraw the list to show the new current row; with no
			// playlist an error toast appears.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, persisting the choice and showing a short
			// toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the repeat cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 come from runWithStoragePermission and select ringtone,
		// notification or alarm; a denial or an empty result simply skips setAsSound. Codes this
		// activity doesn't own go to the superclass.
		switch (requestCode) {
			case 1: {
				// Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// Notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// Alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared after any result, including codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Loads the content ad into its layout after the base class's delayed load; onCreate makes
		// the same call.
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540087_activity_title);

		// With View.NO_ID the inflated root keeps the id from its own layout instead of
		// taking one from the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			// If inflation produced no view, the stub is hidden so it takes no space.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
		// often; the other buttons only need their listener.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton ib = findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);
		
		// recyclerView is used without null checks here and in many handlers, so audio_main must
		// contain the recycler view.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, since the field starts at -1.
		if (appNameResId == -1)
			appNameResId = AppDefaults.getAppNameResId(this);

		boolean restoringTrackInfo;
		// Reads back what onSaveInstanceState wrote. restoringTrackInfo also becomes true when a
		// lookup was in flight, even with no dialog showing, and that changes the maximum age
		// passed to loadPlaylist below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text in statusText, so the restored title appears
			// before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launch asked for no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// If the playlist manager is idle, an expandable playlist is requested from it and will
		// arrive by broadcast; otherwise the playlist is built synchronously from resource arrays.
		// If the manager is already loading or expanding, no new job starts and its broadcast is
		// awaited.
		if (!Audio540087_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio540087_track_types,
					R.array.Audio540087_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The static playlist takes the persisted shuffle and repeat modes and the class
				// name as its id, then refreshAdapter binds it at once, since no broadcast will
				// deliver it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio540087/playlist_9";
				Playlist.PlaylistExpander resources = expander.fromResources(
						this,
						R.array.Audio540087_track_files,
						R.array.Audio540087_track_titles,
						R.array.Audio540087_track_descriptions,
						R.array.Audio540087_track_types);
				resources.type = Playlist.PlaylistType.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh launch recomputes expandability; a recreated activity keeps the flags
			// restored from its saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio540087_track_types,
						R.array.Audio540087_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh indicator; before the menu exists,
			// showRefreshAction only records the request.
			if (Audio540087_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take icon colors from the toolbar theme; onToolbarSwatchReady
		// may later apply a concrete color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track metadata. Its view is kept in trackInfoView so onPrepareDialog
			// can fill it and onSaveInstanceState can read the scroll offset; both OK and cancel
			// clear showingTrackInfo so a recreated activity won't reopen it.
			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Dialog 3 is an indeterminate spinner shown during a lookup. Cancelling stops the
			// task and removes the dialog, so the next showDialog(3) builds a fresh one and
			// onPrepareDialog starts a new lookup.
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each optional field shows or hides its heading, divider line and text as a group: a
			// null or empty value hides all three. A missing title shows a placeholder instead of
			// being hidden.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the ScrollView's
							// content height is known.
							final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					// Preparing the spinner is what starts the lookup, and the source depends on
					// the item: live streams query stream status, assets are read from the APK,
					// and anything else is scraped from its URI.
					if (item.trackType.isLiveStream()) {
						// A stream is queried only when its URI differs from lastFailedUrl.
						// Otherwise the info dialog shows at once with empty metadata.
						if (isNewUrl(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.DownloadListener cb = new StreamInfoTask.DownloadListener() {
								public void onStreamInfo(final StreamInfo info) {
									showTrackInfo(item, info);
								}

								public void onError(String url, int code) {
									// Only these two codes keep the URI. Any other code is ignored.
									if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
										lastFailedUrl = url;
								}
							};
							StreamInfoTask task = new StreamInfoTask(cb);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							// A URI equal to lastFailedUrl, or a null URI, skips the network and
							// opens the dialog with StreamInfo.empty(), which fillStreamTrackInfo
							// treats as no data.
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						// The result callback resets the task fields at once and posts all view
						// work to uiHandler, where the info dialog is shown and the spinner
						// removed.
						final ResultCallback cb = new ResultCallback() {
							public void onResult(final TrackInfo info) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											if (info != null) {
												String title = info.title;
												String artist = info.artist;
												String album = info.album;
												String year = info.year;
												// Empty tags fall back: the title to the playlist
												// title, the others to empty strings that
												// onPrepareDialog hides. Shoutcast data doesn't
												// apply to files, and the description comes from the
												// playlist item.
												trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
												trackInfoArtist = artist != null && artist.length() > 0 ? artist : "";
												trackInfoAlbum = album != null && album.length() > 0 ? album : "";
												trackInfoYear = year != null && year.length() > 0 ? year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											} else {
												Toast.makeText(Audio540087.this, R.string.error_no_info_available,
														Toast.LENGTH_LONG).show();
											}
											// The spinner is removed in both branches, after
											// dialog 2 has been requested.
											removeDialog(3);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
							trackInfoTask = assetInfoTask;
							try {
								String path = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									path = playlist.folder + "/" + path;
								AssetFileDescriptor afd = this.getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio540087.this, R.string.error_no_info_available,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							ScrapeTask task = new ScrapeTask(cb);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the spinner is
					// dismissed with an error toast.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio540087.this, R.string.error_no_info_available, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item, when kept, is forced into the toolbar with the share icon.
		if (optionsShareEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists and is remembered so
		// showRefreshAction can expand its action view; a request made earlier is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		SubMenu sm;

		// Checks the submenu entry that matches the current mode each time the menu opens, so the
		// radio state follows changes made with the indicator buttons.
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:        id = R.id.repeat_mode_off;               break;
					case ONE_TRACK:  id = R.id.repeat_mode_single;            break;
					case ALL_TRACKS: id = R.id.repeat_mode_all;               break;
				}
				mi = sm.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Shuffle entries pass no message, so no toast appears, and they leave handled false,
			// so the superclass sees them too. Repeat entries apply only with a loaded playlist.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shared text prefers the service's now-playing text (unless it is the no-track
			// placeholder), followed by the item URI when shareable. Without a prepared service,
			// the playlist's current item is described; if the text is still empty, a generic
			// message names the app.
			case R.id.share:
				String status = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						status = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (status.length() > 0)
							status += " ";
						status += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					status = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (status.length() == 0)
					status = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);
				handled = true;
				break;
			// The scroll position is saved first so restoreListPosition returns to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists scroll position, player state and current index each time the screen goes to
		// the background.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resync after a restart: status EXPANDED starts a new
		// expansion, and SAVED reloads the file with the one-day maximum age.
		if (!playlistExpandable)
			return;
		AdHelper.resume();
		PlaylistStatus status = Audio540087_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist(86400000L);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a lookup in progress is saved, so a restored activity can repeat it.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise no value is
		// written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; BIND_AUTO_CREATE creates the service if it isn't running.
		// The request flag is set first so a second onStart before the connection arrives won't
		// bind again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent svc = new Intent("com.wellevex.djhaninglagudayak.audio.action.START",
					null, this, AudioService.class);
			svc.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start where it isn't already bound.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Listens for state, now-playing text, position, track-change and error broadcasts from
		// the audio service through LocalBroadcastManager, so only in-process senders reach it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
			filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
			filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
			filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// With no service reference yet this shows the idle controls; onServiceConnected calls it
		// again once bound.
		updateSeekBar();

	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on leaving unless the manager is already saving or
		// expanding; expandPlaylist asks the manager to save after expanding.
		if (playlistExpandable && !Audio540087_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed even when only a request was made, because bindService registers the
		// connection before onServiceConnected runs.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again.
		// Because seekBar becomes null, a pending seekUpdater returns without rescheduling.
		trackTitleView = null;
		seekBar = null;
		// The blinking ends with the screen; a rebind on the next start blinks a paused track again.
		stopBlinking();

		hideRefreshAction();

	}

	@Override
	public void onDestroy() {
		// Cancels any metadata lookup still running and drops the service reference before the
		// base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeColor) {
		// -1 means no swatch, so the controls' background is left as it is; the theme color is
		// applied either way, and a -1 there means resolve it from the theme.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Group ids encode the action and item ids the row position, which onContextItemSelected
		// decodes. Track info (group 6) is offered only when the row has an item, and the ringtone
		// entry also needs telephony.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (contextRingtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (contextNotificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (contextAlarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId(); 
		// An item id of -1 carries no row position, so it goes straight to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			// Sound actions need write-settings access first (API 23 and up) and storage
			// permission second. Each helper records the pending action so the chain can resume
			// after the system prompts.
			case 1: {
				if (!contextRingtoneEnabled)
					break;
				
				if (canWriteSettings())
					runWithStoragePermission(1, itemId);
				else
					runWithWriteSettingsPermission(1, itemId);
				break;
			}
			case 2: {
				if (!contextNotificationEnabled)
					break;
				
				if (canWriteSettings())
					runWithStoragePermission(2, itemId);
				else
					runWithWriteSettingsPermission(2, itemId);
				break;
			}
			case 3: {
				if (!contextAlarmEnabled)
					break;
				
				if (canWriteSettings())
					runWithStoragePermission(3, itemId);
				else
					runWithWriteSettingsPermission(3, itemId);
				break;
			}
			// Shares a text describing the chosen row; a missing playlist or item shows a toast
			// instead.
			case 4: {
				if (contextShareEnabled) {
					int msgResId = 0;
					intent = null;
					if (playlist != null) {
						AudioItem sitem = playlist.getItem(itemId);
						if (sitem != null) {
							String status = buildNowPlayingText(sitem);
							if (status.length() == 0)
								status = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							msgResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						msgResId = R.string.error_no_playlist;
					}
					if (intent != null)
						startActivity(intent);
					else if (msgResId != 0)
						Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 6: {
				// Track info.
				if (playlist != null) {
					AudioItem sitem = playlist.getItem(itemId);
					if (sitem != null) {
						// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
						// this item.
						pendingTrackInfoItem = sitem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download the track and play it once the download is complete.
				if (playlist != null) {
					AudioItem sitem = playlist.getItem(itemId);
					if (sitem != null && sitem.isDownloadable() && !sitem.trackType.isLiveStream()) {
						// Builds a PendingIntent that plays this row once the cache finishes
						// downloading. It carries the playlist id, the manager prefix, the title
						// and a nested PendingIntent that loads the saved playlist file; each
						// PendingIntent takes its own request code from RequestCodes.next().
						int rc = RequestCodes.next();
						Playlist pl = playlist;
						String title = sitem.title;
						Intent service = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY",
								null, this, AudioService.class);
						service.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", itemId);
						service.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
						if (pl != null)
							service.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", pl.id);
						service.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX",
								Audio540087_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							service.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
						// Pending load intent.
						Intent loadIntent = Audio540087_PlaylistManager.createLoadIntent(this, "Audio540087_playlist.json");
						service.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, rc, service, 0);
						if (pi != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with AUTOPLAY true and the play PendingIntent
							// attached.
							if (audioCacheService != null) {
								audioCacheService.download(sitem.uri, false, true, pi);
							} else {
								intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", sitem.uri);
								intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
								intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem sitem = playlist.getItem(itemId);
					if (sitem != null && sitem.isDownloadable() && !sitem.trackType.isLiveStream()) {
						// Same download as group 11 but with AUTOPLAY false, so nothing plays when
						// it finishes.
						if (audioCacheService == null) {
							intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", sitem.uri);
							intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(sitem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling a download requires the bound cache service; without it this entry
				// does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem sitem = playlist.getItem(itemId);
					if (sitem != null) {
						audioCacheService.cancelDownload(sitem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both just play the row.
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause (16) and stop (17) act only if the row is the current track of the
				// playlist the service holds; they also turn off autostart and reset the start
				// position.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				boolean refresh = false;
				// Rewind: for the service's current track, seek to 0 and reset its cached size;
				// for other rows only the cached size is reset, which needs the cache service. The
				// list redraws only when one of these ran.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem sitem = playlist.getItem(itemId);
					if (sitem != null) {
						// Deletes the row's cached file, through the bound service or, when
						// unbound, a DELETE intent.
						if (audioCacheService == null) {
							intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", sitem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(sitem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}

	/**
	 * True when the service's playlist is this screen's playlist according to isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the local playlist, updates the icon and persists
		// it; from then on getRepeatMode reads the stored value first. commit() writes
		// synchronously.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences pf = getPrefs();
		if (pf != null) {
			SharedPreferences.Editor ed = pf.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Switching to SHUFFLE reshuffles the local list every time and redraws it.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		// The service's copy reshuffles only if there is no local playlist or hasSameOrder reports
		// a different order, so a list that already matches the local order is left alone.
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !p.hasSameOrder(playlist) : true)
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pf = getPrefs();
		if (pf != null) {
			SharedPreferences.Editor ed = pf.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void restoreListPosition() {
		// Scroll position lives in this activity's private preferences, apart from getPrefs();
		// with nothing stored the list scrolls to row 0.
		SharedPreferences pf = getPreferences(MODE_PRIVATE);
		if (pf != null) {
			int pos = pf.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives the top fully shown row, so restoring
			// scrolls that row into view.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences pf = getPreferences(MODE_PRIVATE);
			if (pf != null) {
				SharedPreferences.Editor ed = pf.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					// Player state and current index are stored alongside whenever a playlist
					// exists.
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named store holding REPEAT_MODE and PLAYLIST_MODE, shared by the mode getters and
		// setters.
		return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and
		// service fallbacks below apply only when getPrefs returns null.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pf = getPrefs();
		if (pf != null) {
			String mode_string = pf.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string isn't a RepeatMode
			// constant name.
			mode = Playlist.RepeatMode.valueOf(mode_string);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pf = getPrefs();
		if (pf != null) {
			String mode_string = pf.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rules as loadSavedRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(mode_string);
		}
		return mode;
	}

	private boolean hasTelephony() {
		// An absent TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
		// device without a phone radio, hides the ringtone option.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the write-settings permission comes with installation, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void runWithStoragePermission(int what, int itemId) {
		pendingPermissionRequest = what;
		pendingPermissionTrack = itemId;
		// Three paths: if already granted, setAsSound runs at once and the pending action clears;
		// if a rationale is due, a confirm dialog's OK requests the permission; otherwise the
		// system prompt appears directly. Either request uses the action number as its request
		// code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel shares this listener with OK, so every button other than OK drops
						// the pending action.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio540087.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
					onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio540087.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						what);
			}
		} else {
			switch (what) {
				case 1: setAsSound(itemId, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(itemId, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void runWithWriteSettingsPermission(int what, int itemId) {
		pendingPermissionRequest = what;
		pendingPermissionTrack = itemId;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// OK opens the system write-settings page for this package with request
						// code 50, and onActivityResult resumes from there.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
						startActivityForResult(intent, 50);
					} break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			onClickListener, onCancelListener);
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		// The toast is made once with empty text and re-texted on each call, so a new message
		// replaces the one on screen.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument;
		// dismissing the dialog goes to the cancel listener.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	private void setAsSound(int index, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and telephony for ringtones; each failure shows a toast. SetRingtoneService then
		// does the work and reports through SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			String type_name = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, type_name);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					String type_name = getSoundTypeName(type);
					String msg = getString(R.string.unable_to_set_live_stream, type_name);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Every caller here passes one of the three RingtoneManager types; any other value throws.
		int resid;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:        resid = R.string.alarm_sound;        break;
			case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE:     resid = R.string.ringtone;           break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resid);
	}

	private void applyThemeColors(int resColor) {
		// -1 derives the light color from the toolbar theme's primary text color; any other value
		// is used as given.
		if (resColor == -1) {
			int resTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
			if (resTheme != 0) {
				lightIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resTheme));
			}
		} else {
			lightIconColor = resColor;
		}

		// The dark color starts equal to the light one, then takes the theme's secondary text
		// color, with the light color passed in.
		darkIconColor = lightIconColor;
		int resTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resTheme != 0) {
			darkIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resTheme), lightIconColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(lightIconColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(lightIconColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(lightIconColor);
		}
	}

	private void showRefreshAction() {
		progressRefreshPending = false;
		// Expands the refresh item's action view while a playlist job runs; if the menu isn't
		// built yet, progressRefreshPending makes onCreateOptionsMenu repeat the call.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progressRefreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshPending = false;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot rather than the
		// intent; the intent only names the file.
		Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.action.SAVE",
				null, this, Audio540087_PlaylistManager.class);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540087_playlist.json");
		Audio540087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			// Active modes get the light tint and inactive ones the dark tint; SHUFFLE keeps the
			// drawable already on the button.
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = darkIconColor;
					break;
				case SHUFFLE:
					color = lightIconColor;
					break;
				default: {
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// OFF uses the plain repeat icon with the dark tint, and ONE_TRACK the repeat-one icon
			// with the light tint.
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = darkIconColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = lightIconColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = lightIconColor;
					break;
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startBlinking() {
		if (blinkHandler != null)
			blinkHandler.start();
	}

	private void stopBlinking() {
		// Stops the blinker only once the time view has been looked up, and leaves the label
		// visible.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			// Mirrors the service position onto the bar and label; a position of -1 shows 0:00.
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Reschedule every second so the UI is continually updated.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Two states: if the service holds this playlist, the bar is enabled, its max set to the
		// duration, and position, times and title are synced, with the one-second updater started
		// while playing; otherwise everything returns to the idle, no-track display.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it is the no-track
					// placeholder, so a title already on screen stays.
					if (trackTitleView == null || statusText == null ||
								statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position;
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					setTotalTimeText(position != -1 ?
							TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek the player, and only for this playlist; the
							// time label follows the drag either way.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText keeps the shown title so onSaveInstanceState can store it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is visible only while this screen's playlist is playing; play shows in every other
		// case.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewUrl(String url) {
		// A null URI is never new, so it skips the network lookup just as a failed one would.
		return url != null && !url.equals(lastFailedUrl);
	}

	private void expandPlaylist() {
		Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio540087_PlaylistManager.class);
		// Hands the manager a playlist built from a bare expander with name, modes and id, plus
		// the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks it to also write the
		// JSON file. The refresh indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio540087/playlist_9";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio540087_PlaylistManager.setCurrentPlaylist(expander.build());
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540087_track_files);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540087_track_titles);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540087_track_descriptions);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540087_track_types);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540087_playlist.json");
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		showRefreshAction();
	}

	private void loadPlaylist(long maxAge) {
		// The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes the
		// receiver expand from resources. A maxAge of 0 is passed while track info is being
		// restored.
		Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.action.LOAD",
				null, this, Audio540087_PlaylistManager.class);
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540087_playlist.json");
		svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svc);
	}

	private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
		// With real stream data, the song title is appended after a blank line: "Radio" with song
		// "Tune" gives "Radio", two line separators, then "Tune". The shoutcast text lists status,
		// listeners, peak, max and bitrate on five lines, and file-only tags are cleared.
		if (info != null && info != StreamInfo.empty()) {
			String ls = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + ls + ls + info.getSongTitle() : item.title;
			// A status of 0 shows the offline status.
			trackInfoShoutcast =
					getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + ls +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + ls +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
					getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Runs from the StreamInfoTask callback: task state clears at once, and the dialog swap
		// (spinner removed, fields filled, dialog 2 shown) is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the lookup in progress, so a configuration change will not fetch again.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The dialog opens scrolled to the top.
	 */
	void setupTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do here: onPrepareDialog(2) fills the dialog's views when showDialog(2) shows it.
	 */
	void updateTrackInfoDisplay() {
	}

	private void playTrack(int index) {
		// The current index moves first, so the service starts from it.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		// The item comes from the adapter; with no adapter or no item, only the index moves.
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// If the service isn't bound, the play intent is also used to bind; otherwise the
				// seek bar syncs now. trackTitleView was reset just above so the title view is
				// looked up again.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Title "Song" with artist "A" and album "B" gives "Song (A, B)", plus a space and the URI
		// when shareable; an untitled item uses its URI. The result is always wrapped in the
		// listening_to string, even when empty.
		String status = "";
		if (item != null) {
			String base = item.title;
			if (base != null && base.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					base += " (";
					if (hasArtist) {
						base += artist;
						if (hasAlbum) {
							base += ", " + album;
						}
						if (hasYear) {
							base += ", " + year;
						}
					} else if (hasAlbum) {
						base += album;
						if (hasYear) {
							base += ", " + year;
						}
					} else if (hasYear) {
						base += year;
					}
					base += ")";
				}
				status = base;
				if (item.isShareable()) {
					if (status.length() > 0)
						status += " ";
					status += item.uri;
				}
			} else {
				String uri = item.uri;
				status = uri != null && uri.length() > 0 ? item.uri : "";
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once and afterwards just given the new playlist; the saved scroll
		// position is restored after either.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio540087));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play runs only while the service is stopped, or is paused on a different
			// playlist. The request is consumed either way.
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean isSamePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
							(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only when the service's list differs in content (isEqualTo) yet is the same playlist
		// (isSamePlaylist) is the index recomputed: the service's index is kept if it still points
		// at the item it plays, else the item is found by identity, then by URI. A different
		// playlist returns early, leaving the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.prepare();
				if (!p.isEqualTo(playlist)) {
					if (!p.isSamePlaylist(newPlaylist))
						return;
					int curTrack = p.getCurrentIndex();
					if (curTrack == -1 ||
							!AudioItem.areSame(p.getItem(curTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							curTrack = newPlaylist.indexOf(item);
							if (curTrack == -1) {
								curTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							curTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(curTrack)) {
						newPlaylist.setCurrentIndex(curTrack);
					}
				}
				// The new list inherits the service's player state, and the service switches to it
				// with a start position of 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isSamePlaylist is taken before playlist is replaced, comparing the service's list
			// with the old local one; it is also true when the service has no playlist.
			String action = intent.getAction();
			if ("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service was able to load the object.
				boolean isSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio540087_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();
					// The loaded list is written back at once with the current modes applied.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio540087_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			} else if ("com.wellevex.djhaninglagudayak.Audio540087.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on unknown names; only ERROR_EXPANDING is acted on, by hiding
					// the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone broadcasts are received but lead to no action.
			if ("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here.
			} else if ("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here.
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback leaves these controls idle.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
				intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState; valueOf throws on anything else,
				// including null.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					} break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} break;
					// On stop the bar resets and a real title is blanked; the no-track placeholder
					// stays.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
									!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped, a real title is blanked instead
				// of shown.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
				}
				setTrackTitle(s);
			} else if ("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
				// An error message takes the title's place until the next text update.
				String message = intent.getStringExtra(
					"com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from a ServiceBinder's reference. An empty service is handed this
			// playlist; one already holding the same playlist replaces ours, so both share one
			// object and index. Pending auto-play runs afterward.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}
				if (autoPlayTrackIndex >= 0) {
					// As on a refresh, a playing service, or one paused on this playlist, plays on.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						// Reached when stopped, or when paused on another playlist, because &&
						// binds tighter than || in the condition.
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared cache file, then passes this activity's own
			// cache file name to mergeAndDelete.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio540087_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceConnectionItem = null;
		}
	};

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it. onStop cancels the task held in cacheSyncTask.
		 */
		Audio540087 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// Returns whether any cache entry changed; onPostExecute redraws the list only in that
			// case.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// isOnWifi decides whether cached files count as present, and isOnline whether
				// queued downloads may start.
				boolean isOnWifi = NetworkState.canUseCache();
				boolean isOnline = NetworkState.canDownload();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						// A DOWNLOADED entry with its file present becomes flagged, or falls back
						// to NONE without it; either way the change is counted.
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem ci = owner.audioCacheService.getItem(uri);
							// A flagged entry keeps its flag only when cached files may be used and
							// the cached file exists. Otherwise `exists` is always false, so the
							// flag is cleared.
							if (ci.flagged) {
								boolean exists =
									isOnWifi &&
									owner.audioCacheService != null &&
									ci.path != null &&
									ci.path.length() > 0 &&
									new File(owner.audioCacheService.getItemPath(ci.path)).exists();
								if (!exists) {
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists =
									isOnWifi &&
									owner.audioCacheService != null &&
									ci.path != null &&
									ci.path.length() > 0 &&
									new File(owner.audioCacheService.getItemPath(ci.path)).exists();
								if (exists)
									owner.audioCacheService.setItemFlag(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// A queued item starts downloading only when downloads are allowed and
							// the item is cacheable and not a stream.
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream())
									owner.audioCacheService.startDownload(item.uri);
							} else {
								if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrent) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// The row being played gets STREAMING, PLAYING or PAUSED from the
						// service's live state.
						if (isPlayingThisPlaylist && isCurrent) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the flag and file checks run; PLAYING and
					// STREAMING entries keep their state.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem ci = owner.audioCacheService.getItem(uri);
							if (ci.flagged) {
								boolean exists =
									isOnWifi &&
									owner.audioCacheService != null &&
									ci.path != null &&
									ci.path.length() > 0 &&
									new File(owner.audioCacheService.getItemPath(ci.path)).exists();
								if (exists)
									continue;
								owner.audioCacheService.setItemFlag(uri, false);
								changed = true;
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists =
									isOnWifi &&
									owner.audioCacheService != null &&
									ci.path != null &&
									ci.path.length() > 0 &&
									new File(owner.audioCacheService.getItemPath(ci.path)).exists();
								if (exists)
									owner.audioCacheService.setItemFlag(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean, so the cast holds; a cancelled task skips the
			// redraw.
			Boolean b = (Boolean) result;
			if (!isCancelled() && b) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
