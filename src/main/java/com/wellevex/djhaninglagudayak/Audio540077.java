/*
 * Shows one audio playlist as a list with transport controls, binding in onStart to AudioService
 * for playback and to AudioCacheService for downloads, and undoing both bindings and its local
 * receivers in onStop. The playlist is built at once from resource arrays or, when those arrays
 * mark it expandable, loaded or expanded by Audio540077_PlaylistManager, which returns it through
 * a static slot and a broadcast. Playback changes arrive as broadcasts. Shuffle and repeat live in
 * shared preferences and are copied into both playlists. Long-press actions show track details
 * through dialogs 2 and 3, share, manage cached files, or set ringtone-type sounds.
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
 * Serves as the click listener of every transport button and as the adapter's row-click and row
 * context-menu callback, so taps and long presses on rows come back into playTrack and
 * onCreateItemContextMenu here. lastFailedUrl is the only volatile field.
 */
public class Audio540077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate resolves it through AppDefaults, and the share paths
     * use it to name the app when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills its children and onSaveInstanceState
     * reads the scroll offset of its scroll view, so both do nothing useful before the dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Obtained in onCreate; the same instance must be used to unregister in onStop the receivers
     * that onStart registered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The first three codes serve both as permission request codes and as the 'which' that picks
     * the ringtone type, so onRequestPermissionsResult can map a code straight back to a type.
     * Code 50 is used only for the system write-settings screen and returns through
     * onActivityResult, so it must not equal any of the three.
     */
    private static class RequestCodes {
        static final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
        static final int WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
        static final int WRITE_ALARM_PERMISSION_REQUEST = 3;
        static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    }

    // Used when checking for write permissions.
    private int requestCode = -1;
    /**
     * Together with requestCode this holds the ringtone action waiting on a permission answer; -1
     * in both means nothing is pending. Every callback that finishes or abandons the request sets
     * both back to -1.
     */
    private int requestTrack = -1;

    /**
     * Records the pending action first so the dialog, permission and settings callbacks can resume
     * it later. With storage permission already granted the sound is set at once and the pending
     * state is cleared; otherwise the permission is requested, behind a rationale dialog when the
     * platform asks for one. Example: which 2, track 5, permission granted gives setAsRingtone(5,
     * TYPE_NOTIFICATION) and both fields back to -1.
     */
    private void requestRingtoneOrSound(final int which, int track) {
        requestCode = which;
        requestTrack = track;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            //Prompt user for permission to write to external storage.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // In the rationale path the system request is sent only after the user presses OK;
            // Cancel, any other button and dismissal all clear the pending state, so a later
            // result callback has nothing to resume.
            if (shouldShowRequestPermissionRationale) {
                //Show user some info about why we need the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than 'which', so the result
                                        // arrives in onRequestPermissionsResult under whatever
                                        // code is pending when OK is pressed.
                                        ActivityCompat.requestPermissions(
                                                Audio540077.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        requestTrack = -1;
                                        break;

                                    default:
                                        requestCode = -1;
                                        requestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                requestTrack = -1;
                            }
                        }
                );
            } else {
                // The pending fields stay set here; onRequestPermissionsResult reads requestTrack
                // and then clears both.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // A 'which' other than the three codes sets nothing, yet the pending state is still
            // cleared below.
            switch (which) {
                case RequestCodes.WRITE_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCodes.WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCodes.WRITE_ALARM_PERMISSION_REQUEST:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the work above has already been handed off and no callback will
            // follow.
            requestCode = -1;
            requestTrack = -1;
        }
    }

    /**
     * Runs a chain of checks, each failing case showing a toast and returning: storage mounted,
     * playlist present, index valid, item not a live stream, and phone hardware when the type is a
     * ringtone. Only when all pass does it start SetRingtoneService with the item, the playlist
     * folder and the type; the outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex is checked first so an out-of-range track becomes null and reaches
                // the could-not-get-item toast instead of calling getItem with it.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    // The toast names the chosen type, so getRingtoneTypeName must be able to map
                    // ringtoneType here.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on devices without a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The three extras are the service's whole input; the item travels as an
                    // Intent extra, so AudioItem must be storable in one.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their localized names and throws
     * IllegalArgumentException for any other value. Every caller in this class passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Last text given to setTitleText; it is saved in instance state and compared with the
     * no_track string to decide whether incoming text may replace the title.
     */
    private String statusText;
    /**
     * Cached lookup of the title view; onStop and playTrack set it to null so the next
     * setTitleText finds it again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Muted swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * activeColor tints the primary controls and texts and the shuffle or repeat icon when that
     * mode is on; inactiveColor tints those two icons when their mode is off. Both start equal
     * until applyThemeColors runs.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * With swatchColor -1 the active color comes from the toolbar theme's primary text color, and
     * stays unchanged when no toolbar theme is set; any other swatch is used as is. The inactive
     * color is the theme's secondary text color derived from the active one, or the active color
     * itself without a theme. Each control is then tinted, skipping any view missing from the
     * layout.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = swatchColor;  // This one is used for the text color.
            }
        } else {
            activeColor = swatchColor;
        }
        // Default for the no-theme case; the theme lookup below replaces it when a toolbar theme
        // exists.
        inactiveColor = activeColor;

        // Looked up again on both branches because the swatch branch above never read the theme.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the off tint here; updateShuffleIcon and updateRepeatIcon
        // tint them again for the current mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * One Toast is kept and reused, so quick mode toggles replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Ignores a null or empty message; the Toast is created on first use with empty text and
     * filled on each call.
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
     * Before API 23 (M) writing system settings needs no runtime grant, so this is true there;
     * from M on it asks Settings.System.canWrite. The context menu uses it to choose between the
     * storage permission step and the write-settings screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;

    }

    /**
     * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean pass = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            pass = false;
        }
        return pass;
    }

    /**
     * Only the MEDIA_MOUNTED state passes, so read-only or removed storage makes setAsRingtone
     * refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Finds the view lazily on first use and skips the update when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Restores visibility after stopping, so the time is not left hidden halfway through a blink;
     * nothing happens until currentTimeView has been found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the text for sharing: the title, then album, artist and year in that order inside
     * parentheses, joined by ", " and skipping empty parts, then a space and the URI when the item
     * is shareable. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". Without a title only the URI is used; a null item gives an empty argument to
     * listening_to.
     */
    private String buildListeningText(final AudioItem currentItem) {
        String listening = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is present, so a
                // title alone stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                listening = title;
                // isShareable guards the titled case; the untitled case tests url itself.
                if (currentItem.isShareable()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += currentItem.uri;
                }
            } else {
                // An untitled item never gets the parenthesized parts; its URI alone becomes the
                // text, or nothing when the URI is empty too.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    listening = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * These flags decide which context-menu entries are added and whether the matching handlers
     * act; shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible while the blinker runs.
     */
    private boolean blinkOn = false;
    /**
     * The blinker is started when playback pauses on this playlist and stopped through stopBlink
     * when playback resumes, stops or the screen stops.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row
     * across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Contents of the track info dialog (id 2); onPrepareDialog reads them and they are saved and
     * restored so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; set before showDialog(3) and cleared when the
     * fetch ends or is cancelled. When non-null it is saved, and onCreate then treats a fetch as
     * in progress.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL whose statistics query last failed with an HTTP status or non-status-page error;
     * isNewUrl skips querying it again. Volatile so a value stored by the stream task's error
     * callback is seen by any thread that reads it later.
     */
    volatile String lastFailedUrl;

    /**
     * Sets the static current playlist before starting the SAVE action, so the manager finds this
     * playlist in place when it handles the request; the file name matches the one used for
     * loading and expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.action.SAVE", null, this,
                Audio540077_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540077_playlist.json");
        Audio540077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the resource arrays mark the playlist as expandable; then it is loaded or expanded
     * through the manager, refreshed from onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true with no autoPlayTrack, track 0 is played once both the playlist and the service
     * are available.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a service consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while the activity hands over a non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Scrolls to the row index stored by saveListPosition, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listPosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, plus the player
     * state name and current track of the playlist. commit writes synchronously, so the values are
     * on disk before onPause returns. getPreferences uses a file private to this activity, apart
     * from getPrefs.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Assigned in onCreate; many methods call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * The refresh menu item whose action view is expanded while the manager expands the playlist;
     * null before the menu is built or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * shows it then. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Only expandable playlists keep the refresh action; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connect it takes the service from the binder's reference, refreshes the controls and
     * restarts blinking if the service is paused on this playlist. It then reconciles the two
     * playlists, plays any pending autoplay track and updates the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRef is read through ServiceBinder, so the binder returned by AudioService
            // must be a ServiceBinder or this cast throws.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it; only when it has none, or an
                    // empty one, does it receive this activity's list below.
                    if (service_playlist != null && service_playlist.size() != 0) {
                        // When both describe the same playlist, the service's instance is adopted
                        // so its current index and player state show in the list; autoStart off
                        // and start position 0 keep binding from starting playback.
                        if (playlist.isSamePlaylist(service_playlist)) {
                            playlist = service_playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(service_playlist);
                            }
                        }
                    } else {
                        // The service had nothing to play, so it receives this list without being
                        // told to start.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    if (autoPlayTrack >= 0) {
                        // As on a refresh, a playing service, or one paused on this playlist, plays on.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Example: the service is paused on another playlist, so autoPlayTrack
                            // starts here; paused on this playlist, it stays paused.
                            playTrack(autoPlayTrack);
                        }
                        // Cleared whether or not the track played, so autoplay happens at most
                        // once per launch.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read preferences before
            // looking at either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the file name "audio_cache.dat" and asked to
     * merge and delete this activity's own cache file; on disconnect the cache session reference
     * is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio540077_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * cacheBound tells onStart whether to bind and onStop whether to unbind; cacheService is null
     * whenever the download actions must fall back to starting AudioCacheService with an Intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;

    /**
     * Reads the service position and shows it on the seek bar and time label, showing "0:00" when
     * the position is -1. It posts itself again after 1000 ms only while the service is playing,
     * so the loop ends on pause or stop and refreshPlaybackUi starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update every second.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file at the service's path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * The localized activity title and the type "Audio" are the names reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540077_activity_title);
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
     * Names of the classes allowed as this screen's parent, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the system write-settings screen. If writing is now allowed and
     * an action is pending, it continues with the storage permission step; if not, the pending
     * action is dropped. The parameter shadows the field, so the field is reached as
     * this.requestCode. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && requestTrack != -1) {
                    requestRingtoneOrSound(this.requestCode, requestTrack);
                }
            } else {
                this.requestCode = -1;
                requestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id. Play pushes this playlist to the service and starts it at
     * the current index, or 0 without a playlist; pause and stop only send actions. Prev and next
     * go to the service when it plays this playlist, and otherwise only move the local current
     * index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a bound service the play button does nothing, since both the action
                // string and the target class come from the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The Intent names the service's own class and action, so startService
                    // delivers the command to the running instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", 0);
                    }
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Nothing is playing from this list, so only the highlighted row changes and
                    // no sound starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always turns it off
                // from there.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Order matters: the control stub is inflated before its buttons are looked up, the recycler
     * view exists before any adapter is set, and saved state is read before choosing how the
     * playlist is obtained, because that choice depends on whether a detail fetch or dialog was
     * active.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540077_activity_title);

        // The controls live in a ViewStub; if inflating gives no view, the stub is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's root instead of replacing it with an
            // inflated id.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(this);
        }

        // True when the saved state had the info dialog open or a detail fetch pending; it makes
        // the playlist load below use a maximum age of 0 instead of 86400000 ms.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Restoring the failed URL keeps a stream that already failed from being queried again
            // after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so a fetch counts as in
            // progress.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and refreshPlaybackUi
            // can replace it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // through it and arrives later via PlaylistManagerReceiver, while a fixed one is built
        // here from resources and shown at once. When the manager is busy, for instance after
        // recreation during a load, no second request is made and only the refresh state is
        // restored.
        if (!Audio540077_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540077_track_types, R.array.Audio540077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the info dialog open or a fetch pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed playlist gets the same name and id as the one expandPlaylist builds,
                // so both paths describe the same list to isSamePlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio540077/playlist_4";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio540077_track_files,
                        R.array.Audio540077_track_titles, R.array.Audio540077_track_descriptions,
                        R.array.Audio540077_track_types);
                // Current shuffle and repeat modes are copied in before build so the new playlist
                // starts with them.
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // After recreation the expandable flag comes from saved state; only a fresh start
            // recomputes it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540077_track_types, R.array.Audio540077_track_files);
            }
            // Shows refresh progress again when an expansion started earlier is still running.
            if (Audio540077_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation and stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * The playlist on screen; replaced by the service's instance on connect or by the manager's
     * result on a broadcast, and null until one of the loading paths finishes, so most methods
     * check it.
     */
    private Playlist playlist;

    /**
     * Publishes a playlist carrying only name, type, modes and id through the manager's static
     * slot, then starts the EXPAND action with the resource ids, the file name and a flag to save
     * afterwards, and shows refresh progress. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540077_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio540077/playlist_4";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Set before startService so the manager finds the template when it handles EXPAND.
        Audio540077_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540077_track_files);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540077_track_titles);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540077_track_descriptions);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540077_track_types);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540077_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Dialog 2 shows the fetched track details and dialog 3 is the progress dialog during a fetch.
     * Closing dialog 2 clears showingTrackInfo so it is not shown again after recreation.
     * Cancelling dialog 3 cancels the task and removes the dialog, so the next showDialog(3)
     * builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and cleared here; with no task the
                        // dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The share item is pinned as an action with its icon, or removed when sharing from the menu
     * is off. The refresh item is kept only for expandable playlists, and progress requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshItem is stored for showRefreshMenu and hideRefreshMenu, or set to null when the
        // item is removed so they skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running detail fetch and drops the pending item and service reference before the
     * superclass tears the activity down.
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
     * Returns true for handled items, otherwise defers to the superclass; the shuffle items leave
     * consumed false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // There is no lookup of the current track; this item always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Saves the list position before expanding so the list can scroll back once the new
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Repeat choices need a playlist to count as handled; the update itself also works
            // without one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String statement = "";
                // When the service has a prepared track, its now-playing text is used unless it is
                // the no_track placeholder, followed by the URI when the item is shareable.
                // Otherwise the local current item builds the text, and an empty result falls back
                // to the app name. Example: now-playing "Song" with a shareable item gives
                // listening_to("Song") plus a space and its URI.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            statement = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (statement.length() > 0) {
                            statement += " ";
                        }
                        statement += currentItem.uri;
                    }
                } else {
                    // getCurrentIndex -1 means no current track, so the text stays empty and the
                    // app-name fallback is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        statement = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (statement.length() == 0) {
                    statement = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, statement);
                startActivity(sharingIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop counts as handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so it survives even if the activity is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2 each section's heading, divider and text are shown when its field has text and
     * hidden with GONE otherwise; a missing title shows a placeholder. For dialog 3 preparing the
     * dialog starts the detail fetch, so each showDialog(3) launches one task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // After recreation the dialog may be prepared before trackInfoView is inflated again,
            // so the fill is skipped then.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) { artistHead.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) { artistHead.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) { albumHead.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) { albumHead.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) { yearHead.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) { yearHead.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) { shoutcastHead.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) { shoutcastHead.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) { descriptionHead.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted because the new description has not been laid out yet, and
                            // scrolling at once would be limited to the old content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHead != null) { descriptionHead.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // A local copy is kept because the listeners below run later, after pendingItem may
            // have been cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for listener statistics. A URL equal to lastFailedUrl
                // skips the query and shows the dialog with empty statistics.
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            // Any other error code leaves lastFailedUrl alone, so the same URL is
                            // queried again next time.
                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes keep the URL, so that server is not asked
                                // again.
                                if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastFailedUrl = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Shows the dialog with the item title only and no statistics.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    ResultCallback listener = new ResultCallback() {
                        @Override
                        public void onResult(TrackInfo trackInfo) {
                            // A null result (the file could not be read) leaves the tags empty.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            // Cleared before posting so a save of instance state no longer records
                            // a fetch once the result exists.
                            nowSetPendingNull();
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The file's own title wins when it has one; otherwise the
                                        // playlist title is used.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // An empty statistics field hides that section for local
                                        // and scraped files.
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
                    // Asset tracks are read from the app's assets through a file descriptor, with
                    // the playlist folder prepended. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3". If opening fails, the fetch state is cleared and an error
                    // runnable is posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String path = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && !"".equals(subFolder)) {
                                path = subFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                // Posted so the progress dialog is removed after the current
                                // showDialog(3) call returns, not from inside its prepare step;
                                // the failure toast follows.
                                uiHandler.post(new Audio540077TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Every other non-stream item is handed by URI to ScrapeTask, which
                        // reports through the same listener.
                        ScrapeTask task = new ScrapeTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after the fetch was cleared, the progress
                // dialog is removed on the next loop pass instead of during its own show call.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio item that matches the current modes each time the menu opens. Shuffle
     * counts as on for any mode except SEQUENTIAL; repeat defaults to off unless the mode is
     * ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the shuffle mode menu is correct.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleResId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_off;
                }
                MenuItem shuffle = shuffleSubMenu.findItem(shuffleResId);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        // Make sure the repeat mode menu is correct.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeat = repeatSubMenu.findItem(repeatResId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant resumes setAsRingtone for the stored track with the type matching the code; a denial
     * or an empty result does nothing. Other codes go to the superclass. The pending state is
     * cleared in every case, so an unrelated request also drops a waiting ringtone action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestCodes.WRITE_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCodes.WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCodes.WRITE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.requestCode = -1;
        requestTrack = -1;
    }

    /**
     * Only expandable playlists react on restart. After resuming ads, the manager's recorded
     * status decides: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio540077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Flags that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when non-null, and the scroll offset only while the info
     * dialog is open, so otherwise onCreate reads 0. The rest of the detail fields and the refresh
     * and title state are always saved under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastFailedUrl is stored under the "LastBad7Html" key, which onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called by the stream task listener. The fetch state is cleared at once; the dialog swap runs
     * on the UI thread through uiHandler, removing the progress dialog, filling the fields and
     * showing dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        nowSetPendingNull();

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title becomes the item title, a blank line and the song title when
     * there is one, and the statistics text lists online or offline status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Null info or the StreamInfo.empty()
     * object gives the title alone and empty statistics. Artist, album and year are always
     * emptied, so those sections are hidden.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared by reference, so only the very object returned by StreamInfo.empty() counts as
        // empty here.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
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

    /**
     * Without this, onSaveInstanceState would keep saving the finished item and onCreate would
     * treat a fetch as still running.
     */
    private void nowSetPendingNull() {
        metadataTask = null;
        pendingItem = null;
    }

    void clearTrackInfoState() {
        nowSetPendingNull();
    }

    /**
     * New info opens scrolled to the top.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the info dialog's views when showDialog(2)
     * shows it.
     */
    void updateTrackInfoDisplay() {
    }

    /**
     * True while dialog 2 is open; saved and restored, and when true onCreate loads the playlist
     * with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Binds the playback and cache services unless already bound, registers the three receivers
     * once each, and refreshes the controls; the receivers are null after onStop, so each start
     * registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read again each start, so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first has not connected yet, since
        // onServiceConnected is what sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the playback service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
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

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it first shows the idle state; onServiceConnected
        // refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and drops cached views, so
     * onStart can repeat all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio540077_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included so a bind still waiting to connect is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // These views are found again later; setTitleText and refreshPlaybackUi look them up on
        // demand.
        titleView = null;
        seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        stopBlink();

        hideRefreshMenu();
    }

    /**
     * A muted color of -1 means none was found, so the controls background is left as it is; the
     * text and icon colors are always applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedSwatchColor, int swatchColor) {
        if (mutedSwatchColor != -1) {
            toolbarColor = mutedSwatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action and its item id carries the track index, which
     * onContextItemSelected reads back. An invalid index adds no entries. The ringtone entry also
     * needs telephony hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Unhandled groups and NO_POSITION item ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;

        // Item ids are the track indices set in onCreateItemContextMenu; group ids pick the action.
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            int action = item.getGroupId();
            switch (action) {
                // pendingItem must be set before showDialog(3), because preparing that dialog
                // reads it to start the fetch.
                case 6:  // Track info.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The write-settings screen comes first when writing settings is not allowed;
                // otherwise the storage permission step runs directly.
                case 1:  // Ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(RequestCodes.WRITE_RINGTONE_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(RequestCodes.WRITE_RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case 2:  // Notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(RequestCodes.WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(RequestCodes.WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case 3:  // Alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(RequestCodes.WRITE_ALARM_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettings(RequestCodes.WRITE_ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case 4:  // Share.
                    if (shareEnabled) {
                        Intent socialIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String statement = buildListeningText(currentItem);
                                // buildListeningText wraps its text in listening_to, so this
                                // fallback runs only if that wrapped string is empty.
                                if (statement.length() == 0) {
                                    statement = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                                }
                                socialIntent = new Intent(Intent.ACTION_SEND);
                                socialIntent.setType("text/plain");
                                socialIntent.putExtra(Intent.EXTRA_TEXT, statement);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (socialIntent != null) {
                            startActivity(socialIntent);
                        }
                    }
                    break;

                // Builds an AudioService play command carrying the track index, playlist id, the
                // manager's action prefix, the title and a pending intent that reloads the
                // playlist file. The download is then started with that command as its autoplay
                // PendingIntent, through the bound cache service or through a DOWNLOAD Intent when
                // unbound.
                case 11:  // Download and play when done.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream()) {
                            // This is the app-wide RequestCodes class, not the nested one; fresh
                            // codes keep the two PendingIntents from matching earlier ones that
                            // differ only in extras.
                            final int requestCode = com.wellevex.djhaninglagudayak.RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String currentTitle = currentItem.title;
                            final Intent playIntent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540077_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Audio540077_PlaylistManager.createLoadIntent(this, "Audio540077_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, com.wellevex.djhaninglagudayak.RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(currentItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", pendingIntent);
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

                // Queues a download without playing; live streams and items that are not
                // downloadable are skipped.
                case 12:  // Download.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(currentItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:  // Cancel download.
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:  // Play.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one, so a long press on another row cannot pause playback.
                case 16:  // Pause.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:  // Stop.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // On the service's current track the playback position is sought to 0 and the
                // cached size set to 0; for any other track only the cached size is reset, and
                // only when the cache service is bound. The list is redrawn only if something
                // changed.
                case 18:  // Reset.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, or with a DELETE Intent when unbound.
                case 19:  // Delete cached file.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(currentItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Supplies the layout; audio_main must contain the recycler, the control stub and the views
     * looked up by id here.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending action, then asks the user; OK opens the system screen for managing this
     * package's write-settings access with code 50, and the return comes through onActivityResult,
     * which resumes the action. Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettings(final int which, int track) {
        requestCode = which;
        requestTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                                startActivityForResult(intent, RequestCodes.WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                requestTrack = -1;
                                break;

                            default:
                                requestCode = -1;
                                requestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestTrack = -1;
                    }
                }
        );
    }

    /**
     * LOADED adopts the manager's playlist, reapplies the current modes, syncs it with the
     * service, rebuilds the list, saves it and refreshes the controls. NOT_LOADED starts an
     * expansion instead. EXPANDED adopts the result the same way without saving here, since the
     * expansion was asked to save, and hides progress. ERROR hides progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has none or its list matches the old one.
                boolean updated = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before replacement so the loaded playlist keeps the modes the user chose,
                // not those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyShuffleAndRepeat(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example a missing or too old file, falls back to expanding
                // from resources.
                expandPlaylist();
            } else if ("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyShuffleAndRepeat(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When the service holds a different playlist object that describes the same list as
     * newPlaylist, the service's playing position is carried over: its current index if that slot
     * still holds the playing item, otherwise a search of newPlaylist by item and then by URI.
     * Example: the service has index -1 and plays X at row 5 of newPlaylist, so row 5 becomes
     * current. The player state is copied, and newPlaylist is then handed to the service.
     */
    private void applyShuffleAndRepeat(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different list is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update
     * buttons, seek bar, time, title and blinking per state and then redraw the list. Position
     * changes move the seek bar, now-playing text updates the title, and errors show their
     * message; track changes take no action here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, resets the time to 0:00 and takes the
                    // title from the service before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the position on screen and starts blinking the time to mark the
                    // pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is cleared on stop, but the no_track placeholder is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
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
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; when the service is stopped and a real title
                // is shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)
                    && "com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Reconciles each playlist item's cache entry with the disk and with playback. Flagged entries
     * whose file is gone, or when the cache may not be used, lose the flag; downloaded unflagged
     * entries gain it if the file exists, else reset to NONE. Queued items start downloading when
     * downloads are allowed; stale playing or streaming marks become STOPPED; the playing item
     * gets STREAMING, PLAYING or PAUSED. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio540077 owner;

        @Override
        protected void onCancelled() { }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean updated = false;
            // Nothing is done without both a playlist and a bound cache service, and the task then
            // reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                // With keepCached false every cache file counts as missing, so flags are dropped
                // and downloaded entries reset.
                boolean keepCached = NetworkState.canUseCache();
                boolean autoCache = NetworkState.canDownload();
                if (owner.audioService != null) {
                    // When another playlist is playing, no item here is treated as the playing
                    // one.
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = (isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    // Synchronize the cache and the playlist, including the status of the items.
                    for (int location = 0, size = owner.playlist.size(); location < size; location += 1) {
                        // Checked on every item so cancelling the task from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(location);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(playingItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean isCacheFileActuallyThere = keepCached && owner.cacheFileExists(cacheItem.path);
                                    if (!isCacheFileActuallyThere) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheFileActuallyThere = keepCached && owner.cacheFileExists(cacheItem.path);
                                        if (isCacheFileActuallyThere) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // In this case the file is gone, so reset the status.
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // If able to cache any queued items, do it.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark is kept only on the item
                                    // actually playing from this playlist.
                                    if (!isPlaylistPlaying || !same) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (isPlaylistPlaying && same) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any other service state, such as preparing or stopped,
                                    // leaves the item's status alone.
                                    continue;
                                }
                                owner.cacheService.setItemStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Audio service is gone.
                    for (int location = 0, size = owner.playlist.size(); location < size; location += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(location);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean isCacheFileActuallyThere = keepCached && owner.cacheFileExists(cacheItem.path);
                                    if (!isCacheFileActuallyThere) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheFileActuallyThere = keepCached && owner.cacheFileExists(cacheItem.path);
                                        if (isCacheFileActuallyThere) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // In this case the file is gone, so reset the status.
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The result tells onPostExecute whether the list needs redrawing.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task or a run with no changes leaves the list as drawn.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheTask;

    /**
     * False for a null URL and for the URL that last failed. Example: after "a" failed,
     * isNewUrl("a") is false and isNewUrl("b") is true.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Moves the local current index first, then takes the item from the adapter; with no item or
     * no service nothing is sent, though the index has already moved. Otherwise the service
     * receives the playlist and a play command for the index, binding to it if not bound yet, or
     * the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;  // Force it to be looked up again.
            // Binding with the play Intent lets onServiceConnected finish setting up the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist, then restores
     * the scroll position. Autoplay follows the same rule as onServiceConnected; without a
     * playlist or a service it is left for onServiceConnected to handle.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540077));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has its data, so the saved row exists to scroll to.
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts only when the service is stopped, or paused on a different playlist; playback
            // of this list is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist's mode, the service's mode and OFF are used only
     * when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    /**
     * A missing key gives OFF, so this returns null only when the preferences object is null; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode name
     * under REPEAT_MODE with a synchronous commit, and shows notifyText when it is non-empty; the
     * menu passes null, so those choices show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /**
     * Same rule as loadRepeatPref, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist and, if its order then differs, the
     * service's playlist too; turning it off only sets the mode field and does not restore an
     * order. The mode is then shown, stored under PLAYLIST_MODE and announced when notifyText is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The list is redrawn only after a shuffle, since switching to SEQUENTIAL leaves the
            // order unchanged.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Null when no service is bound, so the service-side steps are skipped.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        // We may have already shuffled the playlist to match, so don't do it twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint; any other value looks
     * like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE only changes the tint to
     * active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track checks
     * still see the latest text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given maximum age; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540077.PlaylistManager.action.LOAD", null, this,
                Audio540077_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540077_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * serviceBinding is set when a bind is requested, serviceBound when the connection arrives;
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The seek bar is looked up on each call and nothing happens without one. When the service
     * plays this playlist, the bar is enabled, takes the duration as its maximum once prepared,
     * shows position and total time, starts the updater while playing and gets a seek listener.
     * Otherwise everything is reset to the idle state with the no_track title and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text exists or the
                    // placeholder is shown, so an error message already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    // Before the track is prepared its duration is not set, so the bar stays at 0.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count; the seek reaches the service only while it
                        // still plays this playlist, but the time label follows the thumb either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when unbound or without a playlist; isSamePlaylist decides whether the service's list
     * is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before the menu exists it only records the request, which onCreateOptionsMenu acts on later;
     * otherwise it expands the refresh item's action view.
     */
    private void showRefreshMenu() {
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the refresh item's action view when the menu exists and always clears any waiting
     * request.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
