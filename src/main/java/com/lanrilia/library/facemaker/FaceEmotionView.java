package com.lanrilia.library.facemaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

/**
 * The automatic face making. The basic face goes to filePath[0] with its preview at filePath[5];
 * for each k of 1 to 4 whose filePath[k] is set, an expression is drawn over a copy of the face
 * (1 smiling, 2 sad, 3 surprised, 4 eyes closed) and saved there, its preview at filePath[k + 5]
 * where that is set. Each face is saved through its own FaceRotateView, as the manual save does,
 * so the clip and the eye/mouth view stay usable. The work runs in the constructor, on the
 * caller's thread; activity.handler gets 9 once every file is written, 6 when a write fails.
 */
public class FaceEmotionView extends View {

    private static final int SMILE = 1;
    private static final int SAD = 2;
    private static final int SURPRISE = 3;
    private static final int EYES_CLOSED = 4;

    private final FaceMakeActivity activity;
    private final float[] leftEye, rightEye, leftMouth, rightMouth;
    private float eyeWidth, eyeHeight, lipHeight;

    public FaceEmotionView(FaceMakeActivity activity, Bitmap clipBm, String[] filePath, float[] leftEye, float[] rightEye,
                           float[] leftMouth, float[] rightMouth, float[] eyeSize) {
        super(activity);
        this.activity = activity;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.leftMouth = leftMouth;
        this.rightMouth = rightMouth;

        // Without auto-detect eyeSize is zero, and the sizes follow the distance between the eyes.
        if (eyeSize[0] > 0) {
            eyeWidth = eyeSize[0];
            eyeHeight = eyeSize[1];
            lipHeight = eyeSize[2];
        } else {
            float eyeDistance = distance(leftEye, rightEye);
            // Eyes 100 px apart give eyes 45 wide and 20 high, and a lip height of 8.
            eyeWidth = eyeDistance * 0.45f;
            eyeHeight = eyeDistance * 0.2f;
            lipHeight = eyeDistance * 0.08f;
        }

        boolean isSuccess;
        try {
            // Each save gets its own mutable copy because the saving view recycles it, and clipBm
            // must stay whole for the next copy. filePath needs at least six entries, and ten when
            // slot 4 is set. A shorter array throws, is caught, and reports 6.
            isSuccess = save(clipBm.copy(Bitmap.Config.ARGB_8888, true), filePath[0], filePath[5]);
            // isSuccess in the condition ends the loop at the first failed write; files already
            // written stay in place.
            for (int k = SMILE; k <= EYES_CLOSED && isSuccess; k++) {
                // A null or empty slot skips that expression, and its preview slot k + 5 is then
                // never read.
                if (!TextUtils.isEmpty(filePath[k])) {
                    Bitmap face = clipBm.copy(Bitmap.Config.ARGB_8888, true);
                    drawExpression(new Canvas(face), face, k);
                    isSuccess = save(face, filePath[k], filePath[k + 5]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        activity.handler.sendEmptyMessage(isSuccess ? 9 : 6);
    }

    /** Levels, crops and writes the face and its preview; the saving view recycles the copy. */
    private boolean save(Bitmap face, String path, String previewPath) {
        FaceRotateView saver = new FaceRotateView(activity, face, null);
        saver.setEyes(leftEye, rightEye);
        // A missing preview path reaches saveFaceBitmap as empty text, never null.
        return saver.saveFaceBitmap(path, previewPath == null ? "" : previewPath);
    }

    private void drawExpression(Canvas canvas, Bitmap face, int expression) {
        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Never thinner than 2 px, even when lipHeight is tiny or zero.
        linePaint.setStrokeWidth(Math.max(lipHeight, 2));
        linePaint.setColor(Color.rgb(120, 30, 40));

        // The mouth is drawn level about its centre, then turned to the mouth line's angle.
        float mx = (leftMouth[0] + rightMouth[0]) * 0.5f;
        float my = (leftMouth[1] + rightMouth[1]) * 0.5f;
        float halfWidth = distance(leftMouth, rightMouth) * 0.5f;
        canvas.save();
        canvas.rotate(angle(leftMouth, rightMouth), mx, my);
        if (expression == SMILE || expression == SAD) {
            // A smile bends down between raised corners; a sad mouth is the same curve upside down.
            float bend = expression == SMILE ? lipHeight : -lipHeight;
            Path mouth = new Path();
            mouth.moveTo(mx - halfWidth, my - bend);
            // With lipHeight 4 the corners sit 4 above the centre and the control point 16 below.
            // A quadratic curve passes half way to its control point, so the middle dips to 6
            // below the centre, 10 below the corners.
            mouth.quadTo(mx, my + bend * 4, mx + halfWidth, my - bend);
            canvas.drawPath(mouth, linePaint);
        } else if (expression == SURPRISE) {
            Paint fillPaint = new Paint(linePaint);
            fillPaint.setStyle(Paint.Style.FILL);
            // The open mouth is half the mouth line wide and four lip heights tall.
            canvas.drawOval(new RectF(mx - halfWidth * 0.5f, my - lipHeight * 2, mx + halfWidth * 0.5f, my + lipHeight * 2), fillPaint);
        }
        canvas.restore();

        if (expression == EYES_CLOSED) {
            // Each eye is covered with the skin below it, then a closed lid is drawn across.
            Paint skinPaint = new Paint();
            skinPaint.setAntiAlias(true);
            // One skin colour, sampled one and a half eye heights below the left eye, covers both
            // eyes. With eyeHeight 20 that is 30 px below, clamped into the bitmap.
            skinPaint.setColor(face.getPixel(clamp(leftEye[0], face.getWidth()), clamp(leftEye[1] + eyeHeight * 1.5f, face.getHeight())));
            linePaint.setColor(Color.rgb(60, 40, 30));
            for (float[] eye : new float[][] {leftEye, rightEye}) {
                canvas.save();
                // Both eyes turn by the eye line's angle, each about its own centre.
                canvas.rotate(angle(leftEye, rightEye), eye[0], eye[1]);
                // The cover is 1.2 eye widths wide and the lid 1.0, so the lid's ends lie on skin.
                canvas.drawOval(new RectF(eye[0] - eyeWidth * 0.6f, eye[1] - eyeHeight, eye[0] + eyeWidth * 0.6f, eye[1] + eyeHeight), skinPaint);
                Path lid = new Path();
                lid.moveTo(eye[0] - eyeWidth * 0.5f, eye[1]);
                lid.quadTo(eye[0], eye[1] + eyeHeight * 0.8f, eye[0] + eyeWidth * 0.5f, eye[1]);
                canvas.drawPath(lid, linePaint);
                canvas.restore();
            }
        }
    }

    private static float distance(float[] p1, float[] p2) {
        return (float) Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
    }

    private static float angle(float[] p1, float[] p2) {
        // Degrees, as Canvas.rotate takes. Since y grows downward, a right point lower than the
        // left gives a positive, clockwise turn.
        return (float) Math.toDegrees(Math.atan2(p2[1] - p1[1], p2[0] - p1[0]));
    }

    private static int clamp(float value, int size) {
        // Truncates, then keeps the index within 0 to size - 1. For example, -3.7 gives 0, and
        // 300.2 in a 256-wide bitmap gives 255.
        return Math.max(0, Math.min(size - 1, (int) value));
    }
}
