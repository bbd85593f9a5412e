/*
 * Paged list of stored messages for the uid given in the "UID" extra. Rows come from DataAccess in
 * pages and are turned into ChatItems in a list that the adapter shares. A tap opens MessageAty
 * with the item. A long press, once confirmed, asks DataAccess to update the row's status and
 * drops it from the list. Pulling the header appends the next page.
 */
package cn.lanroren.gsjk.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.MessageAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener,
															PullToRefreshView.OnHeaderRefreshListener{
	
	 private ImageView backButton;
	 private TextView titleView;
	 private TextView emptyView;
	 private ListView listView;
	 private List<ChatItem> items;
	 private MessageAdapter adapter;
	 private PullToRefreshView refreshView;
	 private String uid;
	 /**
	  * Number of rows asked for per load.
	  */
	 private int pageSize = 10;
	 
	 /**
	  * The current adapter count is the offset, so after 20 rows the next call asks for 10 rows
	  * starting at 20. MSGID and TZLX go through Integer.parseInt, which throws if a row lacks
	  * them.
	  */
	 private void loadMessages(){
		 List<HashMap<String, String>> tmpItems = DataAccess.getMessages(this, uid, adapter.getCount(),pageSize);
		 if (tmpItems != null && tmpItems.size() > 0){
				for (int i = 0; i < tmpItems.size(); i++){
					ChatItem item = new ChatItem();
					item.setUid(tmpItems.get(i).get("UID"));
					item.setMsgId(Integer.parseInt(tmpItems.get(i).get("MSGID")));
					item.setType(Integer.parseInt(tmpItems.get(i).get("TZLX")));
					item.setContent(tmpItems.get(i).get("TZNR"));
					item.setParams(tmpItems.get(i).get("TZCS"));
					item.setTime(tmpItems.get(i).get("TZSJ"));
					items.add(item);
				}
				
			} else {
				// "All loaded" is shown only when rows already exist; an empty first load just
				// leaves emptyView showing.
				if (adapter.getCount() > 0){
					showToastRes(R.string.AllLoad);
				}
			}
		 // Notified even when no rows were added; this is harmless.
		 adapter.notifyDataSetChanged();
	 }
	 
	 @Override
	 public void onFooterRefresh(PullToRefreshView view) {
		 // Ends the footer refresh at once; more rows are loaded through the header pull instead.
		 refreshView.onFooterRefreshComplete();
	 }

	 @Override
	 public void onHeaderRefresh(PullToRefreshView view) {
		 // Waits one second, appends the next page, then stops the header spinner.
		 refreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMessages();
					refreshView.onHeaderRefreshComplete();
				}
			}, 1000);
	 }
	 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_messagelist);
		backButton = (ImageView)this.findViewById(R.id.imgBack);
		backButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleView = (TextView)this.findViewById(R.id.txtTitle);
		titleView.setText(R.string.Message_System);
		emptyView = (TextView)this.findViewById(R.id.txtNoData);
		refreshView = (PullToRefreshView)this.findViewById(R.id.refreshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		listView = (ListView)this.findViewById(R.id.lvMessage);
		listView.setEmptyView(emptyView);
		items = new ArrayList<ChatItem>();
		adapter = new MessageAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MessageListAty.this, MessageAty.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("ChatItem", items.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
            @Override  
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,  
                    final int position, long arg3) {
				LoadingDialog.showConfirmDialog(MessageListAty.this,  
                        R.drawable.ic_launcher, getResources().getString(R.string.app_name), 
                        getResources().getString(R.string.Delete_Confirm),  
                        false, true, true, new ConfirmDialog.ConfirmListener() {  
                    @Override  
                    public void onConfirm() {
						// The row leaves the list only if updateStatus returns true; otherwise it
						// stays put.
						if (DataAccess.updateStatus(MessageListAty.this, items.get(position).getUid(), items.get(position).getMsgId())){
							items.remove(position);
							adapter.notifyDataSetChanged();
						}
                    }  
                    @Override  
                    public void onCancel() {  
                          
                    }  
                });
                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;  
            }  
        });
		
		// Must be set before loadMessages, which queries by this uid.
		uid = getIntent().getStringExtra("UID");
		DataAccess.clearUsers(this, uid);
		loadMessages();
	}

}
