/*
 * Opens the launcher and then every screen in SCREENS through it, one after another in one
 * process, printing each saved screenshot and the visible texts. ScreenTest runs once per entry of
 * SCREENS, so a screen missing from the list goes untested there too.
 */
package com.briritra.hanishakir;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=Start`. It plays Android's
 * part (Host): the media server, the device's media player, started and bound services. Each window
 * it shows is saved to target/screens/ and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Start {

    /** The screens in the build. */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio584652.class, Audio584653.class,
            Audio584657.class, Audio584658.class, Audio584661.class, Audio584663.class, Audio584665.class,
            Audio584668.class, Audio584670.class, Audio584671.class);

    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        // setup runs create, start and resume, so the launcher is laid out before its screenshot.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launcher: " + Host.screenshot(launcher, "launcher"));
        System.out.println(Host.visibleTexts(launcher.getWindow().getDecorView()));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Host.openFromLauncher(screen).get();
            System.out.println(screen.getSimpleName() + ": " + Host.screenshot(activity, screen.getSimpleName()));
            System.out.println(Host.visibleTexts(activity.getWindow().getDecorView()));
        }
    }
}
