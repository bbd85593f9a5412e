package cn.lanroren.a.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class QqShareHelper{
	private Context context;
	private Activity activity;
	
	private com.tencent.connect.c.a_2 qqConnect = null;
	private com.tencent.tauth.b listener = null;
	private com.tencent.tauth.c tauthClient;
	private int requestType;
	 
	/**
	 * context must be an Activity for doShare.
	 */
	public QqShareHelper(Context context, String qqAppId){
		this.context = context;
		activity=(Activity)context;
		
		if(tauthClient == null)
			tauthClient = com.tencent.tauth.c.a(qqAppId, context);
		// If no client is created, qqConnect stays null and every share call fails in doShare.
		if (tauthClient != null) {
			qqConnect = new com.tencent.connect.c.a_2(context, tauthClient.c());
		}
	}
	
	public void doShare(Bundle toShare){
		qqConnect.a(activity, toShare, listener);
	}
	
	/** 这里采用QQ分享本地图片的方式, 文件需要在手机存储中。
     */
	public void shareImage(String imageUrl){
		Bundle toShare = new Bundle();
		requestType = 5;
		toShare.putString("imageLocalUrl", imageUrl); 
		toShare.putInt("req_type", requestType);
		toShare.putInt("cflag", 0x02);
		doShare(toShare);
	}
	
	public void shareLink(String url, String title, String summary, String imageUrl, com.tencent.tauth.b listener){
		this.listener = listener;
        //QQ分享
        Bundle params = new Bundle();
        // shareLink sets this.listener, which doShare passes on for this and later image shares.
        requestType = 1;
        params.putInt("req_type", requestType);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        doShare(params);
	}
}
