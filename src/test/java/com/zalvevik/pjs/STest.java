/*
 * Builds s under Robolectric, either straight from an intent with the section under "S" or through
 * zalvevik and a drawn photo answered by Camera. It then presses the buttons and checks the
 * picture's resource name, the caption text and the MediaPlayer that Phone.sound reads from s's
 * static field. The @Before step gives each test fresh static state and playable sounds.
 */
package com.zalvevik.pjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalvevik.pjs.phone.Camera;
import com.zalvevik.pjs.phone.Phone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** s shows a section's pages, turns them, and hands the user back to zalvevik. */
@RunWith(RobolectricTestRunner.class)
public class STest {

    @Before
    public void newApp() throws ReflectiveOperationException {
        // Clears the static fields of zalvevik and s, so that a page number or player left by an
        // earlier test cannot decide which page this test opens on.
        ZalvevikTest.reset();
        // Gives every sound source a known duration, so the players that s creates can report
        // isPlaying, which assertPage requires.
        Phone.knowMedia();
    }

    @Test
    public void showsTheSectionsFirstPage() throws ReflectiveOperationException {
        assertPage(show(79), "chimp1", "Chimp, page 1", "chimp_01");
    }

    @Test
    public void sectionWithNoStringsIsNotRecognized() {
        // Section 511 is expected to have no page strings, so the forward press gives the retry
        // caption and no picture.
        s screen = show(511);
        press(screen, R.id.button1);
        assertEquals("code not recognized - try again", caption(screen));
        assertNull(((ImageView) screen.findViewById(R.id.imageView1)).getDrawable());
    }

    @Test
    public void buttonsTurnThePagesBetween1And5() throws ReflectiveOperationException {
        s screen = show(79);
        // Kept so the test can check that turning to page 2 stops page 1's player instead of
        // leaving it running.
        MediaPlayer first = Phone.sound();
        press(screen, R.id.button2);
        assertPage(screen, "chimp1", "Chimp, page 1", "chimp_01");
        press(screen, R.id.button1);
        assertPage(screen, "chimp2", "Chimp, page 2", "chimp_02");
        assertFalse(shadowOf(first).isReallyPlaying());
        // Four forward presses from page 2 would reach 6, but page 5 is expected, so the count
        // stops at 5; back then gives 4.
        for (int i = 0; i < 4; i++) {
            press(screen, R.id.button1);
        }
        assertPage(screen, "chimp5", "Chimp, page 5", "chimp_05");
        press(screen, R.id.button2);
        assertPage(screen, "chimp4", "Chimp, page 4", "chimp_04");
    }

    @Test
    public void anotherPhotoOpensItsSection() throws ReflectiveOperationException {
        ActivityController<zalvevik> launcher = Robolectric.buildActivity(zalvevik.class).setup();
        Camera.answer(launcher.get(), ZalvevikTest.photo("XXX/X../X.."));
        ActivityController<s> screen = Phone.press(launcher, Phone.open(launcher), 0);
        s shown = screen.get();
        // Phone.press returns null only once s has finished and its result has reached zalvevik,
        // so this checks that button4 (index 3) ends s with RESULT_OK.
        assertNull(Phone.press(launcher, screen, 3));
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());

        Camera.answer(launcher.get(), ZalvevikTest.photo("XXX/X../X.."));
        screen = Phone.open(launcher);
        // The same code is expected to reopen at page 2, the page left before, so the page
        // outlives the finished s; the lizard code then starts at page 1.
        assertEquals("Chimp, page 2", caption(screen.get()));
        Phone.press(launcher, screen, 3);
        Camera.answer(launcher.get(), ZalvevikTest.photo(".X./XXX/.X."));
        assertPage(Phone.open(launcher).get(), "lizard1", "Lizard, page 1", "lizard_01");
    }

    @Test
    public void doneStopsTheSoundAndTheApp() throws ReflectiveOperationException {
        ActivityController<zalvevik> launcher = Robolectric.buildActivity(zalvevik.class).setup();
        Camera.answer(launcher.get(), ZalvevikTest.photo("XXX/X../X.."));
        ActivityController<s> screen = Phone.open(launcher);
        s shown = screen.get();
        MediaPlayer playing = Phone.sound();
        // Index 2 is button3; after its result reaches zalvevik, the player must be stopped, the
        // field cleared and zalvevik finishing.
        Phone.press(launcher, screen, 2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shown).getResultCode());
        assertFalse(shadowOf(playing).isReallyPlaying());
        assertNull(Phone.sound());
        assertTrue(launcher.get().isFinishing());
    }

    private static s show(int section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), s.class).putExtra("S", section);
        return Robolectric.buildActivity(s.class, intent).setup().get();
    }

    private static void press(s screen, int button) {
        screen.findViewById(button).performClick();
    }

    private static String caption(s screen) {
        return ((TextView) screen.findViewById(R.id.textView1)).getText().toString();
    }

    private static void assertPage(s screen, String picture, String caption, String sound)
            throws ReflectiveOperationException {
        // Compares resource entry names, not ids, by turning ShadowDrawable's created-from id and
        // ShadowMediaPlayer's source id back into names such as chimp1 and chimp_01.
        Drawable shown = ((ImageView) screen.findViewById(R.id.imageView1)).getDrawable();
        assertEquals(picture, screen.getResources().getResourceEntryName(shadowOf(shown).getCreatedFromResId()));
        assertEquals(caption, caption(screen));
        MediaPlayer player = Phone.sound();
        assertEquals(sound, screen.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
        assertTrue(player.isPlaying());
    }
}
