/*
 * Runs a photo pick-or-capture flow and hands the chosen image on to FaceMakeActivity. On a fresh
 * start it may first show a tutorial dialog, unless a saved preference says to skip it. nextStep
 * then either gets the camera and storage permissions and opens the camera app, or opens a gallery
 * picker. onActivityResult tells the steps apart by request code: 1 is the picker, 2 is the camera
 * and 3 is FaceMakeActivity. Codes 1 and 2 forward the image Uri, the filePath array, the
 * auto-detect settings and the locale, and code 3 passes the result back to the caller. A denial,
 * a cancel or an exception finishes the activity.
 */
package com.lanrilia.library.facemaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;

@SuppressLint("NewApi")
public class FaceMakerActivity extends Activity {

	/**
	 * Locale code read from the launching intent. "en" selects the English tutorial image and
	 * button labels, and any other value selects the Korean ones.
	 */
	private String localeStr;
	/**
	 * FileProvider authority that showCamera uses on Android N and later to build the output Uri
	 * for the camera.
	 */
	String providerPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("facemaker", "onCreate==" + savedInstanceState);

		super.onCreate(savedInstanceState);
		try {
			// getExtras() returns null when the intent carries no extras, so this line throws and
			// the catch below finishes the activity.
			localeStr = this.getIntent().getExtras().getString("locale", "ko");
			providerPath = this.getIntent().getExtras().getString("providerPath", "");

			// Runs only on a fresh start; when recreated from saved state nothing is redone.
			if (savedInstanceState == null) {

				// Preferences file named after the package. The "Never Show" button writes the
				// same file and key.
				SharedPreferences pref = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

				boolean isPopup = pref.getBoolean("isFaceMakerPopup", false);

				if (isPopup) {
					nextStep();
				} else {
					LinearLayout tutorialLayout = new LinearLayout(this);
					tutorialLayout.setGravity(Gravity.CENTER);

					ImageView tutorialIv = new ImageView(this);
					float screenWidth;

					// Takes the shorter screen side so the image fits in either orientation. For
					// example, on a 1080x1920 screen the width is 972 and the height is
					// (int)(972*1.666) = 1619.
					if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
						screenWidth = getResources().getDisplayMetrics().widthPixels;
					} else {
						screenWidth = getResources().getDisplayMetrics().heightPixels;
					}
					int width = (int) (screenWidth * 0.9f);
					tutorialIv.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width * 1.666f)));
					tutorialIv.setScaleType(ImageView.ScaleType.FIT_CENTER);


					String path = "";
					if (localeStr.equals("en")) {

						path = "facemaker/tuto_1_en.jpg";
					} else {

						path = "facemaker/tuto_1.jpg";

					}

					// A missing asset throws an IOException here, which ends in finish() through
					// the outer catch.
					InputStream tutorial = this.getAssets().open(path);
					// setBackground needs API 16, so older devices use the deprecated
					// setBackgroundDrawable instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						tutorialIv.setBackground(Drawable.createFromStream(tutorial, null));
					} else {
						tutorialIv.setBackgroundDrawable(Drawable.createFromStream(tutorial, null));
					}
					tutorial.close();
					tutorialLayout.addView(tutorialIv);

					// All three ways out of the dialog lead to nextStep, but only the positive
					// button saves the skip flag.
					new AlertDialog.Builder(this)
							.setView(tutorialLayout)


							.setPositiveButton((localeStr.equals("en")) ? "Never Show" : "다음부터 보지 않음", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
									SharedPreferences.Editor editor = common.edit();
									editor.putBoolean("isFaceMakerPopup", true);
									// commit() writes synchronously, so the flag is stored before
									// the flow goes on.
									editor.commit();
									nextStep();
								}
							})
							.setNegativeButton((localeStr.equals("en")) ? "Confirm" : "확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									nextStep();

								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Back or a tap outside the dialog goes on like "Confirm".
									nextStep();
								}
							}).show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	/**
	 * Filled in onActivityResult from the intent's filePath extra and forwarded whole. It has ten
	 * slots, so callers must pass at most ten paths, and any unused slots stay null.
	 */
	private String[] filePath = new String[10];

	/**
	 * Stops the flow when the filePath extra is empty or its first entry is an empty string.
	 * Otherwise the "camera" extra picks capture or gallery, and capture is the default when the
	 * extra is absent.
	 */
	private void nextStep() {
		try{
			String tmpStr[] = this.getIntent().getExtras().getStringArray("filePath");

			for (int i = 0; i < tmpStr.length; i++) {
				Log.d("", "first filePath===" + tmpStr[i]);

			}
			if (tmpStr == null || tmpStr.length == 0 || tmpStr[0].length() == 0) {
				finish();
			} else {

				boolean isCamera = this.getIntent().getBooleanExtra("camera", true);
				if (isCamera) {


					// From Android M on, permissions are granted at runtime. Each request returns
					// early here, and the flow resumes in onRequestPermissionsResult, which calls
					// showCamera once both permissions are granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						//카메라 권한체크
						if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
							return;
						}


						//디바이스 권한체크
						if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							return;
						}


					}
					Log.d("facemaker", "showCamera 111");
					showCamera();
				} else {
					// Tries ACTION_GET_CONTENT first. If starting it throws, for example because
					// no app handles it, ACTION_PICK is used instead. Both use request code 1, so
					// onActivityResult handles them the same way.
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						startActivityForResult(intent, 1);
					} catch (Exception ex) {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 1);
					}
				}
			}


		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("facemaker", "onActivityResult==" + requestCode + "//" + resultCode);

		// Request code 1 is the gallery pick, and the Uri of the chosen image comes from the
		// result data.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				String tmpStr[] = this.getIntent().getExtras().getStringArray("filePath");

				for (int i = 0; i < tmpStr.length; i++) {
					filePath[i] = tmpStr[i];
				}
				for (int i = 0; i < filePath.length; i++) {
					Log.d("", "call filePath 1 ===" + filePath[i]);


				}


				Intent intent = new Intent(FaceMakerActivity.this, FaceMakeActivity.class);
				intent.putExtra("picuri", data.getData());
				intent.putExtra("filePath", filePath);

				boolean isAutoDetect = this.getIntent().getExtras().getBoolean("isAutoDetect", false);
				intent.putExtra("isAutoDetect", isAutoDetect);


				if (isAutoDetect) {
					intent.putExtra("autoDetectKey", this.getIntent().getExtras().getString("autoDetectKey", ""));
				}

				intent.putExtra("locale", this.getIntent().getExtras().getString("locale", "ko"));

				startActivityForResult(intent, 3);

			} else {
				finish();
			}
		} else if (requestCode == 2) {
			// Request code 2 is the camera capture. The camera wrote the image to the fixed file
			// set in showCamera, so the Uri is rebuilt from that path rather than read from data.
			if (resultCode == Activity.RESULT_OK) {

				String tmpStr[] = this.getIntent().getExtras().getStringArray("filePath");

				for (int i = 0; i < tmpStr.length; i++) {
					filePath[i] = tmpStr[i];
				}
				for (int i = 0; i < filePath.length; i++) {
					Log.d("", "call filePath 2 ===" + filePath[i]);


				}


				Intent intent = new Intent(FaceMakerActivity.this, FaceMakeActivity.class);
				intent.putExtra("picuri", Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/captured.idt")));
				intent.putExtra("filePath", filePath);

				boolean isAutoDetect = this.getIntent().getExtras().getBoolean("isAutoDetect", false);
				intent.putExtra("isAutoDetect", isAutoDetect);

				if (isAutoDetect) {
					intent.putExtra("autoDetectKey", this.getIntent().getExtras().getString("autoDetectKey", ""));
				}

				intent.putExtra("locale", this.getIntent().getExtras().getString("locale", "ko"));

				startActivityForResult(intent, 3);

			} else {
				finish();
			}
		} else if (requestCode == 3) {
			// Result from FaceMakeActivity. The launching intent is reused as the result, with
			// isAutoMode added from the child's data (false when absent).
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = this.getIntent();
				setResult(Activity.RESULT_OK, intent);
				intent.putExtra("isAutoMode", data.getBooleanExtra("isAutoMode", false));
				finish();

			} else {
				finish();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission request codes are separate from the activity request codes: 1 is the camera
		// and 2 is storage. Granting one checks the other and asks for it if it is missing, so the
		// two prompts chain in either order. A denial of either one finishes the activity.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("facemaker", "showCamera 222");

				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
				} else {
					showCamera();
				}
			} else {
				finish();
			}
		} else if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("facemaker", "showCamera 333");

				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					showCamera();
				}
			} else {
				finish();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	private void showCamera() {
		Log.d("facemaker", "showCamera === " + providerPath);

		Uri outputFileUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			outputFileUri = FileProvider.getUriForFile(this, providerPath, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/captured.idt"));
		} else {
			outputFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/captured.idt"));
		}

Log.d("facemaker", "outputFileUri === " + outputFileUri);



		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// Request code 2 routes the result to the camera branch of onActivityResult, which reads
		// back the same fixed path.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("facemaker", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}


}
