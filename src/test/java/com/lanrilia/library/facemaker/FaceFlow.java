package com.lanrilia.library.facemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Drives the library as a calling app and a user would: helpers shared by the tests. */
final class FaceFlow {

    private FaceFlow() {
    }

    /** A 400x500 JPEG of a plain face: skin oval, dark eyes, red mouth. */
    static File photo(File file) throws Exception {
        // The eyes sit 100 px apart at (150, 210) and (250, 210), and the mouth covers rows 340 to
        // 352.
        Bitmap bm = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 190, 160));
        canvas.drawOval(new RectF(80, 60, 320, 440), paint);
        paint.setColor(Color.rgb(30, 20, 20));
        canvas.drawCircle(150, 210, 14, paint);
        canvas.drawCircle(250, 210, 14, paint);
        paint.setColor(Color.rgb(200, 40, 50));
        canvas.drawRect(160, 340, 240, 352, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The caller's intent: English, gallery, the given output slots. */
    static Intent callerIntent(String... filePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceMakerActivity.class);
        intent.putExtra("locale", "en");
        intent.putExtra("providerPath", "com.lanrilia.library.facemaker.provider");
        intent.putExtra("camera", false);
        intent.putExtra("filePath", filePath);
        return intent;
    }

    static void skipTutorial() {
        Context app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the flag is stored before the activity reads it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("isFaceMakerPopup", true).commit();
    }

    /** Starts FaceMakerActivity, answers the gallery with the picture, and returns the editor's intent. */
    static ShadowActivity.IntentForResult pick(FaceMakerActivity maker, Uri picture) {
        ShadowActivity shadow = shadowOf(maker);
        // FaceMakerActivity must have asked the gallery first; the gallery's result then starts
        // the editor.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(FaceMakeActivity.class.getName(), editor.intent.getComponent().getClassName());
        return editor;
    }

    /** The editor opened on the picture through FaceMakerActivity, the tutorial skipped. */
    static FaceMakeActivity openEditor(Intent caller, File picture) {
        skipTutorial();
        FaceMakerActivity maker = Robolectric.buildActivity(FaceMakerActivity.class, caller).setup().get();
        Intent editor = pick(maker, Uri.fromFile(picture)).intent;
        // The editor is built from the intent FaceMakerActivity produced, so it sees exactly the
        // extras forwarded there.
        return Robolectric.buildActivity(FaceMakeActivity.class, editor).setup().get();
    }

    static <T> T field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // recycle returns the event to the pool after delivery.
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Picks the brush and paints the middle of the picture, where the face is. */
    static void paintFace(FaceMakeActivity editor) {
        Object[] buttons = field(editor, "toolButtons");
        ((View) buttons[1]).performClick();
        View cv = field(editor, "cv");
        // Strokes every 20 rows from 70 to 330, each from x 90 to 250 in steps of 10, in view
        // coordinates.
        for (int y = 70; y <= 330; y += 20) {
            touch(cv, MotionEvent.ACTION_DOWN, 90, y);
            for (int x = 90; x <= 250; x += 10) {
                touch(cv, MotionEvent.ACTION_MOVE, x, y);
            }
            touch(cv, MotionEvent.ACTION_UP, 250, y);
        }
    }

    /** Taps Next and waits until the eye/mouth step or a message has come. */
    static void next(FaceMakeActivity editor) {
        ((View) field(editor, "nextButton")).performClick();
        // Next counts as done once isBusy has fallen back to false.
        waitFor(() -> !(Boolean) field(editor, "isBusy"));
    }

    static FaceRotateView eyeMouthView(FaceMakeActivity editor) {
        next(editor);
        // isSecond true means the eye/mouth step is showing; a refused Next fails here.
        assertTrue((Boolean) field(editor, "isSecond"));
        FaceRotateView view = field(editor, "manualView");
        assertNotNull(view);
        return view;
    }

    /** Lets worker threads and tasks run, idling the paused main looper, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 seconds with a failed assertion instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Posted messages on the paused main looper run only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets worker threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
