/*
 * Runs CaptureActivity end to end without a real camera. The test fires surfaceCreated on the
 * preview's holder so the activity opens its camera. It then feeds a blank NV21 frame, followed by
 * a frame holding a QR code made by QRCodeEncoder. It expects the activity to finish with
 * RESULT_OK and the encoded text in the "result" extra.
 */
package cn.lanroren.base.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import backend.TestBackend;
import cn.lanroren.base.R;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.qrcode.encode.QRCodeEncoder;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void scannerReturnsTheTextOfACodeMadeByTheEncoder() throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// the preview surface comes up: the camera opens and asks for a frame
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Iterating over a copy means a callback that changes the holder's list during
		// surfaceCreated cannot break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// The camera is read from the activity's private field named camera, so renaming that
		// field breaks this test.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		ShadowCamera shadowCamera = shadowOf(camera);
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a frame without a code: the one-shot callback is spent, and the next frame is asked for
		shadowCamera.invokePreviewCallback(frame(null, size.width, size.height));
		// Nulling the shadow's callback lets the await below detect the activity registering a
		// fresh one.
		ReflectionHelpers.setField(shadowCamera, "previewCallback", null);
		TestBackend.await(() -> ReflectionHelpers.getField(shadowCamera, "previewCallback") != null);

		String text = "http://127.0.0.1/QR/4?act=HYGZ&UID=7";
		// The code's side is three quarters of the shorter preview side: for a 640 by 480 preview,
		// 480 * 3 / 4 = 360 pixels.
		shadowCamera.invokePreviewCallback(frame(QRCodeEncoder.createQRCode(text, Math.min(size.width, size.height) * 3 / 4), size.width, size.height));
		TestBackend.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	/** An NV21 preview frame: white, with the code's luminance in the middle */
	private static byte[] frame(Bitmap code, int width, int height) {
		// An NV21 frame is a width by height Y plane followed by an interleaved VU plane of half
		// that size, so 1.5 bytes per pixel.
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, 0, width * height, (byte) 0xff);
		// Y is set to 0xff (white) and the chroma to 0x80 (no colour).
		Arrays.fill(data, width * height, data.length, (byte) 0x80);
		if (code != null) {
			// Centred; the code must be no larger than the frame, or these offsets go negative.
			int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					data[(top + y) * width + left + x] = (byte) Color.red(code.getPixel(x, y));
		}
		return data;
	}
}
