/*
 * Shows one conversation with the friend whose UID, nickname and photo arrive in the launching
 * intent, reading stored messages through DataAccess in pages of pageSize. loadHistory uses the
 * adapter's current count as the offset, so each call, first from onCreate and then from a delayed
 * footer pull, reads the next page and places it in front of the messages already shown. Sending
 * posts the typed text with request code 2143 and closes the screen. A long press removes one
 * message from the store and the list after confirmation.
 */
package cn.lanroren.gsjk.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ChatAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener,
        PullToRefreshView.OnHeaderRefreshListener {
    private TextView titleView;
    private ImageView backButton;
    private SharedPreferences prefs;
    private ImageView moreButton;
    private ListView chatList;
    private EditText inputEdit;
    private Button sendButton;
    /**
     * Backing list of the adapter in display order; loadHistory inserts at index 0 and the
     * long-press handler removes by position, each followed by notifyDataSetChanged.
     */
    private List<ChatItem> messages;
    /**
     * Use customize adapter to show chat messages
     */
    protected ChatAdapter adapter = null;
    private String friendUid, friendName, friendPhoto;
    private PullToRefreshView refreshView;

    /**
     * Rows requested per load; the offset grows by the number of rows actually added, since it is
     * the adapter's count.
     */
    private int pageSize = 20;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) { ///< Back
                ChatAty.this.finish();
            } else if (v.getId() == R.id.btnSend) { ///< Send message
                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                    // The text is URI-encoded for the query string while friendUid is appended as
                    // is; the reply only produces a toast and does not add the message to this
                    // list.
                    RequestWorker.getInstance().requestCached("2143", ChatAty.this, "method=2143&sUID=" + friendUid + "&sTZNR=" + Uri.encode(inputEdit
                            .getText().toString()), true, new ResultCallback() {

                        @Override
                        protected void onResult(Object result) {
                            if (result != null) {
                                try {
                                    JSONObject json = (JSONObject) result;
                                    if (json.getBoolean("Result") == true) {
                                        showToastRes(R.string.Message_Send_Success);
                                    } else {
                                        showToast(json.getString("Message"));
                                    }
                                } catch (JSONException e) {
                                    showToastRes(R.string.Message_Send_Error);
                                }
                            } else {
                                showToastRes(R.string.Message_Send_Error);
                            }
                        }

                        @Override
                        protected void onError(String error) {
                            showToast(error);
                        }

                    });

                    // Hide input method
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The activity is finished right after the request is submitted, without
                    // waiting for the reply.
                    finish();
                    inputEdit.setText("");

                }
            } else if (v.getId() == R.id.imgOpe) {
                Intent intent = new Intent(ChatAty.this, FriendInfoAty.class);
                intent.putExtra("UID", friendUid);
                startActivity(intent);
            }
        }

    };

    private void loadHistory() {
        // Passes adapter.getCount() as offset and pageSize as count: 0 and 20 on the first call,
        // then 20 and 20 once twenty messages are shown.
        List<HashMap<String, String>> messageList = DataAccess.getMessages(ChatAty.this, friendUid, adapter.getCount(), pageSize);
        if (messageList != null && messageList.size() > 0) {
            for (int i = 0; i < messageList.size(); i++) {
                ChatItem item = new ChatItem();
                item.setUid(messageList.get(i).get("UID"));
                // MSGID and TZLX must hold integer text, or parseInt throws and the load stops.
                item.setMsgId(Integer.parseInt(messageList.get(i).get("MSGID")));
                item.setRead(Boolean.parseBoolean(messageList.get(i).get("SFBZ")));
                // Boolean.parseBoolean treats only "true", in any letter case, as true; such rows
                // show the friend's photo, all others the user's own photo from the "photo"
                // preference, kept in the category field.
                if (item.getRead() == true) {
                    item.setCategory(friendPhoto);
                } else {
                    item.setCategory(prefs.getString("photo", ""));
                }
                item.setType(Integer.parseInt(messageList.get(i).get("TZLX")));
                item.setContent(messageList.get(i).get("TZNR"));
                item.setParams(messageList.get(i).get("TZCS"));
                item.setTime(messageList.get(i).get("TZSJ"));
                // Each row is inserted at index 0, so within one page the last row read ends up
                // first, and a new page sits in front of the messages already loaded.
                messages.add(0, item);
            }
        } else {
            // An empty result shows the all-loaded toast only when something is already on screen,
            // so an empty history stays silent on the first load.
            if (adapter.getCount() > 0) {
                showToastRes(R.string.AllLoad);
            }
        }

        adapter.notifyDataSetChanged();
        chatList.setSelection(adapter.getCount());
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshView.onHeaderRefreshComplete();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Loads the next page after a one-second delay posted on the view, then ends the footer
        // refresh.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHistory();
                refreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_chat);

        Intent i = getIntent();
        friendUid = i.getStringExtra("UID");
        friendName = i.getStringExtra("KHNC");
        friendPhoto = i.getStringExtra("PHOTO");

        // Called with the friend's UID every time the screen is created, before any history is
        // read.
        DataAccess.clearUsers(ChatAty.this, friendUid);

        prefs = getPrefs();

        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens,
        // instead of letting it cover the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(friendName);

        /// Click more and go to friend information page
        moreButton = (ImageView) findViewById(R.id.imgOpe);
        moreButton.setBackgroundResource(R.drawable.bg_selector_friend);
        moreButton.setOnClickListener(clickListener);

        refreshView = (PullToRefreshView) findViewById(R.id.refreshView);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(clickListener);

        inputEdit = (EditText) findViewById(R.id.edtNR);

        chatList = (ListView) findViewById(R.id.lvChat_list);
        chatList.setDividerHeight(0);

        messages = new ArrayList<ChatItem>();
        adapter = new ChatAdapter(this, messages);
        chatList.setAdapter(adapter);

        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                LoadingDialog.showConfirmDialog(ChatAty.this, R.drawable.ic_launcher, ChatAty.this.getResources().getString(R.string.app_name),
                        ChatAty.this.getResources().getString(R.string.Delete_Confirm), false, true, true, new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {

                                // position is fixed when the press happens; the message leaves the
                                // list only if updateStatus returns true, so a failed store update
                                // leaves the screen unchanged.
                                if (DataAccess.updateStatus(ChatAty.this, messages.get(position).getUid(), messages.get(position).getMsgId())) {
                                    messages.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                return true;
            }
        });

        // First page load; messages and the adapter must be set up before this call, because
        // loadHistory reads the adapter's count.
        loadHistory();
    }
}
