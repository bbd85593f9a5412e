package cn.lanroren.share.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.c;

public class QqAuthHelper{
	private Context context;
	private Activity activity;
	
	private com.tencent.connect.a_2 qqConnect;
	private c tauthClient;
	
	public QqAuthHelper(Context context, String qqAppId){
		this.context = context;
		// context must be an Activity; the cast fails otherwise.
		activity=(Activity)context;
		
		if(tauthClient == null)
			tauthClient = c.a(qqAppId, context);
	}
	
	public void logout(){
		if(tauthClient!=null)
			tauthClient.a(context);
	}
	
	public void login(com.tencent.tauth.b listener){
		// Does nothing unless a client was created and a() returns true.
		if(tauthClient!=null&&tauthClient.a()){
			qqConnect = new com.tencent.connect.a_2(activity, tauthClient.c());
			qqConnect.a(listener);
		}
	}
}
