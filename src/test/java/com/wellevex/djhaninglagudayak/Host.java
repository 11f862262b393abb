/*
 * Stands in for Android, the user and the network around a screen under test. The constructor has
 * to run before any screen opens: it sets up the media, storage and settings shadows and maps the
 * binds to one AudioCacheService and one AudioService. serve starts the page server, and start
 * opens a screen. run is the pump every user action ends with: it idles the main looper, then
 * hands each started service its intent, logging it in started and keeping one instance per
 * manager class, until nothing more is started. lastStarted and handleLast read that log.
 */
package com.wellevex.djhaninglagudayak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part around a screen under Robolectric, what Android, the user and the outside world
 * do on a device: binds the screens to a running AudioService and AudioCacheService, delivers
 * the services the app starts (AudioService, the playlist managers; the others when a test asks,
 * see handleLast), gives every media source 5 s of media info, mounts external storage, lets the app
 * change system settings only once the user allows it, and serves pages on the screen's localhost
 * port 80NN (remote files, .m3u lists, a live stream's /7.html). The user's hands too: taps,
 * clicks, menu and context menu picks and answers to prompts, each followed by what the system
 * then runs.
 */
final class Host {
    /**
     * The prefix of the app's action names.
     */
    static final String P = "com.wellevex.djhaninglagudayak.";
    /** A live stream's status page: 5 listeners (4 unique), peak 20, max 100, 128 kbps, Night Song. */
    static final String STATUS = "<html><body>5,1,20,100,4,128,Night Song</body></html>";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * The one AudioService that the screens bind to and that run hands started intents to.
     */
    final AudioService service;
    /** What the server answers, by path (404 for others); a page's chars are its bytes (ISO-8859-1). */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /** The paths the server was asked for. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** The intents of started services, in order; AudioService and the playlist managers are also handed theirs. */
    final List<Intent> started = new ArrayList<>();
    /**
     * One instance per manager class name, made on its first intent and reused, so its state
     * carries over from intent to intent.
     */
    private final Map<String, Service> managers = new HashMap<>();
    private HttpServer server;

    Host() {
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 5000 ms of media and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing system settings starts out denied until a test calls allowSettings.
        canWrite(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        IBinder binder = service.onBind(null);
        // Robolectric matches bind intents by their content, so each action the screens bind with
        // needs its own entry, and both entries point at the one binder.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), binder);
        }
    }

    /** Serves pages on a localhost port; another run of these tests may hold it a while. */
    void serve(int port) throws Exception {
        // Tries up to 121 times, 500 ms apart, which is about a minute; after that the bind
        // failure is thrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String page = pages.get(path);
            // An unknown path gets an empty body and status 404.
            byte[] body = page != null ? page.getBytes("ISO-8859-1") : new byte[0];
            // A length of -1 tells HttpServer there is no body, which holds for a 404 and for an
            // empty page alike.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    void close() {
        if (server != null) {
            // A delay of 0 stops at once and frees the port for the next test.
            server.stop(0);
        }
    }

    /** Runs posted work and hands each started service its intent. */
    void run() throws Exception {
        // Runs posted work first, since that work may be what starts services.
        ShadowLooper.idleMainLooper();
        // The looper is idled after each intent is handled, so services started by that handling
        // are picked up by the same loop until none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            // Every intent is logged, including those of services that are not run here.
            started.add(intent);
            // Delivered straight to the shared instance, always with startId 1.
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                if (!managers.containsKey(name)) {
                    managers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                handle(managers.get(name), intent);
            }
        }
    }

    private static void handle(Service service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called through reflection, synchronously on this
        // thread; the service has to be an IntentService, or invoke throws.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** The system runs the last started service (an IntentService such as SetRingtoneService) with its intent. */
    void handleLast() throws Exception {
        // A fresh instance is built on every call; run() then delivers what it starts.
        handle(Robolectric.buildService(Class.forName(lastStarted().getComponent().getClassName())
                .asSubclass(Service.class)).create().get(), lastStarted());
        run();
    }

    Intent lastStarted() {
        // Throws if nothing has been started yet.
        return started.get(started.size() - 1);
    }

    /** Taps a title on the launcher and returns the intent it starts. */
    static Intent launcher(String title) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Every entry whose text equals the title is clicked; with no match there is no
                // click, and the result is null.
                list.performItemClick(null, i, i);
            }
        }
        // Null when no entry matched.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen an intent names and runs what it sets off. */
    ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible();
        run();
        return controller;
    }

    Activity open(Intent intent) throws Exception {
        return start(intent).get();
    }

    Activity open(Class<? extends Activity> screen) throws Exception {
        return open(new Intent(app, screen));
    }

    Activity open(String title) throws Exception {
        return open(launcher(title));
    }

    /** The row's view, scrolled to and laid out (the host draws no frames between steps). */
    static View row(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling only posts the change; idling runs it, and the measure and layout below create
        // the holder.
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Null for a position that was not laid out, so reading its itemView throws.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A text, or null while its view is hidden. */
    static String shown(View view, int id) {
        // Both INVISIBLE and GONE count as hidden.
        return view.findViewById(id).getVisibility() == View.VISIBLE ? text(view, id) : null;
    }

    /** A text of the screen's music controls. */
    static String controls(Activity activity, int id) {
        return text(activity.findViewById(R.id.music_controls), id);
    }

    void tap(Activity activity, int index) throws Exception {
        row(activity, index).performClick();
        run();
    }

    void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void pick(Activity activity, int index, int title) throws Exception {
        select(activity, index, title);
        run();
    }

    /**
     * Picks without running the system afterwards; pick adds run().
     */
    static void select(Activity activity, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Compared by title text, so every entry that matches is selected.
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
            }
        }
    }

    /** The track info dialog's view, prepared again as a device does on every showDialog (Robolectric: once). */
    static View dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reflection reaches the protected onPrepareDialog so the dialog is filled for the current
        // row.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, 2), ClassParameter.from(Dialog.class, dialog));
        return dialog.findViewById(R.id.scrollview);
    }

    /** The user's answer on the system's "modify system settings" page. */
    void canWrite(boolean allowed) {
        // ALLOWED or ERRORED for WRITE_SETTINGS under the app's own uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user presses OK on the dialog shown (a support AlertDialog posts the click). */
    void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the click the dialog posted, along with what it sets off.
        run();
    }

    /** The user allows it on the system's "modify system settings" page the screen opened, and comes back. */
    void allowSettings(Activity screen, Intent settings) {
        // Set before the result arrives, so the screen's check on return already sees it allowed.
        canWrite(true);
        // The result is delivered for the settings intent the screen started.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The user grants the permissions the screen asked for last. */
    void grant(Activity screen) throws Exception {
        // Only the last permission request is answered.
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, permissions,
                new int[permissions.length]); // all PERMISSION_GRANTED (0)
        // Runs what the screen starts once it is granted.
        run();
    }

    /** A tag the media retriever reads from a url. */
    static void tag(String url, int key, String value) {
        // Tags are keyed by data source, so the key is built from the url and an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
    }
}
