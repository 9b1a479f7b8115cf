package com.briritra.hanishakir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=Start`. It plays Android's
 * part (Host): the media server, the device's media player, started and bound services. Each window
 * it shows is saved to target/screens/ and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        Host.startMediaServer();
        Host.installMediaPlayer();
        Host.bindable(AudioService.class);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launcher: " + Host.screenshot(launcher, "launcher"));
        System.out.println(Host.visibleTexts(launcher.getWindow().getDecorView()));
        Host.deliverServices();
    }
}
