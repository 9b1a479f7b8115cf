/*
 * Checks the launcher list: ten rows labelled with the screens' titles in order, and each click
 * starting the activity class of the same name.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * In the launcher's row order; each name is both a resource-name prefix and a class name.
     */
    private static final List<String> SCREENS = Arrays.asList("Audio584652", "Audio584653", "Audio584657",
            "Audio584658", "Audio584661", "Audio584663", "Audio584665", "Audio584668", "Audio584670", "Audio584671");

    @Test
    public void listsTheTenScreensAndStartsTheChosenOne() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.size(); i++) {
            // Looks up the title by name; for example, Audio584652_activity_title.
            int title = launcher.getResources().getIdentifier(SCREENS.get(i) + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // start from its own click.
            assertEquals("com.briritra.hanishakir." + SCREENS.get(i),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
