/*
 * Covers the editor from opening its picture to the manual save. It drives the editor with touches
 * and clicks and reads its private fields through FaceFlow.field. Pictures come as a content Uri
 * served by PathOnlyGallery, as an http address from a local server, or as a file chosen through
 * FaceMakerActivity. Painting with the brush marks the face, Next clips it and shows the eye and
 * mouth handles, and Save writes the face and its preview. The saved files are read back to check
 * their size, the mirroring by the eyes and the chin gap stored in the last byte.
 */
package com.lanrilia.library.facemaker;

import static com.lanrilia.library.facemaker.FaceFlow.callerIntent;
import static com.lanrilia.library.facemaker.FaceFlow.eyeMouthView;
import static com.lanrilia.library.facemaker.FaceFlow.field;
import static com.lanrilia.library.facemaker.FaceFlow.next;
import static com.lanrilia.library.facemaker.FaceFlow.openEditor;
import static com.lanrilia.library.facemaker.FaceFlow.paintFace;
import static com.lanrilia.library.facemaker.FaceFlow.touch;
import static com.lanrilia.library.facemaker.FaceFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Jobs 4 to 7: opening the picture, painting, Next, the eye/mouth step and the manual save. */
@RunWith(RobolectricTestRunner.class)
public class FaceMakeActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FaceMakeActivity editor(String... filePath) throws Exception {
        return openEditor(callerIntent(filePath), FaceFlow.photo(tmp.newFile("photo.jpg")));
    }

    @Test
    public void withoutPictureTheEditorIsCancelled() {
        // With no "picuri" extra there is nothing to open, so the editor finishes at once with
        // RESULT_CANCELED.
        Intent intent = new Intent().putExtra("filePath", new String[] {"/x/face.png"});
        FaceMakeActivity editor = Robolectric.buildActivity(FaceMakeActivity.class, intent).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    /** A gallery whose pictures can't be opened as streams, only found by their file path. */
    public static class PathOnlyGallery extends ContentProvider {
        /**
         * The field is static so the test can set it before the provider instance exists. Every
         * query shares it, and null leaves the DATA cell empty.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets one row holding only the DATA column, whatever the Uri or
            // projection. Without an openFile override the resolver cannot stream the picture, so
            // its file path is the only way in.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    private static boolean opens(Uri picture) {
        Intent intent = new Intent().putExtra("picuri", picture).putExtra("filePath", new String[] {"/x/face.png"});
        FaceMakeActivity editor = Robolectric.buildActivity(FaceMakeActivity.class, intent).setup().get();
        // The editor counts as opened when it has not finished and has created its painting view
        // cv.
        return !editor.isFinishing() && field(editor, "cv") != null;
    }

    @Test
    public void picturesTheResolverCannotOpenAreFoundThroughTheirPath() throws Exception {
        File photo = FaceFlow.photo(tmp.newFile("served.jpg"));
        PathOnlyGallery.path = photo.getPath();
        Robolectric.setupContentProvider(PathOnlyGallery.class, "gallery.test");
        assertTrue(opens(Uri.parse("content://gallery.test/images/1")));

        // An http address is fetched.
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            // Closing the exchange ends the response once the whole JPEG is written.
            exchange.close();
        });
        server.start();
        try {
            assertTrue(opens(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg")));
        } finally {
            server.stop(0);
        }

        // A path that leads nowhere cancels the editor.
        PathOnlyGallery.path = null;
        // With a null path the picture cannot be found, so the editor cancels and opens returns
        // false.
        assertFalse(opens(Uri.parse("content://gallery.test/images/2")));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void toolsSwitchAndTheBrushSizeFollowsBarAndPinch() throws Exception {
        FaceMakeActivity editor = editor("/x/face.png");
        View[] buttons = field(editor, "toolButtons");
        SeekBar bar = field(editor, "brushSizeBar");
        FaceMakeView cv = field(editor, "cv");

        // The move tool starts selected and hides the brush bar.
        assertEquals(255, buttons[0].getBackground().getAlpha());
        // The selected tool shows at full alpha, 255, and the others at 100.
        assertEquals(100, buttons[1].getBackground().getAlpha());
        assertEquals(View.GONE, bar.getVisibility());

        buttons[2].performClick();
        // curPosition follows the index of the tapped tool.
        assertEquals(2, (int) field(editor, "curPosition"));
        assertEquals(255, buttons[2].getBackground().getAlpha());
        assertEquals(100, buttons[0].getBackground().getAlpha());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // fromUser is true, as for a drag on the bar. A progress of 20 gives a brush size of 20,
        // within 1.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
        assertEquals(20, cv.getSize(), 1);

        // In a brush tool a pinch resizes the brush, and the bar follows.
        int before = cv.getSize();
        pinch(cv, 100, 140);
        assertTrue(cv.getSize() > before);
        // The bar's progress is set to the new size, so the two stay equal.
        assertEquals(cv.getSize(), bar.getProgress());

        buttons[0].performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // In the move tool a pinch zooms the picture instead.
        int size = cv.getSize();
        pinch(cv, 100, 140);
        // The brush size stays as it was, and the zoom shows in the matrix's scale instead.
        assertEquals(size, cv.getSize());
        float[] values = new float[9];
        ((android.graphics.Matrix) field(cv, "matrix")).getValues(values);
        // values[0] is the matrix's x scale. A spread from 100 to 140 pixels scales by 140 / 100 =
        // 1.4.
        assertEquals(1.4f, values[0], 0.01f);
        // A pinch over several moves scales from where it began: 1.4 spread to 3x is 4.2.
        pinch(cv, 100, 200, 300);
        ((android.graphics.Matrix) field(cv, "matrix")).getValues(values);
        assertEquals(4.2f, values[0], 0.01f);
    }

    /**
     * Builds a two-finger gesture. The first finger goes down at (100, 200), and the second joins
     * on the same row at the first spread, then moves to each later spread. The distance between
     * the fingers therefore always equals the current spread. No up events are sent; each call
     * starts again with ACTION_DOWN, and the main looper is idled at the end to run posted work.
     */
    private static void pinch(View view, float... spreads) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        for (int i = 0; i < spreads.length; i++) {
            coords[0].x = 100;
            coords[0].y = 200;
            coords[1].x = 100 + spreads[i];
            coords[1].y = 200;
            // The first event is ACTION_POINTER_DOWN with pointer index 1 shifted into the action,
            // telling the view that a second finger joined; the rest are moves.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers with ids 0 and 1; the other arguments are zero, except x and y
            // precision, which are 1.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.onTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nothingPaintedAsksToFillTheFace() throws Exception {
        FaceMakeActivity editor = editor("/x/face.png");
        next(editor);
        // Next with nothing painted shows this toast and stays on the painting step.
        assertEquals("You must fill face area.", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) field(editor, "isSecond"));
    }

    @Test
    public void undoTakesTheStrokeAwayAndRedoBringsItBack() throws Exception {
        FaceMakeActivity editor = editor("/x/face.png");
        View[] buttons = field(editor, "toolButtons");
        FaceMakeView cv = field(editor, "cv");
        buttons[1].performClick();
        touch(cv, MotionEvent.ACTION_DOWN, 150, 200);
        touch(cv, MotionEvent.ACTION_MOVE, 200, 220);
        touch(cv, MotionEvent.ACTION_UP, 200, 220);

        // Index 3 is undo and index 4 is redo. A draw pass runs before each read, and
        // getFaceBitmap gives null once no stroke is left.
        buttons[3].performClick();
        cv.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
        assertNull(cv.getFaceBitmap());

        buttons[4].performClick();
        cv.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
        assertNotNull(cv.getFaceBitmap());
    }

    @Test
    public void rotatingTurnsTheClippedFace() throws Exception {
        FaceMakeActivity editor = editor("/x/face.png");
        paintFace(editor);
        Bitmap level = ((FaceMakeView) field(editor, "cv")).getFaceBitmap();
        ((View) field(editor, "faceRightButton")).performClick();
        eyeMouthView(editor);
        Bitmap clip = field(editor, "clipBm");
        assertEquals(level.getWidth(), clip.getHeight());
        assertEquals(level.getHeight(), clip.getWidth());
    }

    @Test
    public void nextShowsTheEyeMouthStepAndBackReturnsToPainting() throws Exception {
        FaceMakeActivity editor = editor("/x/face.png");
        paintFace(editor);
        FaceRotateView view = eyeMouthView(editor);
        Bitmap clip = field(editor, "clipBm");

        // The painting view is hidden, and the eye/mouth tools and the handle view take its place.
        assertEquals(View.GONE, ((View) field(editor, "cv")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(editor, "toolImgLinear2")).getVisibility());
        assertEquals(view, ((android.view.ViewGroup) field(editor, "faceLayout2")).getChildAt(0));
        // Without auto-detect the handles take their defaults.
        assertEquals(clip.getWidth() * 0.25f, view.getLeftEye()[0], 0.01f);
        assertEquals(clip.getHeight() * 0.4f, view.getRightEye()[1], 0.01f);
        assertEquals(0, view.getEyeSize()[0], 0);

        // Dragging the left eye handle moves it; a drag elsewhere leaves it.
        float[] eye = view.getLeftEye().clone();
        // The handle view shows the clip 320 pixels wide, so a screen position is the clip
        // position times scale. A drag of 10 screen pixels moves a handle by 10 / scale clip
        // pixels.
        float scale = 320f / clip.getWidth();
        // The touch lands on the left eye's screen position, so that handle is the one dragged.
        touch(view, MotionEvent.ACTION_DOWN, eye[0] * scale, eye[1] * scale);
        touch(view, MotionEvent.ACTION_MOVE, eye[0] * scale + 10, eye[1] * scale + 5);
        assertEquals(eye[0] + 10 / scale, view.getLeftEye()[0], 0.01f);
        assertEquals(eye[1] + 5 / scale, view.getLeftEye()[1], 0.01f);

        // The left mouth handle moves the whole mouth line.
        float[] left = view.getLeftMouth().clone();
        float[] right = view.getRightMouth().clone();
        // Moving the left mouth handle 8 pixels down shifts both mouth points by 8 / scale, as the
        // next two lines check.
        touch(view, MotionEvent.ACTION_DOWN, left[0] * scale, left[1] * scale);
        touch(view, MotionEvent.ACTION_MOVE, left[0] * scale, left[1] * scale + 8);
        assertEquals(left[1] + 8 / scale, view.getLeftMouth()[1], 0.01f);
        assertEquals(right[1] + 8 / scale, view.getRightMouth()[1], 0.01f);

        // Skin tones: the check mark follows the chosen swatch.
        View[] skins = field(editor, "skinButtons");
        View[] checks = field(editor, "skinChecks");
        skins[0].performClick();
        // Only the chosen swatch's check is visible; the others are INVISIBLE, so they keep their
        // space.
        assertEquals(View.VISIBLE, checks[0].getVisibility());
        assertEquals(View.INVISIBLE, checks[2].getVisibility());

        // Back on the eye/mouth step returns to painting instead of finishing, and drops the
        // handle view.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        assertFalse((Boolean) field(editor, "isSecond"));
        assertEquals(View.VISIBLE, ((View) field(editor, "cv")).getVisibility());
        assertNull(field(editor, "manualView"));

        // The painting is kept: Next works again.
        eyeMouthView(editor);
    }

    @Test
    public void saveWritesTheFaceAndItsPreviewAndReturnsToTheCaller() throws Exception {
        File face = new File(tmp.getRoot(), "face.png");
        File preview = new File(tmp.getRoot(), "preview.png");
        // Slot 0 receives the face and slot 1 its preview.
        FaceMakeActivity editor = editor(face.getPath(), preview.getPath());
        paintFace(editor);
        FaceRotateView view = eyeMouthView(editor);

        ((View) field(editor, "saveButton")).performClick();
        waitFor(editor::isFinishing);

        Bitmap saved = BitmapFactory.decodeFile(face.getPath());
        assertEquals(256, saved.getWidth());
        assertEquals(256, saved.getHeight());
        byte[] bytes = Files.readAllBytes(face.toPath());
        // The last byte of the saved face file equals the view's face gap.
        assertEquals(view.getFaceGap(), bytes[bytes.length - 1]);
        Bitmap small = BitmapFactory.decodeFile(preview.getPath());
        assertEquals(160, small.getWidth());
        assertEquals(180, small.getHeight());
        // A pixel value of 0 is fully transparent black, so the centre must hold part of the face.
        assertNotEquals(0, saved.getPixel(128, 128));

        // The manual save returns RESULT_OK with isAutoMode false; the default of true would fail
        // the check if the extra were missing.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("isAutoMode", true));
    }

    @Test
    public void saveMirrorsByTheEyesAndMeasuresTheChinUnderThem() throws Exception {
        // Level eyes on the centre row, the right one farther out: the face is mirrored, so the
        // neck hangs on the right, and the gap is measured under the eyes, beside the neck.
        File face = saveWithNeck(0.75f, 0.5f, 0.95f, 0.5f);
        Bitmap saved = BitmapFactory.decodeFile(face.getPath());
        assertNeckOnTheRight(saved, true);
        // Walks up the centre column from row 255 to the lowest pixel that is not fully
        // transparent. The stored gap must equal the number of empty rows below it, within 1.
        int bottom = 255;
        while (saved.getPixel(128, bottom) == 0) {
            bottom--;
        }
        byte[] bytes = Files.readAllBytes(face.toPath());
        assertEquals(255 - bottom, bytes[bytes.length - 1], 1);

        // The left eye on the centre row, farther out than the right one: not mirrored.
        assertNeckOnTheRight(BitmapFactory.decodeFile(saveWithNeck(0.1f, 0.5f, 0.75f, 0.4f).getPath()), false);
    }

    /**
     * Row 250 is near the bottom, where only the neck reaches. With right true, every
     * non-transparent pixel there must lie right of column 128; otherwise it must lie at or left
     * of it.
     */
    private static void assertNeckOnTheRight(Bitmap saved, boolean right) {
        for (int x = 0; x < 256; x++) {
            if (saved.getPixel(x, 250) != 0) {
                assertEquals(right, x > 128);
            }
        }
    }

    /** Paints the face with a neck under its left side, drags the eyes to fractions of the clip and saves. */
    private File saveWithNeck(float leftX, float leftY, float rightX, float rightY) throws Exception {
        File face = tmp.newFile();
        FaceMakeActivity editor = openEditor(callerIntent(face.getPath(), ""), FaceFlow.photo(tmp.newFile()));
        paintFace(editor);
        FaceMakeView cv = field(editor, "cv");
        // An extra stroke at x 100, from y 330 down to 390, paints a neck below the left side of
        // the face.
        touch(cv, MotionEvent.ACTION_DOWN, 100, 330);
        touch(cv, MotionEvent.ACTION_MOVE, 100, 390);
        touch(cv, MotionEvent.ACTION_UP, 100, 390);
        FaceRotateView view = eyeMouthView(editor);
        Bitmap clip = field(editor, "clipBm");
        // The same 320-pixel display width turns the clip fractions into touch positions.
        float scale = 320f / clip.getWidth();
        drag(view, view.getRightEye(), clip.getWidth() * rightX, clip.getHeight() * rightY, scale);
        drag(view, view.getLeftEye(), clip.getWidth() * leftX, clip.getHeight() * leftY, scale);
        ((View) field(editor, "saveButton")).performClick();
        // The editor finishes only after the save has completed.
        waitFor(editor::isFinishing);
        return face;
    }

    private static void drag(View view, float[] from, float toX, float toY, float scale) {
        touch(view, MotionEvent.ACTION_DOWN, from[0] * scale, from[1] * scale);
        touch(view, MotionEvent.ACTION_MOVE, toX * scale, toY * scale);
        touch(view, MotionEvent.ACTION_UP, toX * scale, toY * scale);
    }

    @Test
    public void aFailedWriteShowsTheStorageToast() throws Exception {
        // The face's folder does not exist, so the write fails; the preview slot is empty.
        FaceMakeActivity editor = editor(new File(tmp.getRoot(), "missing/face.png").getPath(), "");
        paintFace(editor);
        eyeMouthView(editor);
        ((View) field(editor, "saveButton")).performClick();
        // The toast follows the save's result, so the test waits for one before reading its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("sd-card is missing or not recognized.", ShadowToast.getTextOfLatestToast());
        // After a failed write the editor stays open.
        assertFalse(editor.isFinishing());
    }
}
