/*
 * Edits the user's employee code: onCreate loads the current code from the server into the text
 * field, and the save button sends a new one back. The field's text watcher enables saving only at
 * exactly 14 characters, and saveEmployeeCode checks the length again before sending. A successful
 * save closes the screen; failures show the server's message or the error text as a toast.
 */
package cn.lanroren.gsjk.sys;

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
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class YGInfoAty extends BaseActivity {
	// 头部
	private ImageView backImage;
	private TextView titleText;
	// 保存按钮
	private Button saveButton;
	// 员工ID
	private EditText employeeIdEdit;
	// 事件监听器
	private android.view.View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.imgBack){
				finish();
			}
			else if(v.getId()==R.id.btnSave){
				saveEmployeeCode();
			}
		}
	};
	
	// 初始化视图
	private void initViews(){
		// 头部
		backImage = (ImageView) findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleText = (TextView)findViewById(R.id.txtTitle);
		titleText.setText(R.string.Org_YG);
		// 员工ID显示
		employeeIdEdit = (EditText)findViewById(R.id.edtYGGH);
		// The watcher uses saveButton, which is looked up just below; this works because the
		// watcher fires only on text changes, which come after initViews returns, such as when the
		// server code arrives.
		employeeIdEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				// Length 14 enables save; 13 or 15 characters disable it.
				if(editable.toString().length()==14){
					saveButton.setEnabled(true);
				}
				else{
					saveButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		// 保存按钮
		saveButton = (Button)findViewById(R.id.btnSave);
		saveButton.setOnClickListener(clickListener);
	}
	
	// 加载员工ID
	private void loadEmployeeCode(){
		// 从服务器获取员工ID
		RequestWorker.getInstance().submitRequest("3183", this, "method=3183", null, true, new ResultCallback(){
			
			@Override 
			protected void onResult(Object obj) {
				try{
					JSONObject jObj = (JSONObject)obj;
					// A false Result shows a load error; a missing CODE sets an empty field, which
					// disables save through the watcher.
					if(jObj!=null && jObj.getBoolean("Result")){
						employeeIdEdit.setText(jObj.optString("CODE",""));
					}
					else{
						showToastRes(R.string.Load_Error);
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onError(String msg) {
				super.onError(msg);
				// On failure the loading dialog is dismissed here before the error toast.
				LoadingDialog.dismissDialog(YGInfoAty.this);
				showToast(msg);
			}
		});
	}
	
	// 保存员工ID
	private void saveEmployeeCode(){
		if(employeeIdEdit.getText().length()==14){
			// The field text is appended as sCODE to the method 3184 query; the 14-character check
			// above is the only check before sending.
			String mainUrl = "method=3184&sCODE="+employeeIdEdit.getText();
			RequestWorker.getInstance().requestCached("3184", getBaseContext(), mainUrl, true, new ResultCallback(){
				
				@Override
				protected void onResult(Object obj) {
					try{
						JSONObject jObj = (JSONObject)obj;
						// Success closes the screen; otherwise the server's Message is shown, and
						// a response without it throws JSONException, which is only printed.
						if(jObj!=null && jObj.getBoolean("Result")){
							finish();
						}
						else{
							if(jObj!=null)
								showToast(jObj.getString("Message"));
						}
					}
					catch(JSONException e){
						e.printStackTrace();
					}
				}
				
				@Override
				protected void onError(String msg) {
					super.onError(msg);
					showToast(msg);
				}
				
			});
		}
		else
			showToastRes(R.string.YGGH_Tip);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtil.applyTheme(this);
		
		setContentView(R.layout.aty_yginfo);
		
		// 初始化视图
		initViews();
		
		// 加载数据
		loadEmployeeCode();
	}
}
