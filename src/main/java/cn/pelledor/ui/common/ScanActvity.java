/*
 * Shows the camera preview on the layout's SurfaceView and decodes QR codes from preview frames.
 * The camera is opened when the surface exists and the activity is resumed, and it is released on
 * pause or when the surface is destroyed. One-shot preview callbacks request frames one by one:
 * each frame without a code re-arms the callback. The first decoded text starts the charge screen
 * and finishes this activity.
 */
package cn.pelledor.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.ui.charge.ChargeActionActivity;
import cn.pelledor.util.ToastUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a pile's QR code with the camera preview and opens the charge screen for the pile number
 * it holds. Frames are decoded one at a time on the main thread; a frame without a code asks for
 * the next one.
 */
public class ScanActvity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Handed to ChargeActionActivity.startActivity as its request code.
	 */
	private static final int REQUEST_CHARGE = 0x00B;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set once a code is found, so any frame still on its way afterwards is ignored.
	 */
	private boolean mDone = false;

	public static void startScanActivity(Activity activity) {
		activity.startActivity(new Intent(activity, ScanActvity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mHolder is non-null only while the surface exists; on the first resume it is still null,
		// and surfaceCreated opens the camera instead.
		if (mHolder != null) {
			openCamera(mHolder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		closeCamera();
	}

	private void openCamera(SurfaceHolder holder) {
		// Returning early lets both onResume and surfaceCreated call this without opening the
		// camera twice.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
			// A one-shot callback delivers a single frame and then clears itself; onPreviewFrame
			// arms it again.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// Releases whatever was opened before the failure, then tells the user the camera
			// cannot be opened and closes the screen.
			closeCamera();
			ToastUtil.showShort("无法打开相机");
			finish();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before the preview stops and the camera is released, and the
			// field is nulled so openCamera can open it again.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDone) {
			return;
		}
		// The frame's size comes from the camera's current preview size, which decode needs to
		// read the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			onScanned(text);
		} else {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * The text of the QR code in an NV21 (YUV) frame, or null when the frame holds none.
	 */
	public static String decode(byte[] data, int width, int height) {
		// The luminance plane alone is width * height bytes, e.g. 640 * 480 = 307200 for a 640x480
		// frame; shorter data cannot hold it.
		if (data == null || data.length < width * height) {
			return null;
		}
		// The crop is the whole frame starting at 0,0, and false means the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)))
					.getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	/**
	 * Beeps and hands the scanned pile number to the charge screen, then closes the scanner.
	 */
	private void onScanned(String pileNo) {
		mDone = true;
		beep();
		// Whitespace around the decoded text is trimmed before it is used as the pile number.
		ChargeActionActivity.startActivity(this, pileNo.trim(), "扫码充电", REQUEST_CHARGE);
		finish();
	}

	private void beep() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		// MediaPlayer.create returns null when the sound cannot be prepared; the scan then goes on
		// silently.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each beep builds its own player and releases it once playback ends.
				mp.release();
			}
		});
		player.start();
	}
}
