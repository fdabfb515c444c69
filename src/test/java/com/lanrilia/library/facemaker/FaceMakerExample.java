/*
 * Runs the whole path from caller to editor once on a real picture and saves what the editor
 * draws. The extras mirror what a calling app passes, and the gallery answer carries a file Uri of
 * the picture. The Config qualifiers set the screen size.
 */
package com.lanrilia.library.facemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The example, left out of the default test run: it does the calling app's part under Robolectric.
 * It starts FaceMakerActivity with the extras, confirms the tutorial, answers the gallery with the
 * picture given as -Dpicture, and writes a screenshot of the editor to -Dscreenshot
 * (target/editor.png by default), whose path it prints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaceMakerExample {

    @Test
    public void openTheEditorOnAPicture() throws Exception {
        // With no -Dpicture the property reads as "", which is not a file, so the run stops here.
        File picture = new File(System.getProperty("picture", ""));
        if (!picture.isFile()) {
            throw new IllegalArgumentException("Give a picture: -Dpicture=/path/to/photo.jpg");
        }

        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, new Intent()
                .putExtra("locale", "en")
                .putExtra("providerPath", "com.lanrilia.library.facemaker.provider")
                .putExtra("camera", false)
                .putExtra("filePath", new String[] {"/sdcard/face.png", "/sdcard/face_preview.png"}))
                .setup().get();
        // Each Robolectric run starts with empty preferences, so the tutorial always appears; its
        // negative button goes on to the gallery without storing the choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult gallery = shadowOf(maker).getNextStartedActivityForResult();
        shadowOf(maker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent editorIntent = shadowOf(maker).getNextStartedActivity();
        FaceMakeActivity editor = Robolectric.buildActivity(FaceMakeActivity.class, editorIntent).setup().get();
        // Idling lets work queued on the main looper finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = editor.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, two pixels per dp, so the bitmap is about
        // 720 by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The default path is relative to the working folder, whose target folder must exist or
        // FileOutputStream throws.
        File out = new File(System.getProperty("screenshot", "target/editor.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Editor screenshot: " + out);
    }
}
