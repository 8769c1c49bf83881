/*
 * Two Robolectric tests check the rules that window transfer and cursor images rely on. The first
 * test drives one WindowTransferPolicy through capability, request, sent, accept, move and result,
 * using fixed millisecond times, and checks that each token counts only once. The second test
 * builds bitmaps, encodes them with encode, and checks which CursorOverlayView.decodeImage calls
 * return an image and which return null.
 */
package com.calvanex.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the window and cursor jobs rest on: a window list is good for one move within 30 s and a
 * move's result counts only under its token; a cursor image is a PNG under 24000 bytes, up to
 * 512x512, with its size and hot spot as fractions.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowListAndCursorImageRulesTest {
    @Test public void aWindowListIsGoodForOneMoveWithin30SecondsAndAResultOnlyUnderItsToken() {
        WindowTransferPolicy policy = new WindowTransferPolicy();
        policy.capability(2, true, "c1");
        String token = policy.request("in");
        policy.sent(token);
        String list = UUID.randomUUID().toString(), window = UUID.randomUUID().toString();
        // The list arrives at 1_000 ms, and the move deadline is measured from there. 31_000 is
        // exactly 30_000 ms later and is refused; 30_999 is 29_999 ms later and is still accepted.
        assertTrue(policy.accept(token, "in", list, 1_000));
        assertFalse("a request token answers once", policy.accept(token, "in", list, 1_000));
        assertThrows("30 s after the list", IllegalStateException.class, () -> policy.move(list, "in", window, 31_000));
        String move = policy.move(list, "in", window, 30_999);
        policy.sent(move);
        // A second move from the same list is refused even at a time when the first move was
        // allowed.
        assertThrows("one move per list", IllegalStateException.class, () -> policy.move(list, "in", window, 30_999));
        // A random token was never issued by move, so its result is not counted.
        assertFalse(policy.result(UUID.randomUUID().toString()));
        assertTrue(policy.result(move));
        assertFalse("a result counts once", policy.result(move));
    }

    private static String encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test public void aCursorImageIsASmallPngWithFractionsForItsSizeAndHotSpot() {
        String cursor = encode(Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        // The last two arguments, 0 and 1, are accepted. A zero size, a NaN size or a 1.5 in the
        // next argument each make decodeImage return null.
        assertNotNull(CursorOverlayView.decodeImage(cursor, .05f, .1f, 0, 1));
        assertNull(CursorOverlayView.decodeImage(cursor, 0, .1f, 0, 0));
        assertNull(CursorOverlayView.decodeImage(cursor, .05f, Float.NaN, 0, 0));
        assertNull(CursorOverlayView.decodeImage(cursor, .05f, .1f, 1.5f, 0));
        assertNull("not plain base64", CursorOverlayView.decodeImage(cursor.substring(0, 8) + "\n" + cursor.substring(8), .05f, .1f, 0, 0));
        assertNull("not a PNG", CursorOverlayView.decodeImage(encode(Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.JPEG), .05f, .1f, 0, 0));
        assertNotNull(CursorOverlayView.decodeImage(encode(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.PNG), .5f, .5f, 0, 0));
        assertNull("over 512 pixels", CursorOverlayView.decodeImage(encode(Bitmap.createBitmap(513, 1, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.PNG), .5f, .5f, 0, 0));
        Bitmap noise = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) noise.setPixel(x, y, random.nextInt());
        String large = encode(noise, Bitmap.CompressFormat.PNG);
        assertTrue(Base64.decode(large, Base64.NO_WRAP).length >= CursorOverlayView.MAX_PNG_BYTES);
        assertNull("24000 bytes or more", CursorOverlayView.decodeImage(large, .5f, .5f, 0, 0));
    }
}
