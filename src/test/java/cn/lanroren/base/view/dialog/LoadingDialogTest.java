/*
 * Tests LoadingDialog's static helpers on a live activity. The confirm dialog's buttons and
 * cancellation must reach ConfirmListener, each appending a word to calls, and the final string
 * checks their order. The progress dialog must show until dismissDialog is called with the same
 * activity.
 */
package cn.lanroren.base.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.lanroren.base.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

	/**
	 * One builder collects across all three dialogs in the test, so the expected string grows with
	 * each step.
	 */
	private final StringBuilder calls = new StringBuilder();
	private final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
		@Override
		public void onConfirm() {
			calls.append("confirm ");
		}

		@Override
		public void onCancel() {
			calls.append("cancel ");
		}
	};

	private AlertDialog showConfirm(Activity activity, boolean cancelable, boolean showCancel) {
		// Each show is followed by an idle, and the latest dialog is the one just shown.
		LoadingDialog.showConfirmDialog(activity, R.drawable.ic_launcher, "提示", "是否确定？", cancelable, true, showCancel, listener);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void confirmDialogButtonsReachListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AlertDialog dialog = showConfirm(activity, false, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A positive click closes the dialog. Its "confirm " entry is checked with the next step.
		assertFalse(dialog.isShowing());

		dialog = showConfirm(activity, false, true);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("confirm cancel ", calls.toString());

		// (true, true, false): a notice with OK only; the back key still tells the listener
		dialog = showConfirm(activity, true, false);
		// With showCancel false the negative button exists but is GONE.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// cancel() stands for the back key. With cancelable true the listener still gets onCancel,
		// which adds the third word.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("confirm cancel cancel ", calls.toString());
	}

	@Test
	public void progressDialogShowsUntilDismissed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingDialog.showProgressDialog(activity, R.drawable.progress_circular, "加载中...");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// dismissDialog takes the activity, not the dialog object.
		LoadingDialog.dismissDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}
}
