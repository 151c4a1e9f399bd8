/*
 * Drives zalvevik under Robolectric by feeding it BufferedImage photos through Camera.answer and
 * reading the section number from the "S" extra of the activity it then starts for result. photo
 * and field draw the dot patterns, and read runs one reset, launch and answer cycle. code reduces
 * that to the number. STest also uses reset, which clears private static fields by reflection
 * through set.
 */
package com.zalvevik.pjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import com.zalvevik.pjs.phone.Camera;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** zalvevik asks the camera, reads the photo's dot code and opens s. */
@RunWith(RobolectricTestRunner.class)
public class ZalvevikTest {

    @Before
    public void newApp() throws ReflectiveOperationException {
        reset();
    }

    @Test
    public void launchAsksTheCameraOnceEvenWhenRecreated() {
        ActivityController<zalvevik> launcher = Robolectric.buildActivity(zalvevik.class).setup();
        IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        // recreate builds a new activity instance, and that instance is expected to start no
        // second capture request.
        launcher.recreate();
        assertNull(shadowOf(launcher.get()).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledCameraFinishesAndTheNextLaunchAsksAgain() {
        zalvevik app = Robolectric.buildActivity(zalvevik.class).setup().get();
        // Camera.cancel replies RESULT_CANCELED. The next launch comes with no reset in between,
        // so it shows that a cancel leaves nothing that stops the camera being asked again.
        Camera.cancel(app);
        assertTrue(app.isFinishing());
        zalvevik next = Robolectric.buildActivity(zalvevik.class).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(next).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoOpensItsSection() throws ReflectiveOperationException {
        IntentForResult opened = read(photo("XXX/X../X.."));
        assertEquals(s.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(134, opened.requestCode);
        assertEquals(79, opened.intent.getIntExtra("S", -1));
    }

    @Test
    public void turnedPhotoReadsTheSameCode() throws ReflectiveOperationException {
        // XXX/X../X.. turned a quarter turn clockwise: each new row is an old column read
        // bottom-up, giving XXX/..X/..X, and the code must not change.
        assertEquals(79, code(photo("XXX/..X/..X")));
    }

    @Test
    public void someCodesReadAs199() throws ReflectiveOperationException {
        // Two different 3x3 patterns and one 5x5 pattern are all expected to read as 199, while
        // .XX/XXX/XX. reads as 254.
        assertEquals(199, code(photo("XXX/XX./...")));
        assertEquals(254, code(photo(".XX/XXX/XX.")));
        assertEquals(199, code(photo("X...X/..XX./.XXX./.XX../X...X")));
    }

    @Test
    public void manyDots() throws ReflectiveOperationException {
        // field(5, 12) puts centres at 6, 18, … giving 27 by 20 = 540 dots, which is expected to
        // read as 0. field(6, 14) gives 23 by 17 = 391 dots and must still start s.
        assertEquals(0, code(field(5, 12)));
        // fewer candidates, but more dots than a code has
        assertEquals(s.class.getName(), read(field(6, 14)).intent.getComponent().getClassName());
    }

    @Test
    public void cameraCheckAsksForAnActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's package manager starts with no activity for the capture action, so it is
        // unavailable until one ResolveInfo is registered for that intent.
        assertFalse(zalvevik.isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertTrue(zalvevik.isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** A 320x240 photo of black dots 30 px apart around its middle; rows from the top, split by '/'. */
    static BufferedImage photo(String rows) {
        // The middle dot's 20 px box starts at 150,110, which centres it on the image centre
        // 160,120. For XXX/X../X.. the first dot starts at 150 + (0 - 1) * 30 = 120, 110 + (0 - 1)
        // * 30 = 80. Each row is centred on its own length, so rows of unequal length do not line
        // up by column.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blank(image);
        String[] row = rows.split("/");
        for (int y = 0; y < row.length; y++) {
            for (int x = 0; x < row[y].length(); x++) {
                if (row[y].charAt(x) == 'X') {
                    g.fillOval(150 + (x - row[y].length() / 2) * 30, 110 + (y - row.length / 2) * 30, 20, 20);
                }
            }
        }
        return image;
    }

    /** A photo covered with dots of this radius, this far apart. */
    private static BufferedImage field(int radius, int spacing) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blank(image);
        for (int y = spacing / 2; y < 240; y += spacing) {
            for (int x = spacing / 2; x < 320; x += spacing) {
                g.fillOval(x - radius, y - radius, 2 * radius, 2 * radius);
            }
        }
        return image;
    }

    private static Graphics2D blank(BufferedImage image) {
        // A new TYPE_INT_RGB image is all black, so the white fill has to come before the black
        // dots can stand out; black is left set for the caller.
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.BLACK);
        return g;
    }

    /** Launches the app, lets the camera take the photo and gives back the s that the app opens. */
    private static IntentForResult read(BufferedImage photo) throws ReflectiveOperationException {
        // Resetting here lets one test call read several times, as someCodesReadAs199 does,
        // without one photo's state affecting the next.
        reset();
        zalvevik app = Robolectric.buildActivity(zalvevik.class).setup().get();
        Camera.answer(app, photo);
        // Camera.answer has already taken the camera request off the queue, so the next
        // started-for-result is the one zalvevik made after reading the photo.
        return shadowOf(app).getNextStartedActivityForResult();
    }

    private static int code(BufferedImage photo) throws ReflectiveOperationException {
        // The default -1 marks a start with no "S" extra, so a missing number is not mistaken for
        // 0.
        return read(photo).intent.getIntExtra("S", -1);
    }

    /** The app keeps its state in static fields, which outlive a test in Robolectric's sandbox. */
    static void reset() throws ReflectiveOperationException {
        set(zalvevik.class, "state2", 0);
        set(s.class, "pageNumber", 0);
        set(s.class, "slideCode", null);
        set(s.class, "mediaPlayer", null);
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField reaches private fields, and passing null as the instance works only for
        // static ones; a renamed field fails with NoSuchFieldException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
