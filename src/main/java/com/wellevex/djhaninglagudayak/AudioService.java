/*
 * Keeps one MediaPlayer on the main thread and moves it through the PlayerState values in answer
 * to started-service actions and to the player's prepared, completion and error callbacks. Every
 * state change goes through setState, which copies the state into the held playlist, adjusts the
 * foreground notification and sends a local STATE_CHANGED broadcast; titles, seeks, track changes
 * and errors go out as broadcasts of their own. The playlist is held by reference, so the screen
 * that handed it over and the service move the same current index. A "download and play" request
 * waits in pendingPlaylistId until a playlist manager reports the loaded list through the static
 * onPlaylistLoaded, which the instance field routes back onto the main thread.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.wellevex.djhaninglagudayak.Playlist.AdvanceReason;
import com.wellevex.djhaninglagudayak.Playlist.RepeatMode;
import com.wellevex.djhaninglagudayak.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with setPlaylist. Binding and handing over never start
 * sound; only PLAY, PREVIOUS and NEXT do. Bundled assets are read from the playlist's folder, remote
 * files from their cached copy when AudioCacheService has one and streamed otherwise. The screens
 * follow it through local broadcasts; while a track is preparing or playing it runs in the
 * foreground with a notification that opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as strings in STATE_CHANGED broadcasts and screens turn them back
     * with valueOf, so renaming a constant breaks every receiver.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String PACKAGE_NAME = "com.wellevex.djhaninglagudayak";

    private static final String ACTION_PREFIX = PACKAGE_NAME + ".audio.action.";
    /**
     * Screens also spell these action strings out in full besides using the getters below, so a
     * change here must be made there as well.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
    /**
     * These broadcast names and the extra keys below are matched as literal strings by the
     * screens' receivers and intents.
     */
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".extra.";
    /**
     * onStartCommand reads this as the track to play; when it is missing, track 0 is asked for.
     */
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    /**
     * setState always sends 0 under this key.
     */
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * One id serves the foreground call and the paused notify, so every update replaces the same
     * notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls; null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds into the next track at which it starts; used once, then back to 0.
     */
    public int startPosition;
    /**
     * Set by a "download and play" request whose playlist is being reloaded: the reloaded list then
     * starts at the requested track. A screen handing over its list clears it with
     * setAutoStart(false).
     */
    private boolean autoStart;
    /**
     * The id of the playlist a reload is waiting for; null whenever no reload is waiting.
     */
    private String pendingPlaylistId;
    /**
     * Read only by playReloaded, and only while autoStart is set and the loaded id matches
     * pendingPlaylistId.
     */
    private int pendingTrackIndex;
    /**
     * Registered only during a reload wait; stopWaitingForPlaylist unregisters it and sets it back
     * to null.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Created on the main looper in onCreate; the static manager callbacks post here, so playlist
     * and player fields are only touched on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Created by the first open and reused afterwards through reset; only onDestroy releases it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last passed to open. play compares it with the requested item to choose between
     * resuming and reopening, and fail names it in the error text.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only from onPrepared until the next open or stop, so the duration and position getters
     * return -1 instead of querying a player that holds no track.
     */
    private boolean prepared;
    /**
     * Set by open from the cache lookup: true when the remote URI itself is the data source.
     */
    private boolean streaming;
    /**
     * The repeat mode while no playlist is held; a playlist carries its own.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Null until the cache connection is made and again after it drops; getCachedPath then finds
     * no copy, so remote tracks stream.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves cacheService null.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread with a playlist it has just loaded. The
     * playlist a "download and play" request is waiting for starts playing.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so the null check and the posted runnable use the same
        // service even if onDestroy clears the field in between.
        final AudioService service = instance;

        if (service != null && playlist != null) {
            // The manager's thread only posts; all playlist and player work happens on the
            // handler's main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playReloaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist its expanded one
     * replaces. A stopped service lets go of that list, so the screen's next handover gives it the
     * expanded one; a track that is playing or paused keeps it.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        final AudioService service = instance;

        if (service != null && oldPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Identity comparison: only the exact instance the service holds is dropped,
                    // and only while nothing is preparing, playing or paused.
                    if (service.playlist == oldPlaylist && service.state == PlayerState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    /**
     * These getters let screens build intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The same instance setPlaylist was given, so a screen and the service share one current index.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only stores the playlist (null too); playback starts only through PLAY, PREVIOUS or NEXT.
     */
    public void setPlaylist(Playlist playlist) {
        // The player is not touched: a track that is playing keeps playing, and the next PLAY,
        // PREVIOUS or NEXT reads the new list.
        this.playlist = playlist;

        if (playlist != null) {
            // The new list takes the service's current state, so its rows are drawn correctly
            // before the next STATE_CHANGED arrives.
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track plays from its remote URI, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when the player holds a prepared track, so duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the requested position, not a value read back from the player.
            player.seekTo(position);

            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The current track's title, or the no_track text when there is none.
     */
    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field is the fallback when no list is held or the list
        // has no mode.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        // Kept in both places, so the mode survives for a later list whose repeatMode is null.
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        // There is no service-level fallback for shuffle: a missing list or a null mode reads as
        // SEQUENTIAL.
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; clients read this service back through its serviceRef.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API level 26; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache service is asked for a downloaded copy before a remote track is streamed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set last, once handler exists, because the static callbacks dereference service.handler.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action not listed below, or none at all, changes nothing and only returns.
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The load PendingIntent is present only on a "download and play" request.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // "Download and play" names its playlist. When the service holds another one (or
            // none), the list is reloaded through its manager and played once it arrives.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                reloadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index, including any wrap, and play then reads that
                // index back.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }

        // If the system kills the service it is not recreated, so playback never resumes by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so manager callbacks arriving from now on find no service and are
        // dropped.
        instance = null;
        // The reload wait ends before teardown so its receiver does not outlive the service.
        stopWaitingForPlaylist();
        unbindService(cacheConnection);

        if (player != null) {
            // release frees the native player; nulling the field makes any later open build a new
            // one.
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    /**
     * Plays the track at index of the playlist. An index outside the list plays the current track
     * (or the first). The paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }

        if (!playlist.isValidIndex(index)) {
            // For example, with 3 tracks, a requested index 7 and current index 1, track 1 plays;
            // with current index -1, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        AudioItem item = playlist.getItem(index);
        // The index is stored before opening so onCompletion and the screens already see the new
        // track.
        playlist.setCurrentIndex(index);

        if (state == PlayerState.Paused && AudioItem.areSame(item, currentItem)) {
            // A paused state means open ran earlier, so player is set; start resumes at the paused
            // position without preparing again.
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Playing, preparing, stopped or a different item all reopen the track, from the start
            // or from startPosition.
            open(item);
        }
    }

    private void open(AudioItem item) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the player to its idle state, which setDataSource needs, and drops the
            // previous track.
            player.reset();
        }

        // Cleared before the new source is set, so getDuration and getPosition return -1 until
        // onPrepared.
        prepared = false;
        streaming = false;
        currentItem = item;
        // TRACK_CHANGED goes out before the title broadcast, so screens learn of the switch first.
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);

        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder when one is set.
                String folder = playlist.folder;
                // For example, folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                // folder uses the URI as it stands.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                // openFd throws an IOException for a missing asset or one stored compressed, which
                // ends in fail.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player does not need the caller's descriptor once setDataSource returns, so
                // it is closed at once.
                descriptor.close();
            } else {
                String cachedPath = getCachedPath(item.uri);
                // No usable cached file means the remote URI is streamed.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? item.uri : cachedPath);
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparing is entered before prepareAsync, so the service is in the foreground while
            // the track buffers.
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while setting the source or starting preparation ends in fail, which
            // stops the service and broadcasts the track's name.
            fail();
        }
    }

    /**
     * The path of the downloaded copy of uri, or null when the cache has none.
     */
    private String getCachedPath(String uri) {
        // The cache index alone is not trusted: the file it names must still exist on disk.
        if (cacheService != null && cacheService.isStored(uri)) {
            String path = cacheService.getItemPath(uri);

            if (path != null && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    private void pause() {
        // A pause request is ignored while Preparing, Paused or Stopped.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the player object for the next open; only onDestroy releases it.
            player.reset();
        }

        prepared = false;
        streaming = false;
        setState(PlayerState.Stopped);
        // stopSelf ends the started state; screens that are still bound keep the service alive.
        stopSelf();
    }

    /**
     * The current track cannot be played: the player stops and the screens get an ERROR.
     */
    private void fail() {
        // Stopping first sends the Stopped state before the ERROR broadcast, so screens reset
        // their controls and then show the message.
        stop();

        // An empty title falls back to the URI in the message.
        String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        sendError(getString(R.string.error_unable_to_play, name));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set before start and setState, so the getters already work for receivers of the Playing
        // broadcast.
        prepared = true;

        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }

        // startPosition is used by this one track only, whatever its value was.
        startPosition = 0;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track: ONE_TRACK plays it again, ALL_TRACKS goes on to the next one and from
     * the last back to the first, OFF goes on until the last track and then stops. A shuffled
     * playlist is already in its shuffled order (the screens call shuffle() on it).
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }

        int index = playlist.getCurrentIndex();

        switch (getRepeatMode()) {
            case ONE_TRACK:
                // ONE_TRACK reopens the item directly, so the playlist's index stays where it is.
                open(currentItem);
                break;

            case ALL_TRACKS:
                // For example, with 4 tracks, finishing track 3 plays track 0.
                play(index + 1 < playlist.size() ? index + 1 : 0);
                break;

            default:
                // With OFF, finishing the last track stops playback and the started service.
                if (index + 1 < playlist.size()) {
                    play(index + 1);
                } else {
                    stop();
                }
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void reloadAndPlay(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        // An earlier wait is dropped first, so only the newest request is pending.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoStart = true;

        if (title != null) {
            // The title is shown at once while the list is still loading.
            setNowPlayingText(title);
        }

        // A load that fails ends the wait, so a later load of the same list does not start it.
        if (managerPrefix != null) {
            // The action names are built from the prefix the request carried, so they follow
            // whichever manager was asked to load.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // Every category of a broadcast must appear in the filter, so CATEGORY_DEFAULT is
            // listed for broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // autoStart is read before stopWaitingForPlaylist clears it; a screen that
                    // already cleared it with setAutoStart(false) gets no error.
                    boolean waiting = autoStart;
                    stopWaitingForPlaylist();

                    if (waiting) {
                        sendError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }

        try {
            // The manager performs the load; its result comes back through onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaitingForPlaylist();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void playReloaded(Playlist loaded) {
        // Loads that screens start for their own use arrive here too and are ignored unless they
        // are the awaited list.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            // The wait ends before play, so the receiver is gone and a later load of the same list
            // does not restart it.
            stopWaitingForPlaylist();
            setPlaylist(loaded);
            // A reloaded track always starts at 0.
            startPosition = 0;
            play(index);
        }
    }

    private void stopWaitingForPlaylist() {
        // pendingTrackIndex is left as it is; it is only read while autoStart is set.
        autoStart = false;
        pendingPlaylistId = null;

        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;

        // The playlist's state is set before the broadcast, since screens redraw their rows on it.
        if (playlist != null) {
            playlist.playerState = newState;
        }

        updateNotification();

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; paused, the notification stays without it;
     * stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            // startForeground with the same id also redraws the notification, with the title open
            // set just before entering Preparing.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlayerState.Paused) {
            // false leaves the foreground but keeps the notification; notify then redraws it as
            // not ongoing, so it can be swiped away.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            // true removes the notification together with the foreground state.
            stopForeground(true);
        }
    }

    /**
     * Touching the notification opens the playing screen, whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(state != PlayerState.Paused)
                .setShowWhen(false);

        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time the notification is rebuilt.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }
}
