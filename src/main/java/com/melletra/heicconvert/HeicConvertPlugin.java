package com.melletra.heicconvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Decodes a HEIC/HEIF image (or any image format the platform can decode)
 * and re-encodes it as a JPEG file in the app cache directory, returning
 * the file URI. On API 28+ ImageDecoder is used; older devices fall back
 * to BitmapFactory.
 */
public class HeicConvertPlugin extends CordovaPlugin {
    // Memory guard: never request bitmap dimensions above this (px).
    private static final int MAX_DIMENSION = 4096;

    /**
     * Returns true once the work is queued; the reply is sent later from the pool thread, and
     * unknown actions return false.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("toJpegBase64".equals(action)) {
            return executeToJpegBase64(args, callbackContext);
        }
        if (!"toJpeg".equals(action)) {
            return false;
        }

        final String uriString = args.getString(0);
        // Examples: 0 becomes 5, 150 becomes 100, and a missing argument becomes 90.
        final int quality = Math.max(5, Math.min(100, args.optInt(1, 90)));

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Context context = cordova.getActivity().getApplicationContext();
                    Bitmap bitmap = decode(context, uriString);
                    if (bitmap == null) {
                        callbackContext.error("Could not decode image: " + uriString);
                        return;
                    }

                    // createTempFile gives each call a new name, so outputs never overwrite each
                    // other; the file is left in the cache for the caller.
                    File outFile = File.createTempFile("heic2jpg_", ".jpg", context.getCacheDir());
                    FileOutputStream fos = new FileOutputStream(outFile);
                    boolean ok;
                    try {
                        ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        fos.flush();
                    } finally {
                        // Runs even when compress throws, so the stream is closed and the bitmap's
                        // memory released.
                        fos.close();
                        bitmap.recycle();
                    }

                    // A failed encode deletes the partial file before reporting the error.
                    if (!ok) {
                        outFile.delete();
                        callbackContext.error("JPEG encode failed");
                        return;
                    }
                    callbackContext.success(Uri.fromFile(outFile).toString());
                } catch (OutOfMemoryError e) {
                    callbackContext.error("Out of memory decoding image");
                } catch (Exception e) {
                    callbackContext.error(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });

        return true;
    }

    /**
     * toJpegBase64(base64Input, quality) — accepts a BASE64-encoded image
     * (any format the platform can decode, HEIC/HEIF included), decodes it
     * and returns the re-encoded JPEG as BASE64 (no data: URI prefix), with
     * no file written to disk.
     */
    private boolean executeToJpegBase64(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String base64 = args.getString(0);
        final int quality = Math.max(5, Math.min(100, args.optInt(1, 90)));

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Malformed base64 throws IllegalArgumentException, which the generic catch
                    // reports as an error.
                    byte[] buf = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(buf));
                        bitmap = ImageDecoder.decodeBitmap(source, Api28.HEADER_LISTENER);
                    } else {
                        bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                    }
                    if (bitmap == null) {
                        callbackContext.error("Could not decode image data");
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    // Recycled before checking the result, since the bitmap is not needed
                    // whichever way compress went.
                    bitmap.recycle();
                    if (!ok) {
                        callbackContext.error("JPEG encode failed");
                        return;
                    }
                    callbackContext.success(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
                } catch (OutOfMemoryError e) {
                    callbackContext.error("Out of memory decoding image");
                } catch (Exception e) {
                    callbackContext.error(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });

        return true;
    }

    /**
     * Only the file scheme is read directly from its path; any other scheme, or none, goes through
     * the ContentResolver.
     */
    private Bitmap decode(Context context, String uriString) throws Exception {
        Uri uri = Uri.parse(uriString);
        boolean isFile = "file".equals(uri.getScheme());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = isFile
                    ? ImageDecoder.createSource(new File(uri.getPath()))
                    : ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(source, Api28.HEADER_LISTENER);
        }

        // Pre-API 28 fallback: BitmapFactory returns null for formats it
        // can't decode and the caller reports an error.
        InputStream in = isFile
                ? new FileInputStream(new File(uri.getPath()))
                : context.getContentResolver().openInputStream(uri);
        try {
            // The finally block closes the stream even when decoding throws.
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) in.close();
        }
    }

    /** Isolated so older devices never touch API 28-only classes. */
    private static class Api28 {
        static final ImageDecoder.OnHeaderDecodedListener HEADER_LISTENER = new ImageDecoder.OnHeaderDecodedListener() {
            public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                // Software target so we can read pixels back out and hand them
                // to Bitmap.compress(); hardware bitmaps can't be compressed.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);

                // Example: a 6000x4000 image gives a sample size of ceil(6000 / 4096) = 2 and
                // decodes at about 3000x2000. Rounding up keeps the longer side at or under
                // MAX_DIMENSION: 4097 already gives 2.
                int largest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                if (largest > MAX_DIMENSION) {
                    int sampleSize = (int) Math.ceil((double) largest / MAX_DIMENSION);
                    decoder.setTargetSampleSize(sampleSize);
                }
            }
        };
    }
}
