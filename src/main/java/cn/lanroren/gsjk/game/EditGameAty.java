/*
 * Lets the user edit the intro and reward texts of the game whose id comes in the "BSID" extra, or
 * delete that game, both through request 3118. onCreate stores the launching intent and id before
 * initViews, which fills the two text views from the "BSJJ" and "JSSM" extras. Tapping a row opens
 * an input dialog that writes back into that view only on confirm, and nothing goes to the server
 * until save is pressed. On a true "Result", submitGame returns RESULT_OK with "IsRefresh" and
 * "bDel" extras and finishes the activity.
 */
package cn.lanroren.gsjk.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGameAty extends BaseActivity
{

	private ImageView backButton;
	private TextView titleView;
	private LinearLayout introLayout;
	private LinearLayout rewardLayout;
	private TextView introView;
	private TextView rewardView;
	private Button saveButton;
	private Button deleteButton;
	private TextView idView;
	/**
	 * Holds the launching intent at first; submitGame later replaces it with the result intent
	 * passed to setResult.
	 */
	private Intent intent;
	/**
	 * Stays 0 when the "BSID" extra is absent, and is sent as iBSID unchanged.
	 */
	private int gameId = 0;
	/**
	 * This and the next four dialog fields are rebuilt on every showEditDialog call, so they
	 * always point at the most recently opened dialog.
	 */
	private View dialogView;
	private TextView dialogTitleView;
	private EditText dialogEdit;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Shared by the back image, both editable rows and both buttons; it dispatches on the clicked
	 * view's id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.imgBack)
			{
				finish();
			}
			else if (v.getId() == R.id.llIntro)
			{
				// Both editable fields use the same 100-character cap.
				showEditDialog(R.string.Intro, introView, 100);
			}
			else if (v.getId() == R.id.llGameReward)
			{
				showEditDialog(R.string.Game_Reward, rewardView, 100);
			}
			else if (v.getId() == R.id.btnSaveGame)
			{
				// Reads the displayed texts, which hold any confirmed dialog edits; Uri.encode
				// keeps an "&" or "=" typed by the user from splitting the query, so "a&b" is sent
				// as "a%26b".
				String method = "method=3118&iBSID=" + gameId + "&sBSJJ=" + Uri.encode(introView.getText().toString()) + "&sJSSM=" + Uri.encode(rewardView.getText().toString());
				submitGame(method, false);
			}
			else if (v.getId() == R.id.btnDelGame)
			{
				String msg = getResources().getString(R.string.Delete_Confirm);
				// The empty onCancel means dismissing the prompt leaves the game untouched.
				LoadingDialog.showConfirmDialog(EditGameAty.this, R.drawable.ic_launcher, "提示", msg, false, true, true, new ConfirmDialog.ConfirmListener()
				{

					@Override
					public void onCancel()
					{

					}

					@Override
					public void onConfirm()
					{
						// A delete sends only the flag and the id, not the texts.
						String methodstr ="method=3118&bDEL=true&iBSID="+gameId;
						submitGame(methodstr, true);
					}
				});
			}
		}
	};

	/**
	 * The dialog is prefilled with the target view's current text; confirm copies the edited text
	 * back into that view and cancel discards it.
	 */
	private void showEditDialog(int txtTitleID, final TextView txtViewEdited, int maxLength)
	{
		dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
		dialogTitleView = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
		dialogTitleView.setText(txtTitleID);
		dialogEdit = (EditText) dialogView.findViewById(R.id.edtString);
		dialogEdit.setText(txtViewEdited.getText());
		// The length filter limits typed input to maxLength characters.
		dialogEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		confirmButton = (Button) dialogView.findViewById(R.id.btnOK);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This is the only place a dialog edit reaches the screen; the value is sent later
				// by the save button.
				txtViewEdited.setText(dialogEdit.getText());
				LoadingDialog.dismissDialog(dialogView.getContext());
			}
		});
		cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoadingDialog.dismissDialog(dialogView.getContext());
			}
		});
		LoadingDialog.showViewDialog(dialogView);
		DensityUtil.showSoftInput(getBaseContext());
	}

	/**
	 * bdel chooses the success and error messages and which extras go into the result intent.
	 */
	private void submitGame(String method, final boolean bdel)
	{

		RequestWorker.getInstance().submitRequest("3118", EditGameAty.this, method, null, true, new ResultCallback()
		{
			@Override
			protected void onResult(Object response)
			{
				// A null response is dropped with no toast.
				if (response != null)
				{
					JSONObject myJsonObject = (JSONObject) response;

					try
					{
						// getBoolean throws when "Result" is missing or not a boolean, which leads
						// to the edit or delete error toast below.
						if (myJsonObject.getBoolean("Result"))
						{
							if (bdel)
							{
								showToastRes(R.string.Delete_Success);
								intent = new Intent(EditGameAty.this, PlayByPlayAty.class);
								intent.putExtra("IsRefresh", 1);
								intent.putExtra("bDel", true);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
							else
							{
                                showToastRes(R.string.Edit_Success);
                                intent = new Intent(EditGameAty.this, PlayByPlayAty.class);
                                intent.putExtra("IsRefresh", 1);
                                // Sends the saved texts back so the caller can show them without
                                // reloading.
                                intent.putExtra("BSJJ", introView.getText().toString());
                                intent.putExtra("JSSM", rewardView.getText().toString());
                                intent.putExtra("bDel", false);
								setResult(Activity.RESULT_OK, intent);
                                finish();
							}
						}
						else
						{
							// optString yields an empty string when the server gives no "Message".
							showToast(myJsonObject.optString("Message"));
						}

					}
					catch (JSONException e)
					{
						if (bdel)
							showToastRes(R.string.Delete_Error);
						else
							showToastRes(R.string.Edit_Error);
					}

				}
			}

			@Override
			protected void onError(String errorMsg)
			{
				showToast(errorMsg);
			}
		});
	}

	private void initViews()
	{
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.Game_Edit);
		introLayout = (LinearLayout) findViewById(R.id.llIntro);
		introLayout.setOnClickListener(clickListener);
		rewardLayout = (LinearLayout) findViewById(R.id.llGameReward);
		rewardLayout.setOnClickListener(clickListener);
		introView = (TextView) findViewById(R.id.txtIntro);
		introView.setText(intent.getStringExtra("BSJJ"));
		rewardView = (TextView) findViewById(R.id.txtGameReward);
		rewardView.setText(intent.getStringExtra("JSSM"));
		idView = (TextView) findViewById(R.id.txtBSCC);
		idView.setText(String.valueOf(gameId));
		deleteButton = (Button) findViewById(R.id.btnDelGame);
		deleteButton.setOnClickListener(clickListener);
		saveButton = (Button) findViewById(R.id.btnSaveGame);
		saveButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_editgame);
		// Must run before initViews, which reads the "BSJJ" and "JSSM" extras from this field.
		intent = getIntent();
		gameId = intent.getIntExtra("BSID", 0);
		initViews();
	}
}
