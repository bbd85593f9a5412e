/*
 * Non-instantiable holder for the listener interface that receives a confirm dialog's button and
 * back-key outcomes.
 */
package cn.lanroren.base.view.dialog;

/**
 * 确认框（由 LoadingDialog.showConfirmDialog 显示）的按钮回调。
 */
public final class ConfirmDialog {

	public interface ConfirmListener {
		/** 点击确定 */
		void onConfirm();

		/** 点击取消，或返回键关闭 */
		void onCancel();
	}

	private ConfirmDialog() {
	}
}
