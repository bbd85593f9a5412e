/*
 * Shows a notification text passed in the "notifycontent" intent extra, under a fixed title. It
 * has a back button and nothing else, and stamps the current time when the screen is created.
 */
package cn.lanroren.gsjk.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.Calendar;

public class MessageInfoAty extends BaseActivity{
	
	 private ImageView backButton;
	 private TextView titleView;
	 
	 private TextView contentView;
	 private TextView timeView;
	 
	 
	 View.OnClickListener clickListener = new View.OnClickListener(){
			public void onClick(View v) {
				if (v.getId() == R.id.imgBack){
				    finish();
				}
			}
	 };
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
			ThemeUtil.applyTheme(this);
			setContentView(R.layout.aty_messageinfo);
			backButton = (ImageView)this.findViewById(R.id.imgBack);
			backButton.setOnClickListener(clickListener);
			titleView = (TextView)this.findViewById(R.id.txtTitle);
			titleView.setText(R.string.Message_Detail);
			contentView = (TextView)this.findViewById(R.id.txtTZNR);
			contentView.setText(getIntent().getStringExtra("notifycontent"));
			timeView=(TextView)this.findViewById(R.id.txtTXSJ);
			// The time shown is the moment this screen was created, formatted as yyyy-MM-dd
			// HH:mm:ss; no time is read from the intent.
			timeView.setText(DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd HH:mm:ss"));
	}

}
