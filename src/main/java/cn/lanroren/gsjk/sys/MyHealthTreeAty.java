/*
 * Loads the user's health-tree records from request 3182 into a list shown by HealthTreeAdapter,
 * and can share the screen as an image. The items list is created with the activity and handed to
 * the adapter. parseItems appends to it and the callback then notifies the adapter. The share
 * button captures the title bar and scroll view, merges them onto white, saves a PNG and gives
 * that path to a share popup.
 */
package cn.lanroren.gsjk.sys;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.HealthTreeAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的健康树
 */
public class MyHealthTreeAty extends BaseActivity {
	private ImageView imgBack;//返回按钮
	private ImageView imgOpe;//操作按钮
	private TextView txtTitle;
	private ListView lvMyHealthTree;
	private TextView txtNoData;
	private RelativeLayout relTitleLay;
	private ScrollView scrMyHealthTree;
	private JSONObject responseJson;
	private List<HealthTreeItem> items = new ArrayList<HealthTreeItem>();
	private HealthTreeAdapter adapter;
	private SharePopup shareDialog;
	private ImageView imgGZ;
	
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			}else if(v.getId() == R.id.imgOpe) {
				shareDialog = new SharePopup(MyHealthTreeAty.this,Constants.wxAppId,Constants.qqAppId,2);
				String fileName = StringUtils.createFileName();
				List<Bitmap> list = new ArrayList<Bitmap>();
				// The title bar comes first in the list and the scrolling content second, which
				// sets their order in the merged image.
				list.add(ImageUtil.captureView(relTitleLay));
				list.add(ImageUtil.captureView(scrMyHealthTree));
				Bitmap image = ImageUtil.mergeBitmaps(list,MyHealthTreeAty.this,Color.WHITE);
				ImageUtil.saveBitmap(image, Constants.imageDir, fileName+".png");
				// Uses the same directory and file name as saveBitmap just above, so the saved
				// file exists before the popup is bound to it.
				shareDialog.bindSimpleShare(Constants.imageDir+fileName+".png");
			}
		}
	};
	
	/**
	 * Holds one record: year and days as strings and size as a double, as read from the response
	 * by parseItems.
	 */
	public class HealthTreeItem{
		private String year;
		private String days;
		private double size;
		public String getYear(){
			return this.year;
		}
		public void setSize(double size){
			this.size = size;
		}
		public void setYear(String year){
			this.year = year;
		}
		public double getSize(){
			return this.size;
		}
		public void setDays(String days){
			this.days = days;
		}
		public String getDays(){
			return this.days;
		}
	}
	
	/**
	 * Shows a progress dialog when asked, submits the request and handles the reply on the
	 * callback. Each outcome dismisses the dialog: a null result does nothing more, "Result" false
	 * shows the server's Message, and a missing "Result" shows the load-error toast.
	 */
	private void requestData(String requestId,String param,boolean showProgress){
		if(showProgress){
			LoadingDialog.showProgressDialog(MyHealthTreeAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		}
		RequestWorker.getInstance().submitRequest(requestId,MyHealthTreeAty.this,param, null, true, new ResultCallback() {		
			@Override
			protected void onResult(Object result) {
				LoadingDialog.dismissDialog(MyHealthTreeAty.this);
				if(result!=null){
					responseJson = (JSONObject) result;
					try {
						if(responseJson.getBoolean("Result")){
							parseItems();
							// The adapter holds the same items list, so notifying it is enough to
							// show the appended records.
							adapter.notifyDataSetChanged();
						}else{
							showToast(responseJson.optString("Message"));
						}
					} catch (JSONException e) {
						showToastRes(R.string.Load_Error);
					}
				}
			}
			@Override
			protected void onError(String errorMessage) {
				LoadingDialog.dismissDialog(MyHealthTreeAty.this);
				showToast(errorMessage);
			}
		});
	}
	
	private void initViews(){
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.my_health_tree);
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(clickListener);
		lvMyHealthTree = (ListView) findViewById(R.id.lvMyHealthTree);
		txtNoData = (TextView) findViewById(R.id.txtNoData);
		adapter = new HealthTreeAdapter(MyHealthTreeAty.this, items);
		lvMyHealthTree.setAdapter(adapter);
		// The list shows txtNoData while items is empty, for example before the first reply
		// arrives.
		lvMyHealthTree.setEmptyView(txtNoData);
		imgOpe = (ImageView)findViewById(R.id.imgOpe);
		imgOpe.setOnClickListener(clickListener);
		imgOpe.setBackgroundResource(R.drawable.bg_selector_share);
		relTitleLay = (RelativeLayout)findViewById(R.id.relTitleLay);
		scrMyHealthTree = (ScrollView)findViewById(R.id.scrMyHealthTree);
		imgGZ = (ImageView)findViewById(R.id.imgGZ);
		// Posted to the view's queue so the height is set after the view has been laid out, not
		// during initViews.
		imgGZ.post(new Runnable() {
			@Override
			public void run() {
				ImageUtil.setHeightRatio(imgGZ, 0.2777777777777778);
			}
		});
	}
	
	/**
	 * Appends one item per element of "Value" and never clears items, so each successful reply
	 * adds to the records already shown. A missing SIZE becomes NaN through optDouble, and a
	 * missing YEAR or DAYS becomes "". An empty array shows the all-loaded toast only when items
	 * already has entries. A missing "Value" is only logged.
	 */
	private void parseItems(){
		try {
			JSONArray array = responseJson.getJSONArray("Value");
			if(array!=null && array.length()>0){
				for(int i=0;i<array.length();i++){
					HealthTreeItem item = new HealthTreeItem();
					JSONObject object = array.getJSONObject(i);
					item.setSize(object.optDouble("SIZE"));
					item.setYear(object.optString("YEAR", ""));
					item.setDays(object.optString("DAYS", ""));
					items.add(item);
				}
			}else{
				if(items.size()>0){
					showToastRes(R.string.AllLoad);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_myhealthtree);
		initViews();
		requestData("3182", "method=3182", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
