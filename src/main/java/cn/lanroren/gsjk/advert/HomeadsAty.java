/*
 * Shows a full-screen ad from the first type-3 activity returned by DataAccess.getActivityList,
 * with the image cached at "Image/<MID>.image" as background and the entry's ACT string as the
 * layout's tag. When the from extra is LoadingAty, a Handler runs countdownTask to tick the skip
 * button and then open MainAty, and skip or an ad click cancel it and go there too. Opened any
 * other way, an ad click parses ACT as JSON to pick a web page or the subject event screen.
 */
package cn.lanroren.gsjk.advert;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.event.SubjectEventAty;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.web.WebViewAty;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeadsAty extends BaseActivity {
		
	private TextView skipText;
    private int countdownSeconds = 10;
    RelativeLayout adLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aty_homeads);				
		
		this.skipText = (TextView)findViewById(R.id.txtSkip);
		this.skipText.setOnClickListener(this.adClickListener); 
		this.adLayout = (RelativeLayout)findViewById(R.id.relads);
		
		List<HashMap<String, String>> activityList = DataAccess.getActivityList(this,3);
		if(activityList!=null && activityList.size()>0)
		{
			Drawable bitmap = ImageUtil.loadDrawable("Image/"+(String)activityList.get(0).get("MID")+".image");
			
			// The tag is set only when the cached image loads, so with the fallback background an
			// ad click finds no tag and does nothing.
			if(bitmap!=null)
			{
				this.adLayout.setBackgroundDrawable(bitmap);
				this.adLayout.setTag(activityList.get(0).get("ACT"));
			}
			else
			{
				this.adLayout.setBackgroundResource(R.drawable.guid1);
			}
		}
		else{			
			adLayout.setBackgroundResource(R.drawable.guid1);	
		}
		this.adLayout.setOnClickListener(this.adClickListener); 
		
		if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("LoadingAty")){			
			handler.post(countdownTask);			
		}
	}	
	
	View.OnClickListener adClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId()==R.id.txtSkip)
			{
				// Only when opened by LoadingAty does skipping stop the countdown and open
				// MainAty; either way this screen finishes.
				if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("LoadingAty"))
				{
					handler.removeCallbacks(countdownTask);
					openActivity(MainAty.class);					
				}

				finish();
			}
			else if(v.getId()==R.id.relads)
			{
				if(v.getTag()!=null)
				{					
					if(getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("LoadingAty"))
					{
						handler.removeCallbacks(countdownTask);

						Intent intent = new Intent(HomeadsAty.this, MainAty.class);
						// The raw ACT string is handed to MainAty under "homeADs" without parsing
						// it here.
						intent.putExtra("homeADs",v.getTag().toString());
						finish();
						startActivity(intent);						
					}
					else
					{
						JSONObject jsonObj;
						
						try {
							jsonObj = new JSONObject(v.getTag().toString());
							
							// act "url" opens WebViewAty with the JSON's url, and act "action"
							// with url "subjectevent" opens SubjectEventAty; a JSONException is
							// printed and the screen still finishes.
							if(jsonObj.getString("act").equals("url"))
							{
								Intent intent =new Intent(HomeadsAty.this, WebViewAty.class);
								intent.putExtra("url", jsonObj.getString("url"));						
								startActivity(intent);
							}
							else if(jsonObj.getString("act").equals("action"))
							{
								if("subjectevent".equals(jsonObj.getString("url")))
								{
									openActivity(SubjectEventAty.class);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						finish();
					}							
				}
			}						
		}
	};
	
	private int elapsedSeconds = 0;
	private final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		// Removing the task stops a pending tick from opening MainAty after this screen is
		// destroyed.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}
	// Updates the skip button every second and opens the main screen when the countdown ends
	private final Runnable countdownTask = new Runnable() {
		
        @Override
        public void run() {
	        try {
	        	// With countdownSeconds 10, the first run raises elapsedSeconds to 1, shows 8 and
	        	// leaves it at 2; each later run shows one less, and the run showing 0 leaves it
	        	// at 10, so MainAty opens on the ninth run, about eight seconds after the first.
	        	if (elapsedSeconds < 1) {
                    elapsedSeconds++;
	        	}
                if (elapsedSeconds <= countdownSeconds - 1) {
                	skipText.setText(String.valueOf("跳过\n"+ Integer.toString((countdownSeconds - 1) - (elapsedSeconds ++)) + "秒"));
                }
                if (elapsedSeconds == countdownSeconds) {
                	openActivity(MainAty.class);   
                	finish();                
                }
                else {
                    handler.postDelayed(this, 1000);
                }
            }
            catch (Exception e) {
            	e.printStackTrace();
            }		
        }
    };	
}
