/*
 * Runs a two-stage face editor over a picture passed in by Uri. In the first stage the user paints
 * the face region on a FaceMakeView, and the next button clips that region on a worker thread. In
 * the second stage a FaceRotateView shows the clip so eye and mouth markers and skin brightness
 * can be set; those markers can start from faces returned by FaceServiceClient through
 * DetectionTask. Worker threads and the detection task report back only by posting numbered
 * messages to handler, which runs on the main thread and swaps the visible views between stages.
 * Saving goes through manualView to paths from the intent extras and ends the activity with a
 * result, while isBusy, isSecond, clipBm and manualView carry state from one stage to the next.
 */
package com.lanrilia.library.facemaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.Face;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Builds its whole view tree in code instead of from layout resources, and loads every image from
 * the facemaker asset folder through setDrawable, so each stage's layout is created once in
 * onCreate and then only shown or hidden.
 */
public class FaceMakeActivity extends Activity {

    /**
     * Indexed by role, not screen order: judged by the asset each is drawn with, 0 is move, 1
     * brush, 2 eraser, 3 undo and 4 redo; curPosition and cv.setDrawMode use the same 0 to 2
     * numbers.
     */
    private Button[] toolButtons = new Button[5];
    private SeekBar brushSizeBar;
    private Button faceLeftButton, faceRightButton, nextButton, saveButton;
    /**
     * Four skin tone buttons, each paired by index with an overlay in skinChecks; only the overlay
     * at checkSkinIdx is shown at any time.
     */
    private ImageButton[] skinButtons = new ImageButton[4];
    private ImageView[] skinChecks = new ImageView[4];
    private LinearLayout toolImgLinear1, toolImgLinear2, topTextLinear1, topTextLinear2;

    /**
     * Full picture decoded from the intent Uri; cv is built from it, and onDestroy recycles it.
     */
    private Bitmap selBm;
    /**
     * Face region returned by cv.getFaceBitmap on the worker thread; it feeds detection,
     * manualView and FaceEmotionView, and is recycled when back returns to stage one or in
     * onDestroy.
     */
    private Bitmap clipBm;
    private FaceMakeView cv;
    /**
     * Stage-two view, created by message 11 or DetectionTask.onPostExecute, attached to
     * faceLayout2 by message 0 or 7, and destroyed on message 3 or 9 or in onDestroy.
     */
    private FaceRotateView manualView;
    /**
     * Only assigned by the automatic branch of saveImage, on its worker thread; message 8 checks
     * it before showing faceLayout2.
     */
    private FaceEmotionView autoView;

    private String localeStr;
    /**
     * App files directory plus a trailing slash; decodeFile(Uri, int) writes its temporary copy
     * here, so it has to be set before that call.
     */
    private String inPath;
    /**
     * isSecond is true while stage two is on screen and decides what the back key does;
     * isAutoDetect comes from the intent and decides whether message 10 uploads the clip for
     * detection.
     */
    private boolean isSecond, isBusy, isAutoDetect;
    /**
     * Shown by next and by saveImage; handler dismisses it on every message except 10, which only
     * passes the work on to detection or message 11.
     */
    private ProgressDialog pd;
    /**
     * Currently selected drawing tool, 0 to 2, kept equal to the mode last passed to
     * cv.setDrawMode.
     */
    private int curPosition = 0;
    /**
     * Ten slots filled from the filePath extra; slot 0 plus either slot 1 or slot 5 are the save
     * targets, and a non-empty slot 2 both offers the automatic dialog and selects slot 5.
     */
    private String[] filePath = new String[10];
    private LinearLayout faceLayout1, faceLayout2;
    private AlertDialog autoDlg;
    /**
     * Starts at 2 to match the only overlay left visible at build time and the brightness pair 0,
     * 0.
     */
    private int checkSkinIdx = 2;

    /**
     * Static so DetectionTask can fetch it through getFaceServiceClient; it is only assigned when
     * the intent asks for auto detection, the same condition under which message 10 starts
     * DetectionTask.
     */
    private static FaceServiceClient sFaceServiceClient;
    /**
     * Every view given an asset background by setDrawable, kept so onDestroy can clear those
     * backgrounds.
     */
    private Vector<View> viewVector = new Vector<View>();

    public static FaceServiceClient getFaceServiceClient() {
        return sFaceServiceClient;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The launching intent must carry extras: isAutoDetect, autoDetectKey and locale are read
        // here, picuri and filePath further down.
        isAutoDetect = getIntent().getExtras().getBoolean("isAutoDetect", false);
        if(isAutoDetect) {
            String autoDetectKey = getIntent().getExtras().getString("autoDetectKey", "");
            // The key extra goes into the REST client that DetectionTask uses later for detection.
            sFaceServiceClient = new FaceServiceRestClient(autoDetectKey);
        }

        // Only "en" selects the English texts; any other value, including the default, selects the
        // other-language strings used throughout.
        localeStr = getIntent().getExtras().getString("locale", "ko");

        // mainFrame is the content root; mainLinear stacks the two guide bars, the face area that
        // takes the leftover height, and the two bottom tool bars, with one of each pair visible
        // at a time.
        FrameLayout mainFrame = new FrameLayout(this);
        LinearLayout mainLinear = new LinearLayout(this);
        mainLinear.setOrientation(LinearLayout.VERTICAL);
        mainLinear.setBackgroundColor(Color.BLACK);
        mainFrame.addView(mainLinear);

        /** Top guide text (painting step) **/

        topTextLinear1 = new LinearLayout(this);
        // Fixed 50dp guide bar, split inside into a 30dp main line and a 20dp hint line.
        topTextLinear1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(50)));
        topTextLinear1.setOrientation(LinearLayout.VERTICAL);
        topTextLinear1.setBackgroundColor(Color.rgb(86, 66, 127));
        mainLinear.addView(topTextLinear1);

        CTextView topText1 = new CTextView(this);
        topText1.setPadding(convertDpToPx(2), convertDpToPx(2), convertDpToPx(2), 0);
        topText1
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        convertDpToPx(30)));
        topText1.setGravity(Gravity.CENTER_VERTICAL);
        if (localeStr.equals("en"))
            topText1.setText("Fill the face using brush tools.");
        else
            topText1.setText("\ubd93\uc73c\ub85c \uc5bc\uad74\uc601\uc5ed\uc744 \uc0c9\uce60\ud574\uc8fc\uc138\uc694.");
        topText1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        topText1.setTextColor(Color.WHITE);
        topText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        topTextLinear1.addView(topText1);

        CTextView topText2 = new CTextView(this);
        topText2.setPadding(convertDpToPx(2), 0, convertDpToPx(2), convertDpToPx(2));
        topText2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(20)));
        topText2.setGravity(Gravity.CENTER_VERTICAL);
        if (localeStr.equals("en"))
            topText2.setText("(You can zoom in face using Multi-Touch.)");
        else
            topText2.setText("(\uba40\ud2f0\ud130\uce58\ub85c \uc5bc\uad74\uc744 \ud655\ub300\ud558\uace0 \uc0c9\uce60\ud558\uc2dc\uba74 \ub354 \ud3b8\ud574\uc694. ^^)");
        topText2.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        topText2.setTextColor(Color.CYAN);
        topText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        topTextLinear1.addView(topText2);



        /** Top guide text (eye/mouth step) **/

        topTextLinear2 = new LinearLayout(this);
        topTextLinear2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(50)));
        topTextLinear2.setOrientation(LinearLayout.VERTICAL);
        topTextLinear2.setBackgroundColor(Color.rgb(86, 66, 127));
        // Hidden until message 0 switches to stage two; the back key hides it again.
        topTextLinear2.setVisibility(View.GONE);
        mainLinear.addView(topTextLinear2);

        CTextView topText3 = new CTextView(this);
        topText3.setPadding(convertDpToPx(2), convertDpToPx(2), convertDpToPx(2), convertDpToPx(2));
        // Fills the whole 50dp bar because this stage has a single, two-line guide text.
        topText3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        topText3.setGravity(Gravity.CENTER_VERTICAL);
        if (localeStr.equals("en"))
            topText3.setText("Move the blue dot to each eyes\nand move the red dot to mouth.");
        else
            topText3.setText("\ud30c\ub780\uc810\uc740 \uac01 \ub208\ub3d9\uc790\uc5d0, \ube68\uac04\uc810\uc740 \uc785\uaf2c\ub9ac\uc5d0 \ub9de\ucdb0\uc8fc\uc138\uc694.");
        topText3.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        topText3.setTextColor(Color.WHITE);
        topText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        topTextLinear2.addView(topText3);


        /** Painting area with rotate buttons ***/

        FrameLayout frame1 = new FrameLayout(this);
        // Weight 1 while the other children have fixed heights lets frame1 take whatever height
        // the guide bar and tool bar leave.
        LinearLayout.LayoutParams innerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 1;
        frame1.setLayoutParams(innerParam);
        mainLinear.addView(frame1);

        faceLayout1 = new LinearLayout(this);
        faceLayout1.setOrientation(LinearLayout.VERTICAL);
        // faceLayout1 is added first, so linear1 with the rotate buttons is drawn on top of the
        // painting view inside the FrameLayout.
        frame1.addView(faceLayout1);

        LinearLayout linear1 = new LinearLayout(this);
        linear1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame1.addView(linear1);

        faceLeftButton = new Button(this);
        LinearLayout.LayoutParams bParam = new LinearLayout.LayoutParams(convertDpToPx(50), convertDpToPx(50));
        bParam.weight = 0;
        faceLeftButton.setLayoutParams(bParam);

        setDrawable(faceLeftButton, "facemaker_left_rotate.png");
        linear1.addView(faceLeftButton);
        // Dims the background to alpha 100 of 255 while pressed or dragged and restores it on any
        // other action; returning false leaves the event to the button, so its click listener
        // still fires.
        faceLeftButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getBackground().setAlpha(100);
                } else {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });

        // Weighted spacer between the two fixed 50dp buttons, pushing the right-rotate button to
        // the far edge.
        LinearLayout tmpLinear = new LinearLayout(this);
        innerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(50));
        innerParam.weight = 1;
        tmpLinear.setLayoutParams(innerParam);
        linear1.addView(tmpLinear);

        faceRightButton = new Button(this);
        bParam = new LinearLayout.LayoutParams(convertDpToPx(50), convertDpToPx(50));
        bParam.weight = 0;
        faceRightButton.setLayoutParams(bParam);
        setDrawable(faceRightButton, "facemaker_right_rotate.png");
        linear1.addView(faceRightButton);
        faceRightButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getBackground().setAlpha(100);
                } else {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });



        /** Eye/mouth adjustment area ***/

        faceLayout2 = new LinearLayout(this);
        // Shares frame1 with faceLayout1 and starts hidden; message 0 or 7 puts manualView in it
        // and shows it.
        faceLayout2.setOrientation(LinearLayout.VERTICAL);
        faceLayout2.setBackgroundColor(Color.BLACK);
        faceLayout2.setVisibility(View.GONE);
        frame1.addView(faceLayout2);

        /** Bottom Tool **/
        toolImgLinear1 = new LinearLayout(this);
        // Fixed 80dp bar; its three children have zero width and split the bar by weight.
        bParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(80));
        bParam.weight = 0;
        toolImgLinear1.setLayoutParams(bParam);
        setDrawable(toolImgLinear1, "facemaker_bottom_bar.png");

        mainLinear.addView(toolImgLinear1);

        LinearLayout linear2 = new LinearLayout(this);
        // Weights 393, 10 and 87 sum to 490, so after margins this tool column gets about 80
        // percent of the bar, the empty ImageView about 2 percent and the next-button column about
        // 18 percent.
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        innerParam.weight = 393;
        innerParam.leftMargin = convertDpToPx(5);
        linear2.setLayoutParams(innerParam);
        linear2.setOrientation(LinearLayout.VERTICAL);
        toolImgLinear1.addView(linear2);

        LinearLayout linear3 = new LinearLayout(this);
        innerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        innerParam.topMargin = convertDpToPx(5);
        linear3.setLayoutParams(innerParam);
        linear2.addView(linear3);

        toolButtons[1] = new Button(this);
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(45),
                convertDpToPx(45));
        innerParam.weight = 0;
        toolButtons[1].setLayoutParams(innerParam);
        setDrawable(toolButtons[1], "facemaker_brush.png");
        linear3.addView(toolButtons[1]);

        toolButtons[2] = new Button(this);
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(45),
                convertDpToPx(45));
        innerParam.weight = 0;
        innerParam.leftMargin = convertDpToPx(3);
        toolButtons[2].setLayoutParams(innerParam);
        setDrawable(toolButtons[2], "facemaker_eraser.png");
        linear3.addView(toolButtons[2]);

        toolButtons[0] = new Button(this);
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(45),
                convertDpToPx(45));
        innerParam.weight = 0;
        innerParam.leftMargin = convertDpToPx(3);
        toolButtons[0].setLayoutParams(innerParam);
        setDrawable(toolButtons[0], "facemaker_move.png");
        linear3.addView(toolButtons[0]);

        // Weighted spacer that pushes undo and redo to the right end of the row.
        LinearLayout tmpLinear1 = new LinearLayout(this);
        innerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 1;
        tmpLinear1.setLayoutParams(innerParam);
        linear3.addView(tmpLinear1);

        toolButtons[3] = new Button(this);
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(45),
                convertDpToPx(45));
        innerParam.weight = 0;
        toolButtons[3].setLayoutParams(innerParam);
        setDrawable(toolButtons[3], "facemaker_undo.png");
        linear3.addView(toolButtons[3]);

        toolButtons[4] = new Button(this);
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(45),
                convertDpToPx(45));
        innerParam.weight = 0;
        innerParam.leftMargin = convertDpToPx(3);
        toolButtons[4].setLayoutParams(innerParam);
        setDrawable(toolButtons[4], "facemaker_redo.png");
        linear3.addView(toolButtons[4]);

        // Range 0 to 80 starting at 50; hidden while tool 0 is selected and shown for tools 1 and
        // 2.
        brushSizeBar = new SeekBar(this);
        innerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        innerParam.rightMargin = convertDpToPx(5);
        brushSizeBar.setLayoutParams(innerParam);
        brushSizeBar.setMax(80);
        brushSizeBar.setProgress(50);
        brushSizeBar.setVisibility(View.GONE);
        linear2.addView(brushSizeBar);

        ImageView tmpIv = new ImageView(this);
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 10;
        innerParam.rightMargin = convertDpToPx(5);
        tmpIv.setLayoutParams(innerParam);
        toolImgLinear1.addView(tmpIv);

        LinearLayout tmpLinear2 = new LinearLayout(this);
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 87;
        tmpLinear2.setLayoutParams(innerParam);
        tmpLinear2.setGravity(Gravity.CENTER);
        toolImgLinear1.addView(tmpLinear2);

        LinearLayout nextBtnLinear = new LinearLayout(this);
        // 53 by 70dp box with 5dp padding on every side, leaving a 43 by 60dp button.
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(53), convertDpToPx(70));
        nextBtnLinear.setLayoutParams(innerParam);
        nextBtnLinear.setPadding(convertDpToPx(5), convertDpToPx(5), convertDpToPx(5), convertDpToPx(5));
        tmpLinear2.addView(nextBtnLinear);

        nextButton = new Button(this);
        nextButton.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setDrawable(nextButton, "facemaker_next.png");
        nextBtnLinear.addView(nextButton);

        nextButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getBackground().setAlpha(100);
                } else {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });

        /** Bottom 2 Tool **/

        toolImgLinear2 = new LinearLayout(this);
        // Same 80dp bar as the first stage, with the same 393, 10 and 87 split, shown in place of
        // it during stage two.
        bParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(80));
        bParam.weight = 0;
        toolImgLinear2.setLayoutParams(bParam);
        setDrawable(toolImgLinear2, "facemaker_bottom_bar.png");

        toolImgLinear2.setVisibility(View.GONE);
        mainLinear.addView(toolImgLinear2);

        // Scrolls the skin row sideways without a scrollbar when the tone buttons are wider than
        // their column.
        HorizontalScrollView innerScroll = new HorizontalScrollView(this);
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 393;
        innerParam.leftMargin = convertDpToPx(5);
        innerScroll.setLayoutParams(innerParam);
        innerScroll.setHorizontalScrollBarEnabled(false);
        toolImgLinear2.addView(innerScroll);

        LinearLayout linear4 = new LinearLayout(this);
        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linear4.setLayoutParams(innerLayoutParams);
        linear4.setGravity(Gravity.CENTER_VERTICAL);
        innerScroll.addView(linear4);

        ImageView faceIv = new ImageView(this);
        LinearLayout.LayoutParams piParam = new LinearLayout.LayoutParams(convertDpToPx(40), convertDpToPx(40));
        faceIv.setLayoutParams(piParam);
        setDrawable(faceIv, "facemaker_b_1.png");
        linear4.addView(faceIv);

        String[] skinFiles = new String[4];
        skinFiles[0] = "facemaker_b_3.png";
        skinFiles[1] = "facemaker_b_4.png";
        skinFiles[2] = "facemaker_b_5.png";
        skinFiles[3] = "facemaker_b_6.png";

        // Each skin button and its overlay share one FrameLayout, so the overlay is drawn over the
        // button; only index 2 keeps its overlay at start.
        for(int i=0;i<4;i++) {
            FrameLayout tmpFrame = new FrameLayout(this);
            piParam = new LinearLayout.LayoutParams(convertDpToPx(50), convertDpToPx(50));
            piParam.leftMargin = convertDpToPx(6);
            tmpFrame.setLayoutParams(piParam);
            linear4.addView(tmpFrame);

            skinButtons[i] = new ImageButton(this);
            setDrawable(skinButtons[i], skinFiles[i]);
            tmpFrame.addView(skinButtons[i]);

            skinChecks[i] = new ImageView(this);
            setDrawable(skinChecks[i], "facemaker_b_2.png");

            if(i != 2) skinChecks[i].setVisibility(View.GONE);
            tmpFrame.addView(skinChecks[i]);
        }


        ImageView tmpIv1 = new ImageView(this);
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 10;
        innerParam.rightMargin = convertDpToPx(5);
        tmpIv1.setLayoutParams(innerParam);
        toolImgLinear2.addView(tmpIv1);

        LinearLayout tmpLinear3 = new LinearLayout(this);
        innerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        innerParam.weight = 87;
        tmpLinear3.setLayoutParams(innerParam);
        tmpLinear3.setGravity(Gravity.CENTER);
        toolImgLinear2.addView(tmpLinear3);

        LinearLayout saveBtnLinear = new LinearLayout(this);
        // Square 53dp box holding the save button, with a 5dp gap to the right edge.
        innerParam = new LinearLayout.LayoutParams(convertDpToPx(53), convertDpToPx(53));
        innerParam.rightMargin = convertDpToPx(5);
        saveBtnLinear.setLayoutParams(innerParam);
        tmpLinear3.addView(saveBtnLinear);

        saveButton = new Button(this);
        saveButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setDrawable(saveButton, "facemaker_save.png");
        saveBtnLinear.addView(saveButton);

        saveButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getBackground().setAlpha(100);
                } else {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });

        setContentView(mainFrame);

        super.onCreate(savedInstanceState);

        // Content of autoDlg: a centred tutorial picture whose size follows the shorter screen
        // side.
        LinearLayout tutorialLayout = new LinearLayout(this);
        tutorialLayout.setGravity(Gravity.CENTER);
        ImageView tutorialIv = new ImageView(this);
        final float size;
        if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels)
            size = getResources().getDisplayMetrics().widthPixels;
        else
            size = getResources().getDisplayMetrics().heightPixels;
        // Width is 90 percent of the shorter side and height 0.695 of that width: on a 1080 by
        // 1920 screen this gives 972 by 675 pixels.
        int picWidth = (int)(size * 0.9f);
        int picHeight = (int)(picWidth * 0.695f);
        tutorialIv.setLayoutParams(new LinearLayout.LayoutParams(picWidth, picHeight));
        tutorialIv.setScaleType(ScaleType.FIT_CENTER);
        try {
            String fileName;
            if (localeStr.equals("en"))
                fileName = "facemaker/tuto_2_en.jpg";
            else
                fileName = "facemaker/tuto_2.jpg";

            // A missing or unreadable asset is only logged, and the dialog appears without the
            // picture.
            InputStream tutorial = getAssets().open(fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                tutorialIv.setBackground(Drawable.createFromStream(tutorial, null));
            else
                tutorialIv.setBackgroundDrawable(Drawable.createFromStream(tutorial, null));
            tutorial.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        tutorialLayout.addView(tutorialIv);

        // Shown by save only when filePath[2] is non-empty. The positive button, labelled No,
        // saves the manual result; the negative one, labelled Yes, starts the automatic path. On
        // Android M and later each first checks storage write permission and, if it is missing,
        // requests it with code 1 or 2 so onRequestPermissionsResult can resume the same choice.
        autoDlg = new AlertDialog.Builder(this)
                .setView(tutorialLayout)
                .setPositiveButton(localeStr.equals("en") ? "No" : "사용안함",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        // Returning here leaves the save to
                                        // onRequestPermissionsResult once the user answers.
                                        return;
                                    } else {
                                        saveImage(false);
                                    }
                                } else {
                                    saveImage(false);
                                }
                            }
                        })
                .setNegativeButton(localeStr.equals("en") ? "Yes" : "자동변환",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                        return;
                                    } else {
                                        saveImage(true);
                                    }
                                } else {
                                    saveImage(true);
                                }
                            }
                        }).create();

        // Both picuri and filePath must be present; otherwise the activity returns RESULT_CANCELED
        // at once without showing anything.
        Uri uri = (Uri) getIntent().getExtras().get("picuri");
        String[] tmpStr = getIntent().getExtras().getStringArray("filePath");
        if (uri != null && tmpStr != null) {
            // Copies each supplied entry into the ten fixed slots; slots not supplied stay null.
            for (int i = 0; i < tmpStr.length; i++) {
                filePath[i] = tmpStr[i];
                Log.d("", "filePath==" + filePath[i]);
            }
            // Set before any decode attempt, because decodeFile(Uri, int) writes its temporary
            // file under this directory.
            inPath = getApplicationContext().getFilesDir().toString() + "/";
            // Marks tool 0 as selected, matching curPosition's starting value of 0.
            toolButtons[1].getBackground().setAlpha(100);
            toolButtons[2].getBackground().setAlpha(100);
            toolButtons[0].getBackground().setAlpha(255);

            try{
                ContentResolver res = getContentResolver();
                // First attempt decodes straight from the content stream at full size; an
                // exception here is only printed and leaves selBm null for the fallbacks below.
                InputStream in = res.openInputStream(uri);
                selBm = BitmapFactory.decodeStream(in);
                in.close();
            } catch(Exception e){
                e.printStackTrace();
            }

            // When the stream gives no bitmap, the Uri is copied and decoded; when that fails too,
            // the file path resolved by PathUtils is tried. If all fail, message 5 ends the
            // activity.
            if(selBm == null)
                selBm = decodeFile(uri, 1);
            if(selBm == null) {
                // decodeFile(String, int) accepts a local path or an http URL; a null path throws
                // inside it and comes back as null.
                selBm = decodeFile(PathUtils.getPath(this, uri), 1);
            }
            if (selBm == null)
                handler.sendEmptyMessage(5);
            else {
                LinearLayout tmpLayout = new LinearLayout(this);
                tmpLayout.setOrientation(LinearLayout.VERTICAL);
                faceLayout1.addView(tmpLayout);
                // cv is only built when a bitmap exists, and every listener that uses cv is set
                // inside this branch.
                cv = new FaceMakeView(this, selBm);
                tmpLayout.addView(cv);

                // Only user drags reach cv; when message 1 sets the progress from cv.getSize(),
                // fromUser is false, so the value is not sent back into cv.
                brushSizeBar
                        .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser)
                                    cv.setBrushSize(progress);
                            }
                        });

                // Each of the three tool buttons ignores a tap on the tool already selected;
                // otherwise it shows or hides the size bar, gives itself full alpha and the other
                // two alpha 100, and passes its index to cv.setDrawMode.
                toolButtons[0].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (curPosition != 0) {
                            brushSizeBar.setVisibility(View.GONE);

                            toolButtons[1].getBackground().setAlpha(100);
                            toolButtons[2].getBackground().setAlpha(100);
                            toolButtons[0].getBackground().setAlpha(255);
                            curPosition = 0;
                            cv.setDrawMode(0);
                        }
                    }
                });

                toolButtons[1].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (curPosition != 1) {
                            brushSizeBar.setVisibility(View.VISIBLE);

                            toolButtons[1].getBackground().setAlpha(255);
                            toolButtons[2].getBackground().setAlpha(100);
                            toolButtons[0].getBackground().setAlpha(100);
                            curPosition = 1;
                            cv.setDrawMode(1);
                        }

                    }
                });

                toolButtons[2].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (curPosition != 2) {
                            brushSizeBar.setVisibility(View.VISIBLE);

                            toolButtons[1].getBackground().setAlpha(100);
                            toolButtons[2].getBackground().setAlpha(255);
                            toolButtons[0].getBackground().setAlpha(100);
                            curPosition = 2;
                            cv.setDrawMode(2);
                        }
                    }
                });

                nextButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isBusy blocks repeated taps while a clip is in progress. It is cleared by
                        // message 0, 4, 6 or 7, and by the back key.
                        if (!isBusy) {
                            isBusy = true;
                            pd = ProgressDialog.show(FaceMakeActivity.this, "",
                                    "Please wait...", true, false);
                            // Reports by message: 4 when cv gives no bitmap for the painted area,
                            // 10 when clipBm is ready; the progress dialog stays up through 10 and
                            // is dismissed by the message that follows.
                            Thread t = new Thread() {
                                public void run() {
                                    clipBm = cv.getFaceBitmap();
                                    if(clipBm == null) {
                                        handler.sendEmptyMessage(4);
                                    }
                                    else {
                                        handler.sendEmptyMessage(10);
                                    }
                                }

                            };
                            t.start();
                        }
                    }
                });

                // Undo and redo go straight to cv and are not blocked by isBusy.
                toolButtons[3].setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        cv.setUndo();
                    }
                });
                toolButtons[4].setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        cv.setRedo();
                    }
                });

                // Rotation buttons turn the painting view counterclockwise and clockwise through
                // cv.
                faceLeftButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        cv.onCCW();
                    }
                });
                faceRightButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        cv.onCW();
                    }
                });

                // The tag carries the index into the listener. A tap on the checked button does
                // nothing; otherwise the overlay moves and manualView.setBrightness gets a fixed
                // pair: index 0 gives 10 and 20, 1 gives 5 and 10, 2 gives 0 and 0, 3 gives -5 and
                // -10.
                for(int i=0;i<4;i++) {
                    ImageButton button = skinButtons[i];
                    button.setTag(i);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int idx = (Integer)v.getTag();
                            if (checkSkinIdx != idx) {
                                skinChecks[checkSkinIdx].setVisibility(View.INVISIBLE);
                                checkSkinIdx = idx;
                                skinChecks[checkSkinIdx].setVisibility(View.VISIBLE);

                                if(idx == 0) // brighter
                                    manualView.setBrightness(10, 20);
                                else if(idx == 1)
                                    manualView.setBrightness(5, 10);
                                else if(idx == 2) // normal
                                    manualView.setBrightness(0, 0);
                                else if(idx == 3) // darker
                                    manualView.setBrightness(-5, -10);
                            }
                        }
                    });
                }
            }

            // Undo and redo dim only between down and up, whereas the other buttons also treat a
            // move as pressed.
            for(int i=3;i<5;i++) {
                toolButtons[i].setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            v.getBackground().setAlpha(100);
                        else if(event.getAction() == MotionEvent.ACTION_UP)
                            v.getBackground().setAlpha(255);

                        return false;
                    }
                });

            }

            // A non-empty filePath[2] offers the automatic choice through autoDlg; otherwise the
            // manual result is saved at once.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filePath != null) {
                        if(!TextUtils.isEmpty(filePath[2])) {
                            autoDlg.show();
                        }
                        else {
                            saveImage(false);
                        }
                    }
                }
            });
        } else {
            // Reached when picuri or filePath is missing; the caller gets RESULT_CANCELED with the
            // launching intent.
            Intent intent = getIntent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }


    /**
     * Adds nothing to the default handling of a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases what this activity holds in a fixed order: cv's resources, both bitmaps, the
     * stage-two view, then the asset backgrounds registered by setDrawable, before the base class
     * runs.
     */
    protected void onDestroy() {
        if(cv != null) {
            cv.onDestroy();
        }
        if(selBm != null) {
            selBm.recycle();
            selBm = null;
        }
        if(clipBm != null) {
            clipBm.recycle();
            clipBm = null;
        }

        if(manualView != null) {
            faceLayout2.setVisibility(View.GONE);
            faceLayout2.removeView(manualView);
            manualView.destroy();
            manualView = null;
        }

        // Clearing each background drops the view's reference to the drawable that makeDrawable
        // built.
        for(int i=0;i<viewVector.size();i++) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                viewVector.get(i).setBackground(null);
            else
                viewVector.get(i).setBackgroundDrawable(null);
        }

        super.onDestroy();
    }

    /**
     * Created on the main thread, so messages from worker threads and DetectionTask are handled on
     * the UI thread. Codes: 0 show stage two, 1 sync brush size, 2 save failed, 3 manual save
     * done, 4 nothing painted, 5 picture unreadable, 6 automatic making failed, 7 reattach stage
     * two, 8 switch to the automatic view, 9 automatic save done, 10 clip ready, 11 no detection.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages that arrive after finish has been called are dropped, so late worker
            // results do not touch a closing activity.
            if (FaceMakeActivity.this.isFinishing()) {
                return;
            }
            if(pd != null && msg.what != 10) {
                pd.dismiss();
                pd = null;
            }

            // Switches to stage two: painting views and stage-one bars are hidden, stage-two bars
            // shown, manualView attached, and the skin choice reset to index 2 to match the
            // neutral brightness.
            if (msg.what == 0) {
                cv.setVisibility(View.GONE);
                faceLeftButton.setVisibility(View.GONE);
                faceRightButton.setVisibility(View.GONE);
                toolImgLinear1.setVisibility(View.GONE);
                toolImgLinear2.setVisibility(View.VISIBLE);
                topTextLinear1.setVisibility(View.GONE);
                topTextLinear2.setVisibility(View.VISIBLE);
                // manualView must already exist and be unattached; message 11 and onPostExecute
                // create it just before sending this message.
                faceLayout2.addView(manualView);
                skinChecks[checkSkinIdx].setVisibility(View.INVISIBLE);
                checkSkinIdx = 2;
                skinChecks[checkSkinIdx].setVisibility(View.VISIBLE);
                faceLayout2.setVisibility(View.VISIBLE);
                isBusy = false;
                isSecond = true;

                // The toast only appears when detection was attempted; isSuccess defaults to false
                // when the bundle lacks it.
                if(isAutoDetect) {
                    if (msg.getData().getBoolean("isSuccess", false)) {
                        if (localeStr.equals("en"))
                            Toast.makeText(FaceMakeActivity.this, "Automatic face making enabled.", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(FaceMakeActivity.this, "눈동자와 입위치를 자동으로 적용합니다.", Toast.LENGTH_LONG).show();
                    } else {
                        if (localeStr.equals("en"))
                            Toast.makeText(FaceMakeActivity.this, "Automatic face making was failed.", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(FaceMakeActivity.this, "얼굴분석 실패.\n눈동자와 입위치를 수동으로 맞춰주세요.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (msg.what == 1) { // brush size
                // Moves the bar to cv's current brush size; as a programmatic change it is not
                // forwarded back to cv.
                brushSizeBar.setProgress(cv.getSize());
            }
            else if (msg.what == 2) {
                // Clears isBusy so the user can try saving again after the storage error toast.
                isBusy = false;
                if (localeStr.equals("en"))
                    Toast.makeText(FaceMakeActivity.this, "sd-card is missing or not recognized.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(FaceMakeActivity.this, "얼굴 만들기 실패.\n내부메모리에 권한이 없거나 여유공간이 부족합니다.", Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == 3) {
                // Detaches and destroys manualView before finishing with RESULT_OK; the returned
                // intent carries isAutoMode false.
                faceLayout2.setVisibility(View.GONE);
                faceLayout2.removeView(manualView);
                manualView.destroy();
                manualView = null;
                Intent intent = getIntent();
                FaceMakeActivity.this.setResult(Activity.RESULT_OK, intent);
                intent.putExtra("isAutoMode", false);
                finish();
            }
            else if (msg.what == 4) {
                isBusy = false;
                if (localeStr.equals("en"))
                    Toast.makeText(FaceMakeActivity.this, "You must fill face area.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(FaceMakeActivity.this, "선택영역을 찾을 수 없습니다. 다시 색칠해 주세요.", Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == 5) {
                // Sent when every decode attempt in onCreate failed; the activity then ends with
                // RESULT_CANCELED.
                if (localeStr.equals("en"))
                    Toast.makeText(FaceMakeActivity.this, "There is insufficient memory to load the picture.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(FaceMakeActivity.this, "사진이 너무 크거나 사진을 읽어들일 메모리가 부족합니다.", Toast.LENGTH_SHORT).show();

                Intent intent = getIntent();
                FaceMakeActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
            else if (msg.what == 6) {
                isBusy = false;
                if (localeStr.equals("en"))
                    Toast.makeText(FaceMakeActivity.this, "Automatic face making was failed.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(FaceMakeActivity.this, "자동변환이 실패했습니다.\n기본얼굴만 만들어주세요.", Toast.LENGTH_LONG).show();
            }
            else if (msg.what == 7) {
                // Same stage-two setup as message 0, but stage-one views are left as they are and
                // no toast is shown.
                faceLayout2.addView(manualView);
                skinChecks[checkSkinIdx].setVisibility(View.INVISIBLE);
                checkSkinIdx = 2;
                skinChecks[checkSkinIdx].setVisibility(View.VISIBLE);
                faceLayout2.setVisibility(View.VISIBLE);
                isBusy = false;
                isSecond = true;
            }
            else if (msg.what == 8) {
                // Clears manualView and, when autoView exists, shows faceLayout2 and ends the busy
                // state.
                manualView = null;
                if(autoView != null) {
                    faceLayout2.setVisibility(View.VISIBLE);
                    isBusy = false;
                    isSecond = true;
                }
            }
            else if (msg.what == 9) {
                // Same finish as message 3, except the returned intent carries isAutoMode true.
                faceLayout2.setVisibility(View.GONE);
                faceLayout2.removeView(manualView);
                manualView.destroy();
                manualView = null;
                Intent intent = getIntent();
                FaceMakeActivity.this.setResult(Activity.RESULT_OK, intent);
                intent.putExtra("isAutoMode", true);
                finish();
            }
            else if(msg.what == 10) {
                // With auto detection the clip is compressed to JPEG at quality 100 in memory and
                // uploaded by DetectionTask; without it, or if compressing throws, message 11
                // builds the stage-two view without faces.
                try {
                    if(isAutoDetect) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        clipBm.compress(Bitmap.CompressFormat.JPEG, 100, output);

                        ByteArrayInputStream inputStream = new ByteArrayInputStream(output.toByteArray());
                        new DetectionTask().execute(inputStream);
                    }
                    else {
                        handler.sendEmptyMessage(11);
                    }
                } catch(Exception e) {
                    handler.sendEmptyMessage(11);
                }
            }
            else if(msg.what == 11) {
                // Passes null for the faces, then sends message 0 with isSuccess false, which only
                // produces a toast when isAutoDetect is set.
                manualView = new FaceRotateView(FaceMakeActivity.this, clipBm, null);

                Message newMsg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("isSuccess", false);
                newMsg.setData(b);
                newMsg.what = 0;
                handler.sendMessage(newMsg);
            }
        }
    };

    /**
     * Decodes a local path, or an http URL by download, with inSampleSize num. On OutOfMemoryError
     * it retries with num doubled, so a 4000 by 3000 picture comes back as 2000 by 1500 at 2 and
     * 1000 by 750 at 4. Any other exception, including a null name, gives null.
     */
    private Bitmap decodeFile(String fileName, int num){
        Bitmap bitmap = null;
        
        try{
            // Decode with the given sample size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = num;
            o.inDither = true;

            // This is only a prefix test, so https addresses take the download branch too.
            if(fileName.startsWith("http")) {
                URL url = new URL(fileName);
                HttpURLConnection connection = (HttpURLConnection ) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The try-with-resources block closes the stream even when decoding throws.
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, o);
                }
            }
            else {
                bitmap = BitmapFactory.decodeFile(fileName, o);
            }
        }catch(OutOfMemoryError e){
            bitmap = decodeFile(fileName, num*2);
        }catch(Exception e){
            
        }
        return bitmap;
    }
    /**
     * Copies the content behind the Uri into tmp_album.jpg under inPath in 4096-byte chunks and
     * decodes that copy with sample size num. On OutOfMemoryError it recurses with num doubled,
     * copying the same file again. Other exceptions are printed and give null.
     */
    private Bitmap decodeFile(Uri fileName, int num){
        Bitmap bitmap = null;

        try{
            // Copy the picture to a temporary file, then decode with the given sample size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = num;
            ContentResolver res = getContentResolver();
            try (InputStream in = res.openInputStream(fileName);
                 OutputStream output = new FileOutputStream(new File(inPath + "tmp_album.jpg"))) {
                int read;
                byte[] buffers = new byte[4096];
                // read returns -1 at end of stream; only the bytes actually read in each pass are
                // written.
                while ((read = in.read(buffers)) != -1) {
                    output.write(buffers, 0, read);
                }
            }

            bitmap = BitmapFactory.decodeFile(inPath + "tmp_album.jpg", o);

        }catch(OutOfMemoryError e){
            bitmap = decodeFile(fileName, num*2);
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * In stage two the back key returns to painting: stage-one views come back, clipBm is
     * recycled, manualView is detached and dropped, and false is returned without calling the base
     * class, so the activity stays open and a later next tap clips again from cv. In stage one the
     * key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isSecond) {
            isBusy = false;
            isSecond = false;

            faceLeftButton.setVisibility(View.VISIBLE);
            faceRightButton.setVisibility(View.VISIBLE);
            toolImgLinear1.setVisibility(View.VISIBLE);
            toolImgLinear2.setVisibility(View.GONE);
            topTextLinear1.setVisibility(View.VISIBLE);
            topTextLinear2.setVisibility(View.GONE);
            cv.setVisibility(View.VISIBLE);

            clipBm.recycle();
            clipBm = null;
            faceLayout2.setVisibility(View.GONE);
            faceLayout2.removeView(manualView);
            manualView = null;
        } else {
            return super.onKeyDown(keyCode, msg);
        }

        return false;
    }
    /**
     * Scales by display density and truncates: at density 2.0, 50dp gives 100px; at 1.5, 45dp
     * gives 67.5 and so 67px.
     */
    private int convertDpToPx(int _dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _dp, r.getDisplayMetrics());
    }
    /**
     * Registers every view in viewVector, so onDestroy can clear the backgrounds set here.
     */
    private void setDrawable(View view, String url) {
        Drawable drawable = makeDrawable(url);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);

        viewVector.add(view);
    }
    /**
     * Loads an asset under facemaker/ as RGB_565, which uses two bytes per pixel and has no
     * per-pixel alpha. Any failure returns null, and the view is left without a background.
     */
    private Drawable makeDrawable(String url) {
        BitmapDrawable bd = null;
        try {
            AssetManager assetManager = this.getResources().getAssets();
            InputStream istr = assetManager.open("facemaker/"+url ,AssetManager.ACCESS_STREAMING);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            final Bitmap bitmap = BitmapFactory.decodeStream(istr, null, opt);
            istr.close();
            bd = new BitmapDrawable(this.getResources(), bitmap);
        }
        catch(Exception e) {

        }
        return bd;
    }

    /**
     * Sets isBusy and shows the progress dialog, then works on a new thread. The manual branch
     * saves through manualView to filePath[0] and to filePath[5] when filePath[2] is set, else
     * filePath[1]; true posts 3, and false or any exception posts 2. The automatic branch builds
     * autoView from clipBm, filePath and the eye and mouth positions and eye size read from
     * manualView.
     */
    private void saveImage(final boolean isAuto) {
        isBusy = true;
        pd = ProgressDialog.show(FaceMakeActivity.this, "",
                "Please wait...", true, false);
        Thread t = new Thread() {
            public void run() {
                if(!isAuto) {
                    try {
                        for (int k = 0; k < filePath.length; k++)
                            Log.d("", "filePath 2===" + filePath[k]);

                        if (!manualView.saveFaceBitmap(filePath[0], !TextUtils.isEmpty(filePath[2]) ? filePath[5] : filePath[1]))
                            handler.sendEmptyMessage(2);
                        else {
                            handler.sendEmptyMessage(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }
                }
                else {
                    autoView = new FaceEmotionView(FaceMakeActivity.this, clipBm, filePath, manualView.getLeftEye(), manualView.getRightEye(), manualView.getLeftMouth(), manualView.getRightMouth(), manualView.getEyeSize());
                }
            }
        };
        t.start();
    }

    /**
     * Resumes the choice that asked: code 1 from the dialog's No button saves manually, code 2
     * from Yes runs the automatic path. A denial or an empty result array does nothing more, and
     * stage two stays on screen.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage(false);
            }
        }
        else if(requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage(true);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs one detection call off the main thread on the JPEG stream from message 10, then hands
     * the faces to a new FaceRotateView on the main thread.
     */
    private class DetectionTask extends AsyncTask<InputStream, String, Face[]> {
        // Detect faces by uploading a face image.
        @Override
        protected Face[] doInBackground(InputStream... params) {
            FaceServiceClient faceServiceClient = FaceMakeActivity.getFaceServiceClient();

            // Start detection.
            Face[] result;
            // Requests face IDs, landmarks, and the glasses and head-pose attributes. Any failure
            // becomes a null result; the message is published, but onProgressUpdate ignores it.
            try {
                result = faceServiceClient.detect(
                        params[0],  /* Input stream of image to detect */
                        true,       /* Whether to return face ID */
                        true,       /* Whether to return face landmarks */
                        /* Which face attributes to analyze */
                        new FaceServiceClient.FaceAttributeType[] {
                                FaceServiceClient.FaceAttributeType.Glasses,
                                FaceServiceClient.FaceAttributeType.HeadPose
                        });
            } catch (final Exception e) {
                publishProgress(e.getMessage());
                result = null;
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        
        @Override
        protected void onPostExecute(Face[] result) {
            // Builds manualView even for a null or empty result; isSuccess is true only when at
            // least one face came back, and message 0 moves to stage two either way.
            manualView = new FaceRotateView(FaceMakeActivity.this, clipBm, result);

            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            if (result == null || result.length == 0)
                b.putBoolean("isSuccess", false);
            else
                b.putBoolean("isSuccess", true);

            msg.setData(b);
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }
}
