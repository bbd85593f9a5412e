/*
 * Lets the user pick a color theme: two buttons set a pending theme number from their tags and
 * update a preview, and the OK image asks for confirmation before the choice is saved. Confirming
 * writes the number to preferences and through ThemeUtil, closes the app and opens LoadingAty, so
 * the screens come back with the new theme; cancelling closes this screen without saving.
 */
package cn.lanroren.gsjk.sys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

public class ThemeAty extends BaseActivity {
	// 顶部
	private ImageView backImage;
	private TextView titleText;
	private ImageView okImage;
	// 预览图
	private ImageView previewImage;
	private Button greenButton;
	private Button redButton;
	// 主题类型
	private int themeValue;
	private SharedPreferences preferences;
	// 事件监听
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imgBack){
				finish();
			}else if(v.getId() == R.id.imgOpe){
				LoadingDialog.showConfirmDialog(ThemeAty.this, R.drawable.ic_launcher, getResources().getString(R.string.app_name), 
						getResources().getString(R.string.ChgTheme_Info), false, true, true, new ConfirmDialog.ConfirmListener() {
							
							@Override
							public void onCancel() {
								finish();
							}
							
							@Override
							public void onConfirm() {
								final SharedPreferences.Editor editor = preferences.edit();
							    // The number is stored both in the "theme" preference, which
							    // onCreate reads back, and through ThemeUtil.saveTheme.
							    editor.putInt("theme", themeValue);
							    editor.commit();
							    
							    // 保存主题
							    ThemeUtil.saveTheme(ThemeAty.this, themeValue);
							    
							    exitApp(false);
							    
							    openActivity(LoadingAty.class);
							}
						});
			}
			else if(v.getId() == R.id.btnChageGreen || v.getId() == R.id.btnChageRed){
				// The button's tag must be numeric text, or parseInt throws. Tag 1 previews red;
				// any other number previews green.
				themeValue = Integer.parseInt(v.getTag().toString());
				if(themeValue==1){
					previewImage.setImageResource(R.drawable.red);
				}else{
					previewImage.setImageResource(R.drawable.green);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtil.applyTheme(this);
		
		setContentView(R.layout.aty_theme);
		
		preferences = getPrefs();
		themeValue = preferences.getInt("theme", 0); 
		
		// 第一步 初始化控件
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleText = (TextView)findViewById(R.id.txtTitle);
		titleText.setText(R.string.Theme_Color);
		okImage = (ImageView)findViewById(R.id.imgOpe);
		okImage.setBackgroundResource(R.drawable.button_selector_ok);
		okImage.setOnClickListener(clickListener);
		// 预览窗
		previewImage = (ImageView) findViewById(R.id.imgView);
		// Only 1 shows red; 2 and the unset default 0 both show green.
		if(themeValue==1){
			previewImage.setImageResource(R.drawable.red);
		}else if(themeValue==2){
			previewImage.setImageResource(R.drawable.green);
		}else{
			previewImage.setImageResource(R.drawable.green);
		}
		// 切换颜色按钮
		greenButton = (Button) findViewById(R.id.btnChageGreen);
		redButton = (Button) findViewById(R.id.btnChageRed);
		greenButton.setOnClickListener(clickListener);
		redButton.setOnClickListener(clickListener);
	}
}
