/*
 * Drives SetRingtoneService through started intents whose extras carry the service's prefixed
 * names, then waits for its RINGTONE_SET or ERROR broadcast. A bundled asset must end up byte for
 * byte behind each sound type's default URI. A live stream must be refused, with no sound set.
 */
package com.briritra.hanishakir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions are all this prefix plus a name, e.g. PREFIX + "AUDIO_ITEM".
     */
    static final String PREFIX = "com.briritra.hanishakir.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();

    Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio584653").putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    @Test
    public void setsEachSoundTypeFromABundledAsset() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio584653/track1.ogg")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // A new receiver for each type, so each await sees that type's own broadcast.
            Host.Broadcasts broadcasts = new Host.Broadcasts(app, PREFIX + "RINGTONE_SET");
            app.startService(request(new AudioItem("track1.ogg", "Tone 2", "", AudioItem.TrackType.ASSET), types[i]));
            Host.deliverServices();
            assertNotNull(broadcasts.await(PREFIX + "RINGTONE_SET"));
            // The default URI for the type must open to an exact copy of the asset read above.
            try (InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))) {
                assertArrayEquals(asset, copy.readAllBytes());
            }
        }
        // Only the latest toast is kept, and the alarm is the last type set.
        assertEquals("Tone 2 is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesALiveStream() throws Exception {
        Host.Broadcasts broadcasts = new Host.Broadcasts(app, PREFIX + "ERROR");
        app.startService(request(new AudioItem("http://localhost:8765/live", "Live radio", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_RINGTONE));
        Host.deliverServices();
        assertNotNull(broadcasts.await(PREFIX + "ERROR"));
        // Refusal leaves the ringtone unset, so its default URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
