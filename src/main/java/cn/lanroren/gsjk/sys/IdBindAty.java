package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.IdCardUtil;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user bind an identity number to the signed-in account, or shows an already bound number
 * read-only. onCreate reads the BindIdNum extra before initViews, so initViews can fill in and
 * lock the form. The bind button checks the trimmed number with IdCardUtil and submits request
 * 2072 with the session guid.
 */
public class IdBindAty extends BaseActivity {
    private ImageView backButton;
    private EditText idNumEdit;
    private Intent intent;
    private TextView titleView;
    private Button bindButton;
    private String bindIdNum;
    private TextView promptView;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.btnBind) {
                // IdCardUtil.check returns the string "true" when the number passes; any other
                // return value is shown to the user as the error text.
                String result = IdCardUtil.check(idNumEdit.getText().toString().trim());
                if (result.equals("true")) {
                    String info = "method=2072" + "&guid=" + getGuid() + "&pid=" + idNumEdit.getText().toString().trim();
                    RequestWorker.getInstance().submitRequest("2072", getBaseContext(), info, null, true, new ResultCallback() {
                        @Override
                        protected void onResult(Object obj) {
                            try {
                                JSONObject json2 = (JSONObject) obj;
                                // Success closes the screen; a failed response shows the server
                                // Message after the bind-error text, and a null response shows the
                                // bind-error text alone.
                                if (json2 != null && json2.getBoolean("Result")) {
                                    showToast(getResources().getString(R.string.Bind_Success));
                                    finish();
                                } else if (json2 != null) {
                                    showToast(getResources().getString(R.string.Bind_Error) + ":" + json2.optString("Message"));
                                } else {
                                    showToast(getResources().getString(R.string.Bind_Error));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast(getResources().getString(R.string.Bind_Error));
                            }
                        }

                        @Override
                        protected void onError(String tips) {
                            // The base callback runs first, then the error text is shown as a
                            // toast.
                            super.onError(tips);
                            showToast(tips);
                        }
                    });
                } else {
                    showToast(result);
                }
            }
        }
    };

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        promptView = (TextView) findViewById(R.id.txtPrompt);
        bindButton = (Button) findViewById(R.id.btnBind);
        bindButton.setOnClickListener(clickListener);
        idNumEdit = (EditText) findViewById(R.id.edtIdNum);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.IdBind);
        // A non-empty BindIdNum extra means a number is already bound, so the field and button are
        // disabled and the user cannot bind again.
        if (!TextUtils.isEmpty(bindIdNum)) {
            idNumEdit.setText(bindIdNum);
            promptView.setText(R.string.IdBinds);
            idNumEdit.setEnabled(false);
            bindButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_idbind);
        intent = getIntent();
        bindIdNum = intent.getStringExtra("BindIdNum");
        initViews();
    }
}
