/*
 * Shows a fixed audio playlist as a scrolling list with transport, shuffle and repeat controls,
 * and runs playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. The playlist is either built at once in onCreate or requested from the playlist manager
 * service, whose load, expand and save results come back as local broadcasts that replace the
 * playlist and hand it to the audio service. Playback changes reach the screen the same way,
 * through AudioServiceReceiver, and are applied only while the service holds this screen's
 * playlist. Each row's context menu offers actions that share a track, look up its info in a
 * background task shown through dialogs 3 and 2, or set it as a ringtone, notification or alarm
 * sound after a write-settings step and a storage-permission step. Shuffle and repeat choices are
 * written to a named preferences file and copied to both the local playlist and the service.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Track list and transport controls for one fixed playlist played by the shared AudioService. The
 * service is bound and receivers are registered between onStart and onStop. The playlist comes
 * either from resource arrays or from Audio540084_PlaylistManager by broadcast. playlist may be a
 * different instance from the service's copy, so isSamePlaylist() decides whether this screen owns
 * playback.
 */
public class Audio540084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color from the toolbar swatch, also applied to the music controls bar;
     * onToolbarSwatchReady leaves it unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and refreshPlaybackUi and the stop handling compare it with the
     * no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so it is null until
     * the first connection and keeps its last value after unbinding.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * one only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once cacheConnection has connected, false after a disconnect or after onStop unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running pass stops with the screen.
     */
    private Audio540084.PlaylistCacheTask cacheTask;
    /**
     * Root of the track info layout, inflated when dialog 2 is first created; onPrepareDialog
     * fills its views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; reset to 0 for each new lookup, saved
     * with the instance state and reapplied by a posted scrollTo when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. fillTrackInfo or the tag lookup callback fills
     * them, and onSaveInstanceState and onCreate carry them across recreation so a reshown dialog
     * keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Group 6 of the context menu sets it before showing dialog
     * 3, and it is saved as a parcelable so a recreated screen still knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream status lookup last failed with an HTTP status or not-a-status-page error;
     * isNewUrl skips fetching it again. It is declared volatile because the stream task's error
     * callback writes it, and it survives recreation in the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays need expanding through the playlist manager; decides
     * whether onCreate loads the saved file, whether onStop saves it and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the playlist and the service are available;
     * both consumers reset it after one use.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Assigned in onCreate; the methods that reach its adapter rely on that having happened first.
     */
    protected RecyclerView playlistView;
    /**
     * Used both to scroll to a saved row and to read the first fully visible row when saving.
     */
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * The options menu's refresh item, kept only when needRefreshAction is set; expanding its
     * action view shows that expansion is in progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while no menu existed, so onCreateOptionsMenu
     * can expand the refresh item once it is built. It survives recreation in the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and it is saved so a recreated screen can tell that a track info view was open.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After a bind to a service holding an isSamePlaylist playlist, it
     * refers to the service's own instance, so changes to its index or modes then affect the
     * service too.
     */
    private Playlist playlist;
    private AudioCacheApi trackInfoLoader;
    /**
     * The seek bar and the title, time and button views below are looked up lazily with
     * findViewById and cached; onStop drops the seek bar and title so they are looked up afresh
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults, and share text uses it to
     * name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * The pending set-as request: type is the context-menu action code 1, 2 or 3 and track is the
     * playlist index, or -1 for none. They outlive the permission dialogs and the system settings
     * screen so the request can resume when those return.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, with its text replaced before each show.
     */
    private Toast toast = null;
    /**
     * normalTint colors the transport controls and time labels and activeTint colors the shuffle
     * and repeat indicators; both start equal and are replaced by applyThemeColors from the
     * toolbar theme or swatch.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStop unbinds if either is set, so a bind that never connected is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu actions; they are checked both when the menu is built and
     * again when an action is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an
     * always-visible action.
     */
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick of the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; dialog changes from lookup callbacks go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate, -1 when no default display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once
     * by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Links the screen to AudioService. On connection it redraws the controls, restarts the
     * paused-state blink, and reconciles playlists: a non-empty service playlist that
     * isSamePlaylist as this one is adopted as the screen's own instance, an empty or missing one
     * is replaced with the screen's playlist, and a non-empty different one is left alone. Pending
     * autoplay is then handled.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder; the service is read from its serviceRef. The
            // other members touch audioService only after checking it for null, so they tolerate
            // this being unset.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist makes the current time blink straight
            // away, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startStatusBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance keeps the list rows, current index and
                        // player state in step with what the service holds.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Both autoplay requests are cleared once handled here, so a later reconnection
                // does not play again.
                if (autoPlayTrack >= 0) {
                    // As on a refresh, a playing service, or one paused on this playlist, plays on.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Redraws the shuffle and repeat indicators now that a service exists.
            updateControlIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and methods that check
            // it for null still see it as set.
            serviceBound = false;
        }
    };
    /**
     * Links the screen to AudioCacheService. On connection it calls switchFile with the shared
     * cache file name and then mergeAndDelete with this screen's own cache file name, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540084_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last value; only the bound flag and trackInfoLoader are
            // cleared.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the state for this tick and is then flipped, so successive
                // runs alternate invisible and visible; the null check lets a tick without a label
                // do nothing.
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
     * Polls the service once a second while it plays, reposting itself on the seek bar with a 1000
     * ms delay; the chain ends on the first run where the service is not playing, no seek bar is
     * cached, or there is no service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track. The title gets a parenthesised list of whichever of
     * artist, album and year are non-empty, joined by ", ", and shareable items also get their URI
     * after a space. With no title the URI alone is used. The result always goes through the
     * listening_to format, so even a null item yields that format around an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "Live", year "1999" takes the album
                // branch and gives "Song (Live, 1999)"; with only a year it gives "Song (1999)";
                // with none of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Here the title is never empty, so a shareable item becomes the title, a space
                // and item.uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the URI is used alone when present, otherwise the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a context-menu set-as request, type 1, 2 or 3 for ringtone, notification or
     * alarm, once storage write permission is held. The type and track are stored first so the
     * permission dialog and onRequestPermissionsResult can pick them up. Without permission it
     * either explains the need first, when Android says a rationale should be shown, or asks
     * directly; with permission it calls setAsRingtone and clears the pending request.
     */
    private void setAsWithPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other answer drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 match the action
                                // types.
                                ActivityCompat.requestPermissions(Audio540084.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // Same request-code rule as in the dialog: the type is the code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The action code becomes the sound type that setAsRingtone and getSoundTypeName use: 1
        // and 2 pass through and 3 becomes 4. An unknown type does nothing but still clears the
        // pending request.
        switch (type) {
            case 1:
                setAsRingtone(track, 1);
                break;
            case 2:
                setAsRingtone(track, 2);
                break;
            case 3:
                setAsRingtone(track, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks Audio540084_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds as the allowed age of the file. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.action.LOAD", null, this,
                Audio540084_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540084_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A null metadata and StreamInfo.empty() both mean no stream data: only the playlist
     * title and description are kept. Otherwise the title gains the song on its own line, e.g.
     * "Station" + two line separators + "Song". Artist, album and year are always blanked for
     * streams.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines follow: online or offline (status 0 means offline, any other value
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted through its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream lookup. The task and pending item are cleared at once so a cancel or a
     * recreation no longer refers to the finished lookup, and the dialog switch is posted to
     * uiHandler so it runs on that handler's thread whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so it is not recreated,
                    // and the fields are filled before dialog 2 is shown so onPrepareDialog finds
                    // them.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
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
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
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

    /**
     * SEQUENTIAL redraws the shuffle icon with activeTint, SHUFFLE keeps the icon and uses
     * normalTint, and any other mode resets to the plain icon with activeTint; a missing button is
     * ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTint;
                    break;
                case SHUFFLE:
                    color = normalTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the screen's playlist and on the service's copy, reshuffling when
     * the mode is SHUFFLE, then updates the indicator, saves the mode name under PLAYLIST_MODE and
     * shows message when it is non-empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The list is redrawn because shuffling changes the row order.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled again only when hasSameOrder reports its order differs
            // from the activity playlist. When both refer to the instance adopted on bind, the
            // shuffle above already reordered it, and a second shuffle would reorder it once more.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next currentShuffleMode read, which the
                // shuffle button uses to toggle, already sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with activeTint, ONE_TRACK the repeat-one icon with normalTint,
     * and ALL_TRACKS the repeat icon ending with normalTint as its filter; an unexpected mode gets
     * the plain icon with activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the screen's playlist, redraws the
     * indicator and saves the mode name under REPEAT_MODE. commit is synchronous, so the repeat
     * button's next currentRepeatMode read sees the new value; message, when non-empty, is shown
     * as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist. Otherwise
     * the play button shows, so this screen never offers to pause another screen's playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // The button views are looked up on first use and cached.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service reference is set, path is non-empty and the file at the
     * cache service's getItemPath for it exists.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URL. Otherwise true unless the URL equals lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First step of a set-as request when canWriteSystemSettings is false. The pending values are
     * stored, and OK opens the system write-settings screen for this app with request code 50;
     * onActivityResult then resumes through setAsWithPermission, which still has to pass the
     * storage-permission step. Cancel or any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds no playlist, or one
     * isEqualTo the screen's playlist, loaded just takes over with the service's player state. If
     * the service holds a different playlist that isSamePlaylist as loaded, the index of the
     * service's current item is carried over; if it holds an unrelated playlist, the method
     * returns without touching the service.
     */
    private void attachPlaylistToService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The receiver has already replaced this.playlist with loaded before calling, so
                // this compares the service copy with the new playlist.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service copy's own index is trusted only when it still points at the
                    // service's current item; otherwise the item is searched in loaded, first as
                    // an item and then by URI. Example: the service's current item sits at index 3
                    // of its copy and at index 5 of loaded, so loaded's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside loaded leaves loaded's current index as it
                    // was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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

    /**
     * Derives the two tints and paints the controls. A color of -1 means take the primary text
     * color of the toolbar theme; if there is no toolbar theme, normalTint keeps its previous
     * value. activeTint is the theme's secondary text color, with normalTint passed as its
     * fallback, or equals normalTint when there is no toolbar theme. normalTint goes to play,
     * pause, previous, next and the labels, activeTint to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.normalTint = color;
            }
        } else {
            this.normalTint = color;
        }
        activeTint = this.normalTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalTint);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalTint);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalTint);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalTint);
        }
    }

    /**
     * Starts SetRingtoneService for one track. type is a sound type, 1, 2 or 4. The checks run in
     * order: external storage mounted, a playlist present, a valid index, not a live stream and,
     * for a ringtone only, a phone radio; the first that fails shows a long toast and stops. The
     * item, the playlist folder and the type travel in the intent.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // The type name in these messages comes from getSoundTypeName, which throws
                    // IllegalArgumentException for a type other than 1, 2 or 4.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row. The screen's current index moves first, even when no play is sent. A play is
     * sent only when the adapter has an item at index and a service exists: the playlist is handed
     * to the service and a play intent with TRACK_INDEX is sent through startService.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
            startService(intent);
            // With the cached title view dropped, refreshPlaybackUi's trackTitleView == null test
            // is true, so the title is refreshed from the service's now-playing text.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and the UI refresh then comes from
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio").toLowerCase() + "_" + "event";
    }

    /**
     * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including the action code 3, throws IllegalArgumentException, so callers must convert
     * action codes first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when no title view exists, so saved state and later comparisons
     * see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requests a fresh expansion of the resource track arrays. A playlist with this screen's name,
     * id, type and current modes is built and installed as the manager's current playlist, then
     * the EXPAND intent carries the four array ids and the file name and asks the manager to save
     * afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540084_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio540084/playlist_7";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio540084_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540084_track_files);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540084_track_titles);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540084_track_descriptions);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540084_track_types);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540084_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Shows playlist in the list: the first call creates the adapter with this screen as click and
     * context-menu listener, later calls swap its playlist. The saved scroll row is restored.
     * Pending autoplay runs only once a service exists; otherwise it waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service plays; a paused one plays only when it is paused on another
                // playlist, so a track paused on this playlist stays paused. A playing service is
                // left alone, yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * A named file separate from this activity's own getPreferences file, which holds only the
     * scroll row, player state and current index.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. savedRepeatMode supplies OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException; applyRepeatMode stores mode.name(), which always matches.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getPreferencesStore();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule as savedRepeatMode, for the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = getPreferencesStore();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved under listIndex, row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
     * the playlist's player state and current index when a playlist exists. It runs in onPause and
     * before a refresh.
     */
    private void saveScrollPosition() {
        if (playlistLayoutManager != null) {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar, looked up when not cached, and the current time label to 0:00.
     */
    private void resetPlaybackProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as this screen's, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * progressPending is cleared even when no menu exists, so a later menu does not show stale
     * progress.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the transport area. When the service holds this playlist, the seek bar is enabled
     * and, once the track is prepared, filled from the service's duration and position, with the
     * polling loop started if it plays; the seek listener and the play or pause button follow.
     * Otherwise everything returns to the no-track state. The seek bar is always looked up afresh,
     * and nothing happens when the layout has none.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached,
                    // nothing was recorded yet or the no_track text is showing, so an error
                    // message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count; a drag seeks the service only while it holds this
                        // playlist, but the label always follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not owning playback: the bar is disabled, both times read 0:00, the title shows
            // no_track, blinking stops and rows are redrawn so none looks active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist through the manager. The intent carries only the file name, so the
     * playlist itself is handed over with setCurrentPlaylist, which must happen before the service
     * is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.action.SAVE", null, this,
                Audio540084_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540084_playlist.json");
        Audio540084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both indicators follow the saved modes, falling back as currentShuffleMode and
     * currentRepeatMode do.
     */
    private void updateControlIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Restores the label to visible, so stopping never leaves it hidden mid-blink; nothing happens
     * before the label has been looked up.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the item id is the row index and the group id the action, matching
     * onContextItemSelected. Track info appears only for a non-null item; ringtone needs both
     * allowRingtone and a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540084_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Both pending values must still be set; setAsWithPermission then goes on to the
                // storage-permission step.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // The settings screen returned without the write grant, so the request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons by view id. Play hands the playlist to the service and sends
     * a play for its current index, 0 without a playlist; pause and stop go straight to the
     * service. Previous and next move the service when it holds this playlist, and otherwise only
     * the local cursor, redrawing the rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play needs a service reference; without one the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous uses the service's previous action only when it holds this playlist;
                // otherwise the local playlist steps back and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, which applyShuffleMode committed on the
                // previous tap.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (currentRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids carry the track index, and group ids select the action. The menu built in
        // onCreateItemContextMenu uses groups 1 to 4 and 6.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm requests each go through write-settings
                        // first when it is not yet allowed, then through setAsWithPermission.
                        if (allowRingtone) {
                            if (canWriteSystemSettings()) {
                                setAsWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSystemSettings()) {
                                setAsWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSystemSettings()) {
                                setAsWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        // Shares the describeItem text for the row, or the listening_to sentence
                        // with the app name when that text is empty.
                        if (allowShare) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId))
                                            : description;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Downloads a downloadable, non-live track and hands the download a
                    // PendingIntent that starts AudioService playing this row. The play intent
                    // carries the playlist id, the manager's action prefix, the title when
                    // non-empty and a second PendingIntent that loads the saved playlist file.
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio540084_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio540084_PlaylistManager.createLoadIntent(this, "Audio540084_playlist.json");
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // the same request is sent as a DOWNLOAD intent with the
                                    // autoplay flag and intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Downloads without autoplay, through the cache service reference or a
                    // DOWNLOAD intent when there is none.
                    case 12:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.startDownload(selected.uri);
                            }
                        }
                        break;
                    // Cancelling needs the cache service reference; otherwise nothing happens.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Both plain play actions go through playTrack.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause, and stop below, act only when the row is the current track of the
                    // playlist the service holds; other rows are ignored.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the service's current track this seeks playback to 0 and sets the cached
                    // size to 0; for any other row only the cached size is reset, which needs the
                    // cache service. Rows are redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy through the cache service, or with a DELETE intent
                    // when there is no reference.
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                audioCacheService.deleteItem(selected.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: controls are inflated and wired, the list is set up, saved track-info and
     * menu state are restored, the launch intent's autoplay row is read, and the playlist is
     * either requested from the manager or built from resources. Theme colors are applied last,
     * once all controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540084_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            // When the stub yields no view the controls area is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        if (appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A showing dialog or a lookup in progress both count as restoring track info, which
            // changes the max age passed to the load below to 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title text is put back at once, before any service is connected.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // A new request is made only when the manager is not already loading or expanding;
        // otherwise its pending result will arrive as a broadcast. An expandable playlist is
        // loaded from the saved file; a plain one is built here from the four resource arrays with
        // the current modes and this class name as id.
        if (!Audio540084_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540084_track_types, R.array.Audio540084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a restored track info view asks with a max age of 0
                // instead.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio540084/playlist_7";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio540084_track_files,
                        R.array.Audio540084_track_titles, R.array.Audio540084_track_descriptions,
                        R.array.Audio540084_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = currentRepeatMode();
                loaded.id = getClass().getName();
                // The service is not bound this early, so any autoplay waits for
                // onServiceConnected.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; a recreation keeps the restored
            // ones.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540084_track_types,
                        R.array.Audio540084_track_files);
            }
            // Expansion already under way shows the refresh progress.
            if (Audio540084_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel clear showingTrackInfo so a recreation
     * does not reopen it. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * lookup task and removes the dialog so it is not recreated. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu: the share item becomes an always-shown action with its icon or is
     * removed, and the refresh item is kept only when needRefreshAction is set, expanding at once
     * if progress was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled, and the pending item and the service reference are dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always reports no current track. Refresh saves the scroll row before
     * expanding. Repeat items need a playlist. Shuffle items apply the mode but leave handled
     * false, so the item also reaches super.onOptionsItemSelected. Stop needs a service but counts
     * as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // With a prepared service the text is the now-playing text inside
                    // listening_to, unless it is empty or no_track, then the item's URI after a
                    // space when the current item is shareable; without one, describeItem of the
                    // playlist's current item. An empty result falls back to listening_to with the
                    // app name.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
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
        // Saving here keeps the scroll row, player state and current index even if the screen is
        // not resumed again.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its string is non-empty, and the title falls back to
     * track_has_no_title. Dialog 3: starts the lookup for pendingTrackInfoItem, using stream
     * status for live streams, tags from the asset file for assets and ScrapeTask for anything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata instead of tag data. The fetch is skipped when
                // the URI equals lastFailedUrl, and the dialog then opens with empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes keep the URI. Any other code is ignored.
                                if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastFailedUrl = url;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // The shared result handler for asset and scrape lookups: the tag title wins when
                // non-empty, otherwise the playlist title; album, artist and year may stay null,
                // which dialog 2 treats as empty; the stream section is cleared and the progress
                // dialog replaced by dialog 2.
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(TrackInfo trackInfo) {
                        // A null result (the file could not be read) leaves the tags empty.
                        String title = trackInfo != null ? trackInfo.title : null;
                        String album = trackInfo != null ? trackInfo.album : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String year = trackInfo != null ? trackInfo.year : null;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                ScrapeTask scrapeTask = new ScrapeTask(callback);
                trackInfoTask = scrapeTask;
                scrapeTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed in a posted run, after this
            // preparation returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the set-as action type from setAsWithPermission; a grant maps it to a
     * sound type, 3 becoming 4, as there. The pending request is cleared for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable playlist reacts to a restart: an EXPANDED manager status triggers a new
     * expansion, SAVED reloads the file with the 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio540084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeping the pending item lets a recreated screen restart the lookup when dialog 3 is
        // prepared again.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 shows; otherwise no offset is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Connects the screen: reads the player type, binds AudioService with a START intent unless a
     * bind is done or pending, binds the cache service, registers the three receivers and redraws
     * the controls with whatever audioService holds at this point.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind here while the first connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio540084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only a request was made also drops a connection that has not arrived.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Dropping the cached views makes the next lookups fetch them again.
        trackTitleView = null;
        seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        stopStatusBlink();
        hideRefreshMenuItem();
    }

    /**
     * A background of -1 keeps the current bar color; the text color goes to applyThemeColors,
     * where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist manager results. A loaded or expanded playlist replaces the screen's one,
     * takes the saved modes, is handed to the service and shown; a load that found nothing starts
     * an expansion from resources. Expansion results and ERROR_EXPANDING statuses hide the refresh
     * progress, and PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattach = true;
            if ("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reattach is decided before the playlist is replaced: false without a service, or
                // when the service holds a different playlist, so only a service without a
                // playlist or on this one is given the new playlist again below. It also keeps the
                // dereference below from running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reattach = false;
                }
                // The modes are read before the swap, so the new playlist keeps the user's choices
                // rather than those it was loaded with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio540084_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateControlIcons();
                    // The merged result is written back to the file straight away.
                    savePlaylistToFile();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }
                return;
            }
            if ("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio540084_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateControlIcons();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenuItem();
                return;
            }
            if (!"com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.wellevex.djhaninglagudayak.Audio540084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name with no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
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

    /**
     * Applies AudioService broadcasts, but only while the service holds this screen's playlist;
     * all others are dropped first. State changes set the buttons, title, progress and blink and
     * then redraw the rows; position, now-playing text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and a PlayerState name, since valueOf throws for
                // null or an unknown name.
                switch (AudioService.PlayerState.valueOf(stateExtra)) {
                    // Preparing already shows the pause button and a cleared time, before any
                    // Playing broadcast.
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
                        resetPlaybackProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole area, which also starts the once-a-second
                        // polling.
                        refreshPlaybackUi();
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
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text is blanked instead when
                // the service is stopped and the title shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)
                    && "com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the disk and with
     * playback. A flagged record loses its flag when the cache is unusable or the file is gone; an
     * unflagged DOWNLOADED record gains the flag when the file exists and is reset to NONE when
     * not. With a service, the service's current track on this playlist gets STREAMING, PLAYING or
     * PAUSED. The activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio540084 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this screen does not own playback, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // the pass between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(cacheAvailable && activity.isCachedFileOnDisk(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloadable non-live tracks start downloading only when
                                // downloads are allowed; a record left PLAYING or STREAMING for a
                                // track that is not the service's current one on this playlist is
                                // marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActivePlaylist && isCurrentTrack) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current track's record as it
                                    // is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run; no downloads
                    // start and no playback state is written.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheAvailable && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the pass changed a record, was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
