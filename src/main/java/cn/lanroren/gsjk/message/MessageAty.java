/*
 * Screen for one message received as a serialized ChatItem. onCreate fills the sender, time and
 * content views, then configureOperation parses the item's query-string params. The "act" key
 * picks one of two things: an operation button whose click opens a related screen or copies a
 * code, or a reply box that posts text back to the sender. action and params are shared between
 * configureOperation and the click listener, so configureOperation must run before any click is
 * handled.
 */
package cn.lanroren.gsjk.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.game.PlayByPlayAty;
import cn.lanroren.gsjk.points.PointsDetailAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.WalkWeekyAty;
import cn.lanroren.gsjk.web.StoreWebViewAty;
import cn.lanroren.gsjk.web.WebViewAty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAty extends BaseActivity {

	 private ImageView backButton;
	 private TextView titleView;
	 private ImageView photoView;
	 private TextView fromView;
	 private ImageView genderView;
	 private TextView timeView;
	 private TextView contentView;
	 private Button opeButton;
	 private RelativeLayout sendLayout;
	 private EditText replyInput;
	 private Button okButton;
	 /**
	  * Value of the "act" key, or "" when the params are missing or lack it; it drives both the
	  * button label and the click branch.
	  */
	 private String action;
	 /**
	  * Parsed params; stays null when the item has no params, but then action is "" and no click
	  * branch reads it.
	  */
	 private Hashtable<String, String> params;
	 
	 private ChatItem chatItem;
	 
	 /**
	  * One listener serves three buttons: back, operation and send reply.
	  */
	 View.OnClickListener clickListener = new View.OnClickListener(){
			public void onClick(View v) {
				if (v.getId() == R.id.imgBack){
					finish();
				} else if (v.getId() == R.id.btnOpe){
					if (action.equals("BSXQ")){
						Intent intent = new Intent(MessageAty.this, PlayByPlayAty.class);
						intent.putExtra("UID", chatItem.getUid());
						// The lower-case "bsid" key is parsed with Integer.parseInt, which throws
						// NumberFormatException if the key is absent or not numeric.
						intent.putExtra("BSID",Integer.parseInt(params.get("bsid")));
						startActivity(intent);
					} else if (action.equals("HYGZ")){
						Intent intent = new Intent(MessageAty.this, FriendInfoAty.class);
						intent.putExtra("UID", params.get("UID"));
						startActivity(intent);
					} else if (action.equals("BGXX")){
						Intent intent = new Intent(MessageAty.this, WalkWeekyAty.class);
						intent.putExtra("dtTime", params.get("BGRQ"));
						startActivity(intent);
					} else if (action.equals("JFMX")){
						Intent intent = new Intent(MessageAty.this, PointsDetailAty.class);
						startActivity(intent);
					} else if (action.equals("DHM")){
						// The code is copied to the clipboard first, so the copy happens whether
						// or not a store page is opened afterwards.
						ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
						cm.setPrimaryClip(ClipData.newPlainText("dhm", params.get("DHM")));
						if (params.containsKey("SPID")){
							Intent intent = new Intent(MessageAty.this, StoreWebViewAty.class);
							try {
								// The store query is URL-encoded as one param value: SPID "12" and
								// XSID "3" give spid=12&xsid=3, sent as spid%3D12%26xsid%3D3. If
								// parsing fails, the error is only printed and the activity starts
								// without a "url" extra.
								intent.putExtra("url", UrlHelper.buildUrl("url=~/MT/UBI/Store/StoreDetail.aspx&param=" +
										URLEncoder.encode("spid=" + Integer.parseInt(params.get("SPID")) + "&xsid=" + 
												Integer.parseInt(params.get("XSID")), "utf-8"), getGuid()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							startActivity(intent);
						} else {
							showToastRes(R.string.Copy_Success);
						}
					} else if (action.equals("url")){
						Intent intent = new Intent(MessageAty.this, WebViewAty.class);
						try {
							// The "url" param arrives percent-encoded, so it is decoded before
							// UrlHelper.buildUrl combines it with the guid.
							intent.putExtra("url", UrlHelper.buildUrl(URLDecoder.decode(params.get("url"), "utf-8"), getGuid()));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						startActivity(intent);
					}
					// Every operation branch, including an unmatched action, closes this screen
					// after starting its target.
					finish();
				}else if (v.getId() == R.id.btnOK){
					// Blank input sends nothing and leaves the keyboard as it is.
					if (!TextUtils.isEmpty(replyInput.getText().toString())){
						// Request 2143 sends the sender uid and the reply text escaped with
						// Uri.encode; for example, "hi there" becomes hi%20there.
						RequestWorker.getInstance().requestCached("2143", MessageAty.this,
								"method=2143&sUID=" + chatItem.getUid()
								+ "&sTZNR=" + Uri.encode(replyInput.getText().toString()),
								true, new ResultCallback(){
							@Override
							protected void onResult(Object object) {
								// A null result, or JSON without a boolean "Result", shows the
								// generic send-error toast. Result false shows the server's
								// "Message" text instead.
								if (object != null){
									JSONObject jsonObject = (JSONObject)object;
									try {
										if (jsonObject.getBoolean("Result"))
										{
											showToastRes(R.string.Message_Send_Success);
										} else {
											showToast(jsonObject.getString("Message"));
										}
									} catch (JSONException e) {
										showToastRes(R.string.Message_Send_Error);
									}
								} else {
									showToastRes(R.string.Message_Send_Error);
								}
							}
							@Override
							protected void onError(String msg) {
								showToast(msg);
							}
						});
						// The keyboard is hidden and the input cleared right after the request is
						// queued, without waiting for the reply.
						InputMethodManager manager = (InputMethodManager) okButton.getContext().getSystemService(INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(okButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						replyInput.setText("");
					}
				}	
			}
	 };
	 
	 /**
	  * Sets the visibility of the controls. Empty params hide both the button and the reply box.
	  * "MSG" shows only the reply box. Known acts show only the labelled button. Any other act
	  * hides both.
	  */
	 private void configureOperation(){
		 if (TextUtils.isEmpty(chatItem.getParams())){
			action = "";
			opeButton.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
		 } else {
			action = "";
			params = StringUtils.parseQueryString(chatItem.getParams());
			// parseQueryString may return null; action then stays "" and ends in the hide-both
			// branch.
			if (params != null && params.containsKey("act")) {
				action = params.get("act");
			}
			if (action.equals("MSG")){
				opeButton.setVisibility(View.GONE);
				sendLayout.setVisibility(View.VISIBLE);
			} else {
				opeButton.setVisibility(View.VISIBLE);
				sendLayout.setVisibility(View.GONE);
				if (action.equals("BSXQ")){
					opeButton.setText(R.string.Message_Game);	
				} else if (action.equals("HYGZ")){
					opeButton.setText(R.string.Message_Fans);
				} else if (action.equals("BGXX")){
					opeButton.setText(R.string.Message_Weekly);
				} else if (action.equals("JFMX")){
					opeButton.setText(R.string.Message_Point);
				} else if (action.equals("DHM")){
					// The label differs because, with SPID present, the click also opens the store
					// page.
					if (params.containsKey("SPID")){
						opeButton.setText(R.string.DHM_Copy2);
					} else {
						opeButton.setText(R.string.DHM_Copy1);
					}
				} else if (action.equals("url")){
					opeButton.setText(R.string.Open_Url);
				} else {
					opeButton.setVisibility(View.GONE);
				}
			}
		 }
	 }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		Intent intent = getIntent();
		// The keyboard starts hidden, and the window resizes when it opens so the reply box stays
		// in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The extra is read without a null check; MessageListAty supplies it under this key in a
		// Bundle.
		chatItem = (ChatItem)intent.getSerializableExtra("ChatItem");
		setContentView(R.layout.aty_message);
		backButton = (ImageView)this.findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		titleView = (TextView)this.findViewById(R.id.txtTitle);
		titleView.setText(R.string.Message_Deal);
		photoView = (ImageView)findViewById(R.id.imgPhoto);
		fromView = (TextView)this.findViewById(R.id.txtFrom);
		genderView = (ImageView)findViewById(R.id.imgGender);
		timeView = (TextView)findViewById(R.id.txtTZSJ);
		contentView = (TextView)findViewById(R.id.txtTZNR);
		opeButton = (Button)this.findViewById(R.id.btnOpe);
		opeButton.setOnClickListener(clickListener);
		sendLayout = (RelativeLayout)this.findViewById(R.id.relSend);
		okButton = (Button)this.findViewById(R.id.btnOK);
		okButton.setOnClickListener(clickListener);
		replyInput = (EditText)this.findViewById(R.id.edtHFNR);
		timeView.setText(chatItem.getTime());
		contentView.setText(chatItem.getContent());
		// Other types keep the sender views as the layout defines them.
		if (chatItem.getType() == 1){
			fromView.setText(R.string.System_Info);
			photoView.setImageResource(R.drawable.photo_sys);
			genderView.setVisibility(View.GONE);
		}
		// Called last, because it needs opeButton and sendLayout already looked up.
		configureOperation();
	}

}
