/*
 * Runs zalvevik and s under Robolectric, turning each word of the run property into a camera
 * answer, a cancel or a button press, and prints the screen after each. knowMedia gives every
 * sound the same 250 ms length, ready at once, where a phone's player takes the length and the
 * delay from the sound itself.
 */
package com.zalvevik.pjs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalvevik.pjs.R;
import com.zalvevik.pjs.s;
import com.zalvevik.pjs.zalvevik;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app under Robolectric, its host here, as a phone would. The launcher starts
 * zalvevik, the camera stand-in answers its requests, Android opens the s that zalvevik asks for and
 * hands s's result back, and the user presses s's buttons. Run it as
 *
 *   mvn -q test -Dtest=Phone -Drun="stubs/photos/79.png b1 b4 stubs/photos/186.png b3"
 *
 * Each word, in order, is a photo file for the camera, "cancel" (the user backs out of the camera),
 * or a button of s: b1 forward, b2 back, b3 done, b4 another photo. After each it prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

    @Test
    public void run() throws Exception {
        knowMedia();
        ActivityController<zalvevik> launcher = Robolectric.buildActivity(zalvevik.class).setup();
        ActivityController<s> screen = null;
        print("launch", launcher, screen);
        for (String word : System.getProperty("run", "").trim().split("\\s+")) {
            if (word.matches("b[1-4]")) {
                screen = press(launcher, screen, word.charAt(1) - '1');
            } else if (word.equals("cancel")) {
                Camera.cancel(launcher.get());
            } else if (!word.isEmpty()) {
                Camera.answer(launcher.get(), new File(word));
                screen = open(launcher);
            }
            print(word, launcher, screen);
        }
        System.out.println("zalvevik finished: " + launcher.get().isFinishing());
    }

    /** The host knows every sound that the app plays, as a phone's media player does. */
    public static void knowMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    /** Android opens the s that zalvevik asked for, with that very intent. */
    public static ActivityController<s> open(ActivityController<zalvevik> launcher) {
        IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(s.class, request.intent).setup();
    }

    /** The user presses a button of s. When s finishes, Android closes it and hands its result back. */
    public static ActivityController<s> press(ActivityController<zalvevik> launcher, ActivityController<s> screen,
            int button) {
        if (screen == null) {
            throw new IllegalStateException("s is not on the screen");
        }
        s shown = screen.get();
        shown.findViewById(BUTTONS[button]).performClick();
        if (!shown.isFinishing()) {
            return screen;
        }
        screen.pause().stop().destroy();
        shadowOf(launcher.get()).receiveResult(shown.getIntent(), shadowOf(shown).getResultCode(),
                shadowOf(shown).getResultIntent());
        return null;
    }

    /** The player that s holds, or null when none is left. */
    public static MediaPlayer sound() throws ReflectiveOperationException {
        Field player = s.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    private static void print(String word, ActivityController<zalvevik> launcher, ActivityController<s> screen)
            throws ReflectiveOperationException {
        Activity app = launcher.get();
        System.out.println("> " + word);
        if (screen != null) {
            s shown = screen.get();
            Drawable picture = ((ImageView) shown.findViewById(R.id.imageView1)).getDrawable();
            System.out.println("  s got S=" + shown.getIntent().getIntExtra("S", 0)
                    + " | caption: " + ((TextView) shown.findViewById(R.id.textView1)).getText()
                    + " | picture: " + (picture == null ? "none" : name(app, shadowOf(picture).getCreatedFromResId())));
        }
        MediaPlayer player = sound();
        System.out.println("  sound: " + (player == null ? "none"
                : name(app, shadowOf(player).getSourceResId()) + (player.isPlaying() ? " playing" : " stopped")));
        IntentForResult next = shadowOf(app).peekNextStartedActivityForResult();
        if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
            System.out.println("  zalvevik asks the camera for a photo");
        }
    }

    private static String name(Activity app, int resId) {
        return app.getResources().getResourceEntryName(resId);
    }
}
