/*
 * Shows a game's comments with pull-to-refresh paging, lets the user post a comment and delete one
 * by long press. Pages of up to 10 come from request 3115; loadComments keeps the reply in the
 * response field, parseComments appends its rows to the comments list the adapter displays, and
 * the title shows the list size. reloadComments clears the list and fetches from row 0, and a
 * footer pull fetches the next page starting at the current list size. A successful post (3116)
 * triggers a full reload, while a successful delete (3117) only removes the item locally.
 */
package cn.lanroren.gsjk.game;

import android.content.Context;
import android.content.Intent;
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
import cn.lanroren.gsjk.adapter.GameCommentAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 比赛评论
 */

public class GameCommentAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{
    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshView refreshView;
    private TextView emptyView;
    private ListView listView;
    private EditText commentEdit;
    private Button sendButton;
    private GameCommentAdapter commentAdapter;
    /**
     * Shared with the adapter and changed in place, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<CommentItem> comments = new ArrayList<>();
    /**
     * Last page reply, set by loadComments and read by parseComments, which must therefore only
     * run after it is set.
     */
    private JSONObject response = null;
    private Intent intent;
    /**
     * Row offset of the most recent page request.
     */
    private int startIndex;
    private int gameId = 0;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.imgBack)
            {
                finish();
            }
            else if (v.getId() == R.id.btnOK)
            {
                // TextUtils.isEmpty rejects only an empty box, so a comment made of spaces is
                // still sent.
                if(!TextUtils.isEmpty(commentEdit.getText()))
                {
                    // publishComment reads the box text while building its parameters, so clearing
                    // the box afterwards does not change what is sent.
                    publishComment();
                    InputMethodManager imm = (InputMethodManager) sendButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendButton.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    commentEdit.setText("");
                }
            }
        }
    };

    /**
     * method is the request code and params the full query; the progress dialog is dismissed on
     * both result and error.
     */
    private void loadComments(String method, final String params)
    {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));

        RequestWorker.getInstance().submitRequest(method, GameCommentAty.this, params, null, true, new ResultCallback()
        {
            @Override
            protected void onResult(Object object)
            {
                LoadingDialog.dismissDialog(GameCommentAty.this);
                if (object != null)
                {
                    response = (JSONObject) object;
                    try
                    {
                        if (response.getBoolean("Result"))
                        {
                            parseComments();
                            commentAdapter.notifyDataSetChanged();
                            // Counts the whole list so far, not this page, e.g. two full pages
                            // show (20).
                            titleView.setText(getResources().getString(R.string.Comment) + "（" + comments.size() + "）");
                        }
                        else
                        {
                            showToast(response.optString("Message"));
                        }
                    }
                    catch (JSONException e)
                    {
                        showToastRes(R.string.Load_Error);
                    }
                }
            }

            @Override
            protected void onError(String errorMsg)
            {
                LoadingDialog.dismissDialog(GameCommentAty.this);
                showToast(errorMsg);
            }
        });
    }

    private void initViews()
    {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(getResources().getString(R.string.Comment) + "（0）");
        refreshView = (PullToRefreshView) findViewById(R.id.GameCommentRV);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        emptyView = (TextView) findViewById(R.id.noData);
        listView = (ListView) findViewById(R.id.lvGameComment);
        commentEdit = (EditText) findViewById(R.id.edtPLNR);
        sendButton = (Button) findViewById(R.id.btnOK);
        sendButton.setOnClickListener(clickListener);
        listView.setEmptyView(emptyView);
        commentAdapter = new GameCommentAdapter(GameCommentAty.this, comments);
        listView.setAdapter(commentAdapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is captured now, and removal later goes by object reference, so the
                // right row is removed even if the list shifts before the reply arrives.
                final CommentItem item = comments.get(position);
                LoadingDialog.showConfirmDialog(GameCommentAty.this, R.drawable.ic_launcher, getResources().getString(R.string.app_name), getResources().getString(R.string.Delete_Publish), false, true, true, new ConfirmDialog.ConfirmListener()
                {
                    @Override
                    public void onConfirm()
                    {
                        // Sends only the comment's PLID as iPLID.
                        RequestWorker.getInstance().submitRequest("3117", GameCommentAty.this, "method=3117&iPLID=" + item.getId(), null, true, new ResultCallback()
                        {
                            @Override
                            protected void onResult(Object object)
                            {
                                if (object != null)
                                {
                                    JSONObject jsonObject = (JSONObject) object;
                                    try
                                    {
                                        if (jsonObject.getBoolean("Result"))
                                        {
                                            // CommentItem does not override equals, so remove
                                            // matches this exact instance.
                                            comments.remove(item);
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                        else
                                        {
                                            // getString throws when "Message" is absent, which
                                            // shows the delete error toast instead.
                                            showToast(jsonObject.getString("Message"));
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        showToastRes(R.string.Delete_Publish_Error);
                                    }
                                }
                            }

                            @Override
                            protected void onError(String errorMsg)
                            {
                                showToast(errorMsg);
                                // Also passes the error to the base callback after showing the
                                // toast.
                                super.onError(errorMsg);
                            }
                        });
                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
                // Returning true consumes the long press so no normal item click follows.
                return true;
            }
        });
    }

    private void publishComment()
    {
        // The comment text is URI-encoded so characters such as "&" stay inside sPLNR.
        String params = "method=3116&iBSID=" + gameId + "&sPLNR=" + Uri.encode(commentEdit.getText().toString()) + "&iPLJG=1";
        RequestWorker.getInstance().submitRequest("3116", GameCommentAty.this, params, null, true, new ResultCallback()
        {
            @Override
            protected void onResult(Object object)
            {
                if (object != null)
                {
                    JSONObject jsonObject = (JSONObject) object;
                    try
                    {
                        if (jsonObject.getBoolean("Result"))
                        {
                            showToastRes(R.string.Publish_Success);
                            // Reloads from the first row so the new comment appears as the server
                            // returns it.
                            reloadComments();
                        }
                        else
                        {
                            showToast(jsonObject.optString("Message"));
                        }
                    }
                    catch (JSONException e)
                    {
                        showToastRes(R.string.Publish_Error);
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

    private void reloadComments()
    {
        // Resets the page offset so the next footer pull counts from the fresh list.
        startIndex = 0;
        // Clears the old rows so the first page is not appended after them.
        if (!comments.isEmpty())
        {
            comments.clear();
            commentAdapter.notifyDataSetChanged();
        }
        // Page size is 10, matching the footer request.
        String params = "method=3115&iBSID=" + gameId + "&startRowIndex=" + 0 + "&maximumRows=" + 10;
        loadComments("3115", params);
    }

    /**
     * Appends one CommentItem per element of "Value", using empty strings, 0 for PLID and 1 for
     * KHXB when keys are missing.
     */
    private void parseComments()
    {
        try
        {
            JSONArray jsonArray = response.getJSONArray("Value");
            // An empty page after rows are already shown means the end was reached; an empty first
            // page shows no toast and leaves the empty view visible.
            if (jsonArray != null && jsonArray.length() > 0)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    CommentItem item = new CommentItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    item.setPhoto(jsonObject.optString("PHOTO", ""));
                    item.setUserName(jsonObject.optString("KHNC", ""));
                    item.setContent(jsonObject.optString("PLNR", ""));
                    item.setId(jsonObject.optInt("PLID", 0));
                    item.setSex(jsonObject.optInt("KHXB", 1));
                    item.setTime(jsonObject.optString("PLSJ", ""));
                    comments.add(item);
                }
            }
            else
            {
                if (comments.size() > 0)
                {
                    showToastRes(R.string.AllLoad);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view)
    {
        // The request starts one second after the pull, and the refresh indicator is closed right
        // after it is sent, while the progress dialog covers the wait.
        refreshView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The next page starts at the number of rows held, e.g. after 20 rows it asks from
                // row 20.
                startIndex = comments.size();
                String params = "method=3115&iBSID=" + gameId + "&startRowIndex=" + startIndex + "&maximumRows=" + 10;
                loadComments("3115", params);
                refreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view)
    {
        refreshView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                reloadComments();
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_gamecomment);
        intent = getIntent();
        gameId = intent.getIntExtra("BSID", 0);
        // Resize mode keeps the input bar above the keyboard, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initViews();
        // Runs after initViews because the load callback uses the adapter and the title view.
        reloadComments();
    }

    /**
     * 评论的Item
     */
    public class CommentItem
    {
        /**
         * Plain holder filled by parseComments and read by the adapter; each field keeps the
         * parsed value or its default.
         */
        private String photo;
        private String userName;
        private String time;
        private String content;
        private int sex;
        /**
         * PLID value, sent back as iPLID when this comment is deleted.
         */
        private int id;

        public String getPhoto()
        {
            return photo;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public void setPhoto(String photo)
        {
            this.photo = photo;
        }

        public String getUserName()
        {
            return userName;
        }

        public void setSex(int sex)
        {
            this.sex = sex;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public String getTime()
        {
            return time;
        }

        public void setTime(String time)
        {
            this.time = time;
        }

        public String getContent()
        {
            return content;
        }

        public void setContent(String content)
        {
            this.content = content;
        }

        public int getId()
        {
            return id;
        }

        public int getSex()
        {
            return sex;
        }
    }
}
