/*
 * Shows saved sport records in a list and opens the track map for a tapped record. loadHistory
 * reads all records through DataAccess once, from onCreate, and hands them with the saved photo
 * preference to the adapter. The click handler reads the same history list by position and passes
 * its id entry, parsed to int, as the extra workoutid to WalkTrackMapAty.
 */
package cn.lanroren.gsjk.walk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.WalkTrackHistoryAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.HashMap;
import java.util.List;

public class WalkTrackHistory extends BaseActivity {
	private ImageView backButton;
	private TextView titleText;
	private TextView emptyText;
	private ListView listView;
	private WalkTrackHistoryAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Row data in the same order as the adapter, so a click position indexes it directly; it stays
	 * null when no records are returned.
	 */
	private List<HashMap<String, String>> history = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_walktrackhistory);
		prefs = getPrefs();
		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText("跑步历史");
		listView = (ListView) findViewById(R.id.lvWalkTrackHistory);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Intent intent = new Intent(WalkTrackHistory.this,
						WalkTrackMapAty.class);
				intent.putExtra("workoutid", Integer.parseInt(history
						.get(position).get("id")));
				startActivity(intent);

			}
		});
		emptyText = (TextView) findViewById(R.id.txtNoData);
		listView.setEmptyView(emptyText);
		loadHistory();
	}

	private void loadHistory() {
		history = DataAccess.getAllSportRecords(this);
		// With a null result no adapter is set, leaving the list without rows.
		if (history != null) {
			adapter = new WalkTrackHistoryAdapter(history, this,
					prefs.getString("photo", ""));
			listView.setAdapter(adapter);
		}
	}
}
