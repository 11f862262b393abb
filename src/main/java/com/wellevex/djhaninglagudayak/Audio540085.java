/*
 * Shows an audio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached files. Commands go out as service intents.
 * The audio service, the playlist manager and the ringtone service answer through local
 * broadcasts, which inner receivers pick up. A playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved as JSON by Audio540085_PlaylistManager,
 * which hands each result over through its static current playlist. onStart binds and registers;
 * onStop saves, unbinds and unregisters. Shuffle and repeat modes persist in shared preferences.
 */
package com.wellevex.djhaninglagudayak;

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
 * The activity is its own click, row-click and context-menu listener. refreshPlaylistAdapter
 * therefore passes this activity to the adapter in all three listener roles, and every button
 * found in onCreate routes to onClick.
 */
public class Audio540085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance. isParentReachable asks it, with the key
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Contents of the track-info dialog. They are filled by the metadata callbacks or by
     * setStreamTrackInfo and read by onPrepareDialog(2). They go through the instance-state
     * bundle, so a recreated activity shows the same values.
     */
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    /**
     * True while dialog 2 should show its data. onPrepareDialog fills the views only when it is
     * set, and both ways of closing the dialog clear it. onCreate also uses it to choose the
     * playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata dialog 3 is fetching. It is saved in the bundle, so a recreated activity
     * that restores dialog 3 runs onPrepareDialog(3) again and restarts the fetch. It is cleared
     * when a result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream URI whose info lookup failed with one of the two remembered error codes.
     * isNewUrl checks it to skip a repeat lookup, and it is saved across recreation. It is
     * volatile, so a write made in the task's error callback is visible to any thread that reads
     * it.
     */
    volatile String lastFailedUrl;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Request kind (1 ringtone, 2 notification sound, 3 alarm) and playlist index, held while the
     * write-settings screen or a permission prompt is open. -1 in both means nothing is pending.
     * The result handlers and the dialog's cancel paths reset them to -1.
     */
    private int pendingPermissionTrack;
    private int pendingPermissionRequest;
    /**
     * -1 until onCreate looks it up. It names the app in the fallback share text.
     */
    int appNameResId;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private TextView trackTitleView;
    /**
     * Last text put in the title view. It is recorded even when the view is missing and saved
     * across recreation. Several methods compare it with the no_track string to decide whether to
     * replace or blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType;
    private View trackInfoView;
    private Toast toast;
    /**
     * Background cache reconciliation, cancelled and cleared in onStop.
     */
    private Audio540085.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingDownload;
    /**
     * Set when the activity returns a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * normalColor tints the transport buttons and the time and title texts. activeColor tints the
     * shuffle and repeat indicators in their default states. applyThemeColors sets activeColor
     * during onCreate, and sets normalColor too when a toolbar theme or text color is available.
     */
    private int normalColor;
    private int activeColor;
    private static boolean defaultEnabled = true;
    /**
     * serviceBinding turns true as soon as bindService is called, and serviceBound when the
     * connection arrives. onStart skips binding while either is true. onStop unbinds when either
     * is true and clears both, so the next onStart binds afresh.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the playlist
     * manager instead of being built directly. It is restored from saved state and checked in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the service and the playlist are ready. The service
     * connection and refreshPlaylistAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Gate the context-menu entries for ringtone, notification sound, alarm sound and share. They
     * are checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Keeps the share item in the toolbar with an icon. When false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean shareAsAction;
    /**
     * Visibility the next blink tick gives the current-time view. It flips on every tick.
     */
    private boolean statusBlinkVisible;
    /**
     * Refresh menu item whose action view stays expanded while a refresh runs. It is null when the
     * menu is not built yet or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can expand the
     * refresh item once it is built. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Made on the thread that constructs the activity, which is the main thread. Runnables posted
     * from task callbacks therefore run where views may be touched.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read in onCreate, -1 before that.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either when the service connects or when the playlist adapter is refreshed.
     */
    private int autoPlayTrack;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Toggles the current-time view on each tick to show that the track is paused.
     */
    private Blinker statusBlinker;
    /**
     * Self-rescheduling runnable that moves the seek bar and time text once a second while the
     * service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets the starting values and creates the service connections, the blinker and the progress
     * runnable. They are anonymous inner objects, so they read and write the activity's fields
     * directly. -1 marks the app-name resource, the pending permission, the rotation and the
     * auto-play track as not yet known.
     */
    public Audio540085() {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.statusBlinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // The bind started in onStart or playTrackAt arrives here on the main thread. The
        // ServiceBinder's reference supplies the service instance.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // serviceRef.get() can return null, which the checks below allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                // updateControls then fills the seek bar, the times and the title from the newly
                // connected service.
                serviceBound = true;
                updateControls();
                // A paused track from this activity's playlist gets the blinking back, since
                // onStop stopped it.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }

                // Reconciles the playlists. A service with no tracks adopts this activity's list.
                // A service already on the same playlist keeps its own instance, and this activity
                // and its adapter switch to it, so all three share one current index and state. A
                // service on some other playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // The AutoPlayTrack request is honoured only when a playlist and a service
                    // both exist. It is cleared whether or not it plays, so it fires at most once.
                    if (autoPlayTrack >= 0) {
                        // As on a refresh, a playing service, or one paused on this playlist, plays on.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Redraws both indicators from the effective modes after any playlist handover
                // above.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // On connect, the cache service first switches to the shared file named here, and then the
        // per-screen file named here is given to mergeAndDelete.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio540085_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                pendingDownload = null;
            }
        };
        // Each tick shows the view when statusBlinkVisible is set, hides it otherwise, and then
        // flips the flag, so successive ticks alternate. Nothing happens before the time view is
        // looked up.
        this.statusBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });
        // Posted on the seek bar. It reposts itself one second later only while the service
        // reports playing, so a pause or stop ends the chain at the next tick. Nothing runs once
        // onStop has nulled seekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives it, but the
                    // text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    boolean scheduleNext = audioService.isPlaying();
                    if (scheduleNext) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED. Any other
     * storage state counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Delegates to TimeFormatter. It is fed positions from the service, the seek bar and position
     * broadcasts, so all three share one format.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Negative indexes are ignored. Any other index is handed to playTrackAt, which selects it and
     * plays it if the adapter has an item there.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540085_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names the superclass treats as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted, the saved request goes on to the
     * storage-permission step. Otherwise the pending request is dropped. Every code, 50 included,
     * also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still hold values; -1 in either means there is nothing to
                // resume.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.runWithStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id across the transport buttons and the two mode indicators. A null view
     * does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist again and starts it at the playlist's
                // current index, or at 0 with no playlist, with player type 0. Without a bound
                // service the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to it. Otherwise they
                // only move the local selection and redraw the list, so the next Play starts from
                // the new row. With no playlist, a toast appears.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // shuffled and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast. The effective mode is read from preferences first, so the cycle
                // continues from the stored choice.
                Playlist.RepeatMode repeat = this.getEffectiveRepeatMode();
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Builds the controls and restores saved dialog and progress state. It then either builds the
     * playlist straight from resource arrays or hands loading to the playlist manager, whose
     * broadcast supplies the list later. Service binding and receiver registration wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540085_activity_title);

        // With inflated id View.NO_ID, the inflated root keeps its own layout id.
        ViewStub stub = this.findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. Without a stub, the controls are
        // looked up directly below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep references that are already set. Each control found gets this
        // activity as its click listener, and missing controls are skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout set by setContentView must contain the recycler view, because it is used here
        // without a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppDefaults.getAppNameResId(this);
        }

        // restoringTrackInfo is true when the dialog was showing or a lookup was in progress. With
        // either set, the playlist load below passes a maximum age of 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means dialog 3 was fetching. The managed dialog is restored after
            // onCreate, and its onPrepareDialog(3) call restarts the lookup for this item.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before any service connection, so the text
            // survives rotation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // A refresh that had not reached the menu yet, the refresh item's presence, and the
            // expandable flag all come back from the bundle.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack, -1 when absent, asks for a track to start once the playlist and service
        // are ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is idle, this instance starts the work itself. If it is already loading
        // or expanding, only the flags are set (on a fresh start), and a running expansion shows
        // the refresh progress again.
        if (!Audio540085_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved JSON by the manager, and
            // PlaylistManagerReceiver continues from its broadcast. Example: a fresh launch with
            // no dialog state passes 86,400,000 ms (24 hours) as the maximum age, while a launch
            // restoring track info passes 0.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540085_track_types, R.array.Audio540085_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylistService(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four parallel resource arrays,
                // with the effective modes and this class name as id, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio540085/playlist_8";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio540085_track_files, R.array.Audio540085_track_titles, R.array.Audio540085_track_descriptions, R.array.Audio540085_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = this.getEffectiveShuffleMode();
                loaded.repeatMode = this.getEffectiveRepeatMode();
                // The class name is the same id that loadExpandedPlaylist gives the expanded list.
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A fresh start while the manager is busy still works out whether the playlist is
            // expandable, and keeps the refresh item if so.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540085_track_types, R.array.Audio540085_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio540085_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady repeats the call later with the swatch's own text color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress. As managed
     * dialogs, both are created once and then reused, so their contents are set in
     * onPrepareDialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so onPrepareDialog and the
                        // saved state treat the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears the pending item, so
                // a later recreation does not resume the lookup. removeDialog discards the
                // cancelled instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio540085.this.metadataTask != null) {
                            Audio540085.this.metadataTask.cancel(true);
                            Audio540085.this.metadataTask = null;
                            Audio540085.this.pendingItem = null;
                            Audio540085.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar with an icon when shareAsAction is set, and removed
     * otherwise. Refresh stays only when needRefreshAction is set. A refresh started before the
     * menu existed is shown now through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            boolean set = false;
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                set = true;
            }

            if (set && item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshProgress and stopRefreshProgress can expand and
        // collapse its action view. Removing the item nulls the field, so those calls do nothing.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, checks the submenu entries that match the effective modes. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int resId;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                resId = this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices by id. A handled value of false passes the item to the superclass.
     * Repeat entries need a playlist. Refresh stores the scroll position before asking the manager
     * to expand again. Stop goes to a bound service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                this.saveListState();
                this.loadExpandedPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Builds the share text from the prepared service's now-playing text and the current
            // item's URI. Example: with now-playing text "Song" and a shareable current item, the
            // text is listening_to around "Song", then a space and the URI. An empty result falls
            // back to listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String current = this.audioService.getNowPlayingText();
                    // Text equal to the no_track string counts as nothing playing and is left out.
                    if (current != null && current.length() > 0 && !current.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, current);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }

                String text;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameResId));
                } else {
                    text = shareText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll row, player state and current track while the activity is pausing, and
     * clears retainedInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored fields into the views. For
     * dialog 3 it picks and starts the metadata lookup for pendingItem. Dialog 2 is filled only
     * while showingTrackInfo is set and its view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description all follow one pattern. With a
                // non-empty value, the heading, divider line and text become visible. Otherwise
                // all three are GONE, which also hides values left from a previous track.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. It
                        // restores the offset saved in onSaveInstanceState, or 0 for a fresh
                        // lookup.
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio540085.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata fetch for pendingItem. Live streams query stream info,
            // unless their URI equals lastFailedUrl, in which case empty info is shown at once.
            // Asset tracks are read through an AssetFileDescriptor. Everything else goes to
            // ScrapeTask. Each task is kept in metadataTask so cancel and onDestroy can stop it.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.trackType.isLiveStream()) {
                    if (this.isNewUrl(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                // showTrackInfo clears the fetch state and switches from dialog 3
                                // to dialog 2 through uiHandler.
                                showTrackInfo(requestedItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes keep the URI. Any other code is ignored.
                                if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastFailedUrl = url;
                                }
                            }
                        });
                        this.metadataTask = task;
                        task.execute(new String[]{requestedItem.uri});
                        return;
                    }

                    // A URI that failed before shows only the title and description, with no
                    // stream statistics and no new lookup.
                    this.showTrackInfo(requestedItem, StreamInfo.empty());
                    return;
                }

                this.pendingItem = requestedItem;
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(TrackInfo trackInfo) {
                        // A null result (the file could not be read) leaves the tags empty.
                        String title = trackInfo != null ? trackInfo.title : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String album = trackInfo != null ? trackInfo.album : null;
                        String year = trackInfo != null ? trackInfo.year : null;
                        // Clears the fetch state first, so onSaveInstanceState stops storing
                        // pendingItem, and then swaps dialog 3 for dialog 2.
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // An empty tag title falls back to the item's own title. Example: no tag
                        // title for an item titled "Intro" shows "Intro". The stream section is
                        // blanked, and the description comes from the playlist item.
                        trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requestedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened relative to the playlist folder. Folder "music" with uri
                // "a.mp3" opens "music/a.mp3", while a null or empty folder opens the uri alone.
                if (requestedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.metadataTask = task;

                    try {
                        String fileName = requestedItem.uri;
                        String dir = this.playlist != null ? this.playlist.folder : null;
                        String path = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(requestedItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track goes to ScrapeTask by its URI, and the shared callback fills the
                // dialog.
                ScrapeTask task = new ScrapeTask(callback);
                this.metadataTask = task;
                task.execute(new String[]{requestedItem.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed after onPrepareDialog returns
            // instead of spinning with nothing to wait for.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Request codes 1, 2 and 3 come from runWithStoragePermission and map to ringtone types 1, 2
     * and 4. A grant runs the action for the saved track; a denial does nothing. The pending
     * fields are reset after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Returning to an expandable playlist: a finished expansion is expanded again, and a saved
     * list is reloaded from JSON with a 24-hour maximum age. Other statuses, and fixed playlists,
     * keep the list already in memory.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio540085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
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

    /**
     * The framework calls this only for a configuration change, so the flag marks that the
     * activity is about to be recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores. The dialog's scroll offset is captured only while it is
     * showing and its view exists; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    /**
     * Binds the audio service unless it is bound or binding, binds the cache service, and
     * registers the three local receivers. Each receiver is registered only if its field is null,
     * so a repeated onStart does not register twice. updateControls runs now and again when the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // bindService passes this intent to the service's onBind. Unlike startService, it does
            // not run onStartCommand.
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-progress flag; cacheServiceBound turns true only when the
        // connection arrives.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receives playback state, position, now-playing text, track changes and errors from the
        // audio service. AudioServiceReceiver itself ignores them while the service is on another
        // playlist.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            AudioServiceReceiver serviceReceiver = this.audioServiceReceiver;
            if (serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            SetRingtoneReceiver serviceReceiver = this.ringtoneReceiver;
            if (serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Receives the outcome of the load, expand and save requests sent to the playlist manager.
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            PlaylistManagerReceiver serviceReceiver = this.playlistManagerReceiver;

            if (serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters every receiver, and drops cached
     * view references so the next update looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio540085_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind done or still pending is unbound. Both flags reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // With seekBar null, the progress runnable stops at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        this.stopStatusBlink();
        this.stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged; any other value paints the
     * bar. The text color is applied either way, with -1 meaning the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata lookup and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row index as its item id, and
     * its group id selects the action in onContextItemSelected. Invalid indexes or a missing
     * playlist leave the menu empty. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Routes by group id, with the item id as playlist index. An id of -1 is not a row action and
     * goes to the superclass, as do unknown groups. Every handled group returns true, even when
     * its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm entries follow one route: write-settings access
                // first, then the storage-permission step, with the group id as the request kind.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share uses the row's description from nowPlayingText. A row with neither title
                // nor URI falls back to listening_to with the app name. A missing playlist or item
                // shows an error toast.
                case 4:
                    if (this.shareAllowed) {
                        int errorStringResId;
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(itemId);
                            if (sharedItem != null) {
                                String shareText = this.nowPlayingText(sharedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                intent = null;
                                errorStringResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStringResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            errorStringResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorStringResId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads
                // it to choose the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live remote track and plays it when the download is done. The
                // cache service gets a PendingIntent for a PLAY intent naming the track index,
                // playlist id, manager prefix and title, and that intent carries a second
                // PendingIntent that reloads the saved playlist JSON. Each PendingIntent gets its
                // own code from RequestCodes.next().
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            int autoPlayCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;

                            String title = downloadItem.title;
                            intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX", Audio540085_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio540085_PlaylistManager.createLoadIntent(this, "Audio540085_playlist.json");
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the same URI and autoplay PendingIntent and
                                // starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, either by direct call or by a DOWNLOAD
                // intent with AUTOPLAY false. Live streams and items that are not downloadable are
                // skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none bound, the choice does
                // nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track. The choice is sent as a service intent.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                // Rewinds. The current track of this playlist seeks to 0, and its cached size is
                // reset when the cache service is bound. For any other row, only the cached size
                // is reset, which needs the cache service. The list is redrawn only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        if (currentList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the row's URI, either directly or by a DELETE intent
                // that starts the cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts. For example, "Song"
     * with artist "B" and year "2003" gives "Song (B, 2003)". Shareable items get the URI appended, and
     * an untitled item shows only its URI. A non-empty result is wrapped in listening_to; with
     * neither title nor URI it stays empty, so the caller's app-name fallback applies.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: album "A", no artist, and year "2003" give "Song (A, 2003)". The album
                // leads, then the artist and year, separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Second permission step. It records the request, and if external-storage write access is
     * missing it either explains first (when the system says a rationale is due) or asks at once.
     * The request kind is the request code, so onRequestPermissionsResult can resume. With access
     * granted, the action runs now and the pending state is cleared.
     */
    private void runWithStoragePermission(int what, int pos) {
        this.pendingPermissionRequest = what;
        this.pendingPermissionTrack = pos;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String prompt = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this listener.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than what; both hold the same value
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio540085.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, what);
            }

        } else {
            // Kinds map 1 to ringtone type 1, 2 to type 2 and 3 to type 4. An unknown kind does
            // nothing.
            switch (what) {
                case 1:
                    this.setAsRingtoneOrSound(pos, 1);
                    break;
                case 2:
                    this.setAsRingtoneOrSound(pos, 2);
                    break;
                case 3:
                    this.setAsRingtoneOrSound(pos, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON, with maxAge passed as MAX_AGE_MILLISECS.
     * The outcome arrives through the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.LOAD", null, this, Audio540085_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540085_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, the title gains the current
     * song after a blank line. Example: item "Radio" and song "Hit" give "Radio", two line
     * separators, then "Hit". The stream section lists status, listeners, peak, maximum and
     * bitrate, one per line. The empty marker, compared by identity, or null gives the plain title
     * and no section.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Streams carry no tags, so artist, album and year are blanked for every stream, with or
        // without metadata.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once. Then, through uiHandler, it removes the progress dialog,
     * fills the fields and shows dialog 2 scrolled to the top. Posting lets task callbacks call it
     * and defers the dialog switch until the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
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
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * The dialog opens scrolled to the top.
     */
    void setupTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the dialog's views when showDialog(2) shows it.
     */
    void updateTrackInfoDisplay() {
    }

    /**
     * SEQUENTIAL is tinted with activeColor, which applyThemeColors derives through
     * ThemeUtils.getSecondaryTextColor. SHUFFLE uses normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast. Turning
     * shuffle on reshuffles and redraws the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports that the two orders differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefsStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously on this thread before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * normalColor, and ALL_TRACKS the plain icon in normalColor. Any other mode uses the plain
     * icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE, and toasts the optional message. Menu choices pass null and get
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefsStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Cancelling the dialog in other ways goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and the playlist is this activity's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk. CacheSyncTask uses it to match cache records against files.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastFailedUrl, which survives recreation through
     * saved state.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * First permission step for the ringtone, notification and alarm entries. It records the
     * request and asks for confirmation. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = index;
        String prompt = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                        Audio540085.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Adopts a freshly loaded playlist into the service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list that differs from this.playlist but is the same playlist
        // as newPlaylist, the new copy takes over the playing track. A service on a different
        // playlist returns early with no handover. With no service list, newPlaylist is simply
        // handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Uses the service list's own index if it still points at the playing item.
                    // Otherwise it looks up the playing item in the new list by identity, then by
                    // URI. Example: item X at index 3 in the old list and 5 in the new one gives
                    // current index 5. If it is not found, the index stays unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state before it replaces the service's
                // list.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the visible message instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Works out the two control colors and tints the controls. textColor -1 takes the primary text
     * color of the toolbar theme, if there is one; any other value is used as given. activeColor
     * starts equal to normalColor and becomes the theme's secondary text color when a theme
     * exists. Buttons and texts get normalColor; the shuffle and repeat indicators get
     * activeColor.
     */
    private void applyThemeColors(int textColor) {
        int themeId;
        if (textColor == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.normalColor = textColor;
        }

        this.activeColor = this.normalColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.normalColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalColor);
        }

        TextView currentTimeView = this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.normalColor);
        }

        ImageView view = this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.normalColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the track is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure shows its own toast. Passing all of them sends the item, folder and
     * type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        String errorMessage;
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == 1) {
                        errorMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                errorMessage = this.getString(R.string.error_could_not_get_selected_item);
            } else {
                errorMessage = this.getString(R.string.error_no_playlist);
            }

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            errorMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }

    }

    /**
     * Selects the index in the playlist. It plays only when the adapter has an item there and a
     * service is bound: the service receives this playlist and a play intent with the index. The
     * cached title view is dropped so the next update looks it up again.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // A service reference without a live connection is bound again with the same intent. A
            // live connection refreshes the controls at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expansion by the manager. A template playlist with this screen's name, id and
     * modes becomes the manager's static current playlist, and the intent names the four resource
     * arrays and asks for the result to be saved to the JSON file. The refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio540085_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio540085/playlist_8";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = this.getEffectiveShuffleMode();
        expander.repeatMode = this.getEffectiveRepeatMode();
        expander.id = this.getClass().getName();
        Audio540085_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540085_track_files);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540085_track_titles);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540085_track_descriptions);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540085_track_types);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540085_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();

    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll row. With both a playlist and a service, a pending AutoPlayTrack
     * plays if the service is stopped or paused on another list, and is cleared either way.
     * Example: service paused on this playlist with AutoPlayTrack 2 means nothing plays and the
     * request is dropped.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio540085));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no request pending, it returns before autoPlayPending is touched.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Opens a store by a fixed name, unlike getPreferences, which restoreListScroll and
     * saveListState use per activity. Any code that opens this name sees the stored modes.
     */
    private SharedPreferences getPrefsStore() {
        return this.getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then the local playlist, the service, and finally OFF.
     * getSavedRepeatMode reads with OFF as default, so the fallbacks apply only when it returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the stored name with OFF as default and converts it with valueOf. A stored name that
     * is not a RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefsStore();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String stored = preferences.getString("REPEAT_MODE", defaultName);
            repeatMode = Playlist.RepeatMode.valueOf(stored);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws on a name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefsStore();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String stored = preferences.getString("PLAYLIST_MODE", defaultName);
            mode = Playlist.ShuffleMode.valueOf(stored);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state name and current index. Example: a list whose top complete row is 7
     * stores listIndex 7. The editor commits synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        AudioService.PlayerState state = this.playlist.playerState;
                        String stateName = state.name();
                        editor.putString("playerState", stateName);
                        int playIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playIndex);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00, looking the bar up if needed.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * True when a service is bound and its playlist matches this activity's by isSamePlaylist,
     * whether or not anything is playing. Most controls and the service receiver use it to ignore
     * another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access is granted at install, so this returns true. From 23
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager is counted as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startStatusBlink() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void startRefreshProgress() {
        boolean autoProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            autoProgress = false;
        }

        this.startProgressWhenReady = autoProgress;
    }

    /**
     * Collapses the refresh view if present and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the bottom controls from the service. When the service is on this playlist, the
     * seek bar is enabled, sized to the duration and positioned, the times show -1 as 0:00, and
     * the one-second progress loop starts while playing. Otherwise everything resets to the
     * no_track state and the list is redrawn. The seek bar is looked up again on each call.
     */
    private void updateControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                int value;
                if (this.audioService.isPrepared()) {
                    value = this.audioService.getDuration();
                    this.seekBar.setMax(value);
                    // The title is replaced only when the view was not looked up yet, no text is
                    // recorded, or the text is no_track, so a title already set by a broadcast is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    value = this.audioService.getPosition();
                    String timeText;
                    if (value != -1) {
                        this.seekBar.setProgress(value);
                        timeText = TimeFormatter.format(value);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    value = this.audioService.getDuration();
                    if (value != -1) {
                        timeText = TimeFormatter.format(value);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it is on this playlist, but the time text
                // follows the thumb either way. Programmatic progress changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager to
     * write the JSON file. PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.action.SAVE", null, this, Audio540085_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540085_playlist.json");
        Audio540085_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);

    }

    /**
     * Redraws both indicators from the effective modes, so they follow the stored preferences
     * rather than one playlist's fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Stops only when the time view is known, and leaves the view visible so a blink cycle cannot
     * end hidden. With no view cached, the blinker is not stopped.
     */
    private void stopStatusBlink() {
        if (this.statusBlinker != null && this.timeCurrentView != null) {
            this.statusBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the service's playback state. It reaches the activity's fields through the activity field,
     * and the loops check isCancelled per item. It returns whether anything changed, and
     * onPostExecute redraws the list on that basis.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540085 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // canUseCache decides whether cached files count as present, and canDownload
                // whether queued downloads may resume.
                boolean cacheAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is the empty item, so no
                    // row matches it and no playback state is written.
                    AudioItem nowPlaying = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(nowPlaying);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Flagged records lose the flag when the cache is unusable or the
                                // file is gone. DOWNLOADED records are flagged when their file is
                                // present and reset to NONE otherwise. Example: a DOWNLOADED
                                // record with its file on disk and a usable cache becomes flagged
                                // and counts as a change.
                                if (cacheItem.flagged) {
                                    if (!(cacheAvailable && this.activity.isCachedFilePresent(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. Any other service state leaves the
                            // record as it is.
                            if (playingThis && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run and no playback states
                    // change. Each record that reaches the end of the body counts as a change.
                    int itemCount = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the pass was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's static
     * current playlist with the effective modes, pass it through syncServicePlaylist and the
     * adapter, and hand it again to a service that had no list or the old one. NOT_LOADED starts
     * an expansion. An ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the list this
                // screen showed until now.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio540085_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // After loading, the list is saved again with the current modes applied. The
                    // controls are then refreshed, and a paused track on this playlist starts
                    // blinking.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }

            } else if ("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is rebuilt by expanding the resource
                // arrays.
                loadExpandedPlaylist();
            } else if ("com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newList = Audio540085_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if (!"com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.wellevex.djhaninglagudayak.Audio540085.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is on this
     * playlist. Broadcasts about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                    intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button with the bar at 0.
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track. Playing refreshes every control. Paused shows play and starts
                    // blinking. The list is redrawn after each state so rows can show the new
                    // state.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopStatusBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startStatusBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped and a real title is showing blanks the title instead. Example:
                    // "Song" arriving after a stop, with the title reading "Song", gives an empty
                    // title.
                    String nowPlayingText = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)
                        && "com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
