/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView and
 * steers playback through a bound AudioService, with AudioCacheService handling downloads and the
 * cache index. Taps and menus become intents or direct service calls; results return through the
 * ServiceConnection callbacks and the local broadcast receivers that onStart registers and onStop
 * removes. The playlist field is shared by every path and is replaced when the playlist manager
 * reports a load or an expansion. Track info flows from the context menu through the progress
 * dialog and a background lookup to the info dialog, and ringtone requests pass permission checks
 * first.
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

import com.wellevex.djhaninglagudayak.AudioService.PlayerState;
import com.wellevex.djhaninglagudayak.CacheItem.CacheState;
import com.wellevex.djhaninglagudayak.Playlist.AdvanceReason;
import com.wellevex.djhaninglagudayak.Playlist.PlaylistExpander;
import com.wellevex.djhaninglagudayak.Playlist.PlaylistType;
import com.wellevex.djhaninglagudayak.Playlist.RepeatMode;
import com.wellevex.djhaninglagudayak.Playlist.ShuffleMode;
import com.wellevex.djhaninglagudayak.PlaylistAdapter.ContextMenuListener;
import com.wellevex.djhaninglagudayak.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, row click listener and row context menu listener, so the
 * music control buttons and the PlaylistAdapter created in refreshAdapter all call back into
 * onClick, onItemClick and onCreateItemContextMenu here. Managed dialogs, two bound services and
 * several local broadcasts share the fields declared through the class, so most methods check
 * those fields for null before using them.
 */
public class Audio540079 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * Ids for the two managed dialogs. showDialog with 3 opens the indeterminate spinner, whose
     * onPrepareDialog starts a lookup for infoItem; showTrackInfo later removes 3 and shows 2, the
     * info dialog filled from the info fields. Both ids pass through onCreateDialog and
     * onPrepareDialog, which switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Group ids for the row context menu. onCreateItemContextMenu adds its entries with the action
     * as group id and the row position as item id, and onContextItemSelected switches on the group
     * and reads the row back from the item id. That menu adds only 1, 2, 3, 4 and 6; the remaining
     * ids still have cases, so an item carrying one of them is acted on the same way.
     */
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_ID = 2;
    private static final int CONTEXT_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_TRACK_INFO_ID = 6;
    private static final int CONTEXT_CACHE_AND_PLAY_ID = 11;
    private static final int CONTEXT_CACHE_ID = 12;
    private static final int CONTEXT_CANCEL_CACHE_ID = 13;
    private static final int CONTEXT_PLAY_ID = 14;
    private static final int CONTEXT_PLAY_IN_LIST_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_RESET_POSITION_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;

    /**
     * True from the cache service's onServiceConnected until it disconnects or onStop unbinds.
     * onStart binds only while it is false, so a second onStart without an onStop in between does
     * not bind twice.
     */
    private boolean cacheBound;
    /**
     * Set when the cache binding connects. Download and delete fall back to started-service
     * intents while it is null, and the cancel entry does nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Whether the playlist comes from the playlist manager's expansion instead of being built
     * directly in onCreate. It decides whether onStop saves the list and whether onRestart reloads
     * or re-expands it, and it is saved and restored with the instance state so a recreated screen
     * keeps the same path.
     */
    private boolean playlistExpandable;
    private static boolean defaultEnabled = true;

    /**
     * The last swatch colour from onToolbarSwatchReady, painted as the music controls background.
     * It keeps the int default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    int appNameResId = -1;

    /**
     * -1 in either field means no ringtone request is waiting on a permission.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private AudioCacheApi cacheListener;

    /**
     * Are we handling this custom window theme color manually?
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource titles the toolbar in onCreate, so the analytics title and the
        // visible title are the same text.
        return getString(R.string.Audio540079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // themeChecker is a single static ParentChecker shared by every instance of this class;
        // the parent screen counts as reachable only when it reports the material theme as
        // reachable for this activity.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * The literal is lowercased at run time, which gives audio_event on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist this screen shows. It starts null, is built in onCreate or replaced by a
     * manager broadcast, and may be swapped for the service's own copy in onServiceConnected, so
     * nearly every method checks it for null before use.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from the layout. refreshAdapter checks it for null, but playTrack, onClick,
     * updateControls, setShuffleMode and the receivers read its adapter without that check, so
     * none of them may run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and kept so saveListPosition can read the first fully visible row and
     * restoreListPosition can scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0.
     */
    private boolean autoPlayPending;

    /**
     * Read again from PodcastPreferences on every onStart, before the player service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * This is true from bindService until onStop and prevents a second bind before
     * onServiceConnected.
     */
    private boolean serviceBinding = false;

    /**
     * The bound AudioService, set in onServiceConnected and cleared in onDestroy. It may be null
     * at any time, so callers check it; onServiceDisconnected clears only serviceBound and leaves
     * this reference as it was.
     */
    private AudioService audioService;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it. LocalBroadcastManager
     * delivers only broadcasts sent through it inside this process, so the service and playlist
     * manager broadcasts handled here must be sent the same way to reach this screen.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next buttons, the title, both time labels and any
     * indicator whose mode is on. applyToolbarColors replaces the starting value whenever a text
     * colour is given or the toolbar theme attribute resolves.
     */
    private int activeColor = -536870913;
    /**
     * Tint for an indicator whose mode is off. applyToolbarColors starts it equal to activeColor
     * and then takes the themed secondary text colour when the toolbar theme attribute exists.
     */
    private int inactiveColor = -536870913;

    /**
     * True between the player's onServiceConnected and either onServiceDisconnected or onStop.
     * playTrack binds again only while it is false; otherwise it refreshes the controls at once.
     */
    private boolean serviceBound = false;

    /**
     * onStop cancels a task still held here and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Each flag gates one sound entry twice: onCreateItemContextMenu adds the entry only when it
     * is true, and onContextItemSelected checks it again before asking for a permission or setting
     * the sound.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * shareEnabled gates the row share entry in both context menu methods. shareMenuShown decides
     * in onCreateOptionsMenu whether the toolbar share item stays, pinned as an always visible
     * action, or is removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Reset to false in onPause and set to true in onRetainCustomNonConfigurationInstance, so
     * after a pause it tells whether the activity is being kept across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * This holds the track requested by the AutoPlayTrack extra, or -1 when none was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * The toolbar refresh item, kept so showRefreshAction and hideRefreshAction can expand or
     * collapse its action view. It is null when the menu has no refresh item or has not been
     * created yet, and the two methods then only record or clear refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles this screen's playlist with the one the service holds, starts any auto-play the
     * activity asked for and repaints the mode indicators, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this line; every use below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateControls runs before the swap below, with the playlist as it stood, and shows
            // the stopped placeholder unless isSamePlaylist already matches the service's list.
            updateControls();
            // A paused session on this playlist makes the current-time label blink, just as the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's copy is adopted when it is the same playlist, so the rows show
                    // the service's current track and state rather than this screen's fresh copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // Swapping the adapter's list makes the rows draw the service's copy. The
                        // cast relies on refreshAdapter being the only place an adapter is set,
                        // and it always creates a PlaylistAdapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's list. A
                    // service on a different non-empty playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the AutoPlayTrack extra takes precedence over autoPlayPending. Both
                // are cleared so the track starts once. This runs only if the playlist existed
                // when the service connected; refreshAdapter handles the later case.
                if (autoPlayTrack >= 0) {
                    // As on a refresh, a playing service, or one paused on this playlist, plays on.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // For example, AutoPlayTrack 2 with the service stopped plays row 2; with
                        // the service paused on this same list nothing starts, and the request is
                        // still cleared below so it does not fire later.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are repainted last. getShuffleMode and getRepeatModeValue turn to the
            // playlist and then the service only when getPrefs returns null, so the new service
            // reference matters to them only in that case.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. While audioCacheService is set, the context menu calls it
     * directly for downloads, cancels, deletes and position resets instead of sending
     * started-service intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both index files are named as soon as the service is bound, before any cache call
            // from this screen.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540079_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Only the type ids 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeId) {
        int stringId;
        switch (typeId) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeId));
        }

        return getString(stringId);
    }

    /**
     * Used before each sound assignment from the context menu and again in onActivityResult after
     * the settings screen, so the answer always reflects the current system setting rather than a
     * stored one.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so only M and
        // later need the runtime check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The type and track are stored so onActivityResult can resume the same request after the
     * system settings screen returns. Every way of dismissing the prompt resets them to -1.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            prompt,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings toggle for this application.
                            intent.setData(Uri.parse("package:com.wellevex.djhaninglagudayak"));
                            // Request code 50 must match the check in onActivityResult.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again through canWriteSettings rather than taken from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; -1 in either means the request was dropped.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // setRingtoneWithPermission stores the same pair again and may still raise the
                    // storage permission prompt, so granting WRITE_SETTINGS alone does not mean
                    // the sound is set at once.
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Returning without the setting granted abandons the request.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // super is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     * Dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Decides both whether the ringtone entry is offered and whether a ringtone may be set. A
     * device reporting PHONE_TYPE_NONE, such as a tablet without a phone radio, counts as having
     * no telephony, while any other phone type counts as having it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        // Without a TelephonyManager the device is assumed to have telephony.
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unavailable;
     * setRingtoneOrSound then reports the sound type and stops before any other check.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * This named file holds the shuffle and repeat modes. The list position is kept in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.djhaninglagudayak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * This builds "title (album, artist, year)" from the non-empty parts only, then appends
     * the URI when it is shareable. For example, title "Song", artist "Band", no album or
     * year, and shareable URI u give "Song (Band) u". The result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // A null item leaves this empty, so the method then returns the listening_to text with an
        // empty argument rather than an empty string.
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title, the raw URI is used on its own, shareable or not.
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    shareText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Null and empty strings both count as missing, so an album of "" is skipped just
                // like a null one.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined in the fixed order album, artist, year, separated by a comma
                // and a space. For example album A and year Y with no artist give "Title (A, Y)",
                // and only artist B gives "Title (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                shareText = title;
                // The URI is appended after a space only when the item reports itself as
                // shareable; the title is never empty in this branch, so the space is always added
                // before the URI.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        shareText = title + " ";
                    }

                    shareText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handles taps on the music controls and mode indicators by view id. Play, pause and stop need
     * the bound service and do nothing without it; a null view, or a tap on any other view, has no
     * effect.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            String message;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play first hands this screen's playlist to the service, so the service plays
                // this list even if it held another.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The action string and the explicit class both come from the running service,
                    // so the intent reaches the same service that is bound here.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, the service is asked for track 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    // The index sent is the list's current index, not a row the user picked; prev,
                    // next and row taps are what move it.
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send the service's action; this screen does not change
                    // its own controls here, and AudioServiceReceiver updates them on
                    // STATE_CHANGED.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this list, prev and next go through the service.
                // Otherwise only this list's current index moves and the rows are redrawn, without
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    // isCurrentPlaylistPlaying is true only while audioService is set, so the
                    // service calls in this branch never see a null service.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    // setShuffleMode stores the mode, reshuffles the list when shuffle is turned
                    // on and shows the message through the reused toast.
                    setShuffleMode(ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatModeValue();
                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        // setRepeatMode applies the mode to the service and the list, stores it
                        // under REPEAT_MODE and shows the message.
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options menu and then trims it: the share item is kept or removed according to
     * shareMenuShown, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced onto the toolbar with its own icon; otherwise the item is
        // removed.
        if (shareMenuShown) {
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

        // needRefreshAction is set only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            // The item is remembered so showRefreshAction and hideRefreshAction can expand and
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            // Clearing the field before removal keeps showRefreshAction deferring instead of
            // expanding an item that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time before the menu is shown, so the checked shuffle and repeat items always
     * follow the stored modes. For example, with ONE_TRACK stored, repeat_mode_single is the
     * checked item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Only two shuffle items exist; any mode other than SEQUENTIAL checks the "on"
                // item.
                int checkedItemId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = shuffleModeMenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // repeat_mode_off is the checked item for any mode the switch does not list.
                int checkedItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatModeValue();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    default:
                        break;
                }

                MenuItem itemToCheck = repeatModeMenu.findItem(checkedItemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true; each case that leaves the choice to the base activity sets it to false,
     * and only then is super asked for its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved before expanding, so refreshAdapter can scroll back to the
                // same row when the EXPANDED broadcast arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            // The shuffle items return false after acting, so the selection also reaches super.
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                RepeatMode repeatMode = RepeatMode.OFF;
                // Repeat changes from the menu need a playlist; without one the selection goes to
                // super. They pass a null toast, so no message is shown.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
                // The toolbar stop matches the stop button: it needs only the bound service, not a
                // playlist, and does nothing while the service is unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                String shareText = "";
                // The service's text is used only once its player is prepared, and the "no track"
                // placeholder is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // The URI comes from the service's current item, which may belong to a
                    // different playlist than the one this screen shows.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // This fallback keeps the share text from being empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                }

                // A plain ACTION_SEND text intent is started directly, without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items fall through to super.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Row taps play the tapped position. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Nothing is added for an invalid position, and each
     * entry is added only when its enabled flag allows it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header shows the track's title; an item that cannot be read gets the generic
                // header and no info entry.
                menu.setHeaderTitle(item.title);
                // The item id carries the track position and the group id carries the action.
                // onContextItemSelected reads them back the same way.
                menu.add(CONTEXT_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio. setRingtoneOrSound
            // repeats that check for type id 1.
            if (ringtoneEnabled && hasTelephony()) {
                // The group id carries the action, the item id the row and NONE the ordering, so
                // the entries appear in the order they are added.
                menu.add(CONTEXT_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. A value of -1 means
        // the item did not come from that menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Groups without a case are passed to super.
        int group = item.getGroupId();
        String message;
        // intent stays null unless the share case builds one; the other cases start their own
        // intents or call the services directly.
        Intent intent = null;
        switch (group) {
            case CONTEXT_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is stored before the spinner opens; onPrepareDialog for
                        // the spinner reads infoItem and starts the matching lookup.
                        infoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case CONTEXT_RINGTONE_ID:
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS must be granted before a sound can be assigned. Without it
                    // the request is remembered and resumed from onActivityResult.
                    if (canWriteSettings()) {
                        // Menu types 1, 2 and 3 become ringtone type ids 1, 2 and 4 in
                        // setRingtoneWithPermission. For example, the alarm entry passes 3 and
                        // ends up as type id 4.
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case CONTEXT_ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case CONTEXT_SHARE_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The text comes from the chosen row, not from the service's current
                            // track as with the toolbar share item.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_CACHE_AND_PLAY_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items not marked cacheable are ignored here without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Two separate codes from RequestCodes.next() keep the play and load
                        // PendingIntents apart. The system can merge PendingIntents that share a
                        // request code and an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the playlist id, the manager prefix and a
                        // PendingIntent that reloads the saved JSON. This gives the player service
                        // what it needs to rebuild this list when the PendingIntent fires.
                        Intent playIntent = new Intent("com.wellevex.djhaninglagudayak.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_MANAGER_PREFIX", Audio540079_PlaylistManager.getPrefix());
                        // The title extra is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.TITLE", title);
                        }
                        // The load intent names the same JSON file that savePlaylist and
                        // loadPlaylist use.
                        Intent loadIntent = Audio540079_PlaylistManager.createLoadIntent(this, "Audio540079_playlist.json");
                        playIntent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0, getService returns an existing PendingIntent that has the
                        // same request code and an equal intent, keeping its old extras, which is
                        // why the play and load intents each take their own code.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same URI and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", true);
                                intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // getService returned null, so nothing is queued and the user is told
                            // the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_CACHE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items not marked cacheable cannot be queued for download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_CACHE_ID:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Plain play and play in list take the same path through playTrack, which also makes
            // this list the service's list.
            case CONTEXT_PLAY_ID:
            case CONTEXT_PLAY_IN_LIST_ID:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE_ID:
                // Pause acts only on the track the service is on, and only when the service holds
                // this playlist.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_STOP_ID:
                // Stop follows the same rule as pause: this playlist, current track only.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_RESET_POSITION_ID:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshAdapter = false;
                    // For the service's current track the player seeks to 0 and the saved position
                    // is cleared. For any other track only the saved position is cleared, which
                    // needs the bound cache service.
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, the delete is sent as a started-service
                        // intent instead.
                        if (audioCacheService == null) {
                            intent = new Intent("com.wellevex.djhaninglagudayak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled case returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved track info and refresh state, reads
     * the auto-play extra, and then either starts a playlist load or expansion through the manager
     * or builds the list directly.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540079_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout instead of taking
            // one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields; updatePlayButtons looks them up again
        // while they are still null.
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

        // prev, next and the two indicators are found here only to attach onClick;
        // applyToolbarColors and the indicator painters look them up again by id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // The layout must contain R.id.recycler; later code assumes recyclerView is set.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager; saveListPosition reads its first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1 and is filled once from AppDefaults. It feeds the fallback
        // share text.
        if (appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // A restored infoItem means a track info lookup was under way when the state was
        // saved.
        if (bundle != null) {
            // The restored infoLoaded lets onPrepareDialog refill a managed info dialog that the
            // system reopens after recreation.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            infoLoaded = trackInfoPending;
            // The saved key is used as it stands; onSaveInstanceState writes lastFailedUrl under
            // the same key.
            lastFailedUrl = bundle.getString("LastBad7Html");
            infoItem = bundle.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                trackInfoPending = true;
            }

            // The info fields are restored whether or not a dialog was showing; null values keep
            // their sections hidden in onPrepareDialog.
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoGenre = bundle.getString("TrackInfoGenre");
            infoComment = bundle.getString("TrackInfoComment");
            infoPath = bundle.getString("TrackInfoPath");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The last title text is put back on screen at once; updateControls may replace it
            // later if it is the placeholder.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can start the refresh spinner when the menu is
            // rebuilt.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack names a row to start once both the service and the list are ready;
        // refreshAdapter or onServiceConnected acts on it, whichever finds both present first.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is still working, no new load or build is started here; its
        // broadcast delivers the list.
        if (!Audio540079_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays, the same arrays
            // expandPlaylist sends to the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540079_track_types, R.array.Audio540079_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu, so the user can
                // expand the list again.
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, so a saved copy up to a day old is requested. While
                // track info is shown or pending, 0 is passed instead.
                loadPlaylist(!infoLoaded && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built here, synchronously, from the
                // resource arrays.
                PlaylistExpander builder = new PlaylistExpander(this);
                // The name matches the one expandPlaylist gives its skeleton playlist.
                builder.name = "Audio540079/playlist_0";
                PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio540079_track_files,
                    R.array.Audio540079_track_titles, R.array.Audio540079_track_descriptions,
                    R.array.Audio540079_track_types);
                tracksBuilder.type = PlaylistType.AUTOMATIC;
                // The stored modes are applied while the list is built, so the list and the
                // indicators start with the same modes.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatModeValue();
                // The id must match the one expandPlaylist sets, so both paths yield the same
                // playlist identity.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // refreshAdapter creates the adapter on first use and runs any pending auto-play.
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // With a saved bundle, these flags were already restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540079_track_types, R.array.Audio540079_track_files);
            }

            // If an expansion is already under way, the spinner is shown, or deferred until the
            // menu exists, so the screen matches the manager's work.
            if (Audio540079_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into contentAdLayout again, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the row saved under listIndex by saveListPosition and scrolls there; refreshAdapter
     * calls this after every adapter change.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity. A missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist its player state name and current
     * index, to this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example when no row is fully
            // visible, is stored as 0.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when the service is playing and holds this playlist. Play and pause
        // are shown one at a time.
        boolean isPlaying = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This is true whenever the service holds a playlist with this id, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }

        return isPlaying;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException for a
            // stored name that is not a ShuffleMode constant.
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            result = ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Precedence is the stored preference, then this playlist, then the service, then SEQUENTIAL.
     * loadShuffleMode returns null only when getPrefs does, so the fallbacks apply only then.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF. valueOf throws IllegalArgumentException for a stored name
            // that is not a RepeatMode constant.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            result = RepeatMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Precedence is the stored preference, then this playlist, then the service, then OFF. The
     * fallbacks apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatModeValue() {
        RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Repaints both indicators from the effective modes; called after the service connects and
     * after each playlist load or expansion.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatModeValue());
    }

    /**
     * Shows the refresh progress on the toolbar item. Without the item yet, the request is kept in
     * refreshPending and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean animate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }

        // Remember to start the progress once the menu item exists.
        refreshPending = animate;
    }

    /**
     * Stops the refresh progress; called when an expansion ends or fails, and on every onStop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // This also drops a deferred start, so the next onCreateOptionsMenu will not start the
        // spinner.
        refreshPending = false;
    }

    /**
     * The seek bar is found again by updateControls each time and cleared in onStop, so the
     * receivers check it for null.
     */
    private SeekBar seekBar;
    /**
     * Blink phase: the next tick shows the time label when true and hides it when false.
     */
    private boolean titleVisible = false;
    /**
     * Looked up lazily by setCurrentTime; the blinker toggles its visibility.
     */
    private TextView currentTimeView;

    /**
     * Each tick toggles the current-time label, so the label blinks while paused.
     * showCurrentTimeLabel stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label once a second while playing, and
     * stops rescheduling itself once audioService or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position is known; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The updater reposts itself every 1000 ms only while playing. Once paused or
                    // stopped the loop ends, and updateControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio540079.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * TimeFormatter does the formatting; updateControls calls it directly with the same result.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Brings the seek bar, time labels, title and play or pause buttons in line with the service.
     * With the service on this list it enables seeking and fills the times; otherwise it resets
     * everything to the stopped placeholder state and redraws the rows.
     */
    private void updateControls() {
        // The seek bar is looked up again each time because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = (audioService != null && isCurrentPlaylistPlaying());
            if (isPlaying) {
                seekBar.setEnabled(true);
                // Before the player is prepared, the bar stays at 0 and only the listener and
                // buttons are set.
                boolean isReady = audioService.isPrepared();
                if (isReady) {
                    // The bar's range is the duration, in the same units as getPosition, which the
                    // progress values below come from.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet, no text is set, or the placeholder is showing. A title set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                    }

                    // The total time uses the same duration that set the bar's maximum.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    setTotalTime(totalTime);

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek only when this playlist is the service's. The time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlaying = isCurrentPlaylistPlaying();
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }

                            String currentTime = formatTime(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, so a prepared but paused track shows the play
                // button.
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                String currentTime = "0:00";
                setCurrentTime(currentTime);

                String totalTime = "0:00";
                setTotalTime(totalTime);

                // The placeholder title and a full row redraw show that this screen's list is not
                // the one the service holds.
                String title = getString(R.string.no_track);
                setTrackTitle(title);

                showCurrentTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current time but leaves the total time; used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        String currentTime = "0:00";
        setCurrentTime(currentTime);
    }

    /**
     * Starts the Blinker toggling the time label; called when the service reports Paused for this
     * list.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinking. If the label has not been found yet, the blinker is left running.
     */
    private void showCurrentTimeLabel() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks run there.
     */
    private final Handler handler = new Handler();

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The last text set as the title. It decides whether updateControls and the Stopped broadcast
     * overwrite the title, and it is saved and restored with the instance state.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * The text is recorded in statusText even when the view cannot be found, so later checks still
     * see it.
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
     * Cached play and pause buttons, found in onCreate and again by updatePlayButtons while still
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * needRefreshAction keeps the refresh item in the menu; refreshPending asks
     * onCreateOptionsMenu to start the spinner once that item exists.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;

    /**
     * The current index is set first, and the item is then read from the adapter at the same
     * position. Without an adapter item or a connected service, nothing plays.
     */
    private void playTrack(int index) {
        // The list's current index changes even if nothing ends up playing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The cast assumes the PlaylistAdapter from refreshAdapter; before an adapter exists
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            // The service is given this list before the play intent, so the intent's track index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.TRACK_INDEX", index);
            // The service is started before binding, so it keeps running after onStop unbinds.
            startService(intent);

            // This forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // If not yet bound, the same intent is used to bind; onServiceConnected then refreshes
            // the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Cancels any running lookup, drops the pending item and clears the service reference before
     * the base class finishes the teardown.
     */
    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so its callback does not go on to show a dialog.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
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

    private void setRingtoneOrSound(int index, int typeId) {
        // The checks run in this order: mounted storage, a playlist, a valid index, not a live
        // stream, and a phone radio for type id 1. Each failure shows a toast and sends nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // The message names the sound type, such as the alarm sound for type id 4.
                        String typeName = getRingtoneTypeName(typeId);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && typeId == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the folder and the type id;
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder travels with the item, since asset paths are relative to
                    // it (see the asset lookup in onPrepareDialog).
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", typeId);
                    startService(intent);
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(typeId);
            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Menu type 1, 2 or 3 is mapped to ringtone type id 1, 2 or 4. The same type doubles as the
     * permission request code when storage access must be asked for.
     */
    private void setRingtoneWithPermission(int type, int track) {
        // The values are stored first, so onRequestPermissionsResult can find the track if a
        // permission prompt follows.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // WRITE_EXTERNAL_STORAGE is checked at run time; when it is granted, setRingtoneOrSound
        // runs at once with the mapped type id and the pending pair is cleared afterwards.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtoneOrSound(track, 1);
                    break;

                case 2:
                    setRingtoneOrSound(track, 2);
                    break;

                case 3:
                    setRingtoneOrSound(track, 4);
                    break;

                default:
                    break;
            }

            // These are cleared once the request has been carried out, so a later permission
            // result does not repeat it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            // The rationale dialog appears only when the system reports that the user declined
            // before; OK then asks again, with the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio540079.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file that loadPlaylist
     * and the play intents read.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static setter, not as an extra; only the
        // file name travels in the intent.
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.action.SAVE", null, this, Audio540079_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540079_playlist.json");
        Audio540079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * onCreate and onRestart pass 86,400,000 ms (24 hours) as the maximum age of the saved file. A
     * PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Asks the playlist manager to read the saved JSON file, giving it the age limit in
        // milliseconds; its answer arrives as a broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.action.LOAD", null, this, Audio540079_PlaylistManager.class);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540079_playlist.json");
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and state
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a connected service and a playlist, so calling this before
        // onServiceConnected is harmless.
        if (audioService != null && newPlaylist != null) {
            // The service's list is read once, and every comparison below uses this reference.
            Playlist currentSvcPlaylist = audioService.getPlaylist();
            if (currentSvcPlaylist != null) {
                Playlist.prepare();
                // This compares against the playlist field, not newPlaylist. Both callers assign
                // that field just before the call. A service playlist that isEqualTo it keeps its
                // own index and skips the search below.
                if (!currentSvcPlaylist.isEqualTo(playlist)) {
                    // A service that holds a playlist with a different id keeps it. The method
                    // returns before setPlaylist, so loading this list does not replace another
                    // list's playback.
                    if (!currentSvcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is preferred, but only while the item there
                    // is still the one the service reports as current. Otherwise newPlaylist is
                    // searched first by item and then by URI, since the item may sit at another
                    // position in the new list.
                    int currentTrack = currentSvcPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentSvcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service's list is at index 3 but the service
                            // reports an item X that is no longer there, X is looked up in the new
                            // list, and if it is found at 5 the new list's current index becomes
                            // 5.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // The URI search finds an item held as a different object with the
                                // same URI.
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 (item not found, or no current item) leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's player state is copied so the rows show Playing or Paused as the
                // service sees it, not the state stored with the loaded list.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service had no playlist at all; newPlaylist is then
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the playlist
     * field and is synced with the service and the adapter, a reply that no saved copy could be
     * used starts an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it reflects whether
                // the service was idle or on the previous copy of this list.
                boolean restartPlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the playlist field changes, so they come from the
                // stored preferences or the old list.
                RepeatMode repeatMode = getRepeatModeValue();
                ShuffleMode shuffleMode = getShuffleMode();

                // The list arrives through the manager's static field, not the broadcast intent.
                Playlist intentPlaylist = Audio540079_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    // The loaded list carries its own modes. The stored preferences win, so the
                    // indicators and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh, so it can move the new
                    // list's current index to the service's track before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // Only the LOADED path saves here. The EXPAND request already asks the manager
                    // to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When the service was idle or on the old copy, it is given the new copy even
                    // if syncServicePlaylist returned early.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updateControls runs only on the LOADED path; the EXPANDED path leaves the
                    // controls as they were.
                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                // The EXPANDED broadcast delivers the result.
                expandPlaylist();
            } else if ("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as LOADED, without the save, the updateControls call and the
                // blinking check.
                boolean restartPlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatModeValue();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio540079_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // This runs even when the manager returned no playlist, so the refresh spinner
                // stops once an expand has finished.
                hideRefreshAction();
            } else if ("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expand failure stops the spinner; other error statuses leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Points the list view at the current playlist, restores the scroll position and, once the
     * service is connected, carries out a requested auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540079);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This restores the scroll position that saveListPosition stored in onPause.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist,
                // so playback already running on this list is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameSvcPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The track is cleared even when playback was not started, so the extra does not
                // fire again on a later refresh.
                autoPlayTrack = -1;
            } else {
                // With neither an auto-play track nor a pending flag, the method ends here.
                if (!autoPlayPending) {
                    return;
                }

                // Same rule as the track case, but the first row, 0, is played.
                boolean sameSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSvcPlaylist)) {
                    playTrack(0);
                }
            }

            // autoPlayPending is cleared only when both a playlist and the service are present;
            // otherwise it waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, and shows the
     * refresh spinner until it answers.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540079_PlaylistManager.class);
        // A skeleton playlist with the same name, id and modes reaches the manager through its
        // static setter. The track data travels as resource ids in the intent.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Audio540079/playlist_0";
        builder.type = PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatModeValue();
        String source = getClass().getName();
        // The id is the class name, as in onCreate, so isSamePlaylist matches whichever path built the
        // list.
        builder.id = source;
        Audio540079_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540079_track_files);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540079_track_titles);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540079_track_descriptions);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540079_track_types);
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.FILENAME", "Audio540079_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.wellevex.djhaninglagudayak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Mirrors the player service's broadcasts onto the controls: state changes switch the buttons,
     * time label and title, position changes move the bar, and text or error broadcasts replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.STATE");
                intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name outside PlayerState, and
                // NullPointerException when the STATE extra is absent.
                PlayerState currentState = PlayerState.valueOf(state);
                switch (currentState) {
                    // Preparing already shows the pause button and resets the time, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                        break;

                    // Playing refreshes all controls through updateControls, which also restarts
                    // the position updates, and stops any blinking.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);

                        showCurrentTimeLabel();
                        break;

                    // Paused keeps the position and title, switches to the play button and starts
                    // the time label blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);

                        showCurrentTimeLabel();
                        // On stop, the title is cleared unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent position extra reads as 0.
                    int position = intent.getIntExtra("com.wellevex.djhaninglagudayak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = formatTime(position);
                    setCurrentTime(currentTime);
                }
            } else if ("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. A new title arriving while the service is
                // stopped blanks the label, unless the placeholder is currently shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // For example, with the service Stopped and the title showing "Song", the new
                    // text "Other" blanks the label; if the label shows the placeholder, "Other"
                    // is shown.
                    boolean stopped = (audioService != null && audioService.getState() == PlayerState.Stopped);
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.wellevex.djhaninglagudayak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE");
                // An error message replaces the title text.
                if (errorMessage != null) {
                    // The message stays until the next title update replaces it.
                    setTrackTitle(errorMessage);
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
     * This is true only with a bound cache service, a non-empty path, and an existing file at the
     * service's full path.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * This reconciles the cache index with the files on disk, and with the player service's state,
     * for every track of the playlist on a background thread. The result says whether the rows
     * need a redraw. The loops stop early when the task is cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio540079 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once per run, so a change during the loop is not
                // seen until the next run.
                boolean canCache = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean sameSvcPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the item
                    // to compare against.
                    AudioItem currentItem = sameSvcPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.flagged) {
                                    boolean isCached = (canCache && activity.isCachedFileAvailable(cacheItem.path));
                                    // The cached flag is dropped when cache use is not allowed or
                                    // the file is gone.
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isCached = (canCache && activity.isCachedFileAvailable(cacheItem.path));
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed. Live
                                // streams and items not marked cacheable stay queued.
                                if (canDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!sameSvcPlaylist || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING becomes STOPPED when
                                    // it is not the service's current track or the service is on
                                    // another list.
                                    activity.audioCacheService.setItemStatus(filename, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameSvcPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached flags are reconciled.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.flagged) {
                                    boolean isCached = (canCache && activity.isCachedFileAvailable(cacheItem.path));
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isCached = (canCache && activity.isCachedFileAvailable(cacheItem.path));
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheState.NONE);
                                    }

                                    changed = true;
                                }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is available when the list is
        // refreshed.
        saveListPosition();
        // This is reset here; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        retainingInstance = false;
    }

    /**
     * Saves the track info state, the last failed stream URL, the refresh flags and the title, so
     * onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can tell that a lookup was running.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        // This becomes both infoLoaded and the pending flag in onCreate.
        outState.putBoolean("ShowingTrackInfo", infoLoaded);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (infoLoaded) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoPath", infoPath);

        // onCreate restores this before the menu is rebuilt, so a deferred spinner start survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can put the title back before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called only when the activity is kept across a configuration change, so the flag marks that
     * case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED triggers a new expand, and
        // SAVED triggers a reload accepting a copy up to 24 hours old.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio540079_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services if not yet bound, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while one is pending; onStop resets both flags
        // after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action marks the binding intent; with BIND_AUTO_CREATE the service is
            // created if it is not running.
            Intent intent = new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.djhaninglagudayak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding uses a bare explicit intent; BIND_AUTO_CREATE creates the service
            // if needed.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.djhaninglagudayak.broadcast.ERROR");
            // An intent's categories must all be in the filter, so senders may use no category or
            // DEFAULT only.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.djhaninglagudayak.Audio540079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are brought up to date immediately, before the service has connected.
        updateControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops the cached views, undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving.
        if (playlistExpandable && !Audio540079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // serviceBinding alone is enough to unbind, since bindService has already been called for
        // a connection still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The blinking ends with the screen; a rebind on the next start blinks a paused track again.
        showCurrentTimeLabel();
        hideRefreshAction();
    }

    /**
     * Applies the swatch colours: the background goes to the music controls and the text colour to
     * every control.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch colour, so the controls' background is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Called with -1 from onCreate and with the swatch text colour later, and each call recolours
     * every control.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means no text colour was given, so the toolbar theme's primary text colour is used if
        // the theme attribute exists.
        if (textColor == -1) {
            int toolbarTextTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextTheme));
            }
        } else {
            activeColor = textColor;
        }

        // The indicators use the theme's secondary text colour. Without the theme attribute, it
        // equals the active colour.
        inactiveColor = activeColor;
        int toolbarTextTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextTheme), activeColor);
        }

        // These locals shadow the playButton and pauseButton fields; only their colour filters
        // change.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start out inactive; updateShuffleIndicator and updateRepeatIndicator
        // repaint them for their mode.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu type from setRingtoneWithPermission. 1 gives type id 1
        // (ringtone), 2 gives 2 (notification), and 3 gives 4 (alarm).
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request is interrupted, hence the length check.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack still holds the track from setRingtoneWithPermission,
                    // since the clearing happens only after this switch.
                    setRingtoneOrSound(pendingPermissionTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, including codes passed on to
        // super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The inflated info layout, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoView;

    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and applied in
     * onPrepareDialog; 0 for a new result.
     */
    int infoScrollY;

    /**
     * Text for the info dialog sections; fillStreamTrackInfo sets them for live streams, and they
     * are saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoPath;

    /**
     * The item whose lookup is pending, set from the context menu choice until the lookup ends or
     * is cancelled.
     */
    AudioItem infoItem;
    /**
     * The running lookup, kept so the spinner's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog holds a result; set by showTrackInfo and cleared by OK or cancel.
     */
    boolean infoLoaded;

    /**
     * These are managed dialogs, built once per id and reused until removeDialog. The info dialog
     * inflates infoView, which onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent, since the dialog supplies its own container.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(infoView).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear infoLoaded, so the saved
                                    // state no longer records the dialog as open.
                                    infoLoaded = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        infoLoaded = false;
                                    }
                            }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner stops the lookup, and removeDialog makes the
                            // next lookup build a fresh dialog.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                infoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    /**
     * This is compared with stream URIs in isNewUrl and is kept across recreation through the
     * saved state.
     */
    volatile String lastFailedUrl;

    /**
     * Null counts as not new. Otherwise, new means different from lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Runs on every showDialog, not only the first, so the info view is refilled and a new lookup
     * starts each time the spinner opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, genre, comment, path) is shown with its
                // heading and divider only when its text is non-empty. An empty title shows
                // R.string.track_has_no_title. This screen has no year, stream or description
                // field, so those sections of the shared layout stay hidden.
                if (infoLoaded) {
                    // Without infoLoaded no section is touched, and the dialog shows what it held
                    // before.
                    if (infoView != null) {
                        int[] unusedSections = {R.id.year_heading, R.id.year_line, R.id.year_text,
                            R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                            R.id.description_heading, R.id.description_line, R.id.description_text};
                        for (int unusedSection : unusedSections) {
                            View unusedView = infoView.findViewById(unusedSection);
                            if (unusedView != null) {
                                unusedView.setVisibility(View.GONE);
                            }
                        }

                        TextView titleText = infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String titleValue = infoTitle;
                            if (titleValue == null || titleValue.length() <= 0) {
                                titleValue = getString(R.string.track_has_no_title);
                            }

                            titleText.setText(titleValue);
                        }

                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(infoArtist);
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

                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(infoAlbum);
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

                        View genreHeading = infoView.findViewById(R.id.genre_heading);
                        View genreLine = infoView.findViewById(R.id.genre_line);
                        TextView genreText = infoView.findViewById(R.id.genre_text);
                        if (infoGenre != null && infoGenre.length() > 0) {
                            if (genreHeading != null) {
                                genreHeading.setVisibility(View.VISIBLE);
                            }

                            if (genreLine != null) {
                                genreLine.setVisibility(View.VISIBLE);
                            }

                            if (genreText != null) {
                                genreText.setText(infoGenre);
                                genreText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (genreHeading != null) {
                                genreHeading.setVisibility(View.GONE);
                            }

                            if (genreLine != null) {
                                genreLine.setVisibility(View.GONE);
                            }

                            if (genreText != null) {
                                genreText.setVisibility(View.GONE);
                            }
                        }

                        View commentHeading = infoView.findViewById(R.id.comment_heading);
                        View commentLine = infoView.findViewById(R.id.comment_line);
                        TextView commentText = infoView.findViewById(R.id.comment_text);
                        if (infoComment != null && infoComment.length() > 0) {
                            if (commentHeading != null) {
                                commentHeading.setVisibility(View.VISIBLE);
                            }

                            if (commentLine != null) {
                                commentLine.setVisibility(View.VISIBLE);
                            }

                            if (commentText != null) {
                                commentText.setText(infoComment);
                                commentText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (commentHeading != null) {
                                commentHeading.setVisibility(View.GONE);
                            }

                            if (commentLine != null) {
                                commentLine.setVisibility(View.GONE);
                            }

                            if (commentText != null) {
                                commentText.setVisibility(View.GONE);
                            }
                        }

                        View pathHeading = infoView.findViewById(R.id.path_heading);
                        View pathLine = infoView.findViewById(R.id.path_line);
                        TextView pathText = infoView.findViewById(R.id.path_text);
                        if (infoPath != null && infoPath.length() > 0) {
                            if (pathHeading != null) {
                                pathHeading.setVisibility(View.VISIBLE);
                            }

                            if (pathLine != null) {
                                pathLine.setVisibility(View.VISIBLE);
                            }

                            if (pathText != null) {
                                pathText.setText(infoPath);
                                pathText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so the saved offset applies after the
                                    // text is laid out. It is restored only when a path
                                    // exists.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // infoScrollY is read when the posted runnable runs,
                                            // after onPrepareDialog has returned.
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (pathHeading != null) {
                                pathHeading.setVisibility(View.GONE);
                            }

                            if (pathLine != null) {
                                pathLine.setVisibility(View.GONE);
                            }

                            if (pathText != null) {
                                pathText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Preparing the progress dialog starts the lookup that fits the item: stream
                // metadata for live streams, the asset file for bundled tracks, and ScrapeTask for
                // anything else.
                final AudioItem audioItem = infoItem;
                // The item is captured in a local, so a later change to infoItem does not affect
                // this lookup.
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // A stream URI equal to lastFailedUrl is not queried; empty metadata is
                        // shown at once.
                        if (isNewUrl(audioItem.uri)) {
                            infoItem = audioItem;
                            StreamInfoTask.DownloadListener callback = new Audio540079TrackInfoDownloadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // With the empty StreamInfo, the title is the item's own and the
                            // comment stays blank.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        infoItem = audioItem;
                        ResultCallback callback = new Audio540079TrackInfoResultCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                // Without a playlist the folder is null and the URI is opened as
                                // it stands.
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException for an asset that does not exist, and
                                // also for one stored compressed in the package.
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Both fields are cleared before the fallback is posted, so the
                                // spinner's cancel listener finds no task to cancel.
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    // The removal is posted because this code runs inside
                                    // showDialog; the dialog is removed after that call returns. The
                                    // info dialog then shows the item's own title and path.
                                    handler.post(new Audio540079TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            ScrapeTask scrapeTask = new ScrapeTask(callback);
                            infoTask = scrapeTask;
                            scrapeTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, the spinner is removed and the failure toast shown.
                    if (handler != null) {
                        handler.post(new Audio540079TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }

    }

    /**
     * With stream metadata, the song title follows the item title after a blank line, and the
     * status and listener figures fill five lines. For example, "Radio" with song "Tune" gives
     * "Radio", an empty line, then "Tune"; the five lines go to the comment. Artist, album and
     * genre are cleared in every case, and the path is the item's URI.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamMetadata) {
        String extraInfo;
        // The check compares references with what StreamInfo.empty() returns.
        if (streamMetadata != null && streamMetadata != StreamInfo.empty()) {
            // On Android the line separator is a single newline.
            String lineSeparator = System.getProperty("line.separator");

            if (streamMetadata.getSongTitle().length() > 0) {
                infoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                infoTitle = audioItem.title;
            }

            // A non-zero status reads as online.
            String streamStatus = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentText = getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, streamMetadata.bitrate);

            // The five lines are status, current listeners, peak, maximum and bitrate, with no
            // separator after the last.
            extraInfo = streamStatus + lineSeparator;
            extraInfo += currentText + lineSeparator;
            extraInfo += peakText + lineSeparator;
            extraInfo += maxText + lineSeparator;
            extraInfo += bitrateText;
        } else {
            infoTitle = audioItem.title;
            extraInfo = "";
        }

        infoComment = extraInfo;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoPath = audioItem.uri;
    }

    /**
     * The pending lookup state is cleared at once. The dialog work is posted to the handler, which
     * was created together with the activity.
     */
    void showTrackInfo(final AudioItem loaded, final StreamInfo streamMetadata) {
        // With infoTask cleared here, a later spinner cancel has nothing to cancel.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the spinner, so the next lookup builds a new one
                    // through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamTrackInfo(loaded, streamMetadata);
                    // A fresh result starts scrolled to the top.
                    infoScrollY = 0;

                    // infoLoaded is set before showDialog because onPrepareDialog fills the
                    // sections only while it is true.
                    infoLoaded = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(loaded.uri);
                }
            });
        }
    }

    /**
     * The pending lookup is over: its task and item are dropped.
     */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * A fresh result starts scrolled to the top.
     */
    void setupTrackInfoView() {
        infoScrollY = 0;
    }

    /**
     * Nothing to redraw before showDialog: onPrepareDialog fills the info view from the fields.
     */
    void updateTrackInfoDisplay() {
    }

    /**
     * The mode is applied to the service, this list, the indicator and the stored preference. A
     * null or empty toast shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The indicator is repainted even when neither the service nor the list exists, so the tap
        // still shows its effect.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // It is stored under REPEAT_MODE, the key loadRepeatMode reads.
                editor.commit();
            }
        }

        // A null toast, as the options menu passes, stores and shows the mode without a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                // OFF is drawn with the inactive colour. ONE_TRACK and ALL_TRACKS end with the
                // active colour, and ONE_TRACK uses its own icon.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling changes this list's order. The service's copy is reshuffled only if its order
     * differs from this list, so an order both already share is kept.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        // The list's mode is set first, and a switch to SHUFFLE reshuffles it and redraws the rows
        // at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The check uses hasSameOrder against this screen's freshly shuffled list, so a
                // service copy that already matches it is left in its order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // It is stored under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A single Toast is reused, so quick taps replace the message instead of queueing several.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass either without a check.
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
     * Draws the shuffle indicator for the mode: SEQUENTIAL with the plain icon and the inactive
     * colour, SHUFFLE with the active colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps the current drawable and changes only its colour.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
