/*
 * Drives FaceMakerActivity under Robolectric from the calling app's side. It covers the tutorial
 * dialog and its stored "isFaceMakerPopup" choice, the gallery or camera request with its
 * permissions, and the hand-on of the picked picture to FaceMakeActivity, whose result comes back
 * to the caller. Each test builds the activity from an Intent made by FaceFlow.callerIntent. It
 * plays the started activities' part with ShadowActivity.receiveResult or a direct
 * onRequestPermissionsResult call, then checks extras, request codes and whether the activity
 * finishes. Tests not about the tutorial call skipTutorial first, so the start goes straight to
 * the picture source.
 */
package com.lanrilia.library.facemaker;

import static com.lanrilia.library.facemaker.FaceFlow.callerIntent;
import static com.lanrilia.library.facemaker.FaceFlow.pick;
import static com.lanrilia.library.facemaker.FaceFlow.skipTutorial;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

/** Jobs 1 to 3: the tutorial, the picture source and the hand-on to the editor and back. */
@RunWith(RobolectricTestRunner.class)
public class FaceMakerActivityTest {

    /**
     * Authority for the test's content Uris; the camera test checks that the activity's
     * EXTRA_OUTPUT Uri carries exactly this one.
     */
    private static final String PROVIDER = "com.lanrilia.library.facemaker.provider";

    /**
     * Robolectric's application, whose shared preferences and record of started activities the
     * tests read; its preferences start empty in each test.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Putting in a new empty map drops the cached roots, so the next getUriForFile reads them
     * again against the current test's folder.
     */
    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static cache, and each test has its own storage folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * setup() runs the activity up to resumed, so a tutorial shown at start is the latest dialog.
     */
    private AlertDialog tutorial(Intent caller) {
        Robolectric.buildActivity(FaceMakerActivity.class, caller).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * AlertDialog delivers a button click through a message on the main looper, so idling runs the
     * listener, and any activity it starts, before the caller asserts.
     */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the tutorial picture from the background of the dialog view's first child and compares
     * it with the decoded asset; sameAs is false on any size, config or pixel difference.
     */
    private boolean tutorialPictureIs(AlertDialog dialog, String asset) throws Exception {
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        BitmapDrawable shown = (BitmapDrawable) layout.getChildAt(0).getBackground();
        return shown.getBitmap().sameAs(BitmapFactory.decodeStream(app.getAssets().open(asset)));
    }

    @Test
    public void neverShowStoresTheChoiceAndGoesOnToTheGallery() throws Exception {
        // With the locale callerIntent gives, the English texts and tuto_1_en.jpg are expected,
        // against tuto_1.jpg for "ko" in the next test.
        AlertDialog dialog = tutorial(callerIntent("/x/face.png"));
        assertEquals("Never Show", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(tutorialPictureIs(dialog, "facemaker/tuto_1_en.jpg"));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The choice lands in the preferences file named after the package; false is the default,
        // so reading true proves it was written.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFaceMakerPopup", false));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());

        // The next start skips the tutorial and opens the gallery at once.
        FaceMakerActivity again = Robolectric.buildActivity(FaceMakerActivity.class, callerIntent("/x/face.png")).setup().get();
        Intent gallery = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void confirmOrCancelGoesOnWithoutStoringInKorean() throws Exception {
        Intent caller = callerIntent("/x/face.png");
        caller.putExtra("locale", "ko");
        AlertDialog dialog = tutorial(caller);
        // The "ko" locale extra switches both buttons and the picture to the Korean set.
        assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("다음부터 보지 않음", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(tutorialPictureIs(dialog, "facemaker/tuto_1.jpg"));

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Reading false against a false default means the negative button left the key absent or
        // false.
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFaceMakerPopup", false));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());

        // Back or a tap outside the dialog goes on in the same way.
        tutorial(caller).cancel();
        // cancel() reaches its listener through the looper as well, so idle before reading the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("isFaceMakerPopup", false));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void noOrEmptyOutputPathEndsTheActivity() {
        skipTutorial();
        // Three callers: one without the filePath extra at all, one from callerIntent() with no
        // paths, and one whose only path is the empty string; each must finish with nothing
        // started.
        Intent noPaths = callerIntent();
        noPaths.removeExtra("filePath");
        for (Intent caller : new Intent[] {noPaths, callerIntent(), callerIntent("")}) {
            FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, caller).setup().get();
            assertTrue(maker.isFinishing());
            assertNull(shadowOf(maker).getNextStartedActivity());
        }
    }

    @Test
    public void cancelledPickEndsTheActivity() {
        skipTutorial();
        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, callerIntent("/x/face.png")).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(maker).getNextStartedActivityForResult();
        // The cancelled gallery answer carries null data, as Android sends on a cancel.
        shadowOf(maker).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(maker.isFinishing());
    }

    @Test
    public void pickedPictureOpensTheEditorAndItsResultReachesTheCaller() throws Exception {
        skipTutorial();
        // A picture in this test's external storage, shared as a content Uri through the
        // FileProvider the way a gallery answer would be.
        File picture = FaceFlow.photo(new File(Environment.getExternalStorageDirectory(), "photo.jpg"));
        Uri content = FileProvider.getUriForFile(app, PROVIDER, picture);
        Intent caller = callerIntent("/x/face.png", "/x/preview.png");
        caller.putExtra("isAutoDetect", true);
        caller.putExtra("autoDetectKey", "key-1");
        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, caller).setup().get();

        ShadowActivity.IntentForResult editor = pick(maker, content);
        assertEquals(3, editor.requestCode);
        assertEquals(content, editor.intent.getParcelableExtra("picuri"));
        String[] slots = editor.intent.getStringArrayExtra("filePath");
        // The caller's two paths go into a fixed 10-slot array: "/x/face.png" at 0,
        // "/x/preview.png" at 1, and slot 2 null.
        assertEquals(10, slots.length);
        assertArrayEquals(new String[] {"/x/face.png", "/x/preview.png", null}, java.util.Arrays.copyOf(slots, 3));
        assertTrue(editor.intent.getBooleanExtra("isAutoDetect", false));
        assertEquals("key-1", editor.intent.getStringExtra("autoDetectKey"));
        assertEquals("en", editor.intent.getStringExtra("locale"));

        // The content Uri opens in the editor.
        FaceMakeActivity face = Robolectric.buildActivity(FaceMakeActivity.class, editor.intent).setup().get();
        assertFalse(face.isFinishing());

        // The editor's result carries only isAutoMode, so the autoDetectKey in the caller's result
        // must come from the caller's own Intent, added by FaceMakerActivity.
        shadowOf(maker).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("isAutoMode", true));
        assertTrue(maker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        assertTrue(shadowOf(maker).getResultIntent().getBooleanExtra("isAutoMode", false));
        assertEquals("key-1", shadowOf(maker).getResultIntent().getStringExtra("autoDetectKey"));
    }

    @Test
    public void cameraAsksBothPermissionsThenCapturesThroughTheFileProvider() throws Exception {
        skipTutorial();
        Intent caller = callerIntent("/x/face.png");
        caller.putExtra("camera", true);
        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, caller).setup().get();
        ShadowActivity shadow = shadowOf(maker);

        // Camera mode asks for CAMERA alone first, under code 1; storage is asked for separately
        // after that grant, under code 2.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // The permission is granted on the application before the callback, so any permission
        // check the activity makes inside onRequestPermissionsResult sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        maker.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        maker.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Code 2 is used again for the capture; permission and activity results arrive through
        // separate callbacks, so the two do not clash.
        assertEquals(2, camera.requestCode);
        File captured = new File(Environment.getExternalStorageDirectory(), "captured.idt");
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(PROVIDER, output.getAuthority());
        assertEquals(FileProvider.getUriForFile(app, PROVIDER, captured), output);

        FaceFlow.photo(captured);
        // With EXTRA_OUTPUT set the camera may return no data, so a null result Intent counts as
        // success here.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        // The editor gets the plain file Uri of the capture, not the content Uri that was handed
        // to the camera.
        assertEquals(Uri.fromFile(captured), editor.getParcelableExtra("picuri"));
        assertFalse(Robolectric.buildActivity(FaceMakeActivity.class, editor).setup().get().isFinishing());
    }

    @Test
    public void deniedPermissionEndsTheActivity() {
        skipTutorial();
        Intent caller = callerIntent("/x/face.png");
        caller.putExtra("camera", true);
        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, caller).setup().get();
        maker.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(maker.isFinishing());
    }
}
