/*
 * Shows the user's circles in a list, reloading them from request method 3211 each time the
 * fragment resumes, and offers rows that open the create, browse and sport screens. onCreateView
 * binds the views and creates the pending-groups map. getMyClubData then fills listCircles from
 * the response and rebuilds MyCircleAdapter around that list and the same shared map. Tapping a
 * row removes its GPID from the map, redraws the adapter and opens the topic screen with the row
 * passed as JSON.
 */
package cn.lanroren.gsjk.comm;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.SFListView;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.face.EmojiManager;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.MyCircleAdapter;
import cn.lanroren.gsjk.base.BaseActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFragment extends Fragment {

    private SFListView circleList;
    private MyCircleAdapter adapter;
    /**
     * Rows of the last successful load; item clicks index into this list by position, so it must
     * be the list the current adapter shows.
     */
    private List<HashMap<String, Object>> listCircles;

    private TextView txtTitle, emptyTxt, cirleCount;
    private LinearLayout lCreateCircle, lJoinCircle, lJoinSport;
    private RelativeLayout relTitle;
    private HashMap<String, String> pendingGroups; //待处理的群

    /**
     * Host activity, cast in onCreate and used for dialogs, toasts and navigation, so the fragment
     * must be attached to a BaseActivity.
     */
    private BaseActivity baseActivity;

    public CommunityFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) this.getActivity();
        EmojiManager.getInstance().load(baseActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_comm, container, false);
        // Created once per view; this same instance is handed to every adapter built in
        // getMyClubData, and item clicks remove entries from it.
        pendingGroups = new HashMap<String, String>();
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.Comm);
        cirleCount = (TextView) view.findViewById(R.id.txtCirleCount);
        lCreateCircle = (LinearLayout) view.findViewById(R.id.lCreateCircle);
        lCreateCircle.setOnClickListener(clickListener);
        lJoinCircle = (LinearLayout) view.findViewById(R.id.lJoinCircle);
        lJoinCircle.setOnClickListener(clickListener);
        lJoinSport = (LinearLayout) view.findViewById(R.id.lJoinSport);
        lJoinSport.setOnClickListener(clickListener);
        emptyTxt = (TextView) view.findViewById(R.id.txtEmpty);
        relTitle = (RelativeLayout) view.findViewById(R.id.relTitle);
        circleList = (SFListView) view.findViewById(R.id.lvMyCircle);
        circleList.setOnItemClickListener(itemClickListener);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from any screen this fragment opens reloads the
        // list.
        getMyClubData();
    }

    /**
     * 获取我的社群
     */
    private void getMyClubData() {
        LoadingDialog.showProgressDialog(baseActivity, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        // The callback receives a JSONObject whose Result flag selects the success branch or the
        // server-message branch.
        RequestWorker.getInstance().submitRequest("3211",
                baseActivity, "method=3211",
                "UpdateKey", true, new ResultCallback() {

                    @Override
                    protected void onResult(Object result) {
                        //返回成功
                        if (result != null) {
                            try {
                                JSONObject res = (JSONObject) result;
                                //返回成功
                                if (res.getBoolean("Result")) {
                                    // A fresh list on each successful load, so reloads never
                                    // append to old rows. The adapter is rebuilt around it, also
                                    // when it is empty; a failed load keeps the rows shown.
                                    List<HashMap<String, Object>> newCircles = new ArrayList<>();
                                    JSONArray listData = res.getJSONArray("Value");
                                    if (listData.length() > 0) {
                                        // The count label, e.g. "3个" for three rows, is written
                                        // only on this non-empty branch.
                                        cirleCount.setText(String.valueOf(listData.length()) + "个");
                                        //listView
                                        HashMap<String, Object> map;
                                        emptyTxt.setVisibility(View.GONE);
                                        for (int i = 0; i < listData.length(); i++) {
                                            map = new HashMap<String, Object>();
                                            // GPID, GNAME, GDESC and JRYZ are read with the
                                            // throwing getters, so a row missing any of them
                                            // aborts the whole load into the Load_Error toast; the
                                            // other keys fall back to defaults.
                                            map.put("GPID", listData.getJSONObject(i).getInt("GPID"));
                                            map.put("GNAME", listData.getJSONObject(i).getString("GNAME"));
                                            map.put("GDESC", listData.getJSONObject(i).getString("GDESC"));
                                            // ZTNR is stored only when present, so code reading
                                            // the row map must treat that key as optional.
                                            if (listData.getJSONObject(i).has("ZTNR")) {
                                                map.put("ZTNR", listData.getJSONObject(i).getString("ZTNR"));
                                            }
                                            map.put("ICON", listData.getJSONObject(i).optString("ICON", ""));
                                            map.put("JRYZ", listData.getJSONObject(i).getBoolean("JRYZ"));
                                            // CYSL and FLAG are stored as strings, defaulting to
                                            // "0" when absent; SELF defaults to false and ICON to
                                            // an empty string.
                                            map.put("CYSL", String.valueOf(listData.getJSONObject(i).optInt("CYSL", 0)));
                                            map.put("SELF", listData.getJSONObject(i).optBoolean("SELF", false));
                                            map.put("FLAG", String.valueOf(listData.getJSONObject(i).optInt("FLAG", 0)));
                                            newCircles.add(map);
                                        }

                                        listCircles = newCircles;
                                        adapter = new MyCircleAdapter(baseActivity, listCircles, pendingGroups);
                                        circleList.setAdapter(adapter);

                                        //listView END
                                        relTitle.setVisibility(View.VISIBLE);
                                        LoadingDialog.dismissDialog(baseActivity);
                                    } else {
                                        //空处理
                                        relTitle.setVisibility(View.GONE);
                                        emptyTxt.setVisibility(View.VISIBLE);
                                        listCircles = newCircles;
                                        adapter = new MyCircleAdapter(baseActivity, listCircles, pendingGroups);
                                        circleList.setAdapter(adapter);
                                    }
                                }
                                //返回错误
                                else {
                                    // Result false shows the server's Message as is and leaves the
                                    // current rows and adapter in place.
                                    String msg = res.getString("Message");
                                    baseActivity.showToast(msg);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                baseActivity.showToastRes(R.string.Load_Error);
                            }

                        } else {
                            baseActivity.showToastRes(R.string.Load_Error);
                        }
                        // Reached on every onResult path, so the loading dialog closes after
                        // success, empty result, server error and parse error alike.
                        LoadingDialog.dismissDialog(baseActivity);
                    }

                    @Override
                    protected void onError(String msg) {
                        // A transport error closes the dialog and shows its message; the list
                        // keeps whatever it showed before.
                        LoadingDialog.dismissDialog(baseActivity);
                        baseActivity.showToast(msg);
                    }
                });
    }

    /**
     * Each of the three entry rows opens its own screen through the host activity; clicks from
     * other views are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.lCreateCircle) {
                baseActivity.openActivity(EditHealthCircleAty.class);
            } else if (v.getId() == R.id.lJoinCircle) {
                baseActivity.openActivity(MoreHealthCircleAty.class);
            } else if (v.getId() == R.id.lJoinSport) {
                baseActivity.openActivity(QQXWAty.class);
            }
        }
    };

    //点击进某群
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = listCircles.get(position);
             // GPID is stored as an Integer in the row map while pendingGroups uses String keys,
             // hence toString; removing the key clears that row's pending mark and
             // notifyDataSetChanged redraws it.
             pendingGroups.remove(item.get("GPID").toString());
             adapter.notifyDataSetChanged();


            //点击进群数据
            Intent intent = new Intent(baseActivity, HealthTopicAty.class);
            // The whole row map, including ZTNR when present, travels as a Gson JSON string under
            // the "ClubItem" extra.
            intent.putExtra("ClubItem", new Gson().toJson(item));
            startActivity(intent);

        }
    };

}
