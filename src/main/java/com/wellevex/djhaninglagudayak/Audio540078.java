/*
 * Shows one audio playlist as rows in a RecyclerView, under a bar with play, pause, seek,
 * previous, next, shuffle and repeat controls, and plays tracks through a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers local receivers for player state,
 * ringtone results and playlist-manager results; onStop saves an expandable playlist, then unbinds
 * and unregisters them. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio540078_PlaylistManager, whose broadcasts hand each new list to replacePlaylist,
 * refreshList and the service. Shuffle and repeat choices are stored in shared preferences and
 * override the modes of any list that is loaded. A long-press menu on a row opens a track-info
 * dialog filled by background lookups, sets the track as a ringtone, notification or alarm sound
 * after permission prompts, shares it, or drives cache downloads.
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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and context-menu listener, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Audio540078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from AppDefaults, and the share
     * paths use it to name the app when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Sound type of a set-as-sound request waiting on a permission prompt: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing is pending. It doubles as the request code for the
     * storage permission.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index that goes with pendingRingtoneType. Every outcome of a prompt (grant, refusal,
     * cancel, dialog dismissal) puts both back to -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder ARGB colour with alpha 0xDF. applyColorTheme replaces it with a theme or palette
     * colour and uses it to tint the play, pause, previous and next buttons and the time and title
     * texts.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint used for the shuffle and repeat indicators when their mode is off. applyColorTheme
     * derives it from the toolbar theme or sets it equal to activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart checks it so it
     * does not bind twice, and onStop checks it so a bind still waiting for its connection is
     * undone too.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the blinker's next tick gives the current-time view. It flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted here from lookup callbacks runs on the main
     * thread, where the dialog and view calls are allowed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Row to play once the service is available, read from the launching intent's AutoPlayTrack
     * extra. -1 means none. It is cleared after its first use, so a later reconnect does not
     * replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the audio service binding completes. It syncs the controls, reconciles the local
     * playlist with the service's playlist, then carries out any pending autoplay.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the running service. If get() returns null, the
            // service-dependent steps below are skipped by their null checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title at once, so the controls show the service's
            // current track before the playlist is reconciled.
            updateSeekBar();
            // Check pause state
            if (audioService != null) {
                // A service paused on this same list shows a steady time, so any blinking that
                // updateSeekBar might have started is stopped.
                if ((isCurrentPlaylistActive())) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // An idle service with no list, or an empty one, is given this activity's list
                    // without being told to play it.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // No playlist yet
                        audioService.setPlaylist(playlist);
                        // Start offset 0 and autostart off mean that handing over the list alone
                        // never starts playback. Playback only begins when a play intent is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // Has playlist
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            // Still the same
                            playlist = activePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Update adapter's data set
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    }
                    // In the condition below, && binds tighter than ||, so a track plays when the
                    // service is stopped, or when it is paused on a different list. For example,
                    // with autoPlayTrack 3 and a stopped service, row 3 plays; with a service
                    // playing any list, nothing plays. Either way the request is cleared.
                    if (autoPlayTrack >= 0) {
                        // As on a refresh, a playing service, or one paused on this playlist, plays on.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Set shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service is made in onStart. onStop releases it whenever cacheBound is
     * true.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every connect, including each rebind from onStart. switchFile is always
            // called before mergeAndDelete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540078_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The pending cache request is dropped along with the binding.
            cacheRequest = null;
        }
    };
    /**
     * Each run of the Runnable flips the current-time view between visible and invisible.
     * updateSeekBar's idle branch, startStatusBlink and the state receiver start and stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current-time text to the service position, then schedules itself
     * again one second later while the service is playing. The chain ends once playback stops or
     * the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int value = audioService.getPosition();
                // -1 means the position is unknown. ProgressBar clamps the -1 to its minimum, so
                // the bar sits at the start while the text shows 0:00.
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                } else {
                    seekBar.setProgress(value);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties each repeat to that view. Once playback stops,
                    // updateSeekBar restarts the loop, either directly or through the Playing
                    // broadcast.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text shared for one track, wrapped in the listening_to string. A titled track
     * reads "title (artist, album, year)" using only the parts that are present, followed by its
     * uri when the track is shareable. An untitled track uses its uri alone. Even an empty result
     * still goes through listening_to.
     */
    private String getListeningToText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            // A null title and an empty title are handled alike. This branch does not check
            // isShareable before using the uri.
            if (title == null || !(title.length() > 0)) {
                // No title
                if ((track.uri != null) && (track.uri.length() > 0)) {
                    // But has url
                    text = track.uri;
                }
            } else {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = track.artist;
                if (artist != null) {
                    hasArtist = artist.length() > 0;
                }
                String album = track.album;
                if (album != null) {
                    hasAlbum = album.length() > 0;
                }
                String year = track.year;
                if (year != null) {
                    hasYear = year.length() > 0;
                }
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" it gives "Song (B)". With none of the three it gives just
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Appends the uri after a single space so the share target gets a link. With no
                // text yet, no leading space is added.
                if (track.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the request before any prompt, because the dialog callbacks and
     * onRequestPermissionsResult read the pending fields rather than these parameters. Without
     * write-storage permission it explains or asks first; with it, it sets the sound at once and
     * clears the pending request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener. OK requests the permission, and
                        // Cancel falls to the default branch, which drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio540078.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // We can directly ask for the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMilliSecs. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.action.LOAD", null, Audio540078.this, Audio540078_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540078_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        Audio540078.this.startService(intent);
    }

    /**
     * Row whose info is being looked up. It is non-null only while a lookup is pending, is saved
     * under GettingTrackInfo, and onPrepareDialog reads it to choose and start the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the track-info dialog. They are set when a lookup finishes, saved and
     * restored across recreation, and read by onPrepareDialog. An empty string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Fills the dialog fields for a track with stream status or without any tags, then shows the
     * dialog. Stream listeners can call it off the main thread, so the dialog work is posted to
     * handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo) {
        // Marks the lookup as finished right away, so a state save from this point no longer
        // records it.
        trackInfoTask = null;
        trackInfoItem = null;
        // Show dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // A null info or the StreamInfo.empty() value leaves only the item title and
                    // an empty status section. Real info adds the song title after a blank line,
                    // plus five status lines.
                    if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline. The current,
                        // unique, peak and max listener counts and the bitrate follow, each on its
                        // own line.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream and untagged tracks have no artist, album or year, so those sections
                    // are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Managed dialog. onPrepareDialog copies the fields set above into its views
                    // on each show.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, so a state save no longer records it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the info dialog's views when showDialog shows it.
     */
    void refreshTrackInfoView() {
    }

    /**
     * SHUFFLE only recolours the indicator and keeps its current drawable. Every other mode resets
     * the drawable to the plain shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, to the service's list, to the indicator and to the
     * saved preference, then shows the toast if there is one. Switching to SHUFFLE also reorders
     * the local list and redraws the rows. Switching to SEQUENTIAL only changes the mode field and
     * leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                activePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled only when hasSameOrder reports false against
                    // the local list. Otherwise the shuffle done above stands for both.
                    if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                        activePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name. getSavedShuffleMode reads it back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleModeOrDefault already sees
                // the new value.
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode there shows no toast. The indicator
        // buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat mode on its indicator. OFF and unknown modes get the plain icon in the
     * inactive tint. ONE_TRACK gets the repeat-one icon, and ALL_TRACKS the plain icon, both in
     * the active tint. The default branch applies its own tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local list, then updates the
     * indicator, the saved REPEAT_MODE preference and the toast. Without a bound service only the
     * local list and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses one click listener for both buttons, so callers switch on which. Dismissing with Back
     * goes to cancelListener instead, and callers clear their pending state there as well.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's list, so a service playing another list still shows play. Each button is looked
     * up lazily, the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null url other than the one whose status page last failed. While
     * lastFailedUrl is null, every non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs the bound cache service to turn the stored path into a file path. Without it, or with
     * a null or empty path, it reports false.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Asks before opening the system screen where this app may be allowed to change system
     * settings. The return arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which
     * resumes with the storage-permission step.
     */
    private void requestWriteSettingsForSound(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Keeps one Toast and replaces its text on each call, so quick toggles update the message
     * already showing. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. -1 takes the primary text colour of the toolbar theme; if the theme
     * is missing, activeColor stays as it was. Any other value is used directly. inactiveColor is
     * then derived from the theme's secondary text colour. It runs from onCreate with -1 and again
     * when the toolbar palette is ready.
     */
    private void applyColorTheme(int color) {
        int theme;

        if (color == -1) {
            // Using default theme
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme, inactive stays equal to active, so the shuffle and repeat
        // indicators cannot look different when off.
        inactiveColor = activeColor;

        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks external storage, the row, live streams and telephony in that order, then hands the
     * track, the playlist folder and the RingtoneManager type to SetRingtoneService. Each failure
     * shows its own long toast. On a device without a phone type, a ringtone is refused but
     * notification and alarm sounds still go through.
     */
    private void setAsSound(int trackNumber, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
            if (item != null) {
                // A live stream has no fixed file that could become a sound.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean available = true;
                    if (!hasTelephony()) {
                        // Only TYPE_RINGTONE needs telephony; the other types stay available.
                        available = type != RingtoneManager.TYPE_RINGTONE;
                    }
                    if (available) {
                        Intent intent = new Intent(Audio540078.this, SetRingtoneService.class);
                        intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio540078.this.startService(intent);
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
    }

    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Makes the row current in the local list, hands the list to the service and sends a play
     * intent for that index. If the adapter has no item for the index, it returns early and the
     * local index has already moved. Without a bound service nothing is sent at all.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The action comes from the service, and TRACK_INDEX tells it which row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // With titleView cleared, the next updateSeekBar sees it as null and writes the
            // service's now-playing text into the title.
            titleView = null;
            // An unbound activity binds with the same intent so the connection callback can sync
            // the controls. A bound one refreshes the seek bar right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name of a RingtoneManager type for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Last text put in the title view. It is saved across recreation, and compared with the
     * no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540078_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio540078/playlist_5";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        // The base list takes the saved shuffle and repeat modes, so a rebuilt list keeps the
        // user's choices.
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = this.getClass().getName();
        Playlist basePlaylist = expander.build();
        // The base list is stored in the manager's static slot before the intent is sent.
        Audio540078_PlaylistManager.setCurrentPlaylist(basePlaylist);

        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540078_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540078_track_files);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540078_track_titles);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540078_track_descriptions);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540078_track_types);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and only given the new list after that. Autoplay
     * happens only when the service is stopped, or is paused on a different list, so a track
     * already playing from this list is not restarted.
     */
    private void refreshList() {
        // With no list view there is nothing to fill and no autoplay.
        if (recyclerView == null) {
            return;
        }
        // The adapter is built once with this activity as its click and menu listener. Later calls
        // only give it the new list, which keeps the scroll position and row views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListIndex();

        // Autoplay needs both a list and a bound service. Without a service, onServiceConnected
        // handles autoplay later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay track if needed
        if (autoPlayTrack >= 0) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            // The request is spent whether or not it played, so it never fires twice.
            autoPlayTrack = -1;
        } else  if (autoPlayFirst) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        } else { 
			// Nothing was asked for, so autoPlayFirst is left untouched.
			return;
		}
        autoPlayFirst = false;
    }

    /**
     * Shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new ParentChecker();

    /**
     * Set false in onCreate. When set, it makes refreshList or the service connection play row 0.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track list must be expanded by the playlist manager instead of being built
     * directly from resources. It is saved across recreation and decides the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Fixed-name preferences that hold the shuffle and repeat modes. The list scroll position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode and falls back to the list's mode, then the service's mode, then OFF.
     * getSavedRepeatMode already returns OFF when nothing is stored, so the fallbacks are reached
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as the repeat mode, ending in SEQUENTIAL. Since the saved value defaults to
     * SEQUENTIAL, a list's own shuffle mode is used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored string that is not a ShuffleMode name makes valueOf throw.
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState. It defaults to row 0 when nothing has been saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, so returning to the activity shows the same part of the
     * list. It also stores the list's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example an empty list. It
            // is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a bound service is using a list that isSamePlaylist matches with this
     * activity's list. Many controls act on the service only when this holds.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions always allow writing.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null telephony manager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false and hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Menu item whose expanded action view shows refresh progress. It is null until the options
     * menu exists, and whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can show it later. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps its refresh item at all. It is true only for lists that are loaded or
     * expanded through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * Expands the refresh item when the menu exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item if there is one and always drops a deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the reference. While this list
     * is the service's, it fills the bar, times and title from the service and wires up seeking.
     * Otherwise it resets everything to the idle state.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            // Until the player is prepared the duration is unknown, so the bar is only set back to
            // 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // Replaces the title only when nothing has been shown yet, or the title says
                // no_track. An error message or status set by the receiver stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int value = audioService.getPosition();
                String text;
                if (value != -1) {
                    seekBar.setProgress(value);
                    text = TimeFormatter.format(value);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                // A duration of -1 shows as 0:00.
                value = audioService.getDuration();
                text = value != -1 ? TimeFormatter.format(value) : "0:00";
                setTotalTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only while this
            // list is the service's; otherwise a drag just moves the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The idle state: no seeking, zero times, the no_track title, a blinking time, and
            // rows redrawn to clear any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * it to the playlist file. The PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.action.SAVE", null, Audio540078.this, Audio540078_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540078_playlist.json");
        Audio540078_PlaylistManager.setCurrentPlaylist(playlist);
        Audio540078.this.startService(intent);
    }

    /**
     * Redraws both indicators from the same saved-first values that the click handlers toggle
     * from.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Gives the service a newly loaded list while trying to keep its current track selected.
     * Callers assign the new list to the playlist field first, so the comparison below checks the
     * service's list against the new one.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the new one, the index needs no recovery. A
                // different list that is not the same playlist is left alone, and the service
                // keeps playing it.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Current playing track may have changed, try to keep it selected
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index still counts if it points at the item the service is playing.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri. Example: the old index 4 no longer matches, and the playing
                    // item is now at 6, so the new list's index becomes 6.
                    if (index == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Track has changed, find it in new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the track is found nowhere the index stays -1 and is not applied, so
                    // the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        // Apply new track
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state, so rows drawn from the new list show the track as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts blinking only if the time view has already been looked up, and makes it visible first
     * so the blink starts from a shown state.
     */
    private void startStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track Info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set as Ringtone
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Set as Notification Sound
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Set as Alarm Sound
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540078_activity_title);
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
        // Passes this activity and the "material" key to the shared checker.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Updates the controls from the player's broadcasts. It ignores them all unless this
     * activity's list is the one the service is using, so another list's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                    intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the sender must
                    // always put a valid PlayerState name in STATE.
                    AudioService.PlayerState playState = AudioService.PlayerState.valueOf(stateName);
                    switch (playState) {
                        // While preparing, the pause button is shown and the time blinks at 0:00
                        // until Playing arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second progress loop and fills in the
                            // duration once the player is prepared.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Playing shows a steady time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        // On stop the bar and time reset and the time blinks. A real title is
                        // blanked, but the no_track placeholder is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            startStatusBlink();
                            
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change, so the row markers follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position pushed by the service after a seek. A missing extra counts as
                        // 0.
                        int position = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track placeholder. On a stopped
                    // service any other text blanks the title, unless the title is already the
                    // placeholder.
                    if (nowPlayingText == null || !(nowPlayingText.length() != 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Player errors are shown in the title line. A missing message changes
                        // nothing.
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

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local list
     * and is handed on to the service. A list that could not be loaded is expanded from resources
     * instead. An expand error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced. It is true when the service has no
                // list or is using the same playlist as the old local list, and false without a
                // bound service.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Use UI selections
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loaded = Audio540078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace existing playlist
                    replacePlaylist(playlist);
                    // refreshList may also start a requested autoplay.
                    refreshList();
                    updateModeIndicators();
                    // Saves the loaded list back through the manager, now carrying the current
                    // modes.
                    savePlaylistFile();
                    // The service keeps this same instance, even when replacePlaylist returned
                    // early without touching it.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list that is already playing or paused shows a steady time instead of the
                    // blink that updateSeekBar may have started.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused
                                || audioService.getState() == AudioService.PlayerState.Playing) {
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else if ("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resource arrays and saved
                // afterwards.
                expandPlaylist();
            } else if ("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after a load, without the extra save, since expanding already
                // saved the list. The spinner is hidden whether or not a list came back.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Use UI selections
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loaded = Audio540078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace existing playlist
                    replacePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect here.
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the local list to the service and plays the list's current row, or row 0
            // without a list. A missing service makes it do nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service has this list, it moves and plays the previous track. Otherwise
            // only the local selection moves and the rows redraw, with no playback.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as previous: the service moves when it has this list; otherwise only the
            // local selection advances.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the effective mode: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the base class.
        if (trackIndex == -1) {
            // Unknown
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Records the row and shows the progress dialog. onPrepareDialog then starts the
            // lookup that fills the info dialog.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // The write-settings permission comes first, then storage access, and only
                    // then is the sound set.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsForSound(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsForSound(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsForSound(3, trackIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareText = getListeningToText(track);
                            // If no text could be built, the app name goes into the share line
                            // instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppDefaults.getAppName(Audio540078.this,
                                        appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 14: // Play track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause track
                // The start offset and autostart are cleared before pausing, so the service does
                // not resume on its own.
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when this list is the
                    // service's and isCurrentIndex accepts the index.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop track
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Reset track
                // Resetting the current track seeks it to 0 and zeroes its cached size. Any other
                // track only has its cached size zeroed, which needs the bound cache service. The
                // rows are redrawn if anything changed.
                if (audioService != null && playlist != null) {
                    boolean reloadList = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        reloadList = true;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            reloadList = true;
                        }
                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Plays a downloadable, non-live track through the cache. A play intent carrying the
            // list id, the manager prefix, the title and a pending reload of the playlist is
            // wrapped in a PendingIntent, which fires once the cache is ready.
            case 11: // Stream track
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                        // RequestCodes.next supplies the request code. PendingIntents that differ
                        // only in their extras count as the same, so the codes keep them apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX", Audio540078_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540078_PlaylistManager.createLoadIntent(this, "Audio540078_playlist.json");
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the call directly. Otherwise the cache
                            // service is started by intent with AUTOPLAY set and the play intent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, Audio540078.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", playIntent);
                                Audio540078.this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19: // Delete cached track
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // Deletes through the bound cache service, or by starting it with a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE", null, Audio540078.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", playlistItem.uri);
                            Audio540078.this.startService(intent);
                        }
                    }
                }
                break;
            case 12: // Download track
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are skipped. The intent
                    // route sets AUTOPLAY false, so a download started here does not start
                    // playback.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, Audio540078.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                            Audio540078.this.startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; no intent route exists for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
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
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540078_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The control bar is inflated from its stub. If inflating yields nothing, the stub is
            // hidden.
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept so saveListState and restoreListIndex can read and set the
        // scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(Audio540078.this);
        }

        boolean gettingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was still pending when the state was saved.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Get playlist
        if (!Audio540078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540078_track_types, R.array.Audio540078_track_files);
            if (!playlistExpandable) {
                // Expand playlist now, if static
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio540078/playlist_5";
                // A static list is built from the four resource arrays and shown right away,
                // without going through the manager service.
                expander = expander.fromResources(this, R.array.Audio540078_track_files, R.array.Audio540078_track_titles, R.array.Audio540078_track_descriptions, R.array.Audio540078_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                // Start loading playlist
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int (maximum
                // 2,147,483,647), so the product does not overflow before it is widened to long.
                long maxAge = 1 * 24 * 60 * 60 * 1000; // 1 day
                // While the info dialog is showing or a lookup is pending, the load asks for a max
                // age of 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
        } else {
            // On a fresh launch the flags are recomputed. After recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540078_track_types, R.array.Audio540078_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown while the manager is still expanding.
            if (Audio540078_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware buttons control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display at creation.
            rotation = display.getRotation();
        }

        // Starts from the theme colours. onToolbarSwatchReady applies palette colours later.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                dialogTrackInfo = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(dialogTrackInfo)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Get info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancels the task and forgets the row, so a state save no longer
                            // records a pending lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share if disabled
        if (shareMenuEnabled) {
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

        if (needRefresh) {
            // Keep reference to the refresh item.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stop tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio540078.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Re-get playlist file
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // A prepared service shares its now-playing text, except the no_track placeholder,
                // plus the current item's uri when it is shareable. Otherwise the local list's
                // current item is used. If both give nothing, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playlist != null && index != -1) {
                        text = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(Audio540078.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save state
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && dialogTrackInfo != null) {
                    TextView titleText = dialogTrackInfo.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = dialogTrackInfo.findViewById(R.id.artist_heading);
                    View artistLine = dialogTrackInfo.findViewById(R.id.artist_line);
                    TextView artistText = dialogTrackInfo.findViewById(R.id.artist_text);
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
                    View albumHeading = dialogTrackInfo.findViewById(R.id.album_heading);
                    View albumLine = dialogTrackInfo.findViewById(R.id.album_line);
                    TextView albumText = dialogTrackInfo.findViewById(R.id.album_text);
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
                    View yearHeading = dialogTrackInfo.findViewById(R.id.year_heading);
                    View yearLine = dialogTrackInfo.findViewById(R.id.year_line);
                    TextView yearText = dialogTrackInfo.findViewById(R.id.year_text);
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
                    View shoutcastHeading = dialogTrackInfo.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogTrackInfo.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = dialogTrackInfo.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = dialogTrackInfo.findViewById(R.id.description_heading);
                    View descriptionLine = dialogTrackInfo.findViewById(R.id.description_line);
                    TextView descriptionText = dialogTrackInfo.findViewById(R.id.description_text);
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
                            // Restore the saved scroll position
                            final ScrollView scrollView = dialogTrackInfo.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolls after layout, since the new text has not been measured
                                // yet at this point.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // Check for change
                        if (isNewUrl(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(
                                    new StreamInfoTask.DownloadListener() {
                                        @Override
                                        public final void onStreamInfo(StreamInfo streamInfo) {
                                            showTrackInfo(trackItem, streamInfo);
                                        }

                                        @Override
                                        public final void onError(String url, int code) {
                                            // Only these two codes keep the url, so that server
                                            // is not asked again.
                                            if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                                lastFailedUrl = url;
                                            }
                                        }
                                    });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        ResultCallback callback = new ResultCallback() {
                            @Override
                            public final void onResult(final TrackInfo musicInfo) {
                                // Null info goes to the error branch, which still shows the dialog
                                // with the item's own title.
                                if (musicInfo != null && handler != null) {
                                    // Show dialog
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                String artist = "";
                                                String album = "";
                                                String year = "";
                                                String title = "";
                                                if (musicInfo != null) {
                                                    artist = musicInfo.artist;
                                                    album = musicInfo.album;
                                                    year = musicInfo.year;
                                                    title = musicInfo.title;
                                                }
                                                // The lookup is over, so a state save no longer
                                                // records it; an untagged file shows the item title.
                                                trackInfoTask = null;
                                                trackInfoItem = null;
                                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                                isNewUrl(trackItem.uri);
                                            }
                                        });
                                    }
                                } else {
                                    // Error getting file info
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showTrackInfo(trackItem, StreamInfo.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3". An empty or null folder
                        // leaves the uri as it is.
                        if (trackItem.isAsset()) {
                            // Asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = trackItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // File
                            ScrapeTask infoTask = new ScrapeTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // just closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(
                        getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkedId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is refreshed on return. An EXPANDED status re-expands it, and a SAVED
        // status reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio540078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1 * 24 * 60 * 60 * 1000); // 1 day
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll
        if (showingTrackInfo && dialogTrackInfo != null) {
            View scrollView = dialogTrackInfo.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only once the connection arrives, so this is guarded only by a
        // completed connection.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellevex.djhaninglagudayak.Audio540078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the idle state until the service connects and updates the controls.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio540078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again after the next start. A null titleView also lets
        // updateSeekBar write the service's title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int palateSwatch) {
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(palateSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the player service connects and set to null in onDestroy. Most controls check it
     * before acting.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the binder on connect. Several menu actions fall back to intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheRequest;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3, which go to a different callback.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids passed to showDialog for the info dialog and the progress dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    boolean showingTrackInfo;
    /**
     * Read by isNewUrl and written when a stream status lookup fails with one of two codes. It is
     * saved as LastBad7Html.
     */
    volatile String lastFailedUrl;
    private View dialogTrackInfo;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each row's cache entry with the network settings, the files on disk and the
     * current playback, in the background, and reports whether rows need redrawing. owner must be
     * set before execute, since doInBackground reads all its state through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio540078 owner;
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updateList = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both policies are read once per pass, so the whole pass uses one setting.
                boolean cacheOff = !NetworkState.canUseCache();
                boolean downloadOff = !NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean isPlaylistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is compared instead
                    // of the current item.
                    AudioItem currentTrackItem = isPlaylistActive
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Stops at the next row once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);
                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                // Check if play flag need toggle
                                if (cacheItem.flagged) {
                                    if (cacheOff || !owner.cacheFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOff || !owner.cacheFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading once downloads are allowed, as
                                // long as the track is downloadable and not a live stream.
                                if (!downloadOff && itemState == CacheItem.CacheState.QUEUED) {
                                    // Is downloadable
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isCurrentTrack)) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current track's state comes straight from the service:
                            // streaming, playing or paused. A stopped player leaves it unchanged.
                            if (isPlaylistActive && isCurrentTrack) {
                                // Current track may be remote, and may be playing or paused
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run, since no track can be
                    // current.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                // Check if play flag need toggle
                                if (cacheItem.flagged) {
                                    if (cacheOff || !owner.cacheFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOff || !owner.cacheFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh) {
            // A cancelled pass discards its result; otherwise rows are redrawn only when some
            // entry changed.
            if (!isCancelled()) {
                if (needRefresh && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
