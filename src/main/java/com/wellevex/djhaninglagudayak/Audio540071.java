/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and seeking.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved as a JSON file by the PlaylistManager service, which reports back through
 * PlaylistManagerReceiver broadcasts. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, unbinds and unregisters, so the service fields are live
 * only between those calls. Per-track context menu entries set a track as a ringtone, notification
 * or alarm sound after a write-settings and storage permission chain, share it, manage its cached
 * download, or open a track-info lookup that runs through managed dialogs 3 (progress) and 2
 * (result). Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * activity's playlist and the service's.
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
import android.graphics.Color;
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

public class Audio540071 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable is the only method here that uses it, asking
     * whether the "material" parent is reachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it from
     * AppDefaults, and it supplies the fallback share text when a track yields no description.
     */
    int appNameResId = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a real color (not -1), and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * pendingType is the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition the track index, held across the permission dialogs and the system settings
     * round trip; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so repeated mode changes update one Toast instead of
     * building a new one each time.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * ARGB colors; both start as a partly transparent white and are replaced by applyThemeColor,
     * textColor for labels and active indicators, iconColor for inactive indicators.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every playback path
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart and playTrack do not bind twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null whenever the receiver is not registered; onStart creates and registers it and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu: each one both decides whether its entry is added in
     * onCreateItemContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced to show as a toolbar action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; saved in the instance
     * state, read by onPrepareDialog, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The content view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured on save, restored after the
     * description is set, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings are what dialog 2 displays; a null or empty value hides that
     * section's heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null while a lookup is in progress, saved as a
     * Parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem infoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the StreamInfoTask listener's onError and read on the main thread. A stream
     * URI equal to this value is not fetched again.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh starts before the refresh menu item exists, so onCreateOptionsMenu can
     * start the spinner once the item is created.
     */
    private boolean progressPending;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist manager expands the playlist.
     */
    private MenuItem refreshItem;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Toggled by the blinker on each run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * True when the playlist comes from the PlaylistManager; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list; it can be replaced by the service's own instance in
     * onServiceConnected, or by a loaded or expanded copy from PlaylistManagerReceiver.
     */
    private Playlist currentPlaylist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * The list and its layout manager are created in onCreate; the layout manager also supplies
     * the first fully visible row for saveListScroll.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily with findViewById; trackTitleView and seekBar are set back to null in
     * onStop (and trackTitleView in playTrack), so the next use finds them again.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from task
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; compared against
     * the no_track string and saved in the instance state.
     */
    private String statusText;

    /**
     * Bound in onStart through cacheConnection; when it is null the context-menu cache actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheRequest;

    /**
     * Applies the text color to the player controls and derives the icon color
     * from the toolbar theme. Pass -1 to take the text color from the toolbar theme.
     */
    private void applyThemeColor(int colorPrimary) {
        // Color.WHITE is the int -1, the value the doc comment describes: onCreate passes it, and
        // onToolbarSwatchReady can pass -1, so white means "read the color from the toolbar
        // theme". If that theme does not resolve, textColor keeps its previous value.
        if (colorPrimary == Color.WHITE) {
            int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeID));
                textColor = colorPrimary;
            }
        } else {
            textColor = colorPrimary;
        }
        // The icon color follows the text color unless the toolbar theme resolves. In that case it
        // is derived from the toolbar theme and the text color.
        iconColor = textColor;
        // The theme id is looked up again here because the first lookup happens only in the white
        // branch.
        int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeID), textColor);
        }
        // Each control is optional: the controls are inflated from a ViewStub, so every view is
        // null-checked before it is tinted or recolored.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status = findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(textColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the shuffle and repeat indicators use iconColor; the update*Indicator methods later
        // switch them to textColor when their mode is active.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540071_activity_title);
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
     * Only a non-null URI that differs from the last one that failed counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private static String eventName() {
        // "Audio" lowercased gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Worked example: title "T", album "A", artist "B", year "Y" gives "T (A, B, Y)". With only a
     * year it gives "T (Y)". With no title only the URI is used. A non-empty result goes through
     * the listening_to format; an empty one stays empty, so the caller's app-name fallback applies.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;
                description += trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", ";
                            description += artist;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Only in the titled branch does shareability add the URI: title "T" with URI "u"
                // becomes "T u", while a non-shareable item stays "T".
                boolean showingUri = item.isShareable();
                if (showingUri) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // An untitled item is described by its URI alone, shareable or not; with no URI
                // either, the description stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description += item.uri;
                }
            }
        }
        // Example: "T (A)" becomes the listening_to string formatted with "T (A)".
        description = description.length() > 0 ? getString(R.string.listening_to, description) : description;
        return description;
    }

    private void checkStoragePermission(final int type,
                                        final int position) {
        // Stored before any dialog opens, because the dialog callbacks and
        // onRequestPermissionsResult read these fields rather than the parameters.
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks the user first; only a positive answer goes on to the system
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, so
                                        // onRequestPermissionsResult's cases 1, 2 and 3 map
                                        // straight back to ringtone, notification and alarm.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio540071.this,
                                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                        break;
                                    // Any answer other than OK drops the pending action so a later
                                    // permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, again using the type as the request code.
                ActivityCompat
                        .requestPermissions(
                                Audio540071.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Permission already held: act at once, mapping 1, 2 and 3 to the RingtoneManager
            // types; any other type does nothing, and the pending fields are cleared either way.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasCalling = true;
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without calling.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCalling = false;
        }
        return hasCalling;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this,
                "material");
    }

    /**
     * maxAgeMillisecs is passed on to the manager as an age limit for the saved file; the callers
     * use 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromManager(long maxAgeMillisecs) {
        Intent load = new Intent(
                "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.LOAD", null,
                this, Audio540071_PlaylistManager.class);
        load.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME",
                "Audio540071_playlist.json");
        load.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(load);
    }

    /**
     * Fills the track info fields from the item and, when available, its stream status.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // Compared by reference with the shared empty StreamInfo, which showTrackInfo receives
        // when a stream's URI has already failed; either null or that instance gives plain item
        // info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a current song the title gets two line breaks and the song: item "Radio" with
            // song "Song" shows "Radio", a blank line, then "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            // Five lines: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no tags, so artist, album and year are cleared and onPrepareDialog hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The lookup is finished, so it is forgotten before anything else; a state save after this
        // point no longer records an active lookup.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            // Posted so the dialog work runs on the main thread whatever thread delivered the
            // stream info.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt fresh
                    // for the next lookup before the info dialog opens.
                    removeDialog(3);
                    fillStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shows the stream status for the item, as showTrackInfo does.
     */
    static void applyStreamInfo(Audio540071 activity, AudioItem item, StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    /**
     * Forgets the finished lookup, so a state save no longer records it.
     */
    static void clearTrackInfo(Audio540071 activity) {
        activity.infoTask = null;
        activity.infoItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    static void prepareTrackInfo(Audio540071 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the info dialog's views when showDialog shows it.
     */
    static void refreshTrackInfoViews(Audio540071 activity) {
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing until both the service and a playlist exist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to currentPlaylist but is the same playlist
                // (for example a freshly loaded copy), the service's current track is carried over
                // to the new copy; a different playlist returns without handing anything over.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the new list is searched for that item, first
                    // by identity and then by URI. Example: the service plays an item at index 3
                    // of its copy, and the new copy holds it at index 5, so index 5 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so the list shows the same
                // playing or paused state.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever the service and playlist exist and the early return did not fire;
            // the service gets the new list and restarts from position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Uses isSamePlaylist, unlike isEqualTo, so a separately loaded copy of the same playlist still
     * counts as playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void restoreListScroll() {
        // Reads the activity's own preference file written by saveListScroll; without a stored
        // value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshPlaybackViews() {
        // Looked up each time because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another playlist, the controls are reset to an
            // idle state showing no_track.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Times and seek range are only meaningful once the service has prepared the
                // track; before that the bar is enabled but left at 0.
                if (audioService.isPrepared()) {
                    String time = "0:00";
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when nothing real is shown, so text set by a
                    // broadcast or an error message is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and leaves the bar at 0 and the label at
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    // The duration is read again for the label; -1 shows "0:00", otherwise
                    // TimeFormatter formats it.
                    duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    boolean playing = audioService.isPlaying();
                    // While playing, progressRunnable starts its one-second update loop.
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; only user drags seek, and only
                // when the service is playing this screen's playlist, though the time label
                // follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and it is this screen's playlist; otherwise
        // play shows, so exactly one of the two buttons is visible.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshing() {
        // If the menu is not built yet, progressPending remembers the request and
        // onCreateOptionsMenu starts the spinner when the item exists.
        boolean startProgressWhenActionReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        progressPending = startProgressWhenActionReady;
    }

    private void stopRefreshing() {
        // Collapsing the action view hides the spinner; clearing progressPending stops a later
        // menu build from restarting it.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void setTrackTitle(String text) {
        // Kept even when the view is missing so the saved state and the no_track comparisons still
        // see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateShuffleIndicator(
            Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int ic = iconColor;
            // SEQUENTIAL shows the shuffle icon in the dimmer iconColor; SHUFFLE keeps the current
            // drawable and tints it textColor; any other value gets the plain icon in iconColor
            // and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ic = iconColor;
                    break;
                case SHUFFLE:
                    ic = textColor;
                    break;
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(ic, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int ic = iconColor;
            // OFF uses the repeat icon in iconColor, ONE_TRACK the repeat-one icon in textColor,
            // ALL_TRACKS the repeat icon ending in textColor after the switch; any other value
            // gets the plain icon in iconColor.
            switch (mode) {
                case OFF:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    ic = iconColor;
                    break;
                case ONE_TRACK:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ic = textColor;
                    break;
                case ALL_TRACKS:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ic = textColor;
                    break;
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(ic, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // The Toast is made once with empty text and reused, so rapid toggles reuse the one
            // Toast object.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode is applied to the service, the activity's playlist and the indicator, then
        // stored under REPEAT_MODE in the shared file from getPrefs; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so changes from the menu show no toast; the toolbar button
        // passes a message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Turning shuffle on reorders the activity's list at once and redraws the rows;
            // turning it off only records the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled too, unless it already has the activity list's order,
            // so a service list that matches the freshly shuffled list is left as it is; with no
            // activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist != null
                    ? !serviceList.hasSameOrder(currentPlaylist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setTotalTime(String totalTime) {
        // Looked up lazily; a missing view is ignored.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void resetProgress() {
        // Resets only the bar and the current-time label; the total time is left as it was.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlink() {
        if (blinker != null) {
            // Stops only when the time view is known, then forces it visible so a blink cannot
            // leave the label hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private void playTrack(int trackIndex) {
        // The index is set before the service is given the playlist, so the PLAY intent and the
        // list agree on the track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; when the adapter is missing or returns no item for the
        // index, nothing starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                // Auto-start is turned off, so playback starts only through the explicit PLAY
                // intent below with its TRACK_INDEX extra.
                audioService.setAutoStart(false);
                Intent start = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                start.putExtra(
                        "com.wellevex.djhaninglagudayak.extra.TRACK_INDEX",
                        trackIndex);
                startService(start);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same intent and
                // onServiceConnected refreshes the views; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(start, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackViews();
                }
            }
        }
    }

    private void setAsSound(int itemPosition, int soundType) {
        // Checked first, so even an empty playlist reports missing storage rather than a missing
        // playlist.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                boolean validIndex = currentPlaylist
                        .isValidIndex(itemPosition);
                if (validIndex) {
                    item = currentPlaylist
                            .getItem(itemPosition);
                }
                if (item != null) {
                    // Live streams cannot become sounds; the toast names the requested sound type.
                    boolean isStream = item.trackType.isLiveStream();
                    if (isStream) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on devices without calling.
                        if (!hasTelephony
                                && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work with the item and the playlist
                            // folder; it answers with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver is registered for.
                            Intent svc = new Intent(Audio540071.this,
                                    SetRingtoneService.class);
                            svc.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            svc.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(svc);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        boolean mounted = false;
        // Only MEDIA_MOUNTED counts; read-only and other states report not mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    private String ringtoneTypeName(int soundType) {
        int result;
        // The callers pass only the three RingtoneManager types below; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }
        String typeName = getString(result);
        return typeName;
    }

    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio540071_PlaylistManager.class);
        // An expander with no tracks is registered as the manager's current playlist, carrying the
        // name, modes and an id equal to this class name; the EXPAND intent then sends the
        // resource array ids the manager fills it from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.name = "Audio540071/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio540071_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540071_track_files);
        expand.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540071_track_titles);
        expand.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540071_track_descriptions);
        expand.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540071_track_types);
        expand.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME",
                "Audio540071_playlist.json");
        // Asks the manager to save the JSON file after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        expand.putExtra(
                "com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expand);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshing();
    }

    private void refreshList() {
        // Returns before onCreate has created the list.
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls hand the existing adapter the new playlist.
        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this, currentPlaylist,
                    R.layout.audio_list_row_audio540071);
            recycler.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            if (plAdapter != null) {
                plAdapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListScroll();
        // Auto-play needs both the playlist and the service; otherwise the request stays for
        // onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                boolean samePlaylist = currentPlaylist
                        .isSamePlaylist(servicePlaylist);
                // Plays only if the service is stopped, or paused on another playlist, so a track
                // already playing or paused here is never interrupted. Example: service paused on
                // this playlist, autoPlayTrack 4, so nothing starts and the request is still
                // consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                boolean samePlaylist = currentPlaylist
                        .isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, and is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is this activity's private file, separate from the one getPrefs
            // names.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // The player state name and current track index are stored next to the
                        // scroll position.
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One preference file shared through this name; the shuffle and repeat modes stored here
        // are also what expandPlaylist and onCreate put on new playlists.
        return getSharedPreferences(
                "com.wellevex.djhaninglagudayak.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when getPrefs returns null, because the stored lookup
        // defaults to OFF; so a stored mode, or OFF, takes precedence over the playlist's and the
        // service's.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value or SEQUENTIAL wins whenever the preferences are
        // available.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String enumName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(enumName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String enumName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored text is not a ShuffleMode constant name.
            mode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return mode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void requestWriteSettings(int type, int position) {
        // Recorded before the dialog so onActivityResult can continue the chain after the settings
        // screen returns.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system "modify system settings" screen for this
                                // package; request code 50 brings the result to onActivityResult.
                                Intent changeAccess = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeAccess
                                        .setData(Uri
                                                .parse("package:com.wellevex.djhaninglagudayak"));
                                startActivityForResult(
                                        changeAccess,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes such as NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id is the track index, which onContextItemSelected reads back with
        // getItemId.
        boolean validIndex = currentPlaylist != null
                && currentPlaylist.isValidIndex(index);
        if (validIndex) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Reached when the index is valid but the playlist returns no item; only the
                // generic title is set, and the sound and share entries follow.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with telephony, matching the check
                // setAsSound makes later.
                boolean hasPhone = hasTelephony();
                if (hasPhone) {
                    contextMenu.add(
                            1,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu
                        .add(2, index, 0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each run toggles the current-time label between visible and invisible while a track is
     * paused; stopBlink leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which the null
            // checks below allow for.
            ServiceBinder mediaPlayerBinder = (ServiceBinder) binder;
            audioService = (AudioService) mediaPlayerBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackViews();
            // A track paused on this playlist starts blinking as soon as the service reconnects.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService
                        .getPlaylist();
                // A service with no tracks gets this playlist without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both share one current index and player state, and
                    // the adapter shows that instance.
                    boolean replaceFlag = currentPlaylist
                            .isSamePlaylist(serviceList);
                    if (replaceFlag) {
                        currentPlaylist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recycler
                                .getAdapter();
                        PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Unlike refreshList, a pending start at track 0 here plays without checking the
                // service state.
                if (autoPlayTrack >= 0) {
                    // As on a refresh, a playing service, or one paused on this playlist, plays on.
                    if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Done after binding because getShuffleMode and getRepeatMode can fall back on the
            // service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference is used without a null check before the two calls below.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared audio_cache.dat, then hands it this activity's
            // own Audio540071_cache.dat through mergeAndDelete.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio540071_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRequest is dropped along with the connection.
            cacheRequest = null;
        }
    };
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops on its own: it reschedules every 1000 ms only while the service reports
            // playing, and does nothing once the service or seek bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    String time = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        // A -1 position is passed through; SeekBar clamps it to its minimum, while
                        // the label shows "0:00".
                        seekBar.setProgress(position);
                    }
                    setCurrentTime(time);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings; with the grant and
        // a pending action, the chain goes on to the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupID = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for id 3 then
        // starts the lookup.
        if (groupID == 6) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist
                        .getItem(itemId);
                if (audioItem != null) {
                    infoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean tracked = false;
        switch (groupID) {
            // Groups 1 to 3 first need the write-settings grant, then the storage permission,
            // before setAsSound runs.
            case 1:
                if (ringtoneEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist
                                .getItem(itemId);
                        if (audioItem != null) {
                            // An empty description, from an item with neither title nor URI, falls
                            // back to "listening to" the app name.
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(
                                        R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameResId));
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    description);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track, then play it when the download is done.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist
                            .getItem(itemId);
                    // Only downloadable, non-stream items are downloaded.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLiveStream()) {
                        // One code from RequestCodes for the play PendingIntent; the load
                        // PendingIntent takes the next one below.
                        int requestCode = RequestCodes
                                .next();
                        String itemName = audioItem.title;
                        Intent play = new Intent(
                                "com.wellevex.djhaninglagudayak.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        play.putExtra(
                                "com.wellevex.djhaninglagudayak.extra.TRACK_INDEX",
                                itemId);
                        // PLAYER_TYPE 0, as in the other play and start intents in this class.
                        play.putExtra(
                                "com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            play.putExtra(
                                    "com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        play.putExtra(
                                "com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540071_PlaylistManager.getPackagePrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            play.putExtra(
                                    "com.wellevex.djhaninglagudayak.extra.TITLE",
                                    itemName);
                        }
                        // The playlist load intent goes inside the play intent as a PendingIntent,
                        // so the service can reload this playlist from its JSON file when the
                        // download finishes.
                        Intent loadPlaylist = Audio540071_PlaylistManager
                                .createLoadIntent(Audio540071.this,
                                        "Audio540071_playlist.json");
                        play.putExtra(
                                "com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent
                                        .getService(
                                                Audio540071.this,
                                                RequestCodes
                                                        .next(),
                                                loadPlaylist, 0));
                        // The play and playlist-load PendingIntents take separate ids from
                        // RequestCodes.next(). Two PendingIntents with the same request code and
                        // equal intents would be merged into one.
                        PendingIntent pendingPlay = PendingIntent
                                .getService(this,
                                        requestCode, play,
                                        0);
                        if (pendingPlay != null) {
                            // A bound cache service gets the download with the play PendingIntent
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                            // same PendingIntent asks the service to start playback once it is
                            // done.
                            if (cacheService != null) {
                                cacheService
                                        .download(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendingPlay);
                            } else {
                                Intent cacheDownload = new Intent(
                                        "com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDownload.putExtra(
                                        "com.wellevex.djhaninglagudayak.extra.FROM_URI",
                                        audioItem.uri);
                                cacheDownload.putExtra(
                                        "com.wellevex.djhaninglagudayak.extra.AUTOPLAY",
                                        true);
                                cacheDownload.putExtra(
                                        "com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(cacheDownload);
                            }
                            // Marks the action for the analytics calls after the switch.
                            tracked = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist
                            .getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLiveStream()) {
                        // Queues a download without auto-play, through the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent cacheQueue = new Intent(
                                    "com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheQueue
                                    .putExtra(
                                            "com.wellevex.djhaninglagudayak.extra.FROM_URI",
                                            audioItem.uri);
                            cacheQueue
                                    .putExtra(
                                            "com.wellevex.djhaninglagudayak.extra.AUTOPLAY",
                                            false);
                            startService(cacheQueue);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it nothing happens.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist
                            .getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                tracked = true;
                break;
            case 16:
                // Pause and stop act only when the item is the current track of the playlist the
                // service is playing.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pause = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pause);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stop = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }
                break;
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // For the current track of the playing playlist, playback seeks to 0 and the
                    // cached size is reset; for any other item only the cached size is reset, and
                    // only with a bound cache service. The rows are redrawn when something
                    // changed.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    currentPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(
                                currentPlaylist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist
                            .getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when unbound.
                        if (cacheService == null) {
                            Intent cacheDelete = new Intent(
                                    "com.wellevex.djhaninglagudayak.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDelete
                                    .putExtra(
                                            "com.wellevex.djhaninglagudayak.extra.FROM_URI",
                                            audioItem.uri);
                            startService(cacheDelete);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
        }
        // Only downloads that were started and direct plays reach these analytics calls.
        if (tracked) {
            eventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int titleResID = R.string.Audio540071_activity_title;
        setToolbarTitle(titleResID);
        // The control bar comes from a ViewStub; if inflation yields no view, the stub is hidden
        // and the control lookups below return null.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The list is created before the saved state and playlist code below, which can call
        // refreshList.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Resolved once per instance; -1 is the unset value.
        if (appNameResId == -1) {
            appNameResId = AppDefaults
                    .getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Restored so a stream whose info failed is not fetched again after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved lookup in progress counts as getting track info, which shortens the playlist
            // cache age below.
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put on the view at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoPlayTrack extra is read here; refreshList or onServiceConnected acts on it
            // once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file, with a
        // one-day age limit, or 0 when an info dialog is showing or a lookup is pending; a fixed
        // playlist is built from the resource arrays and shown at once.
        if (!Audio540071_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540071_track_types,
                    R.array.Audio540071_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L
                        : 0L;
                loadPlaylistFromManager(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.name = "Audio540071/playlist_2";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio540071_track_files,
                        R.array.Audio540071_track_titles,
                        R.array.Audio540071_track_descriptions,
                        R.array.Audio540071_track_types);
                filled.type = Playlist.PlaylistType.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                currentPlaylist = filled.build();
                refreshList();
            }
        } else {
            // A load already in progress: a fresh launch recomputes whether the playlist is
            // expandable, and a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio540071_track_types,
                        R.array.Audio540071_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Audio540071_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper
                .loadContentAd(
                        this,
                        findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // White (-1) makes applyThemeColor read the text color from the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the pending type from checkStoragePermission, so it selects the
        // sound type; pendingPosition holds the track.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // Cleared for every request code, granted or not, so no stale action survives.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again whenever the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        AdHelper
                .loadContentAd(
                        this,
                        findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info should be showing and its view was inflated in
                // onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle
                            .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // it is restored only when there is a description.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem item = infoItem;
                if (item != null) {
                    final boolean isStream = item.trackType
                            .isLiveStream();
                    // Streams are looked up only if their URI differs from the last one that
                    // failed; otherwise the info opens at once with empty stream status.
                    if (isStream) {
                        if (isNewUrl(item.uri)) {
                            infoItem = item;
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Recorded so the same URI is not fetched again, here and
                                    // after recreation.
                                    lastFailedUrl = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            // Returning keeps the progress dialog up until the task's callback
                            // arrives.
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    // Non-stream items read their tags through an AssetInfoTask for assets or a
                    // ScrapeTask for other URIs, both reporting to this callback.
                    infoItem = item;
                    ResultCallback listener = new ResultCallback() {
                        @Override
                        public void onResult(TrackInfo trackInfo) {
                            // A null result (the file could not be read) leaves the tags empty.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            infoTask = null;
                            infoItem = null;
                            // Posted so dialog work runs on the main thread whatever thread
                            // delivers the result.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty or missing tag title falls back to the item's
                                        // own title.
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillStreamTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are not assets are handed to a ScrapeTask with their URI.
                    ScrapeTask urlTask = new ScrapeTask(listener);
                    infoTask = urlTask;
                    urlTask.execute(new String[] {item.uri});
                    return;
                }
                // With no item to look up, the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup and forgets it,
                                // so neither its result nor a state save acts on it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read this view.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        // Both closing paths clear the flag so a recreated
                                        // activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not act on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current track are written each time the screen
        // leaves the foreground.
        saveListScroll();
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, on returning the manager's saved status decides: an expanded
        // playlist is expanded again, a saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus pmStatus = Audio540071_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, so repeated starts do not stack bindings; the
        // START action carries PLAYER_TYPE 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so they get only broadcasts sent within
        // this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes now with whatever service is known; onServiceConnected refreshes again when
        // the bind completes.
        refreshPlaybackViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Saves only when the manager is not busy.
            if (!Audio540071_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind is only in flight as well, releasing that connection too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Set to null so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        stopBlink();
        // The spinner is collapsed; a refresh still running restarts it through
        // onCreateOptionsMenu or onCreate.
        stopRefreshing();
    }

    private void savePlaylist() {
        Intent save = new Intent(
                "com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.action.SAVE", null,
                this, Audio540071_PlaylistManager.class);
        save.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME",
                "Audio540071_playlist.json");
        // The manager takes the playlist through its static setter, then the SAVE intent names the
        // JSON file.
        Audio540071_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(save);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary color; the bar keeps its background but the text color is still
        // applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A text color of -1 equals Color.WHITE and makes applyThemeColor read the toolbar theme.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist, then a PLAY intent for its current index (0
                    // with no playlist).
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent start = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    start.putExtra(
                            "com.wellevex.djhaninglagudayak.extra.TRACK_INDEX",
                            currentPlaylist != null
                                    ? currentPlaylist
                                    .getCurrentIndex()
                                    : 0);
                    start.putExtra(
                            "com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE",
                            0);
                    startService(start);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the list's current index moves and the rows are redrawn, without
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prev);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next);
                } else if (currentPlaylist != null) {
                    currentPlaylist
                            .next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a refresh requested before the
        // menu existed starts its spinner now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            boolean refreshing = progressPending;
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.share:
                String description = "";
                // A prepared service supplies the now-playing text (ignoring the no_track
                // placeholder), plus the current item's URI when it is shareable; without one, the
                // playlist's current item is described instead.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName
                            .equals(getString(R.string.no_track))) {
                        description = getString(
                                R.string.listening_to, trackName);
                    }
                    AudioItem streamingItem = audioService
                            .getCurrentItem();
                    if (streamingItem != null && streamingItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += streamingItem.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    description = describeItem(currentPlaylist.getCurrentItem());
                }
                // Example: nothing playing and no current item gives "listening to" the app name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        description);
                startActivity(intent);
                result = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;
            // The shuffle options leave result false, so the base class also gets the selection.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat options act only with a playlist; otherwise the base class handles
                // them.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist.
                saveListScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }
        // The base class is consulted only when this method did not handle the item.
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu
                .findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu sub = subItem.getSubMenu();
            if (sub != null) {
                // The submenu item for the stored mode is checked.
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkID = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = sub.findItem(checkID);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu sub = subItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default check; ONE_TRACK and ALL_TRACKS override it.
                int checkID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = sub.findItem(checkID);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is in progress; onCreate treats its presence as a pending
        // lookup.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the restored
        // offset defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk
     * and with the track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio540071 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.cacheService != null) {
                // NetworkState decides whether cached files may be kept and whether queued
                // downloads may start.
                boolean preserve = NetworkState.canUseCache();
                boolean download = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // The service's current item counts as serving only when it plays this
                    // playlist; otherwise an empty item stands in for it.
                    boolean audioGoing = activity.currentPlaylist
                            .isSamePlaylist(activity.audioService
                                    .getPlaylist());
                    AudioItem servingItem = audioGoing ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist
                                .getItem(i);
                        if (item != null) {
                            String iURI = item.uri;
                            boolean serving = item.isSameAs(servingItem);
                            if (activity.cacheService.hasItem(iURI)) {
                                CacheItem cItem = activity.cacheService.getItem(iURI);
                                // A flagged entry is unflagged when the cache may not be used or
                                // its file is gone.
                                if (cItem.flagged) {
                                    boolean ok = preserve
                                            && activity.isCachedFilePresent(cItem.path);
                                    if (!ok) {
                                        activity.cacheService.setItemFlag(
                                                iURI, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = preserve
                                            && activity.isCachedFilePresent(cItem.path);
                                    if (ok) {
                                        activity.cacheService.setItemFlag(
                                                iURI, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                iURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cItem.state;
                                // Queued entries start downloading when the network allows it and
                                // the item is downloadable and not a stream.
                                if (download
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.trackType
                                            .isLiveStream()) {
                                        activity.cacheService
                                                .startDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!audioGoing || !serving) {
                                        activity.cacheService.setItemStatus(
                                                iURI, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The serving item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (audioGoing && serving) {
                                boolean playing = activity.audioService
                                        .isPlaying();
                                if (playing) {
                                    boolean streaming = activity.audioService
                                            .isStreaming();
                                    activity.cacheService.setItemStatus(
                                            iURI,
                                            (streaming ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING));
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            iURI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play states are changed.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist
                                .getItem(i);
                        if (item != null) {
                            String iURI = item.uri;
                            if (activity.cacheService.hasItem(iURI)) {
                                CacheItem cItem = activity.cacheService.getItem(iURI);
                                if (cItem.flagged) {
                                    boolean ok = preserve
                                            && activity.isCachedFilePresent(cItem.path);
                                    if (!ok) {
                                        activity.cacheService.setItemFlag(
                                                iURI, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = preserve
                                            && activity.isCachedFilePresent(cItem.path);
                                    if (ok) {
                                        activity.cacheService.setItemFlag(
                                                iURI, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                iURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                if (activity.cacheService != null) {
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus playlistStatus = null;
            if ("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service takes the loaded list if it
                // has none or holds the same playlist as the one being replaced.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService
                        .getPlaylist()
                        .isSamePlaylist(currentPlaylist));
                // The stored modes are read first and then put on the loaded list, so preferences
                // override the modes saved in the file.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio540071_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeat;
                    currentPlaylist.shuffleMode = savedShuffle;
                    // The service's copy is synced, the list and indicators refreshed, and the
                    // loaded playlist saved back through the manager.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed, and a paused track on this playlist blinks again.
                    refreshPlaybackViews();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // As for a load, without saving, since the expansion itself was asked to save; the
                // spinner stops either way.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService
                        .getPlaylist()
                        .isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio540071_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeat;
                    currentPlaylist.shuffleMode = savedShuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.Audio540071.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other name; only ERROR_EXPANDING stops the spinner.
                String playlistStatusString = intent
                        .getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    playlistStatus = PlaylistStatus
                            .valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            String action = intent.getAction();
            // Broadcasts for a service playing another playlist are ignored.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                intent.getIntExtra(
                        "com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE",
                        0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService
                                    .getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets progress and clears the title unless it is the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's seek position moves the bar and the time label.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.wellevex.djhaninglagudayak.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter
                            .format(position));
                }
            } else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String txt = intent
                        .getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; text arriving while the service is
                // stopped blanks the title unless the placeholder is showing.
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else {
                    AudioService.PlayerState state = audioService != null ? audioService
                            .getState()
                            : null;
                    boolean stopped = state == AudioService.PlayerState.Stopped;
                    if (stopped) {
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            txt = "";
                        }
                    }
                }
                setTrackTitle(txt);
            } else if ("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                // An error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
