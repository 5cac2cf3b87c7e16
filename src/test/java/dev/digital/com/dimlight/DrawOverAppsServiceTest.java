/*
 * Robolectric tests that start DrawOverAppsService after writing the shared "dim" preferences,
 * then inspect what it shows. Helpers reach the overlay through the shadow window manager, read
 * its dim amount from its layout params, and draw its background into one pixel to learn the
 * colour on screen. The tests check the foreground notification, the slider value turned into a
 * fraction and capped at 0.7, live updates after the preferences change, and that only one overlay
 * exists, removed on destroy.
 */
package dev.digital.com.dimlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Native graphics makes drawing into a Bitmap produce real pixels, which shownColor depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawOverAppsServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same file and mode as MainActivity, so values written here are the ones the service reads.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("dim", Context.MODE_PRIVATE);

    private ServiceController<DrawOverAppsService> start() {
        ServiceController<DrawOverAppsService> controller = Robolectric.buildService(DrawOverAppsService.class);
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1, as a first start
        // would.
        return controller.create().startCommand(0, 1);
    }

    private static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private static View overlay() {
        // Fails unless exactly one overlay view is attached, so every caller also checks that no
        // extra overlay was added.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    private static float dimAmount() {
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).dimAmount;
    }

    /** The colour that the overlay's background draws, with its tint. */
    private static int shownColor() {
        // A 1x1 bitmap is enough: the background is a flat colour, so its one pixel is the colour
        // with any tint applied.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Drawable background = overlay().getBackground();
        background.setBounds(0, 0, 1, 1);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void startShowsNotificationAndDimmedOverlay() {
        // commit writes at once, so the value is in place before the service reads it at start.
        prefs.edit().putInt("SeekBar", 30).commit();
        DrawOverAppsService service = start().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(452, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Eyes Protected:", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A slider value of 30 becomes 30 / 100 = 0.3.
        assertEquals(0.3f, dimAmount(), 0.001f);
        // No "dimColor" was written, so this is the default colour.
        assertEquals(Color.BLACK, shownColor());
    }

    @Test
    public void dimAmountFollowsSeekBarCappedAt70EvenAfterGarbageCollection() {
        prefs.edit().putInt("SeekBar", 85).commit();
        start();
        // 85 would give 0.85 but is held to the 0.7 cap.
        assertEquals(0.7f, dimAmount(), 0.001f);

        // The preferences hold their listeners weakly: the service must keep its own alive.
        System.gc();
        prefs.edit().putInt("SeekBar", 20).commit();
        // A change made after start reaches the overlay without a restart: 20 gives 0.2, and 90 is
        // again capped at 0.7.
        assertEquals(0.2f, dimAmount(), 0.001f);
        prefs.edit().putInt("SeekBar", 90).commit();
        assertEquals(0.7f, dimAmount(), 0.001f);
    }

    @Test
    public void colourIsShownAndFollowedLive() {
        prefs.edit().putString("dimColor", "orange").commit();
        start();
        assertEquals(Color.parseColor("#FF8C00"), shownColor());

        prefs.edit().putString("dimColor", "yellow").commit();
        // Each new colour name replaces the shown colour at once.
        assertEquals(Color.parseColor("#d2bd1d"), shownColor());
    }

    @Test
    public void secondStartKeepsOneOverlayAndDestroyRemovesIt() {
        ServiceController<DrawOverAppsService> controller = start();
        // A second start with id 2 must not add another overlay; overlay() below asserts there is
        // still exactly one.
        controller.startCommand(0, 2);
        overlay();
        // Destroying must detach the overlay from the window manager.
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }
}
