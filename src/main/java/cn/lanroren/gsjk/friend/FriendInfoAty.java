/*
 * Shows one user's profile, looked up by the "UID" extra of the launching Intent, and lets the
 * viewer follow or unfollow that user, send a message, or edit a remark name. onCreate binds the
 * views, then loadInfo fetches the profile; on success fillInfo fills the screen and sets
 * relationState, and loadPhoto then fetches the avatar. A single click listener handles every
 * tappable view. Successful follow, unfollow or remark requests set refreshFlag to 1, and
 * finishWithResult hands it back to the caller as "IsRefresh".
 */
package cn.lanroren.gsjk.friend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友详细资料
 */
public class FriendInfoAty extends BaseActivity {

    private TextView titleText;
    private ImageView backButton;

    private ImageView photoView;
    private ImageView genderView;
    private TextView displayName;
    private TextView nickname;
    private TextView remark;
    private TextView region1;
    private TextView region2;
    private TextView addTime;
    private TextView attentionStatus;
    private EditText messageInput;
    private Button addFriendButton;
    private Button deleteFriendButton;
    private Button sendButton;
    private RelativeLayout remarkLayout;

    private View dialogView;
    private TextView dialogTitle;
    private EditText dialogInput;
    private Button okButton;
    private Button cancelButton;

    private Intent intent;
    private String uid;
    /**
     * Set from the GZBZ value in fillInfo; besides choosing the visible button, it decides whether
     * a remark edit is sent to the server (only 1 or 2).
     */
    private int relationState = 0; // 0:陌生人,1:好友,2:已关注,3:粉丝
    /**
     * Stays 0 unless a follow, unfollow or remark request succeeds, then becomes 1 and is returned
     * as "IsRefresh".
     */
    private int refreshFlag = 0;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                // Back goes through finishWithResult rather than a plain finish, so a remark saved
                // earlier on this screen still reports a refresh to the caller.
                finishWithResult();
            } else if (v.getId() == R.id.relKHBZ) {
                // The dialog view is inflated again on every tap, and the dialog fields are
                // replaced each time, so the buttons always act on the current dialog.
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.Edt_BZ);
                dialogInput = (EditText) dialogView.findViewById(R.id.edtString);
                // Prefilled with the shown name, which is the nickname when no remark exists;
                // pressing OK unchanged then stores the nickname as the remark.
                dialogInput.setText(displayName.getText());
                // Caps the remark at 16 characters while typing.
                InputFilter[] filters = {new InputFilter.LengthFilter(16)};
                dialogInput.setFilters(filters);
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both labels are updated locally before any request; sendRemark reads the
                        // remark label, so it must be set before the call below.
                        displayName.setText(dialogInput.getText());  // 显示名称
                        remark.setText(dialogInput.getText());
                        // For strangers (0) and fans (3) the edit stays local; the remark label is
                        // sent later as sKHBZ if the user taps add.
                        if(relationState == 1 || relationState == 2){
                            sendRemark();
                        }
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
                DensityUtil.showSoftInput(getBaseContext());
            } else if(v.getId() == R.id.btnAddFriend){
                addFriend();
            } else if(v.getId() == R.id.btnDelFriend){
                deleteFriend();
            } else if(v.getId() == R.id.btnSend){
                // Empty input is ignored. The query string is built inside sendMessage before the
                // network call, so clearing the box afterwards does not affect what is sent.
                if(!TextUtils.isEmpty(messageInput.getText())){
                    sendMessage();
                    InputMethodManager imm = (InputMethodManager)sendButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏输入法
                    messageInput.setText("");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout picks up the theme.
        ThemeUtil.applyTheme(this); // 设置主题

        setContentView(R.layout.aty_friendinfo);

        intent = getIntent();
        uid = intent.getStringExtra("UID");

        // ADJUST_RESIZE shrinks the layout above the keyboard so the message box stays visible;
        // STATE_HIDDEN keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Views must be bound before loadInfo, because its callback writes into them.
        initViews();
        loadInfo();
    }

    /**
     * Copies the profile JSON into the views. Every key is read with opt methods and a default, so
     * missing keys give blanks or defaults instead of exceptions.
     */
    private void fillInfo(JSONObject object){
        // 显示名称
        if(TextUtils.isEmpty(object.optString("KHBZ", ""))){
            displayName.setText(object.optString("KHNC", ""));
        } else {
            displayName.setText(object.optString("KHBZ", ""));
        }

        nickname.setText(object.optString("KHNC", ""));

        remark.setText(object.optString("KHBZ", ""));

        // 性别
        if(object.optInt("KHXB", 1) == 1){
            genderView.setImageResource(R.drawable.icon_male);
        } else {
            genderView.setImageResource(R.drawable.icon_female);
        }

        // 好友关系
        relationState = object.optInt("GZBZ", 0);
        // A value outside 0 to 3 matches no case, so the status text and both buttons keep
        // whatever state the layout or an earlier fill left them in.
        switch (relationState){
            case 0:
                attentionStatus.setText("");
                addFriendButton.setVisibility(View.VISIBLE);
                deleteFriendButton.setVisibility(View.GONE);
                break;
            case 1:
                attentionStatus.setText(R.string.Friend);
                addFriendButton.setVisibility(View.GONE);
                deleteFriendButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                attentionStatus.setText(R.string.Already_Attention);
                addFriendButton.setVisibility(View.GONE);
                deleteFriendButton.setVisibility(View.VISIBLE);
                break;
            // A fan is not yet followed back, so the add button is offered, as for a stranger.
            case 3:
                attentionStatus.setText(R.string.Fans);
                addFriendButton.setVisibility(View.VISIBLE);
                deleteFriendButton.setVisibility(View.GONE);
                break;
        }

        region1.setText(object.optString("QY1", ""));
        region2.setText(object.optString("QY2", ""));
        addTime.setText(object.optString("ZCSJ", ""));
    }

    /**
     * Asks for the photo by id with a base64 code option; the callback expects a Bitmap on
     * success.
     */
    private void loadPhoto(String id){
        RequestWorker.getInstance().enqueueRequest(2, id, this, ".image",
                "method=2019&sPhotoId=" + id + "&sCode=base64", true, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                // A null result shows the bundled default avatar instead of leaving the view
                // empty.
                if(result != null) {
                    photoView.setImageBitmap((Bitmap)result);
                } else {
                    photoView.setImageResource(R.drawable.photo1); // 默认头像
                }
            }
            @Override
            protected void onError(String error) {
                showToast(error);
            }
        });
    }

    private void initViews(){
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.Friendinfo);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        photoView = (ImageView) findViewById(R.id.imgPhoto);
        genderView = (ImageView) findViewById(R.id.imgKHXB);

        displayName = (TextView) findViewById(R.id.txtKHNC);
        nickname = (TextView) findViewById(R.id.txtNC);

        remark = (TextView) findViewById(R.id.txtBZ);
        attentionStatus = (TextView) findViewById(R.id.txtGZBZ);
        addTime = (TextView) findViewById(R.id.txtTJSJ);

        messageInput = (EditText) findViewById(R.id.edtNR);

        addFriendButton = (Button) findViewById(R.id.btnAddFriend);
        addFriendButton.setOnClickListener(clickListener);

        deleteFriendButton = (Button) findViewById(R.id.btnDelFriend);
        deleteFriendButton.setOnClickListener(clickListener);

        sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(clickListener);

        remarkLayout = (RelativeLayout) findViewById(R.id.relKHBZ);
        remarkLayout.setOnClickListener(clickListener);

        region1 = (TextView) findViewById(R.id.txtQY1);
        region2 = (TextView) findViewById(R.id.txtQY2);
    }

    /**
     * Shows a progress dialog first; the success, JSON error, null and error paths each dismiss
     * it.
     */
    private void loadInfo() {
        final String queryString = "method=3135&sUID=" + uid;
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("3135", this, queryString, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    LoadingDialog.dismissDialog(FriendInfoAty.this);
                    JSONObject object = (JSONObject) result;
                    try {
                        // getBoolean throws if "Result" is missing or not a boolean; the catch
                        // below turns that into a load error toast.
                        if (object.getBoolean("Result")) {
                            fillInfo(object);
                            // The photo is requested only after the profile succeeds, and is
                            // requested even when PHOTO is missing, with an empty id.
                            loadPhoto(object.optString("PHOTO", ""));
                        } else {
                            showToast(object.optString("Message"));
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Load_Error);
                    }
                } else {
                    LoadingDialog.dismissDialog(FriendInfoAty.this);
                    showToastRes(R.string.Load_Error);
                }
            }

            @Override
            protected void onError(String error) {
                LoadingDialog.dismissDialog(FriendInfoAty.this);
                showToast(error);
            }

        });
    }

    /**
     * Follows the user with method 3133, sending the current remark label; Uri.encode keeps
     * spaces, '&' or '=' in the remark from breaking the query string.
     */
    private void addFriend() {
        final String queryString = "method=3133&sUID=" + uid + "&sKHBZ=" + Uri.encode(remark.getText().toString());
        RequestWorker.getInstance().submitRequest("3133", this, queryString, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    JSONObject object = (JSONObject)result;
                    try {
                        if (object.getBoolean("Result")) {
                            showToastRes(R.string.Attention_Success);
                            // The flag is set before finishing so the result carries "IsRefresh" =
                            // 1.
                            refreshFlag = 1;
                            finishWithResult();
                        } else {
                            showToast(object.optString("Message"));
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Attention_Error);
                    }
                } else {
                    showToastRes(R.string.Attention_Error);
                }
            }

            @Override
            protected void onError(String error) {
                showToast(error);
            }

        });
    }

    /**
     * Unfollows with method 3134; only the user id is sent.
     */
    private void deleteFriend() {
        final String queryString = "method=3134&sUID=" + uid;
        RequestWorker.getInstance().submitRequest("3134", this, queryString, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    JSONObject object = (JSONObject)result;
                    try {
                        if (object.getBoolean("Result")) {
                            showToastRes(R.string.Cancel_Attention_Success);
                            refreshFlag = 1;
                            finishWithResult();
                        } else {
                            showToast(object.optString("Message"));
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Cancel_Attention_Error);
                    }
                } else {
                    showToastRes(R.string.Cancel_Attention_Error);
                }
            }

            @Override
            protected void onError(String error) {
                showToast(error);
            }

        });
    }

    /**
     * Sends the typed text with method 2143. The relation does not change, so refreshFlag is left
     * alone and the screen stays open.
     */
    private void sendMessage() {
        final String queryString = "method=2143&sUID=" + uid + "&sTZNR=" + Uri.encode(messageInput.getText().toString());
        RequestWorker.getInstance().submitRequest("2143", this, queryString, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    JSONObject object = (JSONObject)result;
                    try {
                        if (object.getBoolean("Result")) {
                            showToastRes(R.string.Send_Success);
                        } else {
                            showToast(object.optString("Message"));
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Send_Error);
                    }
                } else {
                    showToastRes(R.string.Send_Error);
                }
            }

            @Override
            protected void onError(String error) {
                showToast(error);
            }

        });
    }

    /**
     * Reuses the follow request (3133) to store a new remark for a user already followed. Unlike
     * addFriend it shows no success toast and stays on the screen.
     */
    private void sendRemark(){
        final String queryString = "method=3133&sUID=" + uid + "&sKHBZ=" + Uri.encode(remark.getText().toString());
        RequestWorker.getInstance().submitRequest("3133", this, queryString, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                try {
                    JSONObject object = (JSONObject)result;
                    // The null check sits inside the condition because this callback, unlike the
                    // others, does not test result first; a null result is ignored without any
                    // message.
                    if (object != null && object.getBoolean("Result")) {
                        refreshFlag = 1;
                    } else if (object != null) {
                        showToast(object.optString("Message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            protected void onError(String error) {
                showToast(error);
            }

        });
    }

    /**
     * Always returns RESULT_OK, even when nothing changed, so the caller must read "IsRefresh": 1
     * means the friend list changed, 0 means it did not. The intent field is replaced here.
     */
    private void finishWithResult() {
        intent = new Intent(this, FriendAty.class);
        intent.putExtra("IsRefresh", refreshFlag);
        setResult(RESULT_OK, intent);
        finish();
    }

}
