/*
 * Lets the user paint a selection mask over a photo and cut out the covered part as a new bitmap.
 * The photo is scaled to screen width in the constructor, and a same-sized transparent mask bitmap
 * receives the strokes. Touch input either pans and zooms both layers together or records strokes
 * (painting or erasing), depending on drawMode. Each stroke is kept in paths so undo and redo can
 * rebuild the mask, and onDraw replays the list onto the mask every frame. getFaceBitmap crops to
 * the mask's bounds, copies the photo's pixels under it, and applies the current quarter-turn
 * rotation.
 */
package com.lanrilia.library.facemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The view's parent must be a LinearLayout, because onCW and onCCW cast getParent() to one and
 * rotate the parent rather than the view.
 */
public class FaceMakeView extends View {

    //drawMode : 0 @ none 1 @ draw Mode 2 @ erase Mode
    private int drawMode;
    /**
     * Current rotation in degrees, kept at 0, 90, 180 or 270 by onCW and onCCW; onTouchEvent and
     * getFaceBitmap both read it.
     */
    private int rotateValue;

    /**
     * Transform shared by the photo and the mask, so the two layers always line up on screen.
     */
    private Matrix matrix = new Matrix();
    private Bitmap selBm;
    /**
     * The mask: every pixel left non-transparent by strokes marks a pixel of selBm that
     * getFaceBitmap will copy.
     */
    private Bitmap clipBm;
    private Canvas mCanvas;
    private Paint brushPaint, clipPaint, circlePaint;
    private FaceMakeActivity activity;

    private Matrix savedMatrix = new Matrix();

	/**
	 * Gesture state, set to DRAG on the first finger and to ZOOM once a second finger lands far
	 * enough away.
	 */
	private int mode = 0;

	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
    private float viewGap;
    private float beforeZoom = 1.0f;
    private float zoomLimit, brushRatio;

	/**
	 * Cached values of matrix, where index 0 is the x-scale, 2 the x-translation and 5 the
	 * y-translation; it must be refreshed with getValues after every change to matrix.
	 */
	private float[] curInfo = new float[9];

    private Path mPath;
    private float mX, mY;

	/**
	 * Screen position of the brush preview circle drawn in onDraw.
	 */
	private int selX = 100;
	private int selY = 100;

    /**
     * Brush radius in bitmap pixels, so the stroke width is always twice this value.
     */
    private int brushScale = 60;

	/**
	 * Strokes that make up the mask, in drawing order; the last entry is the one undo removes.
	 */
	ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
    ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<>();


	public FaceMakeView(Context context) {
		super(context);
	}

	public FaceMakeView(FaceMakeActivity context, Bitmap selPic) {
		super(context);

        activity = context;
		this.setClickable(true);

        int bmWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Keeps the aspect ratio; for example, a 2000x1500 picture on a 1080-pixel-wide screen
        // gives a ratio of 0.75 and a height of 810.
        float bmRatio = (float) selPic.getHeight() / selPic.getWidth();
        int bmHeight = (int) (bmWidth * bmRatio);

        try {
            selBm = Bitmap.createScaledBitmap(selPic, bmWidth, bmHeight, true);

            // createScaledBitmap can hand back the source itself, so the source is only recycled
            // when a new bitmap was made.
            if (selBm != selPic) {
                selPic.recycle();
                selPic = null;
            }

            // The mask uses the same size as selBm so that pixel coordinates in one map directly
            // to the other in getFaceBitmap.
            clipBm = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_4444);
            mCanvas = new Canvas(clipBm);
        } catch (Exception | OutOfMemoryError e) {
            if (selPic != null) {
                selPic.recycle();
            }

            if (selBm != null) {
                selBm.recycle();
                selBm = null;
            }

            // On failure the activity is sent message 5, and the method returns before the paints
            // and path are created.
            activity.handler.sendEmptyMessage(5);
            return;
        }
            // Scales brush sizes to the bitmap width; at 1080 pixels the ratio is 1.5, so the
            // starting radius of 60 becomes 90 and the stroke width 180.
            brushRatio = (float) bmWidth / 720.0F;
            brushScale = (int) (brushScale * brushRatio);
            zoomLimit = 1.0F;

            matrix.postScale(1.0f, 1.0f, 0.0f, 0.0f);
            // Fills curInfo from the identity matrix, so curInfo[0] is 1 before any touch and the
            // divisions by it in onTouchEvent are defined.
            matrix.getValues(curInfo);

            mPath = new Path();

            brushPaint = new Paint();
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeWidth(brushScale * 2);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(Color.WHITE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(4 * brushRatio);


            clipPaint = new Paint();
            // Makes the mask show as a translucent layer over the photo.
            clipPaint.setAlpha(80);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            canvas.drawBitmap(selBm, matrix, null);

            // Redraws every stored stroke onto the mask on each frame; undo depends on this, since
            // it clears the mask and lets this loop rebuild it without the removed stroke.
            for (Pair<Path, Paint> p : paths) {
                mCanvas.drawPath(p.first, p.second);
            }

            canvas.drawBitmap(clipBm, matrix, clipPaint);

            if (drawMode > 0) {
                // The circle uses screen coordinates, so its radius is the bitmap-space brush
                // radius times the current scale.
                canvas.drawCircle(selX, selY, brushScale * curInfo[0], circlePaint);
            }
        } catch (RuntimeException e) {
            //the bitmap has been recycled
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        float x = 0, y = 0;

        // Maps the touch into the unrotated frame of the view for each quarter turn, shifted by
        // one on-screen brush radius so the brush point sits away from the finger; viewGap
        // corrects for the view's height and width being different.
        if (rotateValue == 0) {
            x = event.getX() - brushScale * curInfo[0];
            y = event.getY() - brushScale * curInfo[0];
        }
        else if (rotateValue == 90) {
            x = event.getY() - brushScale * curInfo[0] - viewGap;
            y = getWidth() - event.getX() + brushScale * curInfo[0] + viewGap;
        }
        else if (rotateValue == 180) {
            x = getWidth() - event.getX() + brushScale * curInfo[0];
            y = getHeight() - event.getY() + brushScale * curInfo[0];
        }
        else if (rotateValue == 270) {
            x = getHeight() - event.getY() + brushScale * curInfo[0] - viewGap;
            y = event.getX() - brushScale * curInfo[0] + viewGap;
        }

        if (drawMode == 0) {
            // Pan and zoom mode: every move rebuilds matrix from savedMatrix, so the offset or
            // scale applies to the state from when the gesture began rather than adding up.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(x, y);
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Pinches that start with the fingers 10 pixels apart or less are ignored,
                    // which also keeps the later division by oldDist away from zero.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(x - start.x, y - start.y);
                        matrix.getValues(curInfo);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            matrix.getValues(curInfo);
                            float tScale = newDist / oldDist;
                            // Total zoom is kept between 0.4x and 5x; curInfo[0] holds the x-scale
                            // saved when the pinch began.
                            if (curInfo[0] * tScale > 0.4F && curInfo[0] * tScale < 5F) {
                                matrix.postScale(tScale, tScale, mid.x, mid.y);
                                matrix.getValues(curInfo);
                            } else if (curInfo[0] * tScale < 0.4F) {
                                matrix.postScale(0.4F / curInfo[0], 0.4F / curInfo[0], mid.x, mid.y);
                            } else if (curInfo[0] * tScale > 5F) {
                                matrix.postScale(5F / curInfo[0], 5F / curInfo[0], mid.x, mid.y);
                            } else {
                                matrix.postScale(zoomLimit / curInfo[0], zoomLimit / curInfo[0], mid.x, mid.y);
                            }
                            matrix.getValues(curInfo);
                        }
                    }
                    break;
            }
        } else if (drawMode == 1) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = DRAG;

                    // A new stroke makes any undone strokes unrecoverable, so redo only works
                    // straight after undo.
                    undoPaths.clear();
                    brushPaint.setXfermode(null);
                    brushPaint.setColor(Color.RED);
                    brushPaint.setStrokeWidth(brushScale * 2);

                    // Each stroke gets its own copy of the paint, so later changes to brushPaint's
                    // width or mode do not change strokes already stored.
                    Paint newPaint = new Paint(brushPaint);

                    // The stored pair holds the same Path object that the following moves extend,
                    // so the list entry grows as the stroke is drawn; mPath is swapped for a fresh
                    // Path on release so the next stroke cannot reuse it.
                    paths.add(new Pair<>(mPath, newPaint));

                    mPath.reset();

                    // Converts screen coordinates to bitmap coordinates by undoing translation and
                    // then scale; for example, with scale 2 and x-translation 100, a touch at 300
                    // becomes 300/2 - 100/2 = 100.
                    x = x / curInfo[0] - curInfo[2] / curInfo[0];
                    y = y / curInfo[0] - curInfo[5] / curInfo[0];

                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // The preview circle follows the unconverted screen point, while the path
                        // gets the bitmap point below.
                        selX = (int) x;
                        selY = (int) y;

                        x = x / curInfo[0] - curInfo[2] / curInfo[0];
                        y = y / curInfo[0] - curInfo[5] / curInfo[0];

                        float dx = Math.abs(x - mX);
                        float dy = Math.abs(y - mY);

                        // Points closer than 4 bitmap pixels on both axes are skipped, and each
                        // accepted point adds a quadratic curve through the midpoint, which
                        // smooths the stroke.
                        if (dx >= 4 || dy >= 4) {
                            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                            mX = x;
                            mY = y;
                        }
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            selX = (int) mid.x;
                            selY = (int) mid.y;

                            // In draw mode a pinch resizes the brush instead of zooming; each move
                            // in which the ratio grows or shrinks compared with the previous move
                            // changes the radius by 2 * brushRatio, kept between 10 and 90 times
                            // brushRatio.
                            float tScale = newDist / oldDist;

                            if (tScale > beforeZoom) {
                                beforeZoom = tScale;
                                brushScale += (int) (2 * brushRatio);

                                if (brushScale > (int) (90 * brushRatio)) {
                                    brushScale = (int) (90 * brushRatio);
                                }

                                brushPaint.setStrokeWidth(brushScale * 2);
                            } else if (tScale < beforeZoom) {
                                beforeZoom = tScale;
                                brushScale -= (int) (2 * brushRatio);

                                if (brushScale < (int) (10 * brushRatio)) {
                                    brushScale = (int) (10 * brushRatio);
                                }

                                brushPaint.setStrokeWidth(brushScale * 2);
                            }
                        }

                        // Message 1 goes to the activity's handler on every move of a pinch,
                        // whether or not the size changed.
                        activity.handler.sendEmptyMessage(1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        // Lifting one finger of a pinch detaches mPath from the stroke already
                        // stored in paths.
                        mPath = new Path();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mode == DRAG) {
                        // Closes the stroke at its last accepted point and draws it straight onto
                        // the mask with the current brush.
                        mPath.lineTo(mX, mY);
                        mCanvas.drawPath(mPath, brushPaint);

                        mPath = new Path();
                    }
                    break;
            }
        } else if (drawMode == 2) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = DRAG;

                    undoPaths.clear();
                    // CLEAR makes the stroke erase mask pixels to transparent instead of painting
                    // them; draw mode resets the xfermode to null on its own down event.
                    brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    brushPaint.setStrokeWidth(brushScale * 2);

                    Paint newPaint = new Paint(brushPaint);
                    paths.add(new Pair<>(mPath, newPaint));

                    mPath.reset();

                    x = x / curInfo[0] - curInfo[2] / curInfo[0];
                    y = y / curInfo[0] - curInfo[5] / curInfo[0];

                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        selX = (int) x;
                        selY = (int) y;

                        x = x / curInfo[0] - curInfo[2] / curInfo[0];
                        y = y / curInfo[0] - curInfo[5] / curInfo[0];

                        float dx = Math.abs(x - mX);
                        float dy = Math.abs(y - mY);

                        if (dx >= 4 || dy >= 4) {
                            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                            mX = x;
                            mY = y;
                        }
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            selX = (int) mid.x;
                            selY = (int) mid.y;

                            float tScale = newDist / oldDist;

                            if (tScale > beforeZoom) {
                                beforeZoom = tScale;
                                brushScale += (int) (2 * brushRatio);

                                if (brushScale > (int) (90 * brushRatio)) {
                                    brushScale = (int) (90 * brushRatio);
                                }

                                brushPaint.setStrokeWidth(brushScale * 2);
                            } else if (tScale < beforeZoom) {
                                beforeZoom = tScale;
                                brushScale -= (int) (2 * brushRatio);

                                if (brushScale < (int) (10 * brushRatio)) {
                                    brushScale = (int) (10 * brushRatio);
                                }

                                brushPaint.setStrokeWidth(brushScale * 2);
                            }
                        }

                        activity.handler.sendEmptyMessage(1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        mPath = new Path();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mode == DRAG) {
                        mPath.lineTo(mX, mY);
                        mCanvas.drawPath(mPath, brushPaint);

                        mPath = new Path();
                    }
                    break;
            }
        }
        // Redraws after every event in every mode; the view is clickable, so super.onTouchEvent
        // keeps returning true and later events of the gesture keep arriving.
        this.invalidate();
		return super.onTouchEvent(event);
	}

	/**
	 * Returns 0 with fewer than two pointers, which the callers' 10-pixel checks then reject.
	 */
	private float spacing(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        else {
            return 0;
        }
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

    public void setDrawMode(int val) {
        drawMode = val;
        this.invalidate();
    }

    /**
     * Finds the smallest box containing all non-transparent mask pixels by scanning in from the
     * top, bottom, left and right, one direction at a time, stopping at the first hit.
     */
    public Bitmap getFaceBitmap() {
        boolean isStart = false;
        int startX = 0, endX = 0, startY = 0, endY = 0;

        try {
            for (int y = 0; y < clipBm.getHeight(); y++) {
                for (int x = 0; x < clipBm.getWidth(); x++) {
                    if (clipBm.getPixel(x, y) != Color.TRANSPARENT) {
                        startY = y;
                        isStart = true;
                        break;
                    }
                }
                if (isStart) {
                    break;
                }
            }

            isStart = false;
            for (int y = clipBm.getHeight() - 1; y >= 0; y--) {
                for (int x = clipBm.getWidth() - 1; x >= 0; x--) {
                    if (clipBm.getPixel(x, y) != Color.TRANSPARENT) {
                        endY = y;
                        isStart = true;
                        break;
                    }
                }
                if (isStart) {
                    break;
                }
            }

            isStart = false;
            for (int x = 0; x < clipBm.getWidth(); x++) {
                for (int y = 0; y < clipBm.getHeight(); y++) {
                    if (clipBm.getPixel(x, y) != Color.TRANSPARENT) {
                        startX = x;
                        isStart = true;
                        break;
                    }
                }
                if (isStart) {
                    break;
                }
            }

            isStart = false;
            for (int x = clipBm.getWidth() - 1; x >= 0; x--) {
                for (int y = clipBm.getHeight() - 1; y >= 0; y--) {
                    if (clipBm.getPixel(x, y) != Color.TRANSPARENT) {
                        endX = x;
                        isStart = true;
                        break;
                    }
                }
                if (isStart) {
                    break;
                }
            }

            // Each side of the box must span at least 3 pixels; for example, startX 10 and endX 12
            // give a width of 3. An empty mask leaves every bound at 0 and leads to a null result.
            if (endX - startX > 1 && endY - startY > 1) {
                // ARGB_8888 starts fully transparent, so pixels outside the mask stay clear in the
                // result.
                Bitmap startBm = Bitmap.createBitmap(endX - startX + 1, endY - startY + 1, Bitmap.Config.ARGB_8888);

                int bmX, bmY;
                int startBmX = 0, startBmY = 0;

                for (bmY = startY, startBmY = 0; bmY <= endY; bmY++, startBmY++) {
                    for (bmX = startX, startBmX = 0; bmX <= endX; bmX++, startBmX++) {
                        if (clipBm.getPixel(bmX, bmY) != Color.TRANSPARENT) {
                            // Copies the photo's pixel, not the mask's, so the result holds the
                            // original colors and not the red brush color.
                            startBm.setPixel(startBmX, startBmY, selBm.getPixel(bmX, bmY));
                        }
                    }
                }

                if (rotateValue == 0) {
                    return startBm;
                }
                else {
                    Matrix mRotate = new Matrix();
                    // Rotates the cut-out to match the rotation the user applied with onCW and
                    // onCCW.
                    mRotate.preRotate(rotateValue);

                    Bitmap rBm = Bitmap.createBitmap(startBm, 0, 0, startBm.getWidth(), startBm.getHeight(), mRotate, true);

                    startBm.recycle();

                    return rBm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void onDestroy() {
        // After this the mask is gone; onDraw swallows the resulting errors, but getFaceBitmap and
        // further strokes need the mask.
        clipBm.recycle();
        clipBm = null;
    }

    public void setUndo() {
	    if (paths.size() > 0) {
            // Moves the newest stroke to undoPaths and wipes the mask; onDraw then rebuilds the
            // mask from the strokes left in paths.
            undoPaths.add(paths.remove(paths.size() - 1));
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            this.invalidate();
        }
    }

    public void setRedo() {
        if (undoPaths.size() > 0) {
            // No clearing is needed here, because onDraw draws the restored stroke over the
            // current mask.
            paths.add(undoPaths.remove(undoPaths.size() - 1));
            this.invalidate();
        }
    }

    public void onCW() {
        // 270 wraps to 0, so the animation runs from -90 to 0, which looks the same as 270 to 360.
        rotateValue = rotateValue + 90;

        if (rotateValue >= 360) {
            rotateValue = 0;
        }

        RotateAnimation r = new RotateAnimation(rotateValue - 90, rotateValue, this.getWidth() / 2, this.getHeight() / 2);
        r.setDuration(200);
        // Keeps the parent at its rotated angle after the 200 ms animation, which is what the
        // touch mapping in onTouchEvent relies on.
        r.setFillAfter(true);

        LinearLayout vp = (LinearLayout) this.getParent();

        vp.startAnimation(r);
    }

    public void onCCW() {
        rotateValue = rotateValue - 90;

        if (rotateValue < 0) {
            // 0 wraps to 270, so the animation runs from 360 to 270.
            rotateValue = rotateValue + 360;
        }

        RotateAnimation r = new RotateAnimation(rotateValue + 90, rotateValue, this.getWidth() / 2, this.getHeight() / 2);
        r.setDuration(200);
        r.setFillAfter(true);

        LinearLayout vp = (LinearLayout) this.getParent();

        vp.startAnimation(r);
    }

    public void setBrushSize(int val) {
        // The slider value is offset by 10 and scaled; for example, 50 at ratio 1.5 gives a radius
        // of 90, and getSize maps it back to 50. The int casts round down, so other ratios can
        // lose a unit on the round trip.
        brushScale = (int) ((val + 10) * brushRatio);
        brushPaint.setStrokeWidth(brushScale * 2);
        this.invalidate();
    }

    public int getSize() {
        return (int) (brushScale / brushRatio - 10);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the difference between height and width, which the 90 and 270 degree cases in
        // onTouchEvent use to shift touch coordinates.
        viewGap = (h - w) / 2.0F;
    }
}
