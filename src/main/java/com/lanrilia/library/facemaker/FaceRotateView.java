/*
 * Shows a face photo scaled so its width matches the screen's shorter side, with draggable markers
 * for both eye centres and both mouth corners and an oval frame placed from the eyes. Marker
 * positions are kept in photo pixels in eyePos and mouthPos; touch handling converts finger travel
 * through the matrix values cached in curInfo, calculateEyes resizes the frame and re-aligns the
 * mouth line after eye changes, and onDraw repaints from that shared state. saveFaceBitmap levels
 * the eyes, writes a 256 by 256 PNG plus one trailing byte and an optional 160 by 180 preview,
 * then, unless an exception stops it, recycles every bitmap.
 */
package com.lanrilia.library.facemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.microsoft.projectoxford.face.contract.Face;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FaceRotateView extends View {

    /**
     * Values kept in mode: 0 means idle, DRAG pans the photo, and the four marker values are all
     * above 1, which is what onDraw tests to show the magnifier.
     */
    private static final int LEFT_EYE = 2;
    private static final int RIGHT_EYE = 3;
    private static final int LEFT_MOUTH = 4;
    private static final int RIGHT_MOUTH = 5;
    private static final int DRAG = 1;

    /**
     * Maps photo pixels to view pixels and only ever holds a uniform scale and a translation;
     * savedMatrix is the copy taken at touch down that each pan step starts from.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int mode = 0;
    private PointF start = new PointF();
    /**
     * Values of matrix as read by getValues: index 0 is the scale, 2 the x translation and 5 the y
     * translation. The touch code reads these instead of inverting the matrix, so they must be
     * refreshed whenever matrix changes.
     */
    private float curInfo[] = new float[9];
    /**
     * Eye centres in photo pixels, index 0 the left eye and 1 the right, each as {x, y}.
     */
    private float[][] eyePos = new float[2][2];
    /**
     * Eye distance divided by 76, set by calculateEyes; it scales the 160 by 180 frame and the
     * 42.04 offset of the frame from the left eye.
     */
    private float eyeRatio;
    /**
     * Screen width over 720, so marker radii and stroke widths keep the same share of the screen:
     * 1.0 on a 720 pixel wide screen, 1.5 on 1080.
     */
    private float circleRatio;
    private float[][] mouthPos = new float[2][2];
    /**
     * Filled from face data only: [0] the wider eye's corner-to-corner length times 1.4, [1] the
     * taller eye's top-to-bottom length, [2] the thicker lip. Stays all zero when no face was
     * given.
     */
    private float eyeSize[] = new float[3];

    /**
     * Each start point is the finger position in view pixels at touch down and each before point
     * the marker's photo position at that moment; a move sets the marker to before plus the
     * finger's travel divided by the scale.
     */
    private PointF startPoint = new PointF();
    private PointF beforePoint = new PointF();
    private PointF startLeftMouthPoint = new PointF();
    private PointF beforeLeftMouthPoint = new PointF();
    private PointF startRightMouthPoint = new PointF();
    private PointF beforeRightMouthPoint = new PointF();

    private float zoomLimit;

    private Paint paint;

    private Paint eyePaint;
    private Paint mouthPaint;

    private Paint whitePaint;
    /**
     * Opaque RGB_565 copy of the photo, drawn as the background and sampled by the magnifier.
     */
    private Bitmap selBm;
    /**
     * 90 by 54 magnifier buffer, stretched on screen to eyeViewWidth by eyeViewHeight.
     */
    private Bitmap zoomBm;

    ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();
    ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<Pair<Path, Paint>>();

    /**
     * The photo exactly as passed in; saveFaceBitmap works from it and destroy recycles it, so the
     * caller's bitmap is recycled as well.
     */
    private Bitmap parentBm;
    /**
     * Photo-sized ARGB_4444 overlay holding the markers and frame; its alpha channel lets the
     * photo show through wherever nothing is drawn. mCanvas draws into it.
     */
    private Bitmap clipBm;

    private Canvas mCanvas;
    private Canvas zoomCanvas;

    /**
     * Frame rectangle at the origin, 160 by 180 scaled by eyeRatio; onDraw and the preview
     * translate it into place.
     */
    private RectF rf;
    /**
     * A quarter of the screen width; the height is 0.6 of that, the same 54 to 90 aspect as
     * zoomBm, so the magnifier is not distorted.
     */
    private int eyeViewWidth;
    private int eyeViewHeight;
    /**
     * Count of transparent rows from the bottom of the saved 256 image at the mid-eye column,
     * written as that file's last byte and returned by getFaceGap.
     */
    private int faceGap;

    /**
     * Sets up nothing beyond View itself; drawing and saving need the fields that only the
     * three-argument constructor fills in.
     */
    public FaceRotateView(Context context) {
        super(context);
    }

    /**
     * Copies the photo into the background and overlay bitmaps, places eyes and mouth from the
     * first detected face or from fixed proportions when there is none, computes the frame and the
     * initial fit scale, and sizes the paints to the screen.
     */
    public FaceRotateView(Context context, Bitmap bm, Face[] faceData) {
        super(context);
        setClickable(true);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        eyePaint = new Paint();
        eyePaint.setAntiAlias(true);
        eyePaint.setColor(Color.BLUE);

        mouthPaint = new Paint();
        mouthPaint.setAntiAlias(true);
        mouthPaint.setColor(Color.RED);

        parentBm = bm;
        selBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(selBm);
        canvas.drawBitmap(bm, 0, 0, null);

        // The overlay needs transparency, which RGB_565 would not keep.
        clipBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(clipBm);
        eyeViewWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
        eyeViewHeight = (int) (eyeViewWidth * 0.6f);
        zoomBm = Bitmap.createBitmap(90, 54, Bitmap.Config.RGB_565);
        zoomCanvas = new Canvas(zoomBm);

        if (faceData !=  null && faceData.length != 0) {
            // Only the first face is used; each eye centre is the midpoint of its inner and outer
            // corners, so corners at x 100 and 140 give a centre at x 120.
            eyePos[0][0] = (float)(faceData[0].faceLandmarks.eyeLeftInner.x + faceData[0].faceLandmarks.eyeLeftOuter.x) * 0.5f;
            eyePos[0][1] = (float)(faceData[0].faceLandmarks.eyeLeftInner.y + faceData[0].faceLandmarks.eyeLeftOuter.y) * 0.5f;
            eyePos[1][0] = (float)(faceData[0].faceLandmarks.eyeRightInner.x + faceData[0].faceLandmarks.eyeRightOuter.x) * 0.5f;
            eyePos[1][1] = (float)(faceData[0].faceLandmarks.eyeRightInner.y + faceData[0].faceLandmarks.eyeRightOuter.y) * 0.5f;

            float width1 = (float)getDistance((float)faceData[0].faceLandmarks.eyeLeftInner.x, (float)faceData[0].faceLandmarks.eyeLeftInner.y, (float)faceData[0].faceLandmarks.eyeLeftOuter.x, (float)faceData[0].faceLandmarks.eyeLeftOuter.y);
            float height1 = (float)getDistance((float)faceData[0].faceLandmarks.eyeLeftTop.x, (float)faceData[0].faceLandmarks.eyeLeftTop.y, (float)faceData[0].faceLandmarks.eyeLeftBottom.x, (float)faceData[0].faceLandmarks.eyeLeftBottom.y);
            float width2 = (float)getDistance((float)faceData[0].faceLandmarks.eyeRightInner.x, (float)faceData[0].faceLandmarks.eyeRightInner.y, (float)faceData[0].faceLandmarks.eyeRightOuter.x, (float)faceData[0].faceLandmarks.eyeRightOuter.y);
            float height2 = (float)getDistance((float)faceData[0].faceLandmarks.eyeRightTop.x, (float)faceData[0].faceLandmarks.eyeRightTop.y, (float)faceData[0].faceLandmarks.eyeRightBottom.x, (float)faceData[0].faceLandmarks.eyeRightBottom.y);

            float height3 = (float)getDistance((float)faceData[0].faceLandmarks.upperLipTop.x, (float)faceData[0].faceLandmarks.upperLipTop.y, (float)faceData[0].faceLandmarks.upperLipBottom.x, (float)faceData[0].faceLandmarks.upperLipBottom.y);
            float height4 = (float)getDistance((float)faceData[0].faceLandmarks.underLipTop.x, (float)faceData[0].faceLandmarks.underLipTop.y, (float)faceData[0].faceLandmarks.underLipBottom.x, (float)faceData[0].faceLandmarks.underLipBottom.y);

            // Each measure keeps the larger of the two sides; the width is then enlarged by 1.4,
            // so an eye 50 wide is reported as 70.
            eyeSize[0] = (width1 > width2) ? width1 : width2;
            eyeSize[1] = (height1 > height2) ? height1 : height2;
            eyeSize[2] = (height3 > height4) ? height3 : height4;

            eyeSize[0] = eyeSize[0] * 1.4f;

            mouthPos[0][0] = (float)faceData[0].faceLandmarks.mouthLeft.x;
            mouthPos[0][1] = (float)faceData[0].faceLandmarks.mouthLeft.y;
            mouthPos[1][0] = (float)faceData[0].faceLandmarks.mouthRight.x;
            mouthPos[1][1] = (float)faceData[0].faceLandmarks.mouthRight.y;
        }
        else {
            // Fallback layout: eyes at a quarter and three quarters of the width at 40 percent of
            // the height, mouth corners at 35 and 65 percent of the width at 80 percent; a 400 by
            // 500 photo gets eyes at (100, 200) and (300, 200) and corners at (140, 400) and (260,
            // 400).
            eyePos[0][0] = parentBm.getWidth() * 0.25f;
            eyePos[0][1] = parentBm.getHeight() * 0.5f * 0.8f;
            eyePos[1][0] = parentBm.getWidth() * 0.75f;
            eyePos[1][1] = parentBm.getHeight() * 0.5f * 0.8f;

            mouthPos[0][0] = parentBm.getWidth() * 0.35f;
            mouthPos[0][1] = parentBm.getHeight() * 0.8f;
            mouthPos[1][0] = parentBm.getWidth() * 0.65f;
            mouthPos[1][1] = parentBm.getHeight() * 0.8f;
        }

        // Must run before the first draw, since onDraw reads rf and eyeRatio; it also turns the
        // mouth line to the eye angle while keeping the right corner fixed.
        calculateEyes(false);

        // The photo is scaled so its width equals the shorter screen side: 1080 over a 2160-wide
        // photo gives 0.5, and zoomLimit, the reciprocal, is then 2.0.
        int length = (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
        float faceRatio = (float) length / bm.getWidth();
        zoomLimit = 1.0f / faceRatio;

        matrix.postScale(faceRatio, faceRatio, 0.0f, 0.0f);
        // curInfo must mirror matrix before any touch arrives, because the hit tests read it.
        matrix.getValues(curInfo);

        circleRatio = context.getResources().getDisplayMetrics().widthPixels / 720.0f;

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(4 * circleRatio);

        mouthPaint.setStrokeWidth(2 * circleRatio);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any RuntimeException raised while drawing is caught and dropped, so a failed frame shows
        // whatever was drawn before the failure.
        try {
            // The overlay is rebuilt from scratch each frame, so markers moved since the last
            // frame leave no trace.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mCanvas.save();

            // The frame's centre goes 42.04 times eyeRatio from the left eye, 26 degrees past the
            // eye line; subtracting the rect centre makes the translate put the centre there, and
            // rotate then turns the frame about it. With eyeRatio 1 and a level eye line the
            // offset is about (37.8, 18.4) and rf is 160 by 180 centred at (80, 90).
            float degree = getAngle();
            float left = (float) (eyePos[0][0] + 42.04f * eyeRatio * Math.cos(Math.toRadians(26.0f + degree)) - rf.centerX());
            float top = (float) (eyePos[0][1] + 42.04f * eyeRatio * Math.sin(Math.toRadians(26.0f + degree)) - rf.centerY());
            mCanvas.translate(left, top);
            mCanvas.rotate(degree, rf.centerX(), rf.centerY());
            // Corner radii equal to half the width and height make the rounded rect a full oval.
            mCanvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), whitePaint);

            // Restored before the markers so they are drawn upright and without the frame's
            // offset.
            mCanvas.restore();

            mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 15 * circleRatio, eyePaint);
            mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 15 * circleRatio, eyePaint);

            mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 70 * circleRatio, whitePaint);
            mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 70 * circleRatio, whitePaint);

            mCanvas.drawLine(mouthPos[0][0], mouthPos[0][1], mouthPos[1][0], mouthPos[1][1], mouthPaint);
            mCanvas.drawCircle(mouthPos[0][0], mouthPos[0][1], 15 * circleRatio, mouthPaint);
            mCanvas.drawCircle(mouthPos[1][0], mouthPos[1][1], 15 * circleRatio, mouthPaint);

            // The photo goes through paint, which carries the setBrightness filter; the overlay is
            // drawn without a paint so its colours stay unfiltered. Both use matrix, so the
            // markers stay on the photo while panning.
            canvas.drawBitmap(selBm, matrix, paint);

            canvas.drawBitmap(clipBm, matrix, null);

            if(mode > 1) {
                // Scales the photo by 1.5 and shifts it so the active marker lands on (45, 27),
                // the centre of the 90 by 54 buffer: an eye at (200, 100) scales to (300, 150),
                // and the shift of (-255, -123) brings it to (45, 27).
                Matrix mh = new Matrix();
                mh.postScale(1.5f, 1.5f, 0.0f, 0.0f);
                // Cleared first, so no part of an earlier frame stays where selBm doesn't reach.
                zoomCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if(mode == LEFT_EYE) {
                    mh.postTranslate(-eyePos[0][0] * 1.5f + 45, -eyePos[0][1] * 1.5f + 27);

                    zoomCanvas.drawBitmap(selBm, mh, null);
                    zoomCanvas.drawCircle(45, 27, 6.0f, eyePaint);
                } else if(mode == RIGHT_EYE) {
                    mh.postTranslate(-eyePos[1][0] * 1.5f + 45, -eyePos[1][1] * 1.5f + 27);

                    zoomCanvas.drawBitmap(selBm, mh, null);
                    zoomCanvas.drawCircle(45, 27, 6.0f, eyePaint);
                } else if(mode == LEFT_MOUTH) {
                    mh.postTranslate(-mouthPos[0][0] * 1.5f + 45, -mouthPos[0][1] * 1.5f + 27);

                    zoomCanvas.drawBitmap(selBm, mh, null);
                    zoomCanvas.drawCircle(45, 27, 6.0f, mouthPaint);
                } else if(mode == RIGHT_MOUTH) {
                    mh.postTranslate(-mouthPos[1][0] * 1.5f + 45, -mouthPos[1][1] * 1.5f + 27);

                    zoomCanvas.drawBitmap(selBm, mh, null);
                    zoomCanvas.drawCircle(45, 27, 6.0f, mouthPaint);
                }

                // The magnifier is drawn stretched into the top-left corner of the view, over the
                // photo.
                canvas.drawBitmap(zoomBm, new Rect(0, 0, 90, 54), new Rect(0, 0, eyeViewWidth, eyeViewHeight), null);
            }
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance = 40;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(x, y);

                // imageX minus the marker's x equals the finger's offset in view pixels from where
                // the marker is drawn, since it appears at its photo position times the scale plus
                // the translation; so 40 is a half-width in screen pixels. At scale 0.5 with no
                // translation, an eye at x 200 is drawn at 100, and a touch at 120 gives imageX
                // 220, within 40, so it hits.
                float imageX = x - curInfo[2] - (eyePos[0][0] * (curInfo[0] - 1));
                float imageY = y - curInfo[5] - (eyePos[0][1] * (curInfo[0] - 1));

                // Markers are tested left eye, right eye, left mouth, right mouth, and the first
                // square that contains the touch wins; a touch in none of them starts a pan.
                if((eyePos[0][0] - distance < imageX && eyePos[0][0] + distance > imageX) && (eyePos[0][1] - distance < imageY && eyePos[0][1] + distance > imageY)) {
                    mode = LEFT_EYE;
                    startPoint.set(x, y);
                    beforePoint.set(eyePos[0][0], eyePos[0][1]);
                } else {
                    imageX = x - curInfo[2] - (eyePos[1][0] * (curInfo[0] - 1));
                    imageY = y - curInfo[5] - (eyePos[1][1] * (curInfo[0] - 1));

                    if((eyePos[1][0] - distance < imageX && eyePos[1][0] + distance > imageX) && (eyePos[1][1] - distance < imageY && eyePos[1][1] + distance > imageY)) {
                        mode = RIGHT_EYE;
                        startPoint.set(x, y);
                        beforePoint.set(eyePos[1][0], eyePos[1][1]);
                    } else {
                        imageX = x - curInfo[2] - (mouthPos[0][0] * (curInfo[0] - 1));
                        imageY = y - curInfo[5] - (mouthPos[0][1] * (curInfo[0] - 1));

                        if((mouthPos[0][0] - distance < imageX && mouthPos[0][0] + distance > imageX) && (mouthPos[0][1] - distance < imageY && mouthPos[0][1] + distance > imageY)) {
                            // Grabbing the left corner records start points for both corners, so
                            // moves shift the whole mouth line and keep its length and angle.
                            mode = LEFT_MOUTH;
                            startLeftMouthPoint.set(x, y);
                            beforeLeftMouthPoint.set(mouthPos[0][0], mouthPos[0][1]);
                            startRightMouthPoint.set(x, y);
                            beforeRightMouthPoint.set(mouthPos[1][0], mouthPos[1][1]);
                        } else {
                            imageX = x - curInfo[2] - (mouthPos[1][0] * (curInfo[0] - 1));
                            imageY = y - curInfo[5] - (mouthPos[1][1] * (curInfo[0] - 1));

                            if((mouthPos[1][0] - distance < imageX && mouthPos[1][0] + distance > imageX) && (mouthPos[1][1] - distance < imageY && mouthPos[1][1] + distance > imageY)) {
                                mode = RIGHT_MOUTH;
                                startRightMouthPoint.set(x, y);
                                beforeRightMouthPoint.set(mouthPos[1][0], mouthPos[1][1]);
                            } else {
                                mode = DRAG;
                            }
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == LEFT_EYE) {
                    // Finger travel is divided by the scale to get photo pixels: at scale 0.5 a 30
                    // pixel move shifts the eye 60 photo pixels.
                    eyePos[0][0] = beforePoint.x + (x - startPoint.x) / curInfo[0];
                    eyePos[0][1] = beforePoint.y + (y - startPoint.y) / curInfo[0];

                    // Resizes the frame for the new eye distance and swings the left mouth corner
                    // around the fixed right one to the new eye angle.
                    calculateEyes(false);
                } else if(mode == RIGHT_EYE) {
                    eyePos[1][0] = beforePoint.x + (x - startPoint.x) / curInfo[0];
                    eyePos[1][1] = beforePoint.y + (y - startPoint.y) / curInfo[0];

                    // After a right eye move the right mouth corner swings around the fixed left
                    // one instead.
                    calculateEyes(true);
                } else if(mode == LEFT_MOUTH) {
                    mouthPos[0][0] = beforeLeftMouthPoint.x + (x - startLeftMouthPoint.x) / curInfo[0];
                    mouthPos[0][1] = beforeLeftMouthPoint.y + (y - startLeftMouthPoint.y) / curInfo[0];
                    mouthPos[1][0] = beforeRightMouthPoint.x + (x - startRightMouthPoint.x) / curInfo[0];
                    mouthPos[1][1] = beforeRightMouthPoint.y + (y - startRightMouthPoint.y) / curInfo[0];
                } else if(mode == RIGHT_MOUTH) {
                    // The right corner follows the finger only in distance: calculateEyes(true)
                    // puts it back on the eye-line direction from the left corner, at the new
                    // length.
                    mouthPos[1][0] = beforeRightMouthPoint.x + (x - startRightMouthPoint.x) / curInfo[0];
                    mouthPos[1][1] = beforeRightMouthPoint.y + (y - startRightMouthPoint.y) / curInfo[0];

                    calculateEyes(true);
                } else if (mode == DRAG) {
                    // Each pan step starts from the matrix saved at touch down plus the total
                    // travel, so steps do not build on each other; curInfo is refreshed for later
                    // hit tests and marker moves.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(x - start.x, y - start.y);
                    matrix.getValues(curInfo);
                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Back to idle, so the magnifier is no longer drawn.
                mode = 0;
                invalidate();
                break;

            default:
                break;
        }

        // The view is clickable, so the base class reports the event as handled and the following
        // move and up events keep arriving here.
        return super.onTouchEvent(event);
    }

    /**
     * Returns true only when the 256 image is written and either previewPath is empty or the
     * preview was written too. Any exception is printed and gives false, possibly after path was
     * already written; a null previewPath throws right after the main file is written.
     */
    public boolean saveFaceBitmap(String path, String previewPath) {
        boolean isSuccess = false;

        try {
            Matrix mh = new Matrix();
            // Rotating by the negative eye angle levels the eye line; the rotated bitmap grows to
            // hold the turned photo and its corners outside the photo come out transparent, which
            // the bound scans below rely on.
            mh.preRotate(-getAngle());

            // Decided from the unrotated eyes: true when the right eye is farther from the photo
            // centre than the left, which mirrors both outputs.
            boolean isFlip = isRotateFace();

            Bitmap bitmap = Bitmap.createBitmap(parentBm, 0, 0, parentBm.getWidth(), parentBm.getHeight(), mh, true);

            int px = 0;
            int top = 0;
            int bottom = 0;

            boolean isStart = false;
            // The four scans find the first non-transparent row from the top and from the bottom
            // and the first such column from the left and from the right, giving the box the
            // turned photo occupies; a scan that finds nothing leaves its bound at 0.
            for(int i = 0; i < bitmap.getHeight(); i++) {
                for(int j = 0; j < bitmap.getWidth(); j++) {
                    if(bitmap.getPixel(j, i) != Color.TRANSPARENT) {
                        top = i;
                        isStart = true;
                        break;
                    }
                }

                if(isStart) {
                    break;
                }
            }

            isStart = false;

            for(int i = bitmap.getHeight() - 1; i >= 0 ; i--) {
                for(int j = bitmap.getWidth() - 1; j >= 0 ; j--) {
                    if(bitmap.getPixel(j, i) != Color.TRANSPARENT) {
                        bottom = i;
                        isStart = true;
                        break;
                    }
                }

                if(isStart) {
                    break;
                }
            }

            isStart = false;

            for(int i = 0; i < bitmap.getWidth(); i++) {
                for(int j = 0; j < bitmap.getHeight(); j++) {
                    if(bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                        px = i;
                        isStart = true;
                        break;
                    }
                }

                if(isStart) {
                    break;
                }
            }

            isStart = false;

            int pw = 0;
            for(int i = bitmap.getWidth() - 1; i >= 0 ; i--) {
                for(int j = bitmap.getHeight() - 1; j >= 0 ; j--) {
                    if(bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                        pw = i;
                        isStart = true;
                        break;
                    }
                }

                if(isStart) {
                    break;
                }
            }

            // Differences of inclusive indexes, one less than the pixel counts.
            int w = pw - px;
            int h = bottom - top;
            float faceRatio;

            int leftGap = 0;
            int topGap = 0;

            // The longer side is fitted to 256 and the shorter one centred: w 200 and h 400 give a
            // scale of 0.64, a width of 128 and a leftGap of 64, so the photo fills x 64 to 191 of
            // the output.
            if(w < h) {
                faceRatio = (float) 256 / h;
                leftGap = (int) ((256 - (w * faceRatio)) * 0.5f);
            } else {
                faceRatio = (float) 256 / w;
                topGap = (int) ((256 - (h * faceRatio)) * 0.5f);
            }

            Bitmap convertBm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(convertBm);

            // Mirrors about the output's centre column when isFlip is set.
            if(isFlip) {
                canvas.scale(-1.0f, 1.0f, 128.0f, 128.0f);
            }

            canvas.drawBitmap(bitmap, new Rect(px, top, pw, bottom), new Rect(0 + leftGap, 0 + topGap, 255 - leftGap, 255 - topGap), paint);

            // degree is the eye-line angle. tempX1 and tempY1 take the left eye's distance and
            // direction from the photo centre, turn them back by that angle as the bitmap was
            // rotated, and add half the rotated bitmap's growth, because rotation keeps the photo
            // centre at the bitmap centre; the result is the left eye in rotated-bitmap pixels.
            float degree = 90 - getAngle(eyePos[0][0], eyePos[0][1], eyePos[1][0], eyePos[1][1]);
            float _degree = getAngle(eyePos[0][0], eyePos[0][1], parentBm.getWidth() * 0.5f, parentBm.getHeight() * 0.5f);

            float distance = (float) getDistance(eyePos[0][0], eyePos[0][1], parentBm.getWidth() * 0.5f, parentBm.getHeight() * 0.5f);
            float tempX1 = (parentBm.getWidth() * 0.5f + ((float) Math.cos(Math.toRadians(_degree + degree + 90)) * distance)) + (bitmap.getWidth() - parentBm.getWidth()) * 0.5f;
            float tempY1 = (parentBm.getHeight() * 0.5f - ((float) Math.sin(Math.toRadians(_degree + degree + 90)) * distance)) + (bitmap.getHeight() - parentBm.getHeight()) * 0.5f;

            // The right eye is measured against clipBm's centre, which equals the photo's because
            // clipBm was made at the photo's size; only its x is needed.
            _degree = getAngle(eyePos[1][0], eyePos[1][1], clipBm.getWidth() * 0.5f, clipBm.getHeight() * 0.5f);

            distance = (float) getDistance(eyePos[1][0], eyePos[1][1], clipBm.getWidth() * 0.5f, clipBm.getHeight() * 0.5f);
            float tempX2 = (parentBm.getWidth() * 0.5f + ((float) Math.cos(Math.toRadians(_degree + degree + 90)) * distance)) + (bitmap.getWidth() - parentBm.getWidth()) * 0.5f;

            /**
             * 눈의 중앙부터 밑으로 px씩 내려옴
             */
            faceGap = 0;
            // This maps the mid-eye x into the 256 output the way the crop was drawn (crop offset
            // px, fit scale and side gap) and uses it as the column for the chin scan. When the
            // output is mirrored, the column is mirrored too.
            int chinColumn = (int) (leftGap + ((tempX1 + tempX2) * 0.5f - px) * faceRatio);

            if(isFlip) {
                chinColumn = 255 - chinColumn;
            }

            // Walks up from the bottom row through 128 rows; faceGap becomes the number of
            // transparent rows below the first opaque pixel, or stays 0 when that column has none
            // in the lower half. If the image ends at row 235, faceGap is 20.
            for(int i = 0; i < 128; i++) {
                if(convertBm.getPixel(chinColumn, 255 - i) != Color.TRANSPARENT) {
                    faceGap = i;
                    break;
                }
            }

            // The PNG is followed by one raw byte holding faceGap; write keeps only the low 8
            // bits, and faceGap never exceeds 127.
            FileOutputStream out = new FileOutputStream(path);
            try {
                convertBm.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.write(faceGap);
            } finally {
                out.close();
            }

            convertBm.recycle();

            // An empty previewPath skips the preview and still counts as success.
            if(previewPath.length() > 0) {
                Paint maskPaint = new Paint();
                maskPaint.setAntiAlias(true);
                maskPaint.setColor(Color.RED);

                // A mask the size of the rotated bitmap gets the oval frame at the same offset
                // from the mapped left eye as on screen, but unrotated, since the eyes are now
                // level.
                Bitmap maskBm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                canvas = new Canvas(maskBm);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                canvas.save();

                float left = (float) (tempX1 + 42.04f * eyeRatio * Math.cos(Math.toRadians(26.0f)) - rf.centerX());
                float top2 = (float) (tempY1 + 42.04f * eyeRatio * Math.sin(Math.toRadians(26.0f)) - rf.centerY());
                canvas.translate(left, top2);
                canvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), maskPaint);

                canvas.restore();

                Canvas tmpCanvas = new Canvas(bitmap);
                Paint patternPaint = new Paint();
                // DST_IN keeps each photo pixel only as far as the mask is opaque there, so
                // everything outside the oval turns transparent in bitmap itself.
                patternPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                tmpCanvas.drawBitmap(maskBm, 0, 0 , patternPaint);
                maskBm.recycle();

                /**
                 * previewBitmap 만들려는 부분
                 */
                isStart = false;
                // The same four scans now find the box around the oval's visible part.
                for(int i = 0; i < bitmap.getHeight(); i++) {
                    for(int j = 0; j < bitmap.getWidth(); j++) {
                        if(bitmap.getPixel(j, i) != Color.TRANSPARENT) {
                            top = i;
                            isStart = true;
                            break;
                        }
                    }

                    if(isStart) {
                        break;
                    }
                }

                isStart = false;
                for(int i = bitmap.getHeight() - 1; i >= 0 ; i--) {
                    for(int j = bitmap.getWidth() - 1; j >= 0 ; j--) {
                        if(bitmap.getPixel(j, i) != Color.TRANSPARENT) {
                            bottom = i;
                            isStart = true;
                            break;
                        }
                    }

                    if(isStart) {
                        break;
                    }
                }

                isStart = false;
                for(int i = 0; i < bitmap.getWidth(); i++) {
                    for(int j = 0; j < bitmap.getHeight(); j++) {
                        if(bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                            px = i;
                            isStart = true;
                            break;
                        }
                    }

                    if(isStart) {
                        break;
                    }
                }

                isStart = false;
                for(int i = bitmap.getWidth() - 1; i >= 0 ; i--) {
                    for(int j = bitmap.getHeight() - 1; j >= 0 ; j--) {
                        if(bitmap.getPixel(i, j) != Color.TRANSPARENT) {
                            pw = i;
                            isStart = true;
                            break;
                        }
                    }

                    if(isStart) {
                        break;
                    }
                }

                // A box of one pixel or less in either direction writes nothing and leaves the
                // result false.
                if(pw - px > 1 && bottom - top > 1) {
                    convertBm = Bitmap.createBitmap(160, 180, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(convertBm);

                    if(isFlip) {
                        canvas.scale(-1.0f, 1.0f, 80.0f, 90.0f);
                    }

                    // The box is stretched to 160 by 180, the frame's own proportions, and
                    // mirrored like the main image when isFlip is set.
                    canvas.drawBitmap(bitmap, new Rect(px, top, pw, bottom), new Rect(0, 0, 160, 180), paint);
                    bitmap.recycle();

                    out = new FileOutputStream(previewPath);
                    try {
                        convertBm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }

                    convertBm.recycle();

                    isSuccess = true;
                } else {
                    bitmap.recycle();
                }
            } else {
                bitmap.recycle();

                isSuccess = true;
            }

            // Reached whether or not a preview was written, but skipped after an exception; it
            // recycles the photo and every other bitmap.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * eyeRatio is eye distance over 76, so eyes 152 apart give 2 and a 320 by 360 frame. The flag
     * picks which mouth corner stays put: false keeps the right corner, true the left.
     */
    private void calculateEyes(boolean rotate) {
        final float frameWidth = 160;
        final float frameHeight = 180;

        eyeRatio = (float) getDistance(eyePos[0][0], eyePos[0][1], eyePos[1][0], eyePos[1][1]) / 76.0f;
        rf = new RectF(0, 0, frameWidth * eyeRatio, frameHeight * eyeRatio);

        double size = getDistance(mouthPos[0][0], mouthPos[0][1], mouthPos[1][0], mouthPos[1][1]);

        // keep the mouth line at its length, aligned with the eye angle
        if (!rotate) {
            // Adding 180 degrees points from the right corner back along the eye line: with a
            // level line, the right corner at (260, 400) and a length of 120, the left corner
            // lands at (140, 400).
            double rad = Math.toRadians(getAngle() + 180);
            mouthPos[0][0] = (float) (mouthPos[1][0] + (Math.cos(rad) * size));
            mouthPos[0][1] = (float) (mouthPos[1][1] + (Math.sin(rad) * size));
        } else {
            double rad = Math.toRadians(getAngle());
            mouthPos[1][0] = (float) (mouthPos[0][0] + (Math.cos(rad) * size));
            mouthPos[1][1] = (float) (mouthPos[0][1] + (Math.sin(rad) * size));
        }
    }

    /**
     * Plain Euclidean distance; (0, 0) to (3, 4) gives 5.
     */
    private double getDistance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2));
    }

    /**
     * Passes dx before dy to atan2, so the angle is measured from the positive y axis toward
     * positive x: a second point straight to the right gives 90, straight below gives 0.
     */
    private float getAngle(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;

        double rad = Math.atan2(x, y);
        return (float) ((rad * 180) / Math.PI);
    }

    /**
     * 90 minus that reading, in whole degrees, is the eye line's angle from the positive x axis
     * toward positive y, clockwise on screen: a right eye level with the left gives 0, one lower
     * by as much as it is to the right gives 45.
     */
    private int getAngle() {
        float x = eyePos[1][0] - eyePos[0][0];
        float y = eyePos[1][1] - eyePos[0][1];
        double rad = Math.atan2(x, y);
        int degree = 90 - (int) ((rad * 180) / Math.PI);

        return degree;
    }

    /**
     * Compares both eyes' distances to the photo centre; equal distances give false.
     */
    private boolean isRotateFace() {
        float centerX = parentBm.getWidth() * 0.5f;
        float centerY = parentBm.getHeight() * 0.5f;

        float leftLength = (float) getDistance(eyePos[0][0], eyePos[0][1], centerX, centerY);
        float rightLength = (float) getDistance(eyePos[1][0], eyePos[1][1], centerX, centerY);

        return (rightLength > leftLength);
    }

    /**
     * Takes both values as percentages, so 0 and 0 leave colours unchanged. The filter sits on
     * paint, which onDraw and saveFaceBitmap both use, so the saved images carry the same
     * adjustment.
     */
    public void setBrightness(int contrast, int brightness) {
        ColorMatrix cm = new ColorMatrix();
        setContrastBrightness(cm, contrast / 100f, brightness / 100f);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        invalidate();
    }

    /**
     * Holds the value from the last saveFaceBitmap that reached the bottom scan, 0 before that.
     */
    public int getFaceGap() {
        return faceGap;
    }

    /**
     * Contrast scales each colour channel about mid grey: 0.5 gives a factor of 1.5 and an offset
     * of -63.75, so 200 maps to 236.25 and 128 stays near 128. Brightness sits in the alpha
     * column, so it is multiplied by the pixel's alpha before being added: 0.2 on an opaque pixel
     * adds 51.
     */
    private void setContrastBrightness(ColorMatrix cm, float contrast, float brightness) {
        float _contrast = contrast + 1;
        float translate = (-.5f * _contrast + .5f) * 255f;

        cm.set(new float[] {
                _contrast, 0, 0, brightness, translate,
                0, _contrast, 0, brightness, translate,
                0, 0, _contrast, brightness, translate,
                0, 0, 0, 1, 0 });
    }

    private int getLength(Point p1, Point p2) {
        return (int) Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
    }

    /**
     * Copies a raw resource in 4096-byte chunks into tmp.xml inside the app-private cascade
     * directory, replacing any earlier copy, and returns that file's absolute path, or an empty
     * string if anything fails.
     */
    private String loadCascade(Context context, int resid){
        String result;

        try {
            InputStream is = this.getResources().openRawResource(resid);
            File cascadeDir=context.getDir("cascade", Context.MODE_PRIVATE);
            File mCascadeFile=new File(cascadeDir, "tmp.xml");
            FileOutputStream os = new FileOutputStream(mCascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            os.close();

            result = mCascadeFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            result="";
        }

        return result;
    }

    /**
     * 리턴값 : 이미지원본 기준 좌표 값(float)
     * {x, y}
     */

    public float[] getLeftEye() {
        // These getters return the live arrays, so writes by a caller change the view's state;
        // after setEyes replaces the eye entries, eye arrays returned earlier are no longer used
        // by the view.
        return eyePos[0];
    }

    public float[] getRightEye() {
        return eyePos[1];
    }

    public float[] getLeftMouth() {
        return mouthPos[0];
    }

    public float[] getRightMouth() {
        return mouthPos[1];
    }

    public float[] getEyeSize() {
        // All zeros when the view was built without face data.
        return eyeSize;
    }

    /**
     * Places both eyes, as chosen in another view, so that saveFaceBitmap levels and crops by
     * them.
     */
    public void setEyes(float[] leftEye, float[] rightEye) {
        // Clones, so later changes to the caller's arrays do not move the markers; calculateEyes
        // then resizes the frame and turns the mouth line to the new eye angle around the right
        // corner.
        eyePos[0] = leftEye.clone();
        eyePos[1] = rightEye.clone();
        calculateEyes(false);
    }

    /**
     * Recycles and clears each bitmap the view holds, including the caller's photo; a second call
     * finds them null and does nothing. Afterwards saveFaceBitmap fails at its first use of
     * parentBm and returns false.
     */
    public void destroy() {
        if(zoomBm != null) {
            zoomBm.recycle();
            zoomBm = null;
        }

        if(selBm != null) {
            selBm.recycle();
            selBm = null;
        }

        if(parentBm != null) {
            parentBm.recycle();
            parentBm = null;
        }

        if(clipBm != null) {
            clipBm.recycle();
            clipBm = null;
        }
    }
}
