/*
 * Runs the editor the way a calling app and a user would, through FaceFlow: a generated photo is
 * painted, and Next leads to the eye and mouth step. The tests check where detection places the
 * handles and what the save dialog writes. detect points FaceServiceRestClient at a local HTTP
 * server through a system property for the length of one editor run. The dialog's negative button
 * starts automatic making of the face, four expressions and their previews; its positive button
 * saves the face by hand.
 */
package com.lanrilia.library.facemaker;

import static com.lanrilia.library.facemaker.FaceFlow.callerIntent;
import static com.lanrilia.library.facemaker.FaceFlow.eyeMouthView;
import static com.lanrilia.library.facemaker.FaceFlow.field;
import static com.lanrilia.library.facemaker.FaceFlow.openEditor;
import static com.lanrilia.library.facemaker.FaceFlow.paintFace;
import static com.lanrilia.library.facemaker.FaceFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.sun.net.httpserver.HttpServer;

import faceservice.FaceServiceServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 8 and 9: the automatic conversion and auto-detect through the Face service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FaceAutoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FaceMakeActivity editor(Intent caller) throws Exception {
        // TemporaryFolder.newFile fails when the name already exists, so editor can be called only
        // once per test.
        FaceMakeActivity editor = openEditor(caller, FaceFlow.photo(tmp.newFile("photo.jpg")));
        paintFace(editor);
        return editor;
    }

    /** Uses the stand-in named by -Dface.service.endpoint, or starts one. */
    private FaceRotateView detect(String key) throws Exception {
        // An endpoint given from outside is kept and reused. Otherwise a server is started on a
        // free port, and its address is set for the client to read.
        String given = System.getProperty(FaceServiceRestClient.ENDPOINT_PROPERTY);
        HttpServer server = given == null ? FaceServiceServer.start(0) : null;
        System.setProperty(FaceServiceRestClient.ENDPOINT_PROPERTY,
                given != null ? given : "http://127.0.0.1:" + server.getAddress().getPort());
        // The server must stay up until eyeMouthView returns, because Next runs the detection. The
        // finally block then undoes only what this method set up, so an endpoint given from
        // outside stays in place.
        try {
            Intent caller = callerIntent("/x/face.png");
            caller.putExtra("isAutoDetect", true);
            caller.putExtra("autoDetectKey", key);
            return eyeMouthView(editor(caller));
        } finally {
            if (server != null) {
                System.clearProperty(FaceServiceRestClient.ENDPOINT_PROPERTY);
                server.stop(0);
            }
        }
    }

    @Test
    public void detectedLandmarksPlaceTheHandles() throws Exception {
        FaceRotateView view = detect("test-key");
        Bitmap clip = field(view, "parentBm");
        // The stand-in puts the left eye at 30% of the width and 38% of the height.
        assertEquals(clip.getWidth() * 0.30f, view.getLeftEye()[0], 0.2f);
        assertEquals(clip.getHeight() * 0.38f, view.getLeftEye()[1], 0.2f);
        assertEquals(clip.getWidth() * 0.70f, view.getRightEye()[0], 0.2f);
        assertEquals(clip.getWidth() * 0.62f, view.getRightMouth()[0], 0.2f);
        // Detection fills eyeSize, which FaceEmotionView then uses instead of sizes derived from
        // the distance between the eyes.
        assertTrue(view.getEyeSize()[0] > 0);
        assertTrue(view.getEyeSize()[2] > 0);
        assertEquals("Automatic face making enabled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDetectionLeavesTheDefaults() throws Exception {
        // With an empty key detection fails. The handles keep their defaults of 25% of the width
        // and 40% of the height, eyeSize stays zero and the failure toast shows.
        FaceRotateView view = detect("");
        Bitmap clip = field(view, "parentBm");
        assertEquals(clip.getWidth() * 0.25f, view.getLeftEye()[0], 0.01f);
        assertEquals(clip.getHeight() * 0.4f, view.getLeftEye()[1], 0.01f);
        assertEquals(0, view.getEyeSize()[0], 0);
        assertEquals("Automatic face making was failed.", ShadowToast.getTextOfLatestToast());
    }

    private String[] slots(String folder) {
        // Ten slots: 0 is the face, 1 to 4 the expressions, 5 the face preview and 6 to 9 the
        // expression previews. Only slot 3, the surprised face, gets the folder prefix. A missing
        // folder there makes that write fail after the face and the first two expressions are
        // written.
        String[] slots = new String[10];
        for (int k = 0; k < 10; k++) {
            slots[k] = new File(tmp.getRoot(), (k == 3 ? folder : "") + "face" + k + ".png").getPath();
        }
        return slots;
    }

    private void answerDialog(FaceMakeActivity editor, int button) {
        // The permission is granted first so that the save button opens the dialog, which the next
        // assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((View) field(editor, "saveButton")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int changedPixels(Bitmap a, Bitmap b) {
        int changed = 0;
        // Saved faces are 256 by 256, so this compares every pixel of two saved faces.
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    @Test
    public void yesWritesTheFaceAndFourExpressions() throws Exception {
        String[] slots = slots("");
        FaceMakeActivity editor = editor(callerIntent(slots));
        eyeMouthView(editor);

        answerDialog(editor, AlertDialog.BUTTON_NEGATIVE);
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("isAutoMode", false));

        Bitmap basic = BitmapFactory.decodeFile(slots[0]);
        assertEquals(256, basic.getWidth());
        for (int k = 1; k <= 4; k++) {
            Bitmap expression = BitmapFactory.decodeFile(slots[k]);
            assertEquals(256, expression.getHeight());
            // More than 100 changed pixels shows that an expression was drawn over the copy of the
            // face.
            assertTrue("expression " + k, changedPixels(basic, expression) > 100);
            Bitmap preview = BitmapFactory.decodeFile(slots[k + 5]);
            assertEquals(160, preview.getWidth());
            assertEquals(180, preview.getHeight());
        }
        // Slot 5 holds the basic face's preview, which is 160 by 180 like the others.
        assertEquals(180, BitmapFactory.decodeFile(slots[5]).getHeight());
    }

    @Test
    public void aFailedWriteShowsItsToastAndNoStillSavesByHand() throws Exception {
        String[] slots = slots("missing/");
        FaceMakeActivity editor = editor(callerIntent(slots));
        eyeMouthView(editor);

        answerDialog(editor, AlertDialog.BUTTON_NEGATIVE);
        // A failure ends the busy state without finishing the editor, so the test waits on isBusy
        // instead of isFinishing.
        waitFor(() -> !(Boolean) field(editor, "isBusy"));
        assertEquals("Automatic face making was failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Slot 0 was written before slot 3 failed. Deleting it shows that the manual save below
        // writes it again.
        new File(slots[0]).delete();

        answerDialog(editor, AlertDialog.BUTTON_POSITIVE);
        waitFor(editor::isFinishing);
        // The default of true makes the check fail if the extra is missing.
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("isAutoMode", true));
        assertEquals(256, BitmapFactory.decodeFile(slots[0]).getWidth());
        assertEquals(160, BitmapFactory.decodeFile(slots[5]).getWidth());
    }
}
