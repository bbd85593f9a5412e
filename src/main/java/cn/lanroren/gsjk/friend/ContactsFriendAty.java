/*
 * Lets the user find phone contacts that the server matches and follow them. After the user
 * confirms the prompt, ContactHashTask reads the address book in the background. Each contact with
 * a non-empty normalized phone becomes a FriendPayload holding the bytes from HashUtils.md5Bytes,
 * and the task concatenates these into one block. uploadContacts sends that block Base64-encoded
 * with request "3136", and removeUnmatched drops each contact whose bytes are not among the
 * 16-byte blocks returned. Selection lives in each payload's success flag, and submitAttention
 * sends the selected hashes and names with request "3137", returning RESULT_OK on success.
 */
package cn.lanroren.gsjk.friend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ContactFriendAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFriendAty extends BaseActivity {
	
	private ImageView backButton ;
	private TextView titleView, emptyView;
	private ListView contactListView ;
	/**
	 * contacts backs the adapter. loadedContacts is filled by the background task and copied into
	 * contacts in onPostExecute.
	 */
	private List<FriendPayload> contacts ;
	private List<FriendPayload> loadedContacts ;
	private ContactFriendAdapter contactAdapter ;
	private Button attentionButton,selectButton;
	
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imgBack){
				finish();
			}else if(v.getId() == R.id.btnAddFriend){
				submitAttention();
			}else if(v.getId() == R.id.btnSelect){
				// The tag tracks the toggle: "0" means the next click selects all and "1" means it
				// clears all. Selecting all sets the count on the follow button to
				// contacts.size().
				if(v.getTag().equals("0")){
					selectButton.setTag("1");
					for(int i=0;i<contacts.size();i++){
						contacts.get(i).setSuccess(true);
					}
					attentionButton.setEnabled(true);
					attentionButton.setText(getResources().getString(R.string.Attention_Friend) + "(" +
							String.valueOf(contacts.size()) + ")");
					selectButton.setText(R.string.Select_Cancel);
				}else{
					selectButton.setTag("0");
					for(int i=0;i<contacts.size();i++){
						contacts.get(i).setSuccess(false);
					}
					attentionButton.setEnabled(false);
					attentionButton.setText(getResources().getString(R.string.Attention_Friend) + "(0)");
					selectButton.setText(R.string.Select_All);
				}
				contactAdapter.notifyDataSetChanged();
			}
		}
		
	};
	
	// 上传到服务器上去匹配，返回的是符合条件的
	private void uploadContacts(byte[] bytes) {
		// bytes is null when no contact had a usable phone. In that case no request is sent, and
		// only the button state and the dialog are handled below.
		if (bytes != null) {
			try {
				// Base64.DEFAULT output can contain '+', '/', '=' and line breaks, so the text is
				// URL-encoded before being put into the query.
				bytes = Base64.encode(bytes, Base64.DEFAULT);
				String data = URLEncoder.encode(new String(bytes) ,"UTF-8");
				RequestWorker.getInstance().requestCached("3136", this, "method=3136&sCode=base64&aData=" + data, true, new ResultCallback(){

					@Override
					protected void onResult(Object result) {
						if(result != null)
						{
							JSONObject response = (JSONObject) result;
							try {
								if(response.getBoolean("Result"))
								{
									// The Value field carries the matching hashes as Base64,
									// decoded back into a block of 16-byte entries for
									// removeUnmatched.
									byte[] matchedBytes = Base64.decode(response.getString("Value"), Base64.DEFAULT);
									removeUnmatched(matchedBytes);
									contactAdapter.notifyDataSetChanged() ;
									titleView.setText(getResources().getString(R.string.Friend_Contact) + "（" + 
											String.valueOf(contacts.size()) + "）");
									if(contacts.size() > 0){
										emptyView.setVisibility(View.GONE);
										selectButton.setEnabled(true);
									}else{
										emptyView.setVisibility(View.VISIBLE);
										selectButton.setEnabled(false);
									}
								}else{
									showToast(getResources().getString(R.string.Match_Error) + ":"
											+ response.optString("Message"));
								}
							} catch (Exception e) {
								showToastRes(R.string.Match_Error);
							}
							
						}else{
							showToastRes(R.string.Match_Error);
						}
					}

					@Override
					protected void onError(String msg) {
						showToast(msg);
					}
					
				});				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		// Runs right after the request is submitted. The callback sets selectButton again from the
		// filtered list, and the progress dialog is dismissed here rather than in the callback.
		if(contacts.size() > 0){
			selectButton.setEnabled(true);
		}else{
			selectButton.setEnabled(false);
		}
		LoadingDialog.dismissDialog(this);
	}
		
	// 比较数组的前几位是不是相同的
	private boolean isPrefixEqual(byte[] pre,byte[] sub){
		// Compares only the first pre.length bytes, so sub must be at least that long. An empty
		// pre returns true.
		boolean flag = true;
		int length = pre.length;
		for(int i=0;i<length;i++){
			if(pre[i] != sub[i]){
				flag =  false;
				break;
			}else{
				flag = true;
			}
		}
		return flag ;
	}
	
	/**
	 * For each contact, scans bytes in 16-byte steps and keeps the contact if any block equals its
	 * hash. A removed contact does not advance i, because the next element shifts into slot i. A
	 * 48-byte response is checked at offsets 0, 16 and 32, and an empty response removes every
	 * contact.
	 */
	private void removeUnmatched(byte[] bytes) {
		boolean flag ;
		int i=0;
		byte[] compareBytes = new byte[16] ;
		while(i<contacts.size()){
			int j=0;
			flag = false;
			while(j<bytes.length){				
				System.arraycopy(bytes, j, compareBytes, 0, 16);
				if(isPrefixEqual(compareBytes, contacts.get(i).getData())){
					flag = true;
					break;
				}
				j +=16 ;
			}
			
			if(!flag){
				contacts.remove(i);
			}else{
				i++ ;
			}
		}
	}
	
	// 获取联系人的信息
	private void loadContacts(){
		List<FriendPayload> loaded = new ArrayList<FriendPayload>();
		List<HashMap<String, String>> contactList = DataAccess.getContacts(this);
		if (contactList.size() > 0) {
			for (int i = 0; i < contactList.size(); i++) {
				HashMap<String, String> contact = contactList.get(i);
				FriendPayload payload = new FriendPayload();
				try {
					// The hash is taken from the normalized number, while the raw LXSJ value is
					// kept for display. Contacts with an empty normalized phone, or any exception
					// while building the payload, are skipped silently.
					String phone = cn.lanroren.base.util.StringUtils.normalize(contact.get("LXSJ"));
					if (!TextUtils.isEmpty(phone)) {
						payload.setTitle(contact.get("LXXM"));
						payload.setData(cn.lanroren.base.util.HashUtils.md5Bytes(phone));
						payload.setContent(contact.get("LXSJ"));
						loaded.add(payload);
					}
				} catch (Exception e) {

				}
			}

		}
		loadedContacts = loaded;
	}

	/**
	 * Counts the selected payloads for the button label and disables the button when none are
	 * selected.
	 */
	private void refreshAttentionButton(){
		int count = 0;
		for(int i=0;i<contacts.size();i++){
			if(contacts.get(i).isSuccess())
				count ++;
		}
		if(count > 0){
			attentionButton.setEnabled(true);
			attentionButton.setText(getResources().getString(R.string.Attention_Friend)+ "(" + String.valueOf(count) + ")");
		}else{
			attentionButton.setEnabled(false);
			attentionButton.setText(getResources().getString(R.string.Attention_Friend)+ "(0)");
		}
	}
	//关注好友
	private void submitAttention(){
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Attention_ing));
		// Hashes and names are collected in the same list order and only for selected payloads.
		// The Byte list is then copied into a primitive array for Base64 encoding.
		List<Byte> bytesList = new ArrayList<Byte>();
		byte[] bytes;
		StringBuilder names = new StringBuilder();
		for(int i=0;i<contacts.size();i++){
			if(contacts.get(i).isSuccess()){
				if(TextUtils.isEmpty(names.toString())){
					names.append(contacts.get(i).getTitle());
				}else{
					names.append(",").append(contacts.get(i).getTitle());
				}
				for(int j=0;j<contacts.get(i).getData().length;j++){
					bytesList.add(contacts.get(i).getData()[j]);
				}
			}
		}		
		bytes = new byte[bytesList.size()];
		for(int i=0;i<bytes.length;i++){
			bytes[i] = bytesList.get(i);
		}
		bytes = Base64.encode(bytes, Base64.DEFAULT);
		try {
			String data = URLEncoder.encode(new String(bytes) ,"UTF-8");
			// The comma-joined names go in asKHBZ and the encoded hash block in aData, both
			// URL-encoded.
			String params = "method=3137&asKHBZ=" + URLEncoder.encode(names.toString(), "UTF-8") + "&aData=" + data;
			RequestWorker.getInstance().submitRequest("3137", this, params, null, true, new ResultCallback(){

				@Override
				protected void onResult(Object result) {
					LoadingDialog.dismissDialog(ContactsFriendAty.this);
					if(result != null)
					{
						JSONObject returnObj = (JSONObject)result;					
						try {
							if(returnObj != null && returnObj.getBoolean("Result")){
								showToastRes(R.string.Attention_Success);
								Intent intent = new Intent(ContactsFriendAty.this,FriendAty.class);
								intent.putExtra("IsRefresh", 1);
								// IsRefresh 1 with RESULT_OK tells the caller the follow list
								// changed.
								setResult(RESULT_OK,intent);
								finish();
							}else{
								if(returnObj != null)
									showToast(getResources().getString(R.string.Attention_Error) + ":" + returnObj.optString("Message"));
								else
									showToast(getResources().getString(R.string.Attention_Error));
							}
						} catch (JSONException e) {
							showToastRes(R.string.Attention_Error);
						} 
					}else{
						showToastRes(R.string.Attention_Error);
					}				
				}

				@Override
				protected void onError(String msg) {
					LoadingDialog.dismissDialog(ContactsFriendAty.this);
					showToast(msg);
				}
				
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_contactsfriend);
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.Friend_Contact);
		backButton = (ImageView)findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		contactListView = (ListView)findViewById(R.id.lvContacts);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContactFriendAdapter.ViewHolder holder = (ContactFriendAdapter.ViewHolder)view.getTag();
				FriendPayload payload = (FriendPayload) parent.getItemAtPosition(position);
				// Toggles the row's checkbox through its view holder, mirrors the new state into
				// the payload, then recounts for the button.
				holder.checkBox.toggle();
				if(holder.checkBox.isChecked()){
					payload.setSuccess(true);
				}else{
					payload.setSuccess(false);
				}
				refreshAttentionButton();
			}}
		);
		contacts = new ArrayList<FriendPayload>();
		contactAdapter = new ContactFriendAdapter(this, contacts);
		contactListView.setAdapter(contactAdapter);
		emptyView = (TextView)findViewById(R.id.noData);
		contactListView.setEmptyView(emptyView);
		// Hidden at first so the empty list does not show the no-data text before matching has
		// finished.
		emptyView.setVisibility(View.GONE);
		attentionButton = (Button) findViewById(R.id.btnAddFriend);
		attentionButton.setOnClickListener(clickListener);
		attentionButton.setText(getResources().getString(R.string.Attention_Friend)+ "(" + String.valueOf(contacts.size()) + ")");
		selectButton = (Button) findViewById(R.id.btnSelect);
		selectButton.setTag("0");
		selectButton.setOnClickListener(clickListener);
		
		// Contacts are read only after the user confirms, and cancelling closes the screen.
		LoadingDialog.showConfirmDialog(this,
				R.drawable.ic_launcher,
				getResources().getString(R.string.app_name),
				getResources().getString(R.string.Contact_Info),false, true, true,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public  void onConfirm() {
						new ContactHashTask().execute("");
					}

					@Override
					public void onCancel() {
						finish();
					}
				});		
	}
	
	class ContactHashTask extends AsyncTask<String, Void, byte[]>{
		@Override
		protected byte[] doInBackground(String... arg0) {
			loadContacts() ;
			byte[] bytes = null ;
			if(loadedContacts.size() > 0){
				// Allocates 16 bytes per contact, and each hash is copied at offset hash length ×
				// i. For 3 contacts that gives 48 bytes with hashes at offsets 0, 16 and 32.
				bytes = new byte[loadedContacts.size()*16] ;
				for(int i=0;i<loadedContacts.size();i++){
					byte[] bytesCopy = loadedContacts.get(i).getData();
					System.arraycopy(bytesCopy, 0, bytes, bytesCopy.length*i, bytesCopy.length);
				}
			}
			return bytes;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// Copies the loaded payloads into the adapter's list on the UI thread before
			// uploading, so all contacts show until the match filters them.
			contacts.clear();
			contacts.addAll(loadedContacts);
			contactAdapter.notifyDataSetChanged();
			handleHashes(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialog.showProgressDialog(ContactsFriendAty.this,
					R.drawable.progress_circular,
					getResources().getString(R.string.Dealing));
		}

		/**
		 * Hands the hash block to uploadContacts. AsyncTask's own onPostExecute does nothing, so
		 * calling it here has no effect.
		 */
		protected void handleHashes(byte[] bytes) {
			uploadContacts(bytes);
			super.onPostExecute(bytes);
			LoadingDialog.dismissDialog(ContactsFriendAty.this);
		}
	}
}
