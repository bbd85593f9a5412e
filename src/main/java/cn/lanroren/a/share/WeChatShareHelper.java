/*
 * Sends an image or a web page to WeChat. Each method decodes a local file into a bitmap, scales
 * it into a thumbnail that ShareUtils encodes as PNG, builds a WXMediaMessage, and sends a
 * SendMessageToWX request through the IWXAPI registered in the constructor. The int argument goes
 * straight into req.scene.
 */
package cn.lanroren.a.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.lanroren.share.ShareUtils;

public class WeChatShareHelper {
	public IWXAPI wxApi;
	public Context context;

	public WeChatShareHelper(Context context, String appId) {
		this.context = context;
		wxApi = WXAPIFactory.createWXAPI(
				this.context, appId);

		wxApi.registerApp(appId);
	}

	public void shareImage(String path, int shareToTimeline) {
		// The path must name a readable image file, because decodeFile returns null otherwise and
		// the steps below need a bitmap.
		Bitmap bmp = BitmapFactory.decodeFile(path);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is stretched to exactly 90 by 160 whatever the source aspect ratio.
        // compressToBytes recycles it after encoding, and the full bitmap is recycled once both
        // the image object and the thumbnail have been built from it.
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, 90, 160, true);
        bmp.recycle();
        msg.thumbData = ShareUtils.compressToBytes(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "image" followed by the current milliseconds, for example
        // "image123456".
        req.transaction = ShareUtils.appendTimestamp("image");
        req.message = msg;
        req.scene = shareToTimeline;
        wxApi.sendReq(req);
	}

	public void shareWebpage(String url, String title, String description, String imgUrl, int shareToTimeline, String transaction) {
		Bitmap bmp = BitmapFactory.decodeFile(imgUrl);
		
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;
        
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, 99, 99, true);
        bmp.recycle();
        msg.thumbData = ShareUtils.compressToBytes(thumb, true);
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The caller's prefix gets the milliseconds appended, so ShareConstants.inviteWxSession
        // becomes "InviteWXSceneSession123456".
        req.transaction = ShareUtils.appendTimestamp(transaction);
        req.message = msg;
        req.scene = shareToTimeline;
        // 发送至微信
        wxApi.sendReq(req);
	}
}
