package com.briritra.hanishakir;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric for the start class and the tests: screenshots, the
 * texts a user sees, local broadcasts, and the media server (stubs/) that remote tracks point at.
 */
final class Host {

    static final int MEDIA_PORT = 8765;
    private static Process mediaServer;
    private static Application servicesOf;
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Draws a window's view tree into target/screens/NAME.png. */
    static File screenshot(View root, String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** The texts of every shown TextView under root, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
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
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            service(intent.getComponent(), intent).withIntent(intent).startCommand(0, ++startId);
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(ComponentName component, Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOf != app) {
            services.clear();
            servicesOf = app;
        }
        ServiceController<? extends Service> service = services.get(component);
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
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
        T service = (T) service(component, new Intent(app, type)).get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, type)));
        return service;
    }

    /** The device's decoder: every file plays 2 s, the live stream an hour. */
    static void installMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.toString().endsWith("/live") ? 3600000 : 2000, 0));
    }

    /** Starts stubs/MediaServer.java on MEDIA_PORT unless something answers there already. */
    static synchronized void startMediaServer() throws Exception {
        if (answers(MEDIA_PORT)) {
            return;
        }
        mediaServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaServer.java",
                String.valueOf(MEDIA_PORT), "stubs/media").inheritIO().start();
        Process started = mediaServer;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 600 && !answers(MEDIA_PORT); i++) {
            Thread.sleep(50);
        }
    }

    static synchronized void stopMediaServer() throws InterruptedException {
        if (mediaServer != null) {
            mediaServer.destroy();
            mediaServer.waitFor();
            mediaServer = null;
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A server on MEDIA_PORT that takes connections and never answers, to hold a request open. */
    static ServerSocket silentServer() throws IOException {
        ServerSocket server = new ServerSocket(MEDIA_PORT);
        server.setSoTimeout(20000);
        return server;
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    static boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Records the local broadcasts of the given actions (category DEFAULT, as the app sends them). */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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
