/*
 * Drives the ImagePicker plugin through the activity-result path. pick starts getPictures and
 * captures the picker intent it launched. image registers a content URI whose name, type and bytes
 * come from the test Gallery provider. answer feeds a result back through that intent. Outputs are
 * checked as Base64 or as cache file URIs. A legacy chooser's result, passed through ResultIPC,
 * must also settle the pending picker.
 */
package com.melletra.stm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.galrino.ResultIPC;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * The authority of the test provider; every image URI below is built under it so the content
     * resolver routes queries to Gallery.
     */
    private static final String AUTHORITY = "com.melletra.stm.test.gallery";

    /** The gallery the picker hands back: a display name and a MIME type for each content URI. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so entries put there by image() stay shared between the test and the provider
         * instance Robolectric creates; later entries overwrite earlier ones with the same URI.
         */
        static final Map<Uri, String[]> images = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name is offered whatever projection is asked for, and a null name
            // is stored as is, so the plugin's fallback naming can be tested.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {images.get(uri)[0]});
            return cursor;
        }

        /**
         * Returns the stored MIME type, which the plugin can use to choose an extension when the
         * name has none.
         */
        @Override public String getType(Uri uri) { return images.get(uri)[1]; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private AppHarness app;
    private ShadowActivity.IntentForResult picker;

    @Before
    public void launch() {
        app = new AppHarness();
        // The provider is registered again for every test because each test gets a fresh
        // application.
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
    }

    private Uri image(String id, String name, String mime, byte[] bytes) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + id);
        Gallery.images.put(uri, new String[] {name, mime});
        // Each read gets a new stream over the same bytes, so the plugin can open a URI more than
        // once.
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private AppHarness.Callback pick(String options) throws Exception {
        AppHarness.Callback callback = app.exec("ImagePicker", "getPictures", "[" + options + "]");
        // Captures the intent and request code the plugin started; answer uses the intent to
        // direct the result back.
        picker = shadowOf(app.activity).getNextStartedActivityForResult();
        return callback;
    }

    private String answer(AppHarness.Callback callback, int resultCode, Intent data) throws Exception {
        // receiveResult matches the captured intent to its request code and calls the activity's
        // onActivityResult, which Cordova forwards to the plugin.
        shadowOf(app.activity).receiveResult(picker.intent, resultCode, data);
        return AppHarness.ok(callback.await());
    }

    private static Intent clip(Uri... uris) {
        // The first URI creates the ClipData and the rest are added as items, which is the form a
        // multi-select result takes.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void getPicturesOpensThePhotoPickerAndReturnsBase64() throws Exception {
        byte[] first = {1, 2, 3}, second = {4, 5, 6, 7};
        AppHarness.Callback callback = pick("{maximumImagesCount: 3, outputType: 1}");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(3, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, -1));
        // The photo picker is expected under request code 501; the legacy chooser test uses
        // another code on purpose.
        assertEquals(501, picker.requestCode);

        String result = answer(callback, Activity.RESULT_OK,
                clip(image("1", "a.jpg", "image/jpeg", first), image("2", "b.png", "image/png", second)));
        assertEquals(new JSONArray(Arrays.asList(Base64.encodeToString(first, Base64.NO_WRAP),
                Base64.encodeToString(second, Base64.NO_WRAP))).toString(), result);
    }

    @Test
    public void fileOutputCopiesIntoTheCacheUnderUniqueNamesAndSkipsEmptyItems() throws Exception {
        byte[] first = {9, 8}, second = {7}, third = {6, 5, 4};
        AppHarness.Callback callback = pick("{outputType: 0}");
        // With no maximumImagesCount the picker limit is expected to be 20.
        assertEquals(20, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, -1));

        // Two items share the name "IMG 001.HEIC": the space becomes "_", the extension is
        // lowercased and the second copy gets "_2". The item with an empty name and no bytes
        // yields no entry. The null-named PNG becomes image_ followed by digits and ".png".
        JSONArray files = new JSONArray(answer(callback, Activity.RESULT_OK, clip(
                image("1", "IMG 001.HEIC", "image/heic", first),
                image("2", "IMG 001.HEIC", "image/heic", second),
                image("3", "", "image/png", new byte[0]),
                image("4", null, "image/png", third))));
        assertEquals(3, files.length());
        File cache = app.activity.getCacheDir();
        assertEquals("file://" + new File(cache, "IMG_001.heic"), files.getString(0));
        assertEquals("file://" + new File(cache, "IMG_001_2.heic"), files.getString(1));
        assertTrue(files.getString(2).matches("file://" + cache + "/image_\\d+\\.png"));
        byte[][] expected = {first, second, third};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(expected[i], Files.readAllBytes(new File(Uri.parse(files.getString(i)).getPath()).toPath()));
        }
    }

    @Test
    public void singlePickCancelAndFailure() throws Exception {
        byte[] bytes = {3, 1, 4};
        AppHarness.Callback callback = pick("{maximumImagesCount: 1}");
        // A limit of 1 is a single pick, so no maximum extra is expected on the intent.
        assertFalse(picker.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        Intent single = new Intent().setData(image("1", "one.jpg", "image/jpeg", bytes));
        assertEquals("[\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"]",
                answer(callback, Activity.RESULT_OK, single));

        // A cancelled pick succeeds with an empty JSON array and does not report an error.
        assertEquals("[]", answer(pick("{}"), Activity.RESULT_CANCELED, null));

        callback = pick("{}");
        // Any other result code must fail with the fixed message "Image picking failed".
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Image picking failed", AppHarness.error(callback.await()));
    }

    @Test
    public void readPermissionIsNotNeededWithThePhotoPicker() throws Exception {
        // With the photo picker no storage permission is needed, so the check reports true and the
        // request simply succeeds.
        assertEquals("true", AppHarness.ok(app.call("ImagePicker", "hasReadPermission", "[]")));
        AppHarness.ok(app.call("ImagePicker", "requestReadPermission", "[]"));
    }

    @Test
    public void legacyChooserResultComesThroughResultIPC() throws Exception {
        File a = new File(app.activity.getCacheDir(), "a.jpg"), b = new File(app.activity.getCacheDir(), "b.jpg");
        Files.write(a.toPath(), new byte[] {1, 1});
        Files.write(b.toPath(), new byte[] {2, 2, 2});
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("MULTIPLEFILENAMES", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        // The file list goes into ResultIPC, and only the returned code travels in the Intent
        // under "bigdata:synccode", as a chooser would send it.
        Intent data = new Intent().putExtra("bigdata:synccode", ResultIPC.get().setLargeData(bundle));

        // With outputType 1 each listed file is read and returned as the Base64 of its bytes.
        assertEquals("[\"AQE=\",\"AgIC\"]", AppHarness.ok(chooser(pick("{outputType: 1}"), Activity.RESULT_OK, data)));
        // With outputType 0 the paths come back exactly as listed, without being copied.
        assertEquals(new JSONArray(Arrays.asList(a.getPath(), b.getPath())).toString(),
                AppHarness.ok(chooser(pick("{outputType: 0}"), Activity.RESULT_OK, data)));
        // A cancel carrying ERRORMESSAGE must produce an error whose text is that message.
        assertEquals("x", AppHarness.error(chooser(pick("{}"), Activity.RESULT_CANCELED, new Intent().putExtra("ERRORMESSAGE", "x"))));
    }

    /** A result that a legacy chooser, started under another request code, sends to the pending picker. */
    private PluginResult chooser(AppHarness.Callback callback, int resultCode, Intent data) throws Exception {
        Intent chooser = new Intent("com.galrino.MultiImageChooser");
        // Request code 700 differs from the picker's 501, so this checks that the plugin still
        // takes a chooser result while a pick is pending.
        app.activity.startActivityForResult(chooser, 700);
        shadowOf(app.activity).receiveResult(chooser, resultCode, data);
        return callback.await();
    }
}
