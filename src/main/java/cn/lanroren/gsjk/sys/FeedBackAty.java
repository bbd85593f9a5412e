/*
 * A feedback screen: the user types text and presses send, which posts it as request 2151. The
 * screen closes when the server reports success. The send button is kept enabled only while the
 * text box is non-empty, and the back image simply finishes the activity.
 */
package cn.lanroren.gsjk.sys;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈页面
 */
public class FeedBackAty extends BaseActivity {

    private ImageView backImage;
    private TextView titleView;
    private Button sendButton;
    private EditText feedbackEdit;

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Feedback);
        feedbackEdit = (EditText) findViewById(R.id.edtFeedback);
        // The watcher reads sendButton, which is assigned a few lines below. This works because
        // afterTextChanged only runs on later edits, after initViews has returned.
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.length() > 0);
            }
        });
        sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            }else if(v.getId() == R.id.btnSend){
                //发送意见
                sendFeedback();
            }
        }
    };

    /**
     * 发送意见反馈
     */
    private void sendFeedback(){
        // URL-encoding keeps characters such as & or = inside the sLYNR value instead of splitting
        // the body.
        String body = "method=2151&sLYNR=" + Uri.encode(feedbackEdit.getText().toString());
        // Uses requestCached with the base context and shows no loading dialog, so the callbacks
        // have nothing to dismiss.
        RequestWorker.getInstance().requestCached("2151", getBaseContext(), body, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = (JSONObject)result;
                    // A null result and a Result of false both report failure, but only the latter
                    // appends the server text. The toast then reads as the Send_Error string, a
                    // colon, and the Message value.
                    if(jsonObject == null || !jsonObject.getBoolean("Result")){
                        showToast(getResources().getString(R.string.Send_Error)+(jsonObject == null ? "" : ":"+jsonObject.getString("Message")));
                    }else{
                        showToastRes(R.string.Send_Success);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError(String err) {
                // Runs the base callback's error handling first, then shows the error text.
                super.onError(err);
                showToast(err);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载主题页面
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_feedback);
        initViews();
    }
}
