/*
 * Lists the conversations kept in the local store and syncs new messages from the server. On each
 * resume, syncMessages sends request code 2146 with the last stored maxmsgid; parseMessages writes
 * every user and their records through DataAccess.saveUserInfo, and refreshList rebuilds the
 * on-screen list from DataAccess.getAllUsers. When the "newmessage" preference holds text, the
 * sync runs without a progress dialog and then opens the conversation whose UID is saved under
 * "uid" instead of refreshing. The uid field, prefs and handler are shared between onResume and
 * the asynchronous callback, and both paths that open a conversation clear "newmessage" first.
 */
package cn.lanroren.gsjk.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ConversationAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAty extends BaseActivity {
    private ImageView backButton, moreButton;
    private TextView titleView, emptyView;
    private ListView conversationList;
    private List<MessageRecord> conversations;
    private ConversationAdapter adapter;
    /**
     * UID of the conversation to open after a silent sync; onResume sets it from the "uid"
     * preference just before calling syncMessages(false), whose callback reads it.
     */
    private String uid = "";
    private SharedPreferences prefs;
    /**
     * Created in onCreate; the sync callback starts the target activity through a runnable posted
     * to it.
     */
    private Handler handler;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.imgBack == v.getId()) {
                ConversationAty.this.finish();
            } else if (R.id.imgOpe == v.getId()) {
                LoadingDialog.showConfirmDialog(ConversationAty.this, R.drawable.ic_launcher, getString(R.string.Tip),
                        getString(R.string.Confirm_Empty_Xiaoxi), true, true, true, new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {

                                // Passes an empty UID to removeUser; the displayed list is cleared
                                // only when that call returns true.
                                if (DataAccess.removeUser(ConversationAty.this, "")) {
                                    conversations.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        }

    };

    /**
     * Parse messages.
     *
     * @param resJson response json
     * @return parsed result
     */
    private boolean parseMessages(JSONObject resJson) {

        // Stays true only if Value is an array and every user entry parses; a failing user sets it
        // to false but the loop goes on, so users before and after it are still saved.
        boolean parsed = true;
        JSONArray userArray = null;
        try {
            /// Get user array
            userArray = resJson.getJSONArray("Value");
        } catch (JSONException e1) {
            parsed = false;
            e1.printStackTrace();
        }

        if (parsed == true) {
            ///< Loop user array and store each user's messages
            for (int p = 0; p < userArray.length(); p++) {
                // Each user has its own try block, so a missing field skips only that user's save.
                try {
                    JSONObject userItem = userArray.getJSONObject(p);
                    /// First parse user information
                    HashMap<String, String> userInfo = new HashMap<String, String>();
                    // Server names are mapped to the store's names: HYNC is stored as KHNC and
                    // HYXB as KHXB; getString throws when any of these fields is missing.
                    userInfo.put("UID", userItem.getString("UID"));
                    userInfo.put("KHNC", userItem.getString("HYNC"));
                    userInfo.put("KHXB", userItem.getString("HYXB"));
                    userInfo.put("PHOTO", userItem.getString("PHOTO"));

                    /// Then parse records
                    List<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();
                    JSONArray msgList = userItem.getJSONArray("MSGLIST");
                    if (msgList != null) {
                        int msgCount = 0;
                        for (int k = 0; k < msgList.length(); k++) {
                            JSONObject msgItem = msgList.getJSONObject(k);
                            HashMap<String, String> record = new HashMap<String, String>();
                            record.put("UID", userInfo.get("UID"));
                            record.put("MSGID", msgItem.getString("MSGID"));
                            // The per-message JSBZ flag is stored under SFBZ, the key ChatAty
                            // parses to choose which photo to show.
                            record.put("SFBZ", msgItem.getString("JSBZ"));

                            if (msgItem.getString("JSBZ").equals("true")) ///< Count messages whose JSBZ flag is true
                            {
                                msgCount++;
                            }
                            record.put("TZLX", msgItem.getString("TZLX"));
                            record.put("TZCS", msgItem.getString("TZCS"));
                            record.put("TZNR", msgItem.getString("TZNR"));
                            record.put("TZSJ", msgItem.getString("TZSJ"));

                            recordList.add(record);

                            /// Set last record
                            if (k == msgList.length() - 1) {
                                userInfo.put("ZHSJ", msgItem.getString("TZSJ"));
                                userInfo.put("ZHNR", msgItem.getString("TZNR"));
                                // Set on the last record only, after the count has seen the whole
                                // list: for three messages flagged true, false, true, ZHSJ and
                                // ZHNR come from the third and WDSL is "2".
                                userInfo.put("WDSL", String.valueOf(msgCount));
                            }
                        }
                    }

                    // A user with an empty MSGLIST still gets ZHSJ, ZHNR and WDSL, as empty
                    // strings and "0", so refreshList can parse WDSL.
                    if (userInfo.containsKey("ZHSJ") == false) {
                        userInfo.put("ZHSJ", "");
                        userInfo.put("ZHNR", "");
                        userInfo.put("WDSL", String.valueOf(0));
                    }

                    /// Save user information and messages
                    DataAccess.saveUserInfo(ConversationAty.this, userInfo, recordList);
                } catch (JSONException e) {
                    parsed = false;
                }

            }
        }

        // False when Value is missing or any user failed; syncMessages then keeps the old
        // maxmsgid.
        return parsed;
    }

    /**
     * Sync new messages.
     * If isLoading is true, show load progress and refresh the conversation list,
     * otherwise open the conversation of the user stored under "uid"
     *
     * @param isLoading load progress
     */
    private void syncMessages(final boolean isLoading) {
        if (isLoading) {
            // Only the visible sync shows a progress dialog; dismissDialog is still called at the
            // end of onResult and in onError.
            LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        }
        String method = "method=2146";
        // Without a stored maxmsgid the request has no iMAXID; the default of 0 is never sent
        // because contains is checked first.
        if (prefs.contains("maxmsgid")) {
            method += "&iMAXID=" + prefs.getInt("maxmsgid", 0);
        }
        RequestWorker.getInstance().submitRequest("2146", this, method, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    try {
                        JSONObject resJson = (JSONObject) result;
                        // When Result is false nothing is stored or refreshed; only the dialog is
                        // dismissed below.
                        if (resJson.getBoolean("Result") == true) {
                            JSONArray userArray = resJson.getJSONArray("Value");
                            if (userArray != null && userArray.length() > 0) {
                                // parseMessages reads Value from the same response again; MAXID is
                                // saved only when every user parsed, so after a partial failure
                                // the next sync sends the previous maxmsgid again.
                                if (parseMessages(resJson)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // A missing MAXID throws here and jumps to the catch, skipping
                                    // both the open and the refresh.
                                    editor.putInt("maxmsgid", resJson.getInt("MAXID"));
                                    editor.commit();
                                }

                                if (isLoading == false) { ///< Directly open the conversation
                                    HashMap<String, String> user = DataAccess.getUserInfo(ConversationAty.this, uid);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Clears the marker so the next resume runs a sync with
                                    // progress and a refresh.
                                    editor.putString("newmessage", "");
                                    editor.commit();
                                    // If the store has no user under uid, nothing is opened and
                                    // the list is not refreshed.
                                    if (user != null) {
                                        // UIDs starting with "sa" go to MessageListAty, which gets
                                        // no photo; all others go to ChatAty.
                                        if (uid.startsWith("sa")) {
                                            final Intent intent = new Intent(ConversationAty.this, MessageListAty.class);
                                            intent.putExtra("UID", uid);
                                            intent.putExtra("KHNC", user.get("KHNC"));
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            final Intent intent = new Intent(ConversationAty.this, ChatAty.class);
                                            intent.putExtra("PHOTO", user.get("PHOTO"));
                                            intent.putExtra("UID", uid);
                                            intent.putExtra("KHNC", user.get("KHNC"));
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                    }
                                } else { ///< Refresh conversation list
                                    refreshList();
                                }
                            } else {
                                // An empty Value array still rebuilds the list from the store; on
                                // the silent path no conversation is opened.
                                refreshList();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for null results, Result false and caught JSON errors alike.
                LoadingDialog.dismissDialog(ConversationAty.this);
            }

            @Override
            protected void onError(String error) {
                LoadingDialog.dismissDialog(ConversationAty.this);
                // A network error falls back to the conversations already stored.
                refreshList();
            }
        });
    }

    /**
     * Refresh list.
     */
    private void refreshList() {
        // conversations is cleared even when getAllUsers returns null, but the adapter is notified
        // only for a non-null list.
        List<HashMap<String, String>> userList = DataAccess.getAllUsers(ConversationAty.this);
        conversations.clear();
        if (userList != null) {
            for (int i = 0; i < userList.size(); i++) {
                MessageRecord r = new MessageRecord();
                r.setUid(userList.get(i).get("UID"));
                r.setTitle(userList.get(i).get("KHNC"));
                // MessageRecord fields are reused: sendTime holds the photo, type the parsed KHXB,
                // params ZHSJ, content ZHNR, msgId the WDSL count and status the countRecords
                // result; the click handler reads the photo back through getSendTime.
                r.setSendTime(userList.get(i).get("PHOTO"));
                // KHXB and WDSL must be integer text, or parseInt throws NumberFormatException.
                r.setType(Integer.parseInt(userList.get(i).get("KHXB")));
                r.setParams(userList.get(i).get("ZHSJ"));
                r.setContent(userList.get(i).get("ZHNR"));
                r.setMsgId(Integer.parseInt(userList.get(i).get("WDSL")));

                r.setStatus(DataAccess.countRecords(ConversationAty.this, userList.get(i).get("UID")));
                conversations.add(r);
            }

            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_conversation);

        handler = new Handler();

        prefs = getPrefs();

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        moreButton = (ImageView) findViewById(R.id.imgOpe);
        moreButton.setBackgroundResource(R.drawable.bg_selector_delete);
        moreButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Message);

        emptyView = (TextView) findViewById(R.id.txtNoData);

        conversationList = (ListView) findViewById(R.id.lvConversation);
        conversationList.setEmptyView(emptyView);

        conversations = new ArrayList<MessageRecord>();
        adapter = new ConversationAdapter(this, conversations);
        conversationList.setAdapter(adapter);

        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
                // Clears the marker before opening, so returning to this screen runs a sync with
                // progress.
                if (prefs.contains("newmessage")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("newmessage", "");
                    editor.commit();
                }
                Intent intent;
                if (conversations.get(p).getUid().startsWith("sa")) {
                    intent = new Intent(ConversationAty.this, MessageListAty.class);
                } else {
                    intent = new Intent(ConversationAty.this, ChatAty.class);
                    intent.putExtra("PHOTO", conversations.get(p).getSendTime());
                }

                intent.putExtra("UID", conversations.get(p).getUid());
                intent.putExtra("KHNC", conversations.get(p).getTitle());

                startActivity(intent);
            }

        });

        conversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                LoadingDialog.showConfirmDialog(ConversationAty.this, R.drawable.ic_launcher, ConversationAty.this.getResources().getString(R.string.app_name),
                        ConversationAty.this.getResources().getString(R.string.Delete_Confirm), false, true, true,
                        new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                // position is fixed when the press happens; the row leaves the
                                // list only when removeUser returns true.
                                if (DataAccess.removeUser(ConversationAty.this, conversations.get(position).getUid())) {
                                    conversations.remove(position);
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

    }

    @Override
    public void onResume() {
        super.onResume();

        /// Sync messages
        if (prefs.contains("newmessage") && TextUtils.isEmpty(prefs.getString("newmessage", "")) == false) {
            // A non-empty "newmessage" marker selects the silent sync, which opens the
            // conversation stored under "uid".
            uid = prefs.getString("uid", "");
            syncMessages(false);
        } else {
            syncMessages(true);
        }

        // Rebuilds from the store at once, before the asynchronous sync replies, so stored
        // conversations show while the request runs.
        refreshList();
    }
}
