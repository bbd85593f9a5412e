/*
 * Sends content to QQ through the Tencent SDK: the constructor creates a Tencent client for the
 * app id and wraps its token in a QQShare, and shareImage or shareLink fill a Bundle that doShare
 * passes to shareToQQ. Both share methods go through doShare, so each call uses whatever listener
 * the fields hold at that moment.
 */
package cn.lanroren.a.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QqShareHelper{
	private Context context;
	private Activity activity;
	
	private QQShare qqConnect = null;
	/**
	 * Only shareLink sets this, and nothing clears it. shareImage therefore reports to the
	 * listener from the latest shareLink, or passes null if shareLink has not run.
	 */
	private IUiListener listener = null;
	private Tencent tauthClient;
	private int requestType;
	 
	public QqShareHelper(Context context, String qqAppId){
		this.context = context;
		// The context must be an Activity, or this cast throws ClassCastException.
		activity=(Activity)context;
		
		if(tauthClient == null)
			tauthClient = Tencent.createInstance(qqAppId, context);
		if (tauthClient != null) {
			qqConnect = new QQShare(context, tauthClient.getQQToken());
		}
	}
	
	public void doShare(Bundle toShare){
		qqConnect.shareToQQ(activity, toShare, listener);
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
	
	public void shareLink(String url, String title, String summary, String imageUrl, IUiListener listener){
		this.listener = listener;
        //QQ分享
        Bundle params = new Bundle();
        requestType = 1;
        params.putInt("req_type", requestType);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        doShare(params);
	}
}
