/*
 * Tests PaletteRGB's getPictureRGB through the native module. image writes a grey PNG with an
 * optional coloured block to the cache, and getPictureRGB passes its uri and waits for the
 * promise. The tests then check the colour answered or the rejection code. The answer reaches the
 * promise through the main looper, so the helper idles it while waiting.
 */
package com.zalbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PaletteRGBTest {
    private TestApp app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    private PaletteRGB paletteRGB() {
        return (PaletteRGB) app.reactContext.getNativeModule("PaletteRGB");
    }

    /** getPictureRGB as JS calls it; the promise's answer once the main thread has it. */
    private ReadableMap getPictureRGB(String uri) throws InterruptedException {
        // A one-element array so the lambdas can set it; resolve and reject both store their first
        // argument as a map.
        ReadableMap[] answer = new ReadableMap[1];
        paletteRGB().getPictureRGB(uri, new PromiseImpl(args -> answer[0] = (ReadableMap) args[0], args -> answer[0] = (ReadableMap) args[0]));
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // posted work runs; null comes back if nothing answered.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    /** A PNG file of grey with a block of colour (none when colour is 0), as a file:// uri. */
    private String image(int colour) throws Exception {
        // 120x80 grey, with the top-left 60x40 block, a quarter of the pixels, in colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        // A colour of 0 ends the loop at once and leaves the picture all grey.
        for (int x = 0; x < 60 && colour != 0; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, colour);
            }
        }
        File file = File.createTempFile("picture", ".png", app.activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the written pixels decode
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private static void assertNear(int expected, int actual) {
        // The answered colour may differ slightly from the pixels, so 4 either way is allowed.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 4);
    }

    @Test
    public void resolvesTheVibrantColourOfThePicture() throws Exception {
        ReadableMap rgb = getPictureRGB(image(Color.rgb(30, 120, 230)));
        assertNear(30, rgb.getInt("R"));
        assertNear(120, rgb.getInt("G"));
        assertNear(230, rgb.getInt("B"));
    }

    @Test
    public void pictureWithoutVibrantColourGivesRed() throws Exception {
        ReadableMap rgb = getPictureRGB(image(0));
        // With only grey there is no vibrant colour, and the answer falls back to pure red.
        assertEquals(255, rgb.getInt("R"));
        assertEquals(0, rgb.getInt("G"));
        assertEquals(0, rgb.getInt("B"));
    }

    @Test
    public void missingOrUnreadablePictureRejects() throws Exception {
        // A file that doesn't exist rejects with code 100001.
        assertEquals("100001", getPictureRGB("file:///nowhere/picture.png").getString("code"));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone's decoder, read no image from text
        File text = File.createTempFile("picture", ".png", app.activity.getCacheDir());
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that holds text under a .png name rejects with the same code.
        assertEquals("100001", getPictureRGB(Uri.fromFile(text).toString()).getString("code"));
    }
}
