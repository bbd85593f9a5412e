/*
 * Lists the user's reminders in titled groups and lets the user open one or add a new one.
 * onCreate builds the views, gives the shared groups list to a NotificationGroupAdapter and then
 * calls loadNotifications. That method sends request 2131, sorts the returned items into up to
 * three groups by their cycle string, refills groups in place and notifies the adapter. Both the
 * add button and an item tap start NotificationAddAty with requestCode, and onActivityResult
 * reloads the list when that screen sends back IsRefresh set to 1.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.NotificationGroupAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingAty extends BaseActivity{

    /* 控件 */
    ImageView backButton;
    TextView titleText;
    ImageView addButton;
    ListView listView;
    TextView emptyView;

    NotificationGroupAdapter adapter;
    /**
     * Created once in onCreate and handed to the adapter, so loadNotifications clears and refills
     * this same instance instead of assigning a new list, which the adapter would never see.
     */
    List<NotificationGroup> groups;

    /* 请求码 */
    private final int requestCode=0;

    /* 点击事件 */
    View.OnClickListener clickListener=new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(view.getId()==R.id.imgBack){

                finish();
            }
            else if(view.getId()==R.id.imgOpe){
                Intent intent = new Intent(NotificationSettingAty.this,NotificationAddAty.class);
                // requestCode is 0, the only case onActivityResult handles, so this launch and the
                // one in the item handler must keep using it for a refresh to happen.
                startActivityForResult(intent,requestCode);
            }
        }
    } ;

    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        // The handler treats id as the index of the group in groups and position as the index
        // inside that group's items, so the adapter must report the two values that way.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            /* 跳转到添加或修改提醒页面 */
            NotificationItem item = groups.get((int)id).getItems().get(position);

            Intent intent = new Intent(NotificationSettingAty.this,NotificationAddAty.class);
            // The item's fields go out under the same key names that the 2131 response uses for
            // them.
            intent.putExtra("TXID",item.getId());
            intent.putExtra("TXLX",item.getType());
            intent.putExtra("TXNR",item.getContent());
            intent.putExtra("TXZQ",item.getCycle());
            intent.putExtra("TXSJ",item.getTime());
            startActivityForResult(intent,requestCode);
        }
    };

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);

        switch (requestCode){
            // Only a returned intent whose IsRefresh extra is 1 triggers a reload; if the screen
            // sets no result, the intent is null and the list stays as it was.
            case 0:
                /* 返回后按需刷新页面 */
                if(intent!=null && intent.getExtras().getInt("IsRefresh",0)==1){
                    loadNotifications();
                }
                break;
        }
    }

    /**
     * 方法 : 加载提醒
     */
    private void loadNotifications(){

        // The dialog is closed at the end of onResult and also in onError.
        LoadingDialog.showProgressDialog(this,R.drawable.progress_circular,getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("2131", this, "method=2131", null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {

                if (result != null) {
                    JSONObject json = (JSONObject) result;
                    try {
                        // When Result is false, only the server's Message is shown; groups and the
                        // adapter are left alone, so the previous list stays on screen.
                        if(json.getBoolean("Result")){

                            JSONArray valueJSON = json.getJSONArray("Value");
                            if (valueJSON != null && valueJSON.length() > 0) {

                                /* 按提醒周期分组 */
                                List<NotificationItem> wList=new ArrayList<NotificationItem>();
                                List<NotificationItem> oList=new ArrayList<NotificationItem>();
                                List<NotificationItem> mList=new ArrayList<NotificationItem>();

                                // Cleared only once the array is known to have entries; an empty
                                // array takes the else branch below, which also clears, so the
                                // empty view appears.
                                groups.clear();

                                for (int i = 0; i < valueJSON.length(); i++) {
                                    JSONObject val = valueJSON.getJSONObject(i);

                                    // Entries whose TXBZ is 3 are dropped and join no group.
                                    if(val.getInt("TXBZ")==3) continue;
                                    NotificationItem notification=new NotificationItem();
                                    notification.setId(val.getInt("TXID"));
                                    notification.setType(val.getInt("TXLX"));
                                    notification.setContent(val.getString("TXNR"));
                                    notification.setCycle(val.getString("TXZQ"));
                                    notification.setTime(val.getString("TXSJ"));
                                    notification.setUpdateTime(val.getString("GXSJ"));

                                    // A cycle containing "O" goes to oList even if it also
                                    // contains "M", one with "M" but no "O" goes to mList, and
                                    // anything else, for example "135", goes to wList; the test is
                                    // case-sensitive.
                                    if(notification.getCycle().indexOf("O")!=-1)
                                        oList.add(notification);
                                    else if(notification.getCycle().indexOf("M")!=-1)
                                        mList.add(notification);
                                    else
                                        wList.add(notification);
                                }

                                // Groups are added in the fixed order oList, wList, mList, each
                                // with its own title resource, and an empty list adds no group;
                                // for example, if only mList has items, groups holds one entry
                                // titled Notification_Display_Type3.
                                if(oList.size()>0){

                                    NotificationGroup noGroup=new NotificationGroup();
                                    noGroup.setTitle(getResources().getText(R.string.Notification_Display_Type1).toString());
                                    noGroup.setItems(oList);
                                    groups.add(noGroup);
                                }
                                if(wList.size()>0){

                                    NotificationGroup noGroup=new NotificationGroup();
                                    noGroup.setTitle(getResources().getText(R.string.Notification_Display_Type2).toString());
                                    noGroup.setItems(wList);
                                    groups.add(noGroup);
                                }
                                if(mList.size()>0){

                                    NotificationGroup noGroup=new NotificationGroup();
                                    noGroup.setTitle(getResources().getText(R.string.Notification_Display_Type3).toString());
                                    noGroup.setItems(mList);
                                    groups.add(noGroup);
                                }
                            } else {
                                groups.clear();
                            }
                            // Runs after both the filled and the cleared case, so the ListView
                            // redraws and, with no groups, shows emptyView.
                            adapter.notifyDataSetChanged();
                        } else{
                            showToast(json.getString("Message"));
                        }
                    }  catch (JSONException e) {
                        // A missing or mistyped field in any entry stops the parse here and shows
                        // a load error.
                        showToastRes(R.string.Load_Error);
                    }
                } else {
                    LoadingDialog.dismissDialog(NotificationSettingAty.this);
                    showToastRes(R.string.Load_Error);
                }

                LoadingDialog.dismissDialog(NotificationSettingAty.this);
            }

            @Override
            protected void onError(String error) {
                LoadingDialog.dismissDialog(NotificationSettingAty.this);
                showToast(error);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(this);

        setContentView(R.layout.aty_notificationsetting);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.Notificationsetting);

        addButton = (ImageView) findViewById(R.id.imgOpe);
        addButton.setOnClickListener(clickListener);
        addButton.setBackgroundResource(R.drawable.button_selector_add);

        listView = (ListView) findViewById(R.id.lvNotifi);

        groups = new ArrayList<NotificationGroup>();

        // Item taps reach itemClickListener through the adapter, which receives it here; listView
        // gets no item click listener of its own.
        adapter = new NotificationGroupAdapter(this, groups,itemClickListener);

        listView.setAdapter(adapter);

        emptyView=(TextView) findViewById(R.id.txtlstempty);

        // emptyView becomes visible whenever the adapter reports no rows, which is the case after
        // groups is cleared.
        listView.setEmptyView(emptyView);

        /**
         * 加载数据
         */
        loadNotifications();
    }

    /**
     * 内部类：行为提醒组
     */
    public class NotificationGroup{

        private String title;
        /**
         * Stores the list built in loadNotifications by reference, so each group holds one of
         * oList, wList or mList.
         */
        private List<NotificationItem> items;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setItems(List<NotificationItem> items) {
            this.items = items;
        }

        public List<NotificationItem> getItems() {
            return items;
        }
    }

    /**
     * 内部类：行为提醒项
     */
    public class NotificationItem{

        private int id;
        private int type;
        private String content;
        /**
         * Holds the server's TXZQ string unchanged; loadNotifications picks the group by whether
         * it contains "O" or "M".
         */
        private String cycle;
        private String time;
        private String updateTime;

        public int getId() {
            return id;
        }
        public void setId(int id) {
            this.id = id;
        }
        public void setContent(String content) {
            this.content = content;
        }
        public int getType() {
            return type;
        }
        public void setType(int type) {
            this.type = type;
        }
        public void setCycle(String cycle) {
            this.cycle = cycle;
        }
        public String getContent() {
            return content;
        }
        public void setTime(String time) {
            this.time = time;
        }
        public String getCycle() {
            return cycle;
        }
        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }
        public String getTime() {
            return time;
        }
    }
}
