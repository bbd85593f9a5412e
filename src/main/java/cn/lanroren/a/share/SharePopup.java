/*
 * Builds a bottom popup of share buttons and wires each button to a QQ, WeChat or SMS action. The
 * constructor creates both share helpers, inflates the layout chosen by layoutId and shows it at
 * once. A bind method must be called afterwards to attach click handlers to the buttons in that
 * view. Bound values are captured by the listeners, so a later bind call replaces the earlier
 * handlers.
 */
package cn.lanroren.a.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.tencent.tauth.IUiListener;

import cn.lanroren.share.ShareConstants;
import cn.lanroren.share.ShareResIds;
import cn.lanroren.share.ShareUtils;

public class SharePopup {
	private Context context;
	private View popupView;
	private QqShareHelper qqHelper = null;
	private WeChatShareHelper wxHelper = null;

	public SharePopup(Context ctx, String wxAppId, String qqAppId, int layoutId){
		context = ctx;
		
		qqHelper = new QqShareHelper(ctx, qqAppId);
		wxHelper = new WeChatShareHelper(ctx, wxAppId);
		
		// Only 1, which inflates ppw_invitefriends, and 2, which inflates ppw_share, show
		// anything. Any other value leaves popupView null, so the bind methods need one of these
		// two values.
		if(layoutId==1){
			popupView = LayoutInflater.from(context).inflate(ShareResIds.ShareLayoutIds.ppw_invitefriends, null);
			ShareUtils.showPopup(context, popupView, ShareResIds.ShareViewIds.pop_layout);
		}else if(layoutId==2){
			popupView = LayoutInflater.from(context).inflate(ShareResIds.ShareLayoutIds.ppw_share, null);	
			ShareUtils.showPopup(context, popupView, ShareResIds.ShareViewIds.pop_layout);
		}
	}
	
	/**
	 * Binds the WeChat, QQ and friend-circle buttons to share one local image file and leaves the
	 * SMS button unbound. The WeChat helper's second argument is the scene: 0 sends to a chat and
	 * 1 to the timeline.
	 */
	public void bindSimpleShare(final String imageUrl){
		popupView.findViewById(ShareResIds.ShareViewIds.btn_wx).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				wxHelper.shareImage(imageUrl, 0);
			}
		});
		
		popupView.findViewById(ShareResIds.ShareViewIds.btn_qq).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				qqHelper.shareImage(imageUrl);
			}
		});
		
		popupView.findViewById(ShareResIds.ShareViewIds.btn_friendcircle).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				wxHelper.shareImage(imageUrl, 1);
			}
		});
	}
	
	/**
	 * Binds all four buttons to share one link. The WeChat helper reads imaurl as a local file
	 * path, while QQ receives it under the imageUrl key.
	 */
	public void bindLinkShare(final String url,final String title,final String summary,final String imaurl, final IUiListener listener){
		popupView.findViewById(ShareResIds.ShareViewIds.btn_wx).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				wxHelper.shareWebpage(url, title, summary, imaurl, 0, cn.lanroren.share.ShareConstants.inviteWxSession);
			}
		});
		
		popupView.findViewById(ShareResIds.ShareViewIds.btn_friendcircle).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				wxHelper.shareWebpage(url, title, summary, imaurl,1, cn.lanroren.share.ShareConstants.inviteWxTimeline);
			}
		});
		
		popupView.findViewById(ShareResIds.ShareViewIds.btn_qq).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				qqHelper.shareLink(url, title, summary, imaurl, listener);
			}
		});
		
		popupView.findViewById(ShareResIds.ShareViewIds.btn_sms).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The smsto: address has no number, so the SMS app opens with no recipient filled
				// in.
				Uri smsto = Uri.parse("smsto:");
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsto);
				// The body joins summary and url with no separator, so "Join us" and "a.b/x" give
				// "Join usa.b/x".
				smsIntent.putExtra("sms_body", summary+url);
			    context.startActivity(smsIntent);
			}
		});
	}
}
