/*
 * Wraps a Tencent client for QQ login. The constructor creates the client for the app id. login
 * fetches the user's info through UserInfo only when the client reports a valid session, and
 * logout clears that session through the same client.
 */
package cn.lanroren.share.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QqAuthHelper{
	private Context context;
	private Activity activity;
	
	private UserInfo qqConnect;
	private Tencent tauthClient;
	
	public QqAuthHelper(Context context, String qqAppId){
		this.context = context;
		// The context must be an Activity, because login builds UserInfo from it.
		activity=(Activity)context;
		
		if(tauthClient == null)
			tauthClient = Tencent.createInstance(qqAppId, context);
	}
	
	public void logout(){
		if(tauthClient!=null)
			tauthClient.logout(context);
	}
	
	public void login(IUiListener listener){
		// Does nothing unless a client was created and isSessionValid() returns true.
		if(tauthClient!=null&&tauthClient.isSessionValid()){
			qqConnect = new UserInfo(activity, tauthClient.getQQToken());
			qqConnect.getUserInfo(listener);
		}
	}
}
