/*
 * Robolectric tests that open MainActivity and drive its switch, slider and colour buttons.
 * Opening runs the whole startup, so each test arranges its state first: the overlay permission, a
 * fake running-services list, or saved preferences. The tests then read the intents the activity
 * recorded, its started and stopped services or started activities, and the "dim" preferences it
 * wrote.
 */
package dev.digital.com.dimlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("dim", Context.MODE_PRIVATE);

    private MainActivity open() {
        // setup takes the activity through create, start and resume, so onCreate has read
        // preferences and attached every listener.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void switchStartsAndStopsServiceWithPermission() {
        // Without this the permission check fails and the switch asks for the permission instead.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        Switch dimSwitch = activity.findViewById(R.id.dimSwitch);

        // A click toggles the switch, which fires its listener; the first click turns it on.
        dimSwitch.performClick();
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The second click turns it off, which must stop the same service.
        dimSwitch.performClick();
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchAsksForPermissionWithoutIt() {
        MainActivity activity = open();
        Switch dimSwitch = activity.findViewById(R.id.dimSwitch);

        dimSwitch.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The data points the settings screen at this app's own package.
        assertEquals("package:dev.digital.com.dimlight", asked.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
        // The activity puts the switch back off because no service was started.
        assertFalse(dimSwitch.isChecked());
    }

    @Test
    public void switchShowsOnWhileServiceRuns() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, DrawOverAppsService.class);
        // The fake list must be set before open, because the activity reads it only in onCreate.
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));

        assertTrue(((Switch) open().findViewById(R.id.dimSwitch)).isChecked());
    }

    @Test
    public void sliderAndColourShowAndStoreSettings() {
        // Written before opening so the activity shows these values at startup.
        prefs.edit().putInt("SeekBar", 30).putString("dimColor", "yellow").commit();
        MainActivity activity = open();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(30, seekBar.getProgress());
        assertTrue(((RadioButton) activity.findViewById(R.id.yellow)).isChecked());

        // A change made from code also reaches the listener, which saves it whether or not the
        // user made it.
        seekBar.setProgress(80);
        // Clicking the orange button checks it in its group, whose listener stores that button's
        // tag.
        activity.findViewById(R.id.orange).performClick();
        assertEquals(80, prefs.getInt("SeekBar", 0));
        assertEquals("orange", prefs.getString("dimColor", null));
    }
}
