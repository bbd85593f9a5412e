/*
 * Popup window that shows a content view and closes when a touch is released above a given top
 * offset.
 */
package cn.lanroren.base.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出菜单：显示 contentView，点在菜单区域（popLayoutTop）以上的空白处即关闭。
 */
public class ActionPopupWindow extends PopupWindow {

	/**
	 * @param popLayoutTop 菜单区域在 contentView 中的上边缘（px）
	 */
	public ActionPopupWindow(Context context, View contentView, int width, int height, final int popLayoutTop) {
		super(context);
		setContentView(contentView);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only finger-up events count, in contentView coordinates, e.g. with popLayoutTop
				// 300 a release at y 120 dismisses.
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < popLayoutTop) {
					dismiss();
				}
				// Returning true keeps the gesture's later events coming to this listener through
				// ACTION_UP.
				return true;
			}
		});
	}
}
