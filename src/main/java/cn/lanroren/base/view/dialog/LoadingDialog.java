/*
 * Shows app-wide dialogs from static methods and keeps a shared static list of the progress and
 * bottom-sheet view dialogs it opens. showProgressDialog and showViewDialog each configure a
 * dialog and hand it to open, which registers removal hooks, adds it to the list and shows it.
 * dismissDialog walks a copy of that list, dismisses those still showing, then empties it. The
 * confirm dialog is built with AlertDialog.Builder and routes its buttons and back-key cancel to a
 * ConfirmListener; it bypasses the list, so dismissDialog never closes it.
 */
package cn.lanroren.base.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import cn.lanroren.base.BaseResIds;

/**
 * 全局对话框：加载中的进度框、确认框、把一个视图显示为底部弹出的对话框，以及关闭它们。
 */
public final class LoadingDialog {

	/** 已打开的进度框和视图对话框；确认框由自己的按钮关闭，不在其中 */
	private static final List<Dialog> openDialogs = new ArrayList<Dialog>();

	private LoadingDialog() {
	}

	/**
	 * 显示加载中的进度框，直到 dismissDialog。
	 *
	 * @param icon    转动的图标（如 progress_circular）
	 * @param message 提示文字
	 */
	public static void showProgressDialog(Context context, int icon, String message) {
		// The custom style goes in through the two-argument constructor; indeterminate mode tracks
		// no percentage and animates the given drawable instead.
		ProgressDialog dialog = new ProgressDialog(context, BaseResIds.StyleIds.CustomProgressDialog);
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(context.getResources().getDrawable(icon));
		dialog.setMessage(message);
		// Outside touches don't close it, but a back-key cancel still dismisses it, and the
		// dismiss hook from open then drops it from the list.
		dialog.setCanceledOnTouchOutside(false);
		open(dialog);
	}

	/**
	 * 显示确认框。
	 *
	 * @param cancelable  能否用返回键关闭（关闭时回调 onCancel）
	 * @param showConfirm 是否显示“确定”按钮
	 * @param showCancel  是否显示“取消”按钮
	 */
	public static void showConfirmDialog(Context context, int icon, String title, String message, boolean cancelable,
			boolean showConfirm, boolean showCancel, final ConfirmDialog.ConfirmListener listener) {
		// The cancel listener fires only on back-key cancel, which needs cancelable true; button
		// clicks dismiss without cancelling, so onCancel is called once either way.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(icon).setTitle(title)
				.setMessage(message).setCancelable(cancelable)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				});
		if (showConfirm) {
			builder.setPositiveButton(BaseResIds.StringIds.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onConfirm();
				}
			});
		}
		if (showCancel) {
			builder.setNegativeButton(BaseResIds.StringIds.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			});
		}
		builder.show();
	}

	/**
	 * 把视图显示为贴在底部、与屏幕同宽的对话框（滚轮选择器、输入框等），点击外部或 dismissDialog 关闭。
	 * 同一视图可以再次显示。
	 */
	public static void showViewDialog(View view) {
		// A view reused from an earlier showing is still attached to the old dialog;
		// setContentView throws if the view already has a parent, so it is detached first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		Dialog dialog = new Dialog(view.getContext(), BaseResIds.StyleIds.CustomDialog);
		dialog.setContentView(view);
		// Bottom gravity plus MATCH_PARENT width and WRAP_CONTENT height make the window span the
		// screen width and sit at the bottom, sized to the view.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		open(dialog);
	}

	/**
	 * 关闭本类打开的进度框和视图对话框。
	 *
	 * @param context 调用处的界面，或对话框中视图的 Context
	 */
	public static void dismissDialog(Context context) {
		// Iterates a copy because dismiss() can run the removal hooks from open while the loop is
		// going, which would modify openDialogs under the iterator.
		for (Dialog dialog : new ArrayList<Dialog>(openDialogs)) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Also drops entries whose hooks have not fired yet, so the list is empty after every
		// call.
		openDialogs.clear();
	}

	/**
	 * Two hooks remove the dialog from the list however it closes: the dismiss listener covers
	 * dismiss and cancel, the detach listener covers the window being removed by other means.
	 * setOnDismissListener replaces any listener a caller set earlier.
	 */
	private static void open(final Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				openDialogs.remove(dialog);
			}
		});
		dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Removing an entry that is already gone is harmless; List.remove just returns
				// false.
				openDialogs.remove(dialog);
			}
		});
		// Added before show() so the entry exists before either hook can try to remove it.
		openDialogs.add(dialog);
		dialog.show();
	}
}
