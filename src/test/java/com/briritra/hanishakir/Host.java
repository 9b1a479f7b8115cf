/*
 * Stands in for the Android device under Robolectric so screen and service tests can drive the
 * app: it renders view trees to PNG files, collects the texts shown, delivers started services
 * through cached ServiceControllers, and runs or replaces the HTTP media server on MEDIA_PORT.
 * runUntil and Broadcasts.await poll in the same way: they idle the main looper, check, and sleep
 * 10 ms, for at most 2000 rounds, and runUntil also hands started services their intents. Service
 * controllers live in static state tied to the current Application. prepareDevice sets up
 * broadcasts, media, storage and the playback service for a screen, and endProcess detaches every
 * local receiver at a test's end.
 */
package com.briritra.hanishakir;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric for the start class and the tests: screenshots, the
 * texts a user sees, local broadcasts, and the media server (stubs/) that remote tracks point at.
 */
final class Host {

    /**
     * Port for the media server; the tag reader's URLs and silentServer use the same port, so
     * remote tracks reach whichever server holds it.
     */
    static final int MEDIA_PORT = 8765;
    /**
     * Process started by startMediaServer, or null when none was started here or it was stopped; a
     * server found already answering is never stored here, so stopMediaServer leaves it running.
     */
    private static Process mediaServer;
    /**
     * Application the cached controllers belong to; when RuntimeEnvironment hands out a different
     * one, the cache is cleared before use.
     */
    private static Application servicesOf;
    /**
     * One controller per service component, so repeated intents reach the same instance, as on a
     * device.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last start id handed out; it only rises, across calls and tests, so every startCommand gets
     * a new id.
     */
    private static int startId;

    private Host() {
    }

    /** Draws a window's view tree into target/screens/NAME.png. */
    static File screenshot(View root, String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        // An existing screenshot with the same name is overwritten.
        File file = new File(dir, name + ".png");
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // gives a 1×1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File screenshot(Activity activity, String name) throws IOException {
        // The decor view is the window's top view, so whatever the window draws around the content
        // is captured too.
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** The texts of every shown TextView under root, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group drops
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; Buttons and other TextView subclasses count as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A parent is visited before its children in index order, which gives depth-first layout
        // order: a title above a list comes before the rows' texts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Hands every intent started so far to its service, as Android would: one instance per service,
     * created on its first intent and again after it stopped itself.
     */
    static List<Intent> deliverServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> delivered = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue, and
        // services started during another service's startCommand are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            // The intent's component picks the service class, so only intents that name their
            // component can be delivered; flags are 0 and the id comes from the shared counter.
            service(intent.getComponent(), intent).withIntent(intent).startCommand(0, ++startId);
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(ComponentName component, Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so controllers from an earlier test are
        // dropped and their services never receive this test's intents.
        if (servicesOf != app) {
            services.clear();
            servicesOf = app;
        }
        ServiceController<? extends Service> service = services.get(component);
        // A service that called stopSelf is replaced by a new instance, as Android would recreate
        // it; one still running keeps its state.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            // create runs onCreate once; each later intent only runs onStartCommand through the
            // controller.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            services.put(component, service);
        }
        return service;
    }

    /** The running instance of a service, created if need be; its binder answers bindService. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T bindable(Class<T> type) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, type);
        // Goes through the same cache, so an instance already started by intents is the one bound,
        // and later intents reach this instance.
        T service = (T) service(component, new Intent(app, type)).get();
        // onBind is called directly and its binder is registered for the component, so every
        // bindService the app makes gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, type)));
        return service;
    }

    /** The device's decoder: every file plays 2 s, the live stream an hour. */
    static void installMediaPlayer() {
        // The second argument is the preparation delay; 0 lets prepare finish at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.toString().endsWith("/live") ? 3600000 : 2000, 0));
    }

    /** Starts stubs/MediaServer.java on MEDIA_PORT unless something answers there already. */
    static synchronized void startMediaServer() throws Exception {
        // A server already answering, whether started here or elsewhere, is reused and not
        // recorded.
        if (answers(MEDIA_PORT)) {
            return;
        }
        // Runs the server in single-file source mode with the running JVM's java launcher; the
        // arguments are the port and the folder it serves, and its output goes to this console.
        mediaServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaServer.java",
                String.valueOf(MEDIA_PORT), "stubs/media").inheritIO().start();
        Process started = mediaServer;
        // The hook holds this process itself, so the server still ends at JVM exit when
        // stopMediaServer never ran.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls up to 600 × 50 ms = 30 s until the port answers; if it never does, the method
        // returns without an error.
        for (int i = 0; i < 600 && !answers(MEDIA_PORT); i++) {
            Thread.sleep(50);
        }
    }

    static synchronized void stopMediaServer() throws InterruptedException {
        // Only a server started by this class is stopped; both methods are synchronized, so a
        // start and a stop never interleave.
        if (mediaServer != null) {
            mediaServer.destroy();
            // Waits for the process to exit so its port is free before a caller binds it, as the
            // cancel tests do with silentServer.
            mediaServer.waitFor();
            mediaServer = null;
        }
    }

    private static boolean answers(int port) {
        // A successful connect means something listens; the socket is closed at once and sends
        // nothing.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A server on MEDIA_PORT that takes connections and never answers, to hold a request open. */
    static ServerSocket silentServer() throws IOException {
        // Binding throws an IOException while the media server holds the port, so that server has
        // to be stopped first.
        ServerSocket server = new ServerSocket(MEDIA_PORT);
        // accept gives up with a SocketTimeoutException after 20,000 ms, so a request that never
        // arrives fails the test instead of hanging it.
        server.setSoTimeout(20000);
        return server;
    }

    /**
     * Runs the main looper and hands started services their intents until the condition holds;
     * false after 20 s.
     */
    static boolean runUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // 2000 rounds with a 10 ms sleep each bound the wait to about 20 s plus the work done in
        // each round.
        for (int i = 0; i < 2000; i++) {
            // Idling runs every task posted to the main thread so far, including callbacks from
            // background work.
            shadowOf(Looper.getMainLooper()).idle();
            // Services started by those tasks get their intents within the same round, so the
            // condition sees their effects.
            deliverServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The device for a screen: media server, media player and tag reader, mounted shared storage,
     * and the bindable playback service.
     */
    static void prepareDevice() throws Exception {
        // A new process: screens of earlier tests no longer receive local broadcasts.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a new manager, with no
        // receivers, for the current Application.
        broadcasts.set(null, null);
        startMediaServer();
        installMediaPlayer();
        installTagReader();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound after media and storage are set up, so this instance is registered for bindService
        // before a screen binds to it.
        bindable(AudioService.class);
    }

    /**
     * Ends the test's process: a broadcast that a background service sends late reaches no screen
     * of this test, also when it is delivered while the next test starts.
     */
    @SuppressWarnings("unchecked")
    static void endProcess() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        // The manager keeps its receivers in this private map, and reading the map is the only way
        // to list them.
        Map<BroadcastReceiver, ?> receivers = (Map<BroadcastReceiver, ?>) field.get(broadcasts);
        List<BroadcastReceiver> registered;
        // The keys are copied under the map's lock and the loop walks the copy, because
        // unregisterReceiver removes entries from that map and changing it during iteration would
        // throw ConcurrentModificationException.
        synchronized (receivers) {
            registered = new ArrayList<>(receivers.keySet());
        }
        for (BroadcastReceiver receiver : registered) {
            broadcasts.unregisterReceiver(receiver);
        }
    }

    /**
     * The device's tag reader: it knows the Vorbis comments of the bundled assets (an asset's
     * descriptor stands for its offset in the app package) and of the media server's files.
     */
    static void installTagReader() throws IOException {
        // An asset descriptor is keyed only by its start offset, built the same way as the asset
        // keys below, so a data source the app sets from an AssetFileDescriptor finds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Application app = RuntimeEnvironment.getApplication();
        List<String> assets = new ArrayList<>();
        // Looks one folder level deep: each top-level entry is added along with the entries inside
        // it, so a top-level file lists no children and is added itself.
        for (String entry : app.getAssets().list("")) {
            for (String name : app.getAssets().list(entry)) {
                assets.add(entry + "/" + name);
            }
            assets.add(entry);
        }
        for (String path : assets) {
            if (path.endsWith(".ogg")) {
                // The start offset read here is the value the transform above turns into the key.
                try (AssetFileDescriptor asset = app.getAssets().openFd(path); java.io.InputStream in = asset.createInputStream()) {
                    addTags(DataSource.toDataSource("asset@" + asset.getStartOffset()), in.readAllBytes());
                }
            }
        }
        for (File file : new File("stubs/media").listFiles()) {
            addTags(DataSource.toDataSource("http://localhost:" + MEDIA_PORT + "/files/" + file.getName()), java.nio.file.Files.readAllBytes(file.toPath()));
        }
    }

    private static void addTags(DataSource source, byte[] ogg) {
        // ISO-8859-1 maps each byte to one character and never fails on binary data, so the
        // pattern can scan raw Ogg bytes; a value runs as long as the bytes are printable ASCII,
        // space to tilde.
        java.util.regex.Matcher tag = java.util.regex.Pattern.compile("(TITLE|ARTIST|ALBUM|DATE)=([ -~]+)")
                .matcher(new String(ogg, java.nio.charset.StandardCharsets.ISO_8859_1));
        while (tag.find()) {
            // DATE is the only key left for the last branch and maps to METADATA_KEY_YEAR; for
            // example, ARTIST=Someone adds "Someone" under METADATA_KEY_ARTIST.
            int key = tag.group(1).equals("TITLE") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : tag.group(1).equals("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : tag.group(1).equals("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM : MediaMetadataRetriever.METADATA_KEY_YEAR;
            ShadowMediaMetadataRetriever.addMetadata(source, key, tag.group(2));
        }
    }

    /** The row of a list position, scrolled into view as a user would. */
    static View row(Activity activity, int position) throws Exception {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.scrollToPosition(position);
        // scrollToPosition only requests a layout; the holder exists once the looper has run that
        // layout, which runUntil waits for.
        runUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and chooses the context menu item with this title. */
    static void chooseFromContextMenu(Activity activity, int position, String title) throws Exception {
        row(activity, position).performLongClick();
        // The long press is expected to show the context menu as an AlertDialog, and the latest
        // dialog shown is taken to be that menu.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Items are matched by exact text in menu order, and the first equal title wins.
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // Idling lets the item's handler, and anything it posts, run before the caller
                // checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Chooses an item of the screen's options menu, in a submenu or not. */
    static void chooseFromOptionsMenu(Activity activity, int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        // Idling runs whatever the item's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen as the user does, from the launcher's row, and waits for its list. */
    static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's content view holds a single ListView as its first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // Row positions follow the launcher_classes array, so the screen's class name gives the
        // row to click.
        shadowOf(list).performItemClick(java.util.Arrays.asList(classes).indexOf(screen.getName()));
        // The screen is built from the intent the launcher started, so it receives the same extras
        // as on a device.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Waits until the list has an adapter with items and at least one row laid out, not just
        // data.
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return controller;
    }

    /** Records the local broadcasts of the given actions (category DEFAULT, as the app sends them). */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Copy-on-write lets onReceive add while await iterates and while tests clear the list;
         * iteration sees a snapshot and never throws ConcurrentModificationException.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches only if it holds every category of the intent, so without DEFAULT
            // the app's broadcasts would not reach this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers with the manager that is current at construction; after prepareDevice
            // resets the singleton, older receivers hear nothing more.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Runs the main looper until a broadcast of this action has arrived; null after 20 s. */
        Intent await(String action) throws InterruptedException {
            for (int i = 0; i < 2000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Checks every intent received so far, oldest first, and removes none, so a second
                // await for the same action returns the same intent unless received was cleared.
                for (Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        return intent;
                    }
                }
                Thread.sleep(10);
            }
            return null;
        }
    }
}
