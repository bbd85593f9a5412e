/*
 * Collects a complaint and sends it to the server. Five type rows act as a single choice: tapping
 * one shows only its marker image and copies its text into complainType. Submit sends request 2213
 * with the two ids from the launching intent and the URL-encoded type and content. The screen
 * closes only when the reply's Result is true.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplainAty extends BaseActivity
{
	RelativeLayout typeOneLayout;
	TextView typeOneText;
	ImageView typeOneImage;
	RelativeLayout typeTwoLayout;
	TextView typeTwoText;
	ImageView typeTwoImage;
	RelativeLayout typeThreeLayout;
	TextView typeThreeText;
	ImageView typeThreeImage;
	RelativeLayout typeFourLayout;
	TextView typeFourText;
	ImageView typeFourImage;
	RelativeLayout typeFiveLayout;
	TextView typeFiveText;
	ImageView typeFiveImage;
	
	EditText contentEdit;
	
	Button submitButton;
	
	ImageView backImage;
	TextView titleText;
	
	/**
	 * Ids taken from the launching intent and sent unchanged as iJLBID and iZTID.
	 */
	int awardId;
	int statusId;
	/**
	 * Used as the type if the user submits without tapping a row; no marker is shown for it in
	 * this code.
	 */
	String complainType = "违背法律和法规";
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if( v.getId() == R.id.imgBack )
			{
				finish();
			}
			else if( v.getId() == R.id.relTSLX1 )
			{
				// Each type row hides the other four markers, so exactly one marker is visible
				// after any tap.
				typeOneImage.setVisibility(View.VISIBLE);
				typeTwoImage.setVisibility(View.INVISIBLE);
				typeThreeImage.setVisibility(View.INVISIBLE);
				typeFourImage.setVisibility(View.INVISIBLE);
				typeFiveImage.setVisibility(View.INVISIBLE);
				complainType = typeOneText.getText().toString();
			}
			else if( v.getId() == R.id.relTSLX2 )
			{
				typeOneImage.setVisibility(View.INVISIBLE);
				typeTwoImage.setVisibility(View.VISIBLE);
				typeThreeImage.setVisibility(View.INVISIBLE);
				typeFourImage.setVisibility(View.INVISIBLE);
				typeFiveImage.setVisibility(View.INVISIBLE);
				complainType = typeTwoText.getText().toString();
			}
			else if( v.getId() == R.id.relTSLX3 )
			{
				typeOneImage.setVisibility(View.INVISIBLE);
				typeTwoImage.setVisibility(View.INVISIBLE);
				typeThreeImage.setVisibility(View.VISIBLE);
				typeFourImage.setVisibility(View.INVISIBLE);
				typeFiveImage.setVisibility(View.INVISIBLE);
				complainType = typeThreeText.getText().toString();
			}
			else if( v.getId() == R.id.relTSLX4 )
			{
				typeOneImage.setVisibility(View.INVISIBLE);
				typeTwoImage.setVisibility(View.INVISIBLE);
				typeThreeImage.setVisibility(View.INVISIBLE);
				typeFourImage.setVisibility(View.VISIBLE);
				typeFiveImage.setVisibility(View.INVISIBLE);
				complainType = typeFourText.getText().toString();
			}
			else if( v.getId() == R.id.relTSLX5 )
			{
				typeOneImage.setVisibility(View.INVISIBLE);
				typeTwoImage.setVisibility(View.INVISIBLE);
				typeThreeImage.setVisibility(View.INVISIBLE);
				typeFourImage.setVisibility(View.INVISIBLE);
				typeFiveImage.setVisibility(View.VISIBLE);
				complainType = typeFiveText.getText().toString();
			}
			else if( v.getId() == R.id.btnSure )
			{
				try
				{
					// Type and content are URL-encoded as UTF-8 so spaces, "&" or non-ASCII text
					// cannot break the query string; empty content is sent as is.
					RequestWorker.getInstance().requestCached("2213", ComplainAty.this,
							"method=2213&iJLBID="+awardId+"&iZTID="+statusId+"&sTSLX="+URLEncoder.encode(complainType,"UTF-8")+
							"&sTSNR="+URLEncoder.encode(contentEdit.getText().toString(),"UTF-8"), true,
							new ResultCallback()
							{
								@Override
								protected void onResult(Object resultObj)
								{
									JSONObject json = (JSONObject)resultObj;
									try
									{
										// Only a true Result closes the screen; otherwise the
										// server's Message is shown and the input stays for
										// another try.
										if(json.getBoolean("Result"))
										{
											finish();
										}
										else
										{
											showToast(json.getString("Message"));
										}
									}
									catch(JSONException e)
									{
										// A reply missing these fields is only logged.
										e.printStackTrace();
									}
								}
							});
				} catch (UnsupportedEncodingException e)
				{
					// UTF-8 is a charset every Java platform must support, so this branch is not
					// expected to run.
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_complain);
		
		Intent intent = getIntent();
		// JLBID is read as an int extra and falls back to 0; ZTID arrives as a string and must be
		// numeric, because Integer.parseInt throws on null or other text.
		awardId = intent.getIntExtra("JLBID", 0);
		statusId = Integer.parseInt(intent.getStringExtra("ZTID"));

		// Only the row layouts get the listener; the text views supply the type label and the
		// images act as selection markers.
		typeOneLayout = (RelativeLayout)findViewById(R.id.relTSLX1);
		typeOneLayout.setOnClickListener(clickListener);
		typeOneText = (TextView)findViewById(R.id.txtTSLX1);
		typeOneImage = (ImageView)findViewById(R.id.imgTSLX1);
		
		typeTwoLayout = (RelativeLayout)findViewById(R.id.relTSLX2);
		typeTwoLayout.setOnClickListener(clickListener);
		typeTwoText = (TextView)findViewById(R.id.txtTSLX2);
		typeTwoImage = (ImageView)findViewById(R.id.imgTSLX2);
		
		typeThreeLayout = (RelativeLayout)findViewById(R.id.relTSLX3);
		typeThreeLayout.setOnClickListener(clickListener);
		typeThreeText = (TextView)findViewById(R.id.txtTSLX3);
		typeThreeImage = (ImageView)findViewById(R.id.imgTSLX3);
		
		typeFourLayout = (RelativeLayout)findViewById(R.id.relTSLX4);
		typeFourLayout.setOnClickListener(clickListener);
		typeFourText = (TextView)findViewById(R.id.txtTSLX4);
		typeFourImage = (ImageView)findViewById(R.id.imgTSLX4);
		
		typeFiveLayout = (RelativeLayout)findViewById(R.id.relTSLX5);
		typeFiveLayout.setOnClickListener(clickListener);
		typeFiveText = (TextView)findViewById(R.id.txtTSLX5);
		typeFiveImage = (ImageView)findViewById(R.id.imgTSLX5);
		
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		
		titleText = (TextView)findViewById(R.id.txtTitle);
		titleText.setText(R.string.Complain);
		
		contentEdit = (EditText)findViewById(R.id.etComplainContent);
		
		submitButton = (Button)findViewById(R.id.btnSure);
		submitButton.setOnClickListener(clickListener);
	}
}
