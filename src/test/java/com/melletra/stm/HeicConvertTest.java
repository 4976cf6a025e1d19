/*
 * Checks the HeicConvert plugin's two conversions with real PNG input built in memory. toJpeg
 * reads a file URI and writes a JPEG into the cache. toJpegBase64 takes and returns Base64. The
 * tests check that the output is a JPEG, that its size is kept or capped, that quality is clamped,
 * and that unreadable input produces an error.
 */
package com.melletra.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Native graphics mode makes Bitmap encode and decode real pixels, so the compressed sizes and
 * decoded dimensions checked below are meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeicConvertTest {

    /**
     * Builds a solid red bitmap and returns it as lossless PNG bytes of exactly width by height.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap jpeg(byte[] bytes) {
        // The first two bytes FF D8 are the JPEG start-of-image marker, so a PNG passed through
        // unchanged would fail here before decoding.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static String args(Object... values) {
        return new JSONArray(Arrays.asList(values)).toString();
    }

    @Test
    public void toJpegWritesAJpegIntoTheCacheAndCapsItsSize() throws Exception {
        AppHarness app = new AppHarness();
        File cache = app.activity.getCacheDir();
        File small = new File(cache, "small.png"), large = new File(cache, "large.png");
        Files.write(small.toPath(), png(40, 30));
        // A 5000-pixel width is used so that the size cap applies; the 40x30 image is below it and
        // keeps its size.
        Files.write(large.toPath(), png(5000, 10));

        Uri out = Uri.parse(AppHarness.ok(app.call("HeicConvert", "toJpeg", args(Uri.fromFile(small).toString(), 80))));
        File jpg = new File(out.getPath());
        assertEquals("file", out.getScheme());
        assertEquals(cache, jpg.getParentFile());
        assertTrue(jpg.getName().matches("heic2jpg_.*\\.jpg"));
        Bitmap image = jpeg(Files.readAllBytes(jpg.toPath()));
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());

        out = Uri.parse(AppHarness.ok(app.call("HeicConvert", "toJpeg", args(Uri.fromFile(large).toString(), 80))));
        // The wide image is expected back at 2500 pixels wide.
        assertEquals(2500, jpeg(Files.readAllBytes(new File(out.getPath()).toPath())).getWidth());

        // A URI to a file that does not exist must produce an error result, not an exception.
        AppHarness.error(app.call("HeicConvert", "toJpeg", args(Uri.fromFile(new File(cache, "missing.png")).toString(), 80)));
    }

    @Test
    public void toJpegBase64ClampsQualityAndRejectsNonImages() throws Exception {
        AppHarness app = new AppHarness();
        String input = Base64.encodeToString(png(24, 16), Base64.NO_WRAP);
        String best = AppHarness.ok(app.call("HeicConvert", "toJpegBase64", args(input, 100)));
        // Output must be a single Base64 line with no wrapping.
        assertFalse(best.contains("\n"));
        Bitmap image = jpeg(Base64.decode(best, Base64.DEFAULT));
        assertEquals(24, image.getWidth());
        assertEquals(16, image.getHeight());

        // Quality 150 must yield the same bytes as 100, so values above 100 are clamped.
        assertEquals(best, AppHarness.ok(app.call("HeicConvert", "toJpegBase64", args(input, 150))));
        String worst = AppHarness.ok(app.call("HeicConvert", "toJpegBase64", args(input, 5)));
        // Quality 0 must match quality 5, so 5 is the floor; best and worst must still differ,
        // which proves the quality setting is applied.
        assertEquals(worst, AppHarness.ok(app.call("HeicConvert", "toJpegBase64", args(input, 0))));
        assertNotEquals(best, worst);

        // Three arbitrary bytes cannot be decoded as an image, so an error is expected.
        AppHarness.error(app.call("HeicConvert", "toJpegBase64", args(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), 90)));
    }
}
