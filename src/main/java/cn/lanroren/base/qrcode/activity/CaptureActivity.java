/*
 * Scans QR codes from the camera preview and returns the decoded text as the "result" extra with
 * RESULT_OK. Frames are requested one at a time with one-shot preview callbacks and handed to a
 * background decode thread. A failed decode posts back to the main handler, which asks for the
 * next frame, so frames are decoded one after another. Autofocus runs as a loop: each completion
 * schedules another autoFocus after AUTO_FOCUS_INTERVAL. The camera opens once the activity is
 * resumed and the preview surface exists, and it is released in onPause.
 */
package cn.lanroren.base.qrcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.lanroren.base.R;

/**
 * 二维码扫描：识别相机预览帧中的二维码，成功后提示音，并以"result"返回其内容
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback, Handler.Callback {

	// 自动对焦间隔（毫秒）
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
	 * once instead of waiting for the callback.
	 */
	private boolean hasSurface;
	// 主线程：识别结果与对焦
	private Handler handler;
	// 识别线程
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		handler = new Handler(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Decoding runs on this thread's looper, so frame processing does not block the main
		// thread.
		decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// The camera then opens later, in surfaceCreated.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Clears autofocus and decode-result messages queued for the main thread before the camera
		// is released.
		handler.removeCallbacksAndMessages(null);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the decode looper; messages still queued on it are dropped.
		decodeThread.quit();
		super.onDestroy();
	}

	/**
	 * 打开相机并开始预览，请求第一帧
	 */
	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview; frame data keep the sensor orientation, which is
			// what decode reads.
			camera.setDisplayOrientation(90);
			// Stored so onPreviewFrame can tell the decoder the frame dimensions.
			previewSize = camera.getParameters().getPreviewSize();
			camera.startPreview();
		} catch (Exception e) {
			// 无法打开相机
			e.printStackTrace();
			if (camera != null) {
				camera.release();
				camera = null;
			}
			// Without a camera the activity closes with no result set.
			finish();
			return;
		}
		camera.autoFocus(this);
		// The one-shot callback delivers only the next frame; another is asked for only after
		// decoding fails.
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Passes the raw frame to the decode thread, with its width in arg1 and its height in
		// arg2.
		decodeHandler.obtainMessage(R.id.decode, previewSize.width, previewSize.height, data).sendToTarget();
	}

	@Override
	public void onAutoFocus(boolean success, Camera cam) {
		handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
	}

	/**
	 * 在识别线程中识别一帧（NV21，取其亮度部分）
	 */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// Uses the whole frame as the crop area. The first width*height bytes of NV21 are the
			// luminance plane, e.g. a 640x480 frame reads 307200 bytes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// 本帧没有可识别的二维码
		} finally {
			// Clears the reader's state after every attempt, because the same reader is reused for
			// each frame.
			reader.reset();
		}
		if (text != null) {
			handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			handler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == R.id.decode_succeeded) {
			beep();
			Intent intent = new Intent();
			intent.putExtra("result", (String) msg.obj);
			setResult(RESULT_OK, intent);
			finish();
		} else if (msg.what == R.id.decode_failed) {
			// 识别下一帧
			if (camera != null) {
				// camera is null after onPause, so a late failure does not restart frame
				// callbacks.
				camera.setOneShotPreviewCallback(this);
			}
		} else if (msg.what == R.id.auto_focus) {
			if (camera != null) {
				camera.autoFocus(this);
			}
		}
		return true;
	}

	/**
	 * 扫描成功提示音
	 */
	private void beep() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		if (player != null) {
			// Releases the player when the sound ends, because each beep creates a new player.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if the callback fires again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes onResume wait for a new surface before it reopens the camera.
		hasSurface = false;
	}
}
