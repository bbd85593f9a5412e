/*
 * Shows the user's game list under a swipeable banner, with buttons that open the create, join,
 * history and sport screens. onCreateView wires the views, then calls setupPager while response is
 * still null, so the banner starts as one logo page, and then calls loadGames. loadGames clears
 * the list and sends request "3101". A successful reply is stored in the shared response field.
 * From it, parseGames appends GameItem rows to the list the adapter holds, and setupPager rebuilds
 * the banner pages from the reply's "OGAD" array. Screens started with request code 0 can trigger
 * a reload by returning the extra IsRefresh set to 1.
 */
package cn.lanroren.gsjk.game;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.GameListAdapter2;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.event.SubjectEventAty;
import cn.lanroren.gsjk.util.ImageUtil;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.WalkSync;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * game screen
 */
public class GameFragment extends Fragment implements ViewPager.OnPageChangeListener {

	private BaseActivity activity;
	private Intent intent;

	// title
	private TextView titleView;
	private ImageView historyButton;

	// list
	private RelativeLayout listTitleLayout;
	private TextView gameCountView;
	private ListView gameListView;
	private TextView noGameView;

	private LinearLayout createGameLine;
	private LinearLayout joinGameLine;
	private LinearLayout sportLine;

	// data
	private GameListAdapter2 adapter;
	/**
	 * Holds the last non-null reply, even one whose Result is false; both parseGames and
	 * setupPager read it, and null makes setupPager fall back to the single logo page.
	 */
	private JSONObject response = null;
	/**
	 * The adapter is built around this same list instance, so it must be changed in place with
	 * clear and add; replacing it would leave the adapter showing the old list.
	 */
	private List<GameItem> games = new ArrayList<GameItem>();

	// banner
	private FrameLayout bannerFrame;
	private ViewPager viewPager;
	private ViewGroup indicatorGroup;
	/**
	 * One view per banner page; focusIndicators is only allocated when there are two or more
	 * pages.
	 */
	private ImageView[] pageViews;
	private ImageView[] focusIndicators;

	private final int defaultPage = 0;
	/**
	 * Ends up holding the BSID of the last banner entry processed; 0 marks the default logo page.
	 */
	private int currentBsid = 0;

	/**
	 * on create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		ThemeUtil.applyTheme(activity);
	}

	/**
	 * create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game, container, false);

		titleView = (TextView) view.findViewById(R.id.txtTitle);
		titleView.setText(R.string.Game);

		historyButton = (ImageView) view.findViewById(R.id.imgOpe);
		historyButton.setBackgroundResource(R.drawable.bg_selector_taskhistory);
		historyButton.setOnClickListener(clickListener);

		listTitleLayout = (RelativeLayout) view.findViewById(R.id.relLvTitle);

		gameCountView = (TextView) view.findViewById(R.id.txtGameCount);
		gameListView = (ListView) view.findViewById(R.id.lvMyGame);

		gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GameItem game = (GameItem) parent.getItemAtPosition(position);

				intent = new Intent(activity, PlayByPlayAty.class);
				// The game's BSID tells the detail screen which game to show, and request code 0
				// lets onActivityResult reload the list afterwards.
				intent.putExtra("BSID", game.getBsid());
				startActivityForResult(intent, 0);
			}
		});

		noGameView = (TextView) view.findViewById(R.id.noGameData);
		noGameView.setOnClickListener(clickListener);
		adapter = new GameListAdapter2(games, activity);

		gameListView.setAdapter(adapter);
		// While the adapter is empty the list shows noGameView instead, and tapping it opens the
		// join screen.
		gameListView.setEmptyView(noGameView);

		createGameLine = (LinearLayout) view.findViewById(R.id.lineCreatGame);
		joinGameLine = (LinearLayout) view.findViewById(R.id.lineJoinGame);
		sportLine = (LinearLayout) view.findViewById(R.id.lineSport);

		createGameLine.setOnClickListener(clickListener);
		joinGameLine.setOnClickListener(clickListener);
		sportLine.setOnClickListener(clickListener);

		bannerFrame = (FrameLayout) view.findViewById(R.id.frmGFBS);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);

		// Posted so the ratio is applied after the frame is attached and laid out, not during
		// inflation.
		bannerFrame.post(new Runnable() {
			public void run() {
				cn.lanroren.base.util.ImageUtil.setHeightRatio(bannerFrame, 0.5);
			}
		});

		indicatorGroup = (ViewGroup) view.findViewById(R.id.viewGroup);

		// Runs before any reply exists, so it builds the single logo page with no indicators.
		setupPager();

		loadGames();

		WalkSync.syncSteps(activity, false);
		return view;
	}

	/**
	 * click listener
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.lineCreatGame) {
				intent = new Intent(activity, CreatGameAty.class);
				startActivityForResult(intent, 0);

			} else if (id == R.id.lineJoinGame) {
				intent = new Intent(activity, JoinGameAty.class);
				startActivityForResult(intent, 0);

			} else if (id == R.id.imgOpe) {
				intent = new Intent(activity, GameHistoryAty.class);
				startActivityForResult(intent, 0);

			} else if (id == R.id.noGameData) {
				intent = new Intent(activity, JoinGameAty.class);
				startActivityForResult(intent, 0);

			} else if (v.getId() == R.id.lineSport) {
				// Opened without a request code, so returning from this screen never triggers a
				// reload.
				activity.openActivity(SubjectEventAty.class);
			}
		}
	};

	/**
	 * called by result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 0:
				// A finished screen that sets no result data leaves the list as it is.
				if (data == null) {
					return;
				}

				// A missing IsRefresh counts as 0; only the value 1 reloads the list.
				int isRefresh = data.getExtras().getInt("IsRefresh", 0);
				if (isRefresh == 1) {
					loadGames();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * create page view
	 */
	private ImageView createPageView(String url, int bsid) {
		ImageView imageView = new ImageView(this.activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The game id is stored as the view id so the click listener can read it back with
		// view.getId(); bsid 0 shows the logo and gets no click handler.
		imageView.setId(bsid);
		imageView.setTag(url);
		if (bsid == 0) {
			imageView.setImageResource(R.drawable.logo_game);
		} else {
			ImageUtil.loadMedia(this.activity, imageView, url, "image", R.drawable.logo_game);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					intent = new Intent(activity, PlayByPlayAty.class);
					intent.putExtra("BSID", view.getId());
					startActivityForResult(intent, 0);
				}
			});
		}
		return imageView;
	}

	/**
	 * load my games
	 */
	private void loadGames() {
		// Clearing first makes the reply replace the rows instead of adding to them, and notifying
		// now stops stale rows showing while the request runs.
		if (!this.games.isEmpty()) {
			this.games.clear();
			adapter.notifyDataSetChanged();
		}
		requestData("3101", "method=3101");
	}

	/**
	 * request data
	 */
	private void requestData(final String method, String params) {
		LoadingDialog.showProgressDialog(activity, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		RequestWorker.getInstance().submitRequest(method, activity, params, null, true, new ResultCallback() {
			@Override
			protected void onResult(Object result) {
				LoadingDialog.dismissDialog(activity);
				if (result != null) {
					response = (JSONObject) result;
					try {
						if (response.getBoolean("Result")) {
							// The order matters: parseGames fills the list, setupPager rebuilds
							// the banner from the same response, and only then is the adapter told
							// to redraw.
							parseGames();
							setupPager();
							adapter.notifyDataSetChanged();

							if (games.size() > 0) {
								// For example, three games give the text "3场", and the title row
								// appears only when at least one game was parsed.
								gameCountView.setText(String.valueOf(games.size()) + "场");
								listTitleLayout.setVisibility(View.VISIBLE);
							} else {
								listTitleLayout.setVisibility(View.GONE);
							}

						} else {
							activity.showToast(response.optString("Message"));
						}
					} catch (JSONException e) {
						// Thrown when "Result" is missing or is not a boolean.
						activity.showToastRes(R.string.Load_Error);
					}
				}
			}

			@Override
			protected void onError(String errorMsg) {
				LoadingDialog.dismissDialog(activity);
				activity.showToast(errorMsg);
			}
		});
	}

	/**
	 * parse games
	 */
	private void parseGames() {
		try {
			JSONArray array = response.getJSONArray("Value");

			// getJSONArray throws when "Value" is missing; the catch below then leaves the list
			// unchanged.
			if (array != null && array.length() > 0) {

				for (int i = 0; i < array.length(); i++) {
					GameItem game = new GameItem();
					JSONObject object = array.getJSONObject(i);

					game.setSelf(object.optBoolean("SELF", false));
					game.setGfbz(object.optBoolean("GFBZ", false));
					game.setBsid(object.optInt("BSID", 0));
					game.setFee(object.optInt("ZJF", 0));
					game.setJoinCount(object.optInt("CJRS", 0));
					// Type and status default to 1 when absent; the other numeric fields default
					// to 0.
					game.setType(object.optInt("BSLX", 1));
					game.setStatus(object.optInt("BSZT", 1));
					game.setSummary(object.optString("SJSM", ""));
					game.setCreator(object.optString("FQKHNC", ""));
					game.setIntro(object.optString("BSJJ", ""));
					game.setPhotoUrl(object.optString("PHOTO", ""));

					this.games.add(game);
				}

			} else if (this.games.size() > 0) {
				this.activity.showToastRes(R.string.AllLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * create indicator
	 */
	private ImageView createIndicator(int id) {
		ImageView imageView = new ImageView(this.activity);
		// Each dot is 15 by 15 pixels with a 5-pixel gap on its right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
		params.setMargins(0, 0, 5, 0);
		imageView.setLayoutParams(params);
		// The dot at defaultPage (0) starts focused, matching setCurrentItem(0) in setupPager.
		if (id == defaultPage) {
			imageView.setBackgroundResource(R.drawable.page_indicator_focused);
		} else {
			imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
		}
		return imageView;
	}

	/**
	 * setup pager
	 */
	private void setupPager() {
		// Cleared on each rebuild so repeated loads don't stack extra dots.
		indicatorGroup.removeAllViews();
		try {
			if (this.response != null) {
				JSONArray array = this.response.optJSONArray("OGAD");
				if (array != null && array.length() > 0) {
					pageViews = new ImageView[array.length()];
					// Dots are only created for two or more pages, so a single banner page shows
					// none.
					if (pageViews.length > 1) {
						focusIndicators = new ImageView[array.length()];
					}
					for (int i = 0; i < array.length(); i++) {
						String gftb = array.getJSONObject(i).optString("GFTB");
						currentBsid = array.getJSONObject(i).optInt("BSID");
						pageViews[i] = createPageView(gftb, currentBsid);
						if (pageViews.length > 1) {
							// indicator
							focusIndicators[i] = createIndicator(i);
							indicatorGroup.addView(focusIndicators[i]);
						}
					}
				} else {
					// An empty or missing "OGAD" array gives one logo page with id 0.
					currentBsid = 0;
					pageViews = new ImageView[1];
					pageViews[0] = createPageView("", currentBsid);
				}
			} else {
				currentBsid = 0;
				pageViews = new ImageView[1];
				pageViews[0] = createPageView("", currentBsid);
			}

			// A fresh adapter is set each time so the pager picks up the newly built pageViews
			// array.
			viewPager.setAdapter(new BannerPagerAdapter());
			viewPager.setOnPageChangeListener(this);
			viewPager.setCurrentItem(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update indicators.
	 */
	private void updateIndicator(int position) {
		// Only the dot at position gets the focused background; every other dot is reset to
		// unfocused.
		for (int i = 0; i < focusIndicators.length; i++) {
			if (i == position) {
				focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				focusIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	/**
	 * on page selected
	 */
	@Override
	public void onPageSelected(int position) {
		// getCount equals pageViews.length, so the modulo keeps the index inside the array; with 4
		// pages, position 6 would map to 2.
		updateIndicator(position % pageViews.length);
	}

	/**
	 * on page scrolled
	 */
	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	/**
	 * on page scroll state changed
	 */
	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * banner pager adapter
	 */
	class BannerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(pageViews[position % pageViews.length], 0);
			// The prebuilt ImageView is itself the page key, which isViewFromObject compares by
			// identity.
			return pageViews[position % pageViews.length];
		}

		/**
		 * Removes the same instance that instantiateItem added, so that page can be added again
		 * later.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(pageViews[position % pageViews.length]);
		}

		@Override
		public boolean isViewFromObject(View paramView, Object paramObject) {
			return paramView == paramObject;
		}
	}
}
