/*
 * Answers the pending capture request through Robolectric's shadow with RESULT_OK and the whole
 * photo as a Bitmap under "data", where a phone's camera app returns only a small thumbnail there.
 */
package com.zalvevik.pjs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Stand-in for the phone's camera app, a device that can't run here. It answers the capture request
 * (ACTION_IMAGE_CAPTURE) that an activity has started, as the camera app would: RESULT_OK with extra
 * "data", a Bitmap of the photo, or RESULT_CANCELED when the user cancels.
 */
public final class Camera {
    private Camera() {
    }

    /** The user takes the photo in this file (read with javax.imageio). */
    public static void answer(Activity caller, File photo) throws IOException {
        BufferedImage image = ImageIO.read(photo);
        if (image == null) {
            throw new IOException("not a photo: " + photo);
        }
        answer(caller, image);
    }

    public static void answer(Activity caller, BufferedImage photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        int[] argb = photo.getRGB(0, 0, w, h, null, 0, w);
        Bitmap data = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        reply(caller, Activity.RESULT_OK, new Intent().putExtra("data", data));
    }

    /** The user backs out of the camera. */
    public static void cancel(Activity caller) {
        reply(caller, Activity.RESULT_CANCELED, null);
    }

    private static void reply(Activity caller, int resultCode, Intent data) {
        IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new IllegalStateException("the camera was not asked for a photo");
        }
        shadowOf(caller).receiveResult(request.intent, resultCode, data);
    }
}
