/*
 * Shows one audio playlist and drives playback through a bound AudioService, with
 * AudioCacheService keeping track of downloads. onCreate either builds the playlist from resource
 * arrays or asks Audio540070_PlaylistManager to load or expand it. The manager's broadcasts then
 * replace the playlist field and hand it to the service. onStart binds both services and registers
 * three local receivers, and onStop undoes all of that. Service broadcasts drive the seek bar,
 * title, buttons and blinking. The track context menu sets sounds through SetRingtoneService after
 * permission steps, shares text, and opens a track-info dialog filled by background lookups.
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

public class Audio540070 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable hands it this activity and the "material" string
     * and returns its answer.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * The three GET_AS ids serve as context menu group ids and also as permission request codes.
     * setSoundWithPermission passes its type straight to requestPermissions, and
     * onRequestPermissionsResult switches on the returned code to pick the sound type.
     */
    private final static int GET_AS_RINGTONE_REQID = 1;
    private final static int GET_AS_NOTIFICATION_SOUND_REQID = 2;
    private final static int GET_AS_ALARM_SOUND_REQID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * stored sound request.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it or
     * starts its lookup. They share numbers with the GET_AS ids, but dialog ids and menu group ids
     * are separate id spaces.
     */
    final static int SHOW_TRACK_INFO_DIALOG = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;

    // Sound types understood by SetRingtoneService
    private final static int SOUND_TYPE_RINGTONE = 1;
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * getSoundTypeName maps only these three values to names and throws IllegalArgumentException
     * for any other, so setAsSound must receive one of them.
     */
    private final static int SOUND_TYPE_ALARM = 4;

    // Context menu groups
    private final static int CONTEXT_GROUP_SHARE = 4;
    /**
     * onContextItemSelected switches on these group ids and reads the playlist index from the menu
     * item id. Groups 4 and upward sit apart from the GET_AS ids 1 to 3, so every group id stays
     * distinct.
     */
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_GROUP_PLAY = 14;
    private final static int CONTEXT_GROUP_PLAY_INTERNAL = 15;
    private final static int CONTEXT_GROUP_PAUSE = 16;
    private final static int CONTEXT_GROUP_STOP = 17;
    private final static int CONTEXT_GROUP_RESET = 18;
    private final static int CONTEXT_GROUP_DELETE = 19;

    /**
     * Last toolbar swatch colour from onToolbarSwatchReady, painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state. refreshPlaybackUi, the Stopped branch and the now-playing handler
     * compare it with the no_track string to decide whether a real title is already shown.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so this reference can outlive the
     * connection. Most callers test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Menu actions call it directly when it is present and
     * otherwise start AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; onStart registers all three receivers through it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * writes the info strings into it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied by
     * onPrepareDialog after layout. New info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six track info texts are written by fillTrackInfo or by the result callback and are
     * saved and restored across recreation. onPrepareDialog reads them and hides each section
     * whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is in flight. Listeners drop
     * their results once cancel, showTrackInfo or onDestroy clears it. It is saved so a recreated
     * activity knows a lookup was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state, so a failing stream stays skipped after the
     * activity is recreated.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays need expanding. It selects loading through the playlist
     * manager in onCreate, reloading in onRestart and saving in onStop. It survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has not been built or refresh was removed. The
     * refresh animation methods touch it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open and cleared by its OK and cancel handlers. It is saved so
     * a recreated activity passes a zero age limit to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own object when
     * both describe the same playlist; index and player state are then shared.
     */
    private Playlist playlist;
    private AudioCacheApi cacheRequest;
    /**
     * These views are looked up lazily and cached. onStop drops titleView and seekBar so the next
     * start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet. onCreate fills it from AppDefaults, and the share fallbacks read
     * the app name through it.
     */
    int appNameResId = -1;
    /**
     * Sound request waiting for a permission answer: the GET_AS id and the playlist index. -1 in
     * both means none, and every path that ends the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestSound = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColors runs in onCreate. Active colours tint the controls and
     * any mode that is on; inactive colours tint modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart skips binding while either flag is set, and onStop unbinds when
     * either is set. A connection passed to bindService must be unbound even if it never
     * connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink, flipped on every blinker run.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its runnables run on the main thread; background listeners
     * post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is played
     * and reset to -1 once the playlist and the service are both ready.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Hands the activity's playlist to the service or adopts the service's matching one, then runs
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. Its get() result is stored as it is,
            // and the null checks that follow cover an empty reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are redrawn from the service's current state first, before the playlist
            // handover below.
            refreshPlaybackUi();

            // A service already paused on this playlist starts the blinking time label.
            if((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. If the service holds a non-empty list for this playlist, the
                // activity adopts that object. If it holds a different non-empty list, that list
                // is left alone. If it holds none or an empty one, it receives the activity's
                // list.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoStart false keep the handover from starting
                        // playback. Playback begins only through an explicit play request.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // The cast relies on refreshPlaylistView having installed a
                        // PlaylistAdapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                if(autoPlayTrackIndex >= 0) {
                    // As on a refresh, a playing service, or one paused on this playlist, plays on.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat buttons are repainted from the saved modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes and audioService keeps its last reference. That lets
            // playTrackAt rebind through its !serviceBound branch.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service and moves it onto the shared cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The service is pointed at audio_cache.dat before the Audio540070_cache.dat file goes
            // to mergeAndDelete, so the merge lands in the file now in use.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540070_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                int visibility;

                // The label takes the visibility matching blinkState, and then the flag flips, so
                // successive runs alternate. Example: false hides the label and the next run shows
                // it.
                if(blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label and reschedules itself every 1000 ms while the service
     * reports playing. The chain ends once playback stops or the seek bar is dropped;
     * refreshPlaybackUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Posting through the seek bar ties the next run to the view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses joined
     * by commas, then the URI when the item is shareable. Example: title Song, artist Band, album
     * Live, shareable gives "Song (Band, Live) " plus the URI, inside the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if(item != null) {
            String trackTitle = item.title;

            if((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveTrackAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveTrackYear = (trackYear != null) && (trackYear.length() > 0);

                // The parenthesis opens only when at least one of the three extras is present, and
                // the first one present gets no leading comma.
                if(haveTrackArtist || haveTrackAlbum || haveTrackYear) {
                    trackTitle += " (";

                    if(haveTrackArtist) {
                        trackTitle += trackArtist;

                        if(haveTrackAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }

                        if(haveTrackYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if(haveTrackAlbum) {
                        trackTitle += trackAlbum;

                        if(haveTrackYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if(haveTrackYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                text = trackTitle;

                if(item.isShareable()) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Without a title the URI is used whether or not the item is shareable. With
                // neither, the listening_to string receives an empty text.
                String uri = item.uri;

                if((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the method shows the
     * rationale dialog or asks at once, with the GET_AS id as request code, and
     * onRequestPermissionsResult finishes the job with pendingRequestSound. If it is granted, the
     * id is mapped to a sound type, setAsSound runs and the request is cleared.
     */
    private void setSoundWithPermission(int type, int selectedIndex) {
        pendingRequestType = type;
        pendingRequestSound = selectedIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String fileSavePermissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is read at click time. Both dismissal paths
                                // reset it, so on OK it still holds the type passed in.
                                ActivityCompat.requestPermissions(Audio540070.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestSound = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestSound = -1;
                    }
                };

                // showConfirmDialog wires this listener to both buttons, which is why the switch
                // on which separates OK from Cancel.
                showConfirmDialog(fileSavePermissionRequest, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // An id outside the three GET_AS values does nothing, but the request is still cleared
            // below.
            switch(type) {
                case GET_AS_RINGTONE_REQID:
                    setAsSound(selectedIndex, SOUND_TYPE_RINGTONE);
                    break;
                case GET_AS_NOTIFICATION_SOUND_REQID:
                    setAsSound(selectedIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case GET_AS_ALARM_SOUND_REQID:
                    setAsSound(selectedIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestSound = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio540070_playlist.json with the given age
     * limit. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.action.LOAD", null, this,
                Audio540070_PlaylistManager.class);

        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540070_playlist.json");
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(svc);
    }

    /**
     * Fills the info strings for a live stream. With stream data, the song title goes under the
     * station title after a blank line, and status, listener, peak, max and bitrate lines form the
     * shoutcast text; otherwise only the title is kept. Example: title Radio with song Tune gives
     * "Radio", two line separators, then "Tune".
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String title;

        // The second test compares references with the object StreamInfo.empty() returns.
        if((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String newLine = System.getProperty("line.separator");

            if(streamInfo.getSongTitle().length() > 0) {
                title = item.title + newLine + newLine + streamInfo.getSongTitle();
            } else {
                title = item.title;
            }

            // A non-zero status counts as online.
            String shoutcastText = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
            shoutcastText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
            shoutcastText += getString(R.string.metadata_bitrate, streamInfo.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcastText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // This path blanks artist, album and year, so onPrepareDialog hides those sections. The
        // description is taken from the item either way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup listener off the main thread. The task and pending item are
     * cleared at once so later listener results are dropped. The dialog work is posted to the main
     * thread: close the progress dialog, fill the strings, reset the scroll and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next lookup builds
                    // a new one through onCreateDialog and onPrepareDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    fillTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Forgets the finished lookup, as showTrackInfo does first.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New info always opens scrolled to the top.
    void setupTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Nothing to do here: onPrepareDialog fills the info dialog's views when showDialog shows it.
    void updateTrackInfoDisplay() {
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
     * the active tint. Any other mode gets the icon and the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = findViewById(R.id.indicator_shuffle);

        if(img != null) {
            final int color;

            switch(shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling and redrawing on SHUFFLE, then to the
     * service's list, and saves it under PLAYLIST_MODE, which getShuffleMode reads first. The
     * service list is reshuffled only when there is no activity list or hasSameOrder reports a
     * different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(servicePlylist != null) {
            servicePlylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if((playlist == null) || !servicePlylist.hasSameOrder(playlist)) {
                    servicePlylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes before returning; getShuffleMode and onPrepareOptionsMenu read this key
        // back.
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((displayText != null) && (displayText.length() > 0)) {
            showToast(displayText);
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon with the inactive tint. ALL_TRACKS shows the
     * repeat icon and ONE_TRACK the repeat-one icon, both with the active tint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = findViewById(R.id.indicator_repeat);

        if(img != null) {
            final int color;

            switch(repeatMode) {
                default:
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, repaints the button and saves it
     * under REPEAT_MODE for getRepeatMode. The toast shows only for non-empty text, so the menu
     * items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((displayText != null) && (displayText.length() > 0)) {
            showToast(displayText);
        }
    }

    /**
     * One click listener serves both buttons, while back presses and outside touches reach
     * cancelListener, so callers reset their pending state in both.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, confirmListener).
                setNegativeButton(android.R.string.cancel, confirmListener).
                setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Pause shows only while the service plays this playlist. In every other case, including
     * playback of another playlist, the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldReplacePauseWithPlay = isPlaying && isPlaylistActive();

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setVisibility(!shouldReplacePauseWithPlay ? View.VISIBLE : View.GONE);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(shouldReplacePauseWithPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks that the
     * service's path for the name exists. CacheRefreshTask calls it from its background thread.
     */
    private boolean isCachedFileExisting(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URL except the last one whose stream lookup failed.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the request and, on OK, opens the system write-settings screen for this package.
     * onActivityResult picks up WRITE_SETTINGS_REQUEST_CODE and, if writing is now allowed,
     * continues into setSoundWithPermission with the stored values.
     */
    private void requestWriteSettingsThenSetSound(int type, final int selectedIndex) {
        pendingRequestType = type;
        pendingRequestSound = selectedIndex;

        String writeSettingsRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestSound = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }
        };

        showConfirmDialog(writeSettingsRequest, confirmListener, cancelListener);
    }

    // Keeps the service's current track and play state when it takes over the given playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.prepare();

                // A service list equal to the activity's keeps its index. A service on a different
                // playlist gets nothing handed over.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused only while it still names the item being
                    // played. Otherwise the playing item is looked up in the new list with
                    // indexOf, then with indexOfUri. Example: the playing item sits at index 3 in
                    // the old list and at 5 in the new one, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();

                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1 from a failed lookup fails isValidIndex, so the new list keeps its own
                    // current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state, so its rows show the state of the
                // running player.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list; the service then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty text shows nothing. The reused toast takes the new text and is shown again.
     */
    private void showToast(String text) {
        if((text != null) && (text.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the active colour comes from the toolbar theme's primary text colour; any other
     * value is used directly. With -1 and no toolbar theme, the active colour keeps its old value.
     * The inactive colour is the theme's secondary text colour for that active colour. Shuffle and
     * repeat get the inactive tint here, and their indicator methods switch to the active tint
     * when a mode is on.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);

        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);

        if(title != null) {
            title.setTextColor(activeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if(timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevTrack = findViewById(R.id.prev);

        if(prevTrack != null) {
            prevTrack.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrack = findViewById(R.id.next);

        if(nextTrack != null) {
            nextTrack.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Validates before starting SetRingtoneService. Storage must be mounted and the index must
     * name an item; live streams are refused with a message naming the sound type. The service
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemNumber, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(itemNumber) ? playlist.getItem(itemNumber) : null;

                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is only set when hasTelephony() is true. Notification and
                        // alarm sounds are set on any device.
                        if(hasTelephony() || (type != SOUND_TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current and takes the row item from the adapter. With the service
     * present, it hands over the playlist and sends a play intent with TRACK_INDEX; starting the
     * service keeps playback going after unbinding. If the connection was lost while audioService
     * stayed set, it rebinds and leaves the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;

        if((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        final int resId;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so saved state and the no_track comparisons see
     * the text even without a view.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a playlist description with the current modes as the manager's current playlist.
     * It then sends EXPAND with the four resource array ids and the JSON file name, asking for a
     * save afterwards. A PLAYLIST_EXPANDED broadcast, or an ERROR carrying ERROR_EXPANDING, stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540070_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpanderBuilder = new Playlist.PlaylistExpander(this);
        playlistExpanderBuilder.name = "Audio540070/playlist_1";
        playlistExpanderBuilder.type =
                Playlist.PlaylistType.AUTOMATIC;
        playlistExpanderBuilder.shuffleMode =
                getShuffleMode();
        playlistExpanderBuilder.repeatMode =
                getRepeatMode();
        playlistExpanderBuilder.id =
                getClass().getName();

        Audio540070_PlaylistManager.setCurrentPlaylist(playlistExpanderBuilder.build());

        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540070_track_files);
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540070_track_titles);
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540070_track_descriptions);
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540070_track_types);
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME",
                "Audio540070_playlist.json");
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter the first time and later swaps its playlist, restores the saved scroll,
     * then handles auto-play. Both auto-play paths play only when the service is stopped or paused
     * on another playlist. Example: service stopped, autoPlayTrackIndex 4; track 4 plays and both
     * markers reset.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540070));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrackIndex >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without pending auto-play, return before autoPlayPending is touched.
                if(!autoPlayPending) {
                    return;
                }

                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, looked up by name, unlike the activity-private getPreferences file
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode yields null only when no preferences object exists, because getString
     * falls back to OFF. So the saved value wins whenever preferences exist, and the fallbacks
     * cover only the missing case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, then the activity's list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        int firstItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            firstItem = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the time label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists and holds a list that isSamePlaylist accepts. It gates the
     * service controls and every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From VERSION_CODES.M onward, writing system settings needs the user's grant. Earlier
     * releases grant it through the manifest, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing telephony manager counts as telephony. Only PHONE_TYPE_NONE marks a device without
     * a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; read-only or removed storage fails
     * the test.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu is not built yet, the flag makes onCreateOptionsMenu start the animation later.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When this playlist is not active, the controls are
     * disabled and reset to 0:00 and no_track. Otherwise a prepared service sets the bar's range
     * to the duration, fills the times and title, and restarts the progress updater while playing.
     * The seek listener is installed anew each time.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if(seekBar != null) {
            if((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown
                    // yet, so text set by broadcasts, such as an error, stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    String formattedTime;

                    if(position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }

                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is active; the label
                        // follows the drag either way.
                        if(fromUser && (audioService != null)) {
                            if(isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE request starts,
     * so the manager finds it there.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.action.SAVE", null, this,
                Audio540070_PlaylistManager.class);
        svc.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540070_playlist.json");
        Audio540070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        // The label is made visible after stopping, so it does not stay in its hidden phase.
        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the playlist index and its group is the action. The GET_AS ids
        // serve as groups, so onContextItemSelected can pass the group straight on as a request
        // type. Track info needs an item, and the ringtone entry also needs hasTelephony.
        if((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony() returns true, the same test
            // setAsSound applies.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(GET_AS_RINGTONE_REQID, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(GET_AS_NOTIFICATION_SOUND_REQID, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(GET_AS_ALARM_SOUND_REQID, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540070_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only the write-settings result is acted on. If writing is now allowed and a request is
        // stored, it resumes through setSoundWithPermission, which still checks storage
        // permission; otherwise the request is dropped. Every result also reaches the base class.
        if(reqCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if((pendingRequestType != -1) && (pendingRequestSound != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingRequestSound);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            // Play hands the playlist to the service and plays its current index. Prev and next go
            // to the service when this playlist is active; otherwise they only move the activity's
            // own index and redraw, without playback.
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a playlist, index 0 is sent.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if(isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if(isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode, so it matches what the indicator shows.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Clicks cycle through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group picks the action and the item id gives the playlist index. An id of -1 is not
        // a track entry and goes to the base class. A handled group returns true even when its
        // checks skip the action.
        int itemId = item.getItemId();

        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case GET_AS_RINGTONE_REQID:
                if(ringtoneAllowed) {
                    // Write-settings access is secured first; storage permission follows inside
                    // setSoundWithPermission.
                    if(canWriteSettings()) {
                        setSoundWithPermission(GET_AS_RINGTONE_REQID, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(GET_AS_RINGTONE_REQID, itemId);
                    }
                }
                break;

            case GET_AS_NOTIFICATION_SOUND_REQID:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(GET_AS_NOTIFICATION_SOUND_REQID, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(GET_AS_NOTIFICATION_SOUND_REQID, itemId);
                    }
                }
                break;

            case GET_AS_ALARM_SOUND_REQID:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(GET_AS_ALARM_SOUND_REQID, itemId);
                    } else {
                        requestWriteSettingsThenSetSound(GET_AS_ALARM_SOUND_REQID, itemId);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if(shareAllowed) {
                    Intent intent = null;

                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if(currentItem != null) {
                            String nowPlaying = formatNowPlaying(currentItem);

                            if(nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if(currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                // Builds a PendingIntent for AudioService's PLAY action with the track index,
                // playlist id, manager prefix and title. It also nests a PendingIntent that
                // reloads the playlist file, so the cache service can start playback when the
                // download ends. The track must be downloadable and not a live stream.
                if(playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);

                    if((cachedItem != null) && cachedItem.isDownloadable() && !cachedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so it does
                        // not match and reuse an earlier one built from the same intent.
                        int requestCode = RequestCodes.next();
                        String title = cachedItem.title;

                        Intent autoplayIntent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);

                        if(playlist != null) {
                            autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540070_PlaylistManager.getPackagePrefix());

                        if((title != null) && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio540070_PlaylistManager.createLoadIntent(
                                this, "Audio540070_playlist.json");
                        autoplayIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                requestCode, autoplayIntent, 0);

                        if(autoplayPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the autoplay
                            // extras.
                            if(audioCacheService != null) {
                                audioCacheService.download(cachedItem.uri, false,
                                        true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", cachedItem.uri);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD:
                // Downloads without autoplay, either directly or through a DOWNLOAD intent as
                // above.
                if(playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);

                    if((cachedItem != null) && cachedItem.isDownloadable() && !cachedItem.trackType.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", cachedItem.uri);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(cachedItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem cachedItem = playlist.getItem(itemId);

                    if(cachedItem != null) {
                        audioCacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_INTERNAL:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the row is the current item of the playlist the
                // service is on; any other row is ignored.
                if((audioService != null) && (playlist != null)) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(activePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(svc);
                    }
                }
                break;

            case CONTEXT_GROUP_STOP:
                if((audioService != null) && (playlist != null)) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(activePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(svc);
                    }
                }
                break;

            case CONTEXT_GROUP_RESET:
                // The current track is rewound and, with the cache bound, its cached size is set
                // to 0. Any other track only has its size reset, which needs the cache service.
                // Rows are redrawn after a reset.
                if((audioService != null) && (playlist != null)) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingCurrentTrack = activePlaylist && playlist.isCurrentIndex(itemId);
                    boolean didReset = false;

                    if(playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }

                        didReset = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        didReset = true;
                    }

                    if(didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE:
                // Deletes the cached copy, either directly or through a DELETE intent.
                if(playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);

                    if(cachedItem != null) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(cachedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The broadcast manager must exist before onStart registers receivers,
        // the controls stub must be inflated before the buttons are looked up, and recyclerView
        // must be set before refreshPlaylistView runs.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540070_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because later code uses it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if(savedInstanceState != null) {
            // A saved pending lookup also counts as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once. Once titleView is found, refreshPlaybackUi leaves
            // a title other than no_track in place.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if(intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no load is running, an expandable playlist is requested from the manager, and a
        // plain one is built from the resource arrays and shown at once. When a load is running,
        // as after recreation, the flags are recomputed only on a fresh start, and the refresh
        // animation resumes if the manager is expanding.
        if(!Audio540070_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540070_track_types,
                    R.array.Audio540070_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, which is 24 hours. A recreation with
                // the info dialog open or a lookup pending passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpanderBuilder = new Playlist.PlaylistExpander(this);
                playlistExpanderBuilder.name = "Audio540070/playlist_1";

                Playlist.PlaylistExpander resourceBuilder = playlistExpanderBuilder.fromResources(this,
                        R.array.Audio540070_track_files,
                        R.array.Audio540070_track_titles,
                        R.array.Audio540070_track_descriptions,
                        R.array.Audio540070_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540070_track_types, R.array.Audio540070_track_files);
            }

            if(Audio540070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 themes the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is built once per id and reused, and onPrepareDialog runs before
        // every showing. removeDialog makes the next showDialog build the dialog again.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear showingTrackInfo, so the saved state
                            // records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and clears pendingTrackItem, so the
                        // listeners ignore a result that still arrives.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is either shown as an action or removed. Refresh stays only when needRefreshAction
        // is set, and a deferred animation starts once the item is found. The three-argument super
        // call finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if(shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the lookup and drops the pending item and the service reference, so late callbacks
        // find nothing to act on.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; all others go to the base class. Repeat items need a
        // playlist. Share text comes from the prepared service's now-playing text and shareable
        // URI, else from the playlist's current item, else from the app name.
        boolean handled;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll first lets refreshPlaylistView restore it after expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";

                if((audioService != null) && audioService.isPrepared()) {
                    String audioServiceTitle = audioService.getNowPlayingText();

                    if((audioServiceTitle != null) &&
                            (audioServiceTitle.length() > 0) &&
                            !audioServiceTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioServiceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if((currentItem != null) && currentItem.isShareable()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items are passed on to the base class as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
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
        // The list position is saved on each pause, so restoreListPosition reads the latest
        // scroll.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // SHOW_TRACK_INFO_DIALOG fills each section from its string and hides sections whose text
        // is empty. GETTING_TRACK_INFO_DIALOG starts the lookup for pendingTrackItem. Streams use
        // StreamInfoTask unless their URL last failed, assets use AssetInfoTask on the opened
        // file, and other tracks use ScrapeTask.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;

        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                if(showingTrackInfo && (trackInfoView != null)) {
                    tv = trackInfoView.findViewById(R.id.title_text);

                    if(tv != null) {
                        String title;

                        // An empty title shows the track_has_no_title text instead of hiding the
                        // heading.
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        tv.setText(title);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is restored only in this branch, where a description is
                            // shown. It is posted so it applies after the dialog lays out its
                            // content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;

                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        // A URL whose last lookup failed skips the network and shows the info
                        // without stream data.
                        if(isNewUrl(item.uri)) {
                            pendingTrackItem = item;

                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // Results that arrive after a cancel, or after showTrackInfo
                                    // cleared the item, are dropped.
                                    if(pendingTrackItem != null) {
                                        showTrackInfo(item, streamInfo);
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if(pendingTrackItem != null) {
                                        // A failed lookup records this URI in lastFailedUrl, so the
                                        // next request for the same stream skips the network. It
                                        // is volatile because the listener may run off the main
                                        // thread.
                                        lastFailedUrl = pendingTrackItem.uri;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        String uri = item.uri;

                        ResultCallback listener = new ResultCallback() {
                            @Override
                            public void onResult(TrackInfo trackInfo) {
                                // The result goes to TrackInfoResultCallback on the main thread,
                                // and only while the lookup is still pending.
                                if(pendingTrackItem != null) {
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new TrackInfoResultCallback(Audio540070.this, item).onResult(trackInfo);
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                // Asset paths are prefixed with the playlist folder. Example:
                                // folder audio and uri song.mp3 open audio/song.mp3.
                                String folder = playlist.folder;

                                if((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws an IOException for a missing or compressed asset.
                                // The catch then shows the info without metadata.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            ScrapeTask task = new ScrapeTask(listener);
                            trackInfoTask = task;
                            task.execute(uri);
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed; the removal is
                    // posted rather than done during prepare.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(resId);

                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch(repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(resId);

                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the GET_AS id passed to requestPermissions. An empty grantResults,
        // as for an interrupted request, counts as refused. The stored request is cleared whatever
        // the code.
        switch(requestCode) {
            case GET_AS_RINGTONE_REQID:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestSound, SOUND_TYPE_RINGTONE);
                }
                break;
            case GET_AS_NOTIFICATION_SOUND_REQID:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestSound, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case GET_AS_ALARM_SOUND_REQID:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestSound, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestSound = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status expands again, and a SAVED one
        // reloads with a 24-hour age limit.
        if(playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio540070_PlaylistManager.readStatus(this);

            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // saved and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds AudioService with a START intent unless a bind is already under way, binds the
        // cache service, and registers each receiver once; onStop undoes all of it.
        // refreshPlaybackUi then draws the controls from whatever service reference is held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving, then cancels the
        // cache task and unbinds both services. It also unregisters the receivers and drops the
        // cached title and seek bar views.
        super.onStop();

        if(playlistExpandable && !Audio540070_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound || serviceBinding) {
            // unbindService is valid here even if the connection never arrived, because
            // bindService registered it.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeRgb) {
        // -1 means no swatch, so the controls' background stays as it is. themeRgb goes to
        // applyThemeColors, where -1 falls back to the toolbar theme.
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout through the base class's content hook.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
         * the saved modes, sync the service and redraw. NOT_LOADED falls back to expanding from
         * resources, and ERROR with ERROR_EXPANDING ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on this playlist is read before the field is replaced,
                // because afterwards isSamePlaylist would compare against the new list. A service with no
                // playlist at all counts as active, so it adopts the loaded one.
                boolean playlistWasActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are applied to the loaded list, so shuffle and repeat survive a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540070_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    // Example: a service with no playlist gives playlistWasActive true and
                    // receives the loaded list here.
                    if(playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else
            if("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else
            if("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for LOADED, but without the save and the playback refresh; the expand request
                // already asked the manager to save.
                boolean playlistWasActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540070_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if(playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else
            if("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if("com.wellevex.djhaninglagudayak.Audio540070.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless the service is on this playlist. State changes
            // update the buttons, title and blinking and redraw the rows. Position updates move
            // the bar, now-playing text sets the title, and errors show their message as the
            // title.
            String action = intent.getAction();

            if(!isPlaylistActive()) {
                return;
            }

            if("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string. The STATE extra has to hold
                // an exact PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and a zero position.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped blanks a real title but leaves no_track in place.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int progress = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    String formattedTime = TimeFormatter.format(progress);
                    setCurrentTimeText(formattedTime);
                }
            } else if("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the service is stopped and a real title is
                // shown. An empty or missing text becomes no_track.
                if((text != null) && (text.length() != 0)) {
                    if((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");

                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The owning activity. It must be assigned before execute, because doInBackground reads
         * its fields without a null check.
         */
        Audio540070 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean callbackNeeded = false;

            if((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The cache and download permissions are read once per run.
                final boolean cachePolicyEnabled = NetworkState.canUseCache();
                final boolean cachePreloadEnabled = NetworkState.canDownload();

                if(activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and sameTrack is
                    // computed against it.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for(int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String key = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if(activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A flagged entry is unflagged when caching is off or its file is
                                // gone. An unflagged DOWNLOADED entry is flagged if its file
                                // exists and reset to NONE if not; both count as a change.
                                // Example: a DOWNLOADED entry whose file was deleted becomes NONE.
                                if(cacheItem.flagged) {
                                    boolean cached = cachePolicyEnabled && activity.isCachedFileExisting(cacheItem.path);

                                    if(!cached) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        callbackNeeded = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachePolicyEnabled && activity.isCachedFileExisting(cacheItem.path);

                                    if(cached) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    callbackNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED downloads restart when downloading is allowed. Other
                                // entries marked PLAYING or STREAMING become STOPPED unless they
                                // are the playing track of the active playlist.
                                if(cachePreloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        // Restart pending downloads.
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else
                                if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if(!activePlaylist || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        callbackNeeded = true;
                                    }
                                }
                            }

                            // The playing track takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its state unchanged.
                            if(activePlaylist && sameTrack) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                                if(activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if(activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if(newState != CacheItem.CacheState.NONE) {
                                    activity.audioCacheService.setItemStatus(key, newState);
                                    callbackNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file and flag checks run.
                    int size = activity.playlist.size();

                    for(int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String key = item.uri;

                            if(activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if(cacheItem.flagged) {
                                    boolean cached = cachePolicyEnabled && activity.isCachedFileExisting(cacheItem.path);

                                    if(!cached) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        callbackNeeded = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachePolicyEnabled && activity.isCachedFileExisting(cacheItem.path);

                                    if(cached) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    callbackNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return callbackNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread. Rows are redrawn only when the run was not cancelled and
            // reported a change.
            Boolean changed = (Boolean)o;

            if(!isCancelled()) {
                if(changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
