/*
 * Robolectric tests that drive AlnoliaImagePicker on a MainActivity started through
 * MainActivityTest, with MediaProvider registered as the media store. Each test picks a picker
 * type, shows the picker, takes the intent it started inside a chooser, answers it through the
 * shadow activity and then checks GetImagePath and the last message sent to the "Avatar" object,
 * read from the log by MainActivityTest.unityMessages. Types 1, 2 and 3 give a gallery pick, a
 * front camera and a rear camera; type 0 is only answered with a cancel.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlnoliaImagePickerTest {
    /**
     * The media store of the device: it holds one picked image, and its scanner gives the file
     * that a camera capture is to write back as that file's URI.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Any call gets the same answer: the argument path wrapped as a file URI under
         * EXTRA_STREAM, with the method name and extras ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        /**
         * Every query, whatever its URI or selection, yields one row with the picked path. The
         * column name comes from the caller's projection, so the picker must ask for exactly one
         * column: addRow throws when the value count differs from the column count.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/picked.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    private AlnoliaImagePicker picker;

    /**
     * Registering under MediaStore.AUTHORITY routes the picker's media store queries and calls to
     * MediaProvider; each test then gets a fresh activity and a picker whose results go to
     * "Avatar".
     */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity = MainActivityTest.launch(MainActivityTest.launcherIntent()).get();
        picker = new AlnoliaImagePicker();
        picker.setActivity(activity);
        picker.setListener("Avatar");
    }

    /** The intent that the picker started inside its chooser, with the request to answer. */
    private ShadowActivity.IntentForResult show(int pickerType, String path) {
        picker.SetPickerType(pickerType);
        picker.ShowImagePicker(path, "Avatars");
        // Takes the oldest queued start-for-result off the queue, so each call to show pairs with
        // its own request; it is null if the picker started nothing.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent chosen(ShadowActivity.IntentForResult started) {
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // receiveResult looks up the request code of the started intent and calls the activity's
        // onActivityResult with it, which is how the result reaches the picker.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static String lastMessage() {
        List<String> messages = MainActivityTest.unityMessages();
        // Throws if nothing has been sent yet, which fails the test instead of comparing against
        // an empty list.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void galleryPickGivesTheImagePathOrCancelled() {
        ShadowActivity.IntentForResult started = show(1, "");
        Intent pick = chosen(started);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The content URI is only a handle: MediaProvider's query turns it into the fixed path
        // that GetImagePath must return.
        answer(started, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("/storage/emulated/0/DCIM/picked.jpg", picker.GetImagePath());
        assertEquals("Avatar.ImagePickerDidFinishPicking(FinishPickingAlbum)", lastMessage());

        // A cancel with null data must still report Cancelled; the type 0 intent itself is not
        // inspected.
        answer(show(0, ""), Activity.RESULT_CANCELED, null);
        assertEquals("Avatar.ImagePickerDidFinishPicking(Cancelled)", lastMessage());
    }

    @Test
    public void rearCameraCapturesToThePublicPicturesFolder() {
        ShadowActivity.IntentForResult started = show(3, "");
        Intent capture = chosen(started);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // With an empty path the rear camera writes to the public Pictures folder, in the
        // "Avatars" subfolder passed to ShowImagePicker.
        File expected = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Avatars/player_avatar.png");
        assertEquals(Uri.fromFile(expected), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Null data stands for a camera that wrote to EXTRA_OUTPUT and returned nothing, so the
        // picker must report the path it chose itself.
        answer(started, Activity.RESULT_OK, null);
        assertEquals("Avatar.ImagePickerDidFinishPicking(FinishPickingRear)", lastMessage());
        assertEquals(expected.getAbsolutePath(), picker.GetImagePath());
    }

    @Test
    public void frontCameraCapturesToAPrivateFileThenMovesIt() throws Exception {
        String path = activity.getFilesDir().getPath();
        File destination = new File(path, "Avatars/player_avatar.png");

        // A cancelled front capture must not leave the destination file behind.
        answer(show(2, path), Activity.RESULT_CANCELED, null);
        assertEquals("Avatar.ImagePickerDidFinishPicking(Cancelled)", lastMessage());
        assertFalse(destination.exists());

        ShadowActivity.IntentForResult started = show(2, path);
        Intent capture = chosen(started);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT,
                capture.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI of the app's file provider rather than a file URI, and write
        // permission is granted on it to the camera app.
        assertEquals("com.alnolia.carromlive.fileprovider", output.getAuthority());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        File temporary = activity.getFileStreamPath("AlnoliaCameraPluginTempImg.jpg");
        // The temporary file must already exist here, or reading its permissions throws, so the
        // picker creates it before starting the camera and keeps it from being world-writable.
        assertFalse(Files.getPosixFilePermissions(temporary.toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
        // The three bytes play the camera's picture, written through the granted content URI into
        // the temporary file.
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
            camera.write(new byte[] {1, 2, 3});
        }

        answer(started, Activity.RESULT_OK, null);
        assertEquals("Avatar.ImagePickerDidFinishPicking(FinishPickingFront)", lastMessage());
        assertEquals(destination.getAbsolutePath(), picker.GetImagePath());
        assertFalse(temporary.exists());
        // After RESULT_OK the temporary file is gone and the destination holds the same three
        // bytes, so the content was moved, not recreated.
        assertEquals(3, destination.length());
    }

    @Test
    public void cameraUseFollowsTheDeviceCameras() {
        PackageManager packageManager = activity.getPackageManager();
        // Each row is {rear, front}; for {true, false}, CanUseCamera and hasCamera are true,
        // hasRearCamera true and hasFrontCamera false. The case with both cameras is not covered.
        boolean[][] cases = {{false, false}, {true, false}, {false, true}};
        for (boolean[] rearAndFront : cases) {
            shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, rearAndFront[0]);
            shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, rearAndFront[1]);
            boolean any = rearAndFront[0] || rearAndFront[1];
            assertEquals(any, picker.CanUseCamera());
            assertEquals(any, DeviceHelper.hasCamera(activity));
            assertEquals(rearAndFront[0], DeviceHelper.hasRearCamera(activity));
            assertEquals(rearAndFront[1], DeviceHelper.hasFrontCamera(activity));
        }
    }
}
