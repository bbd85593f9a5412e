/*
 * Static helpers for the share and auth code: a timestamp suffix for request transactions, a
 * bottom popup that closes on taps above a given child view, PNG encoding of a bitmap to bytes,
 * and a JSON fetch that blocks while it runs on a new thread.
 */
package cn.lanroren.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class ShareUtils {
	/**
	 * A null text yields only the milliseconds. Otherwise the milliseconds follow the text with no
	 * separator.
	 */
	public static String appendTimestamp(String text) {
		return text == null ? String.valueOf(System.currentTimeMillis())
				: (text + System.currentTimeMillis());
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showPopup(final Context ctx, final View popupView, final int viewId) {
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true); 
        // 设置空背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable(ctx.getResources(), (Bitmap) null));
        // ctx must be an Activity, whose decor view anchors the popup at the bottom centre with no
        // offset.
        popupWindow.showAtLocation(((Activity) ctx).getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);     
        // Semi-transparent black: alpha 0x70 is 112 of 255, about 44% opaque.
        popupView.setBackground(new ColorDrawable(0x70000000));     
        popupView.setOnTouchListener(new OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		View popupPicLayout = popupView.findViewById(viewId);
        		// A tap is compared to the top edge of the viewId child inside popupView. With a
        		// top of 600, an ACTION_UP at y 300 closes the popup and one at y 700 does not.
        		// Returning true consumes every touch on popupView.
        		int height = popupPicLayout.getTop();
        		int y = (int) event.getY();
        		if (event.getAction() == MotionEvent.ACTION_UP) {   
        			if (y < height) {
        				popupWindow.dismiss();
        			}
        		}
        		return true;
        	}
        });
	}

	public static byte[] compressToBytes(Bitmap oldbmp, boolean needRecycle) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so this quality value has no effect on the output.
		int options = 100;
		oldbmp.compress(Bitmap.CompressFormat.PNG, options, stream);
		byte[] rst = stream.toByteArray();
		// Once recycled, the caller's bitmap can no longer be drawn or encoded.
		if (needRecycle) {
			oldbmp.recycle();
		}
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
	public static JSONObject requestJson(String url) {
		JsonRequest getJson = new JsonRequest(url);
		// The FutureTask runs the JsonRequest on a new thread, but get() blocks the caller until
		// that thread finishes. An interruption or an exception inside the request is printed, and
		// the method then returns null.
		FutureTask<JSONObject> rst = new FutureTask<JSONObject>(getJson);
		new Thread(rst).start();
		try {
			return rst.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}
}
