/*
 * Binds a list of GameItem objects to item_mygame rows, one row per item in list order. The
 * constructor sets up one ImageLoader with loading, empty and error drawables, and every row
 * shares it. getView reuses recycled rows through a ViewHolder kept in the row's tag. It then
 * fills the photo, summary, fee, join count, description, type label and flag icon from the item
 * at that position. The list is held by reference, so the owner's changes appear after
 * notifyDataSetChanged.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.GameItem;

import java.util.List;

public class GameListAdapter2 extends BaseAdapter {

	private List<GameItem> games;
	private LayoutInflater inflater;
	private Context context;
	
    private ImageLoader imageLoader = null;

	public GameListAdapter2(List<GameItem> games, Context context) {
		this.context = context;
		this.games = games;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader=new ImageLoader(context);
		imageLoader.setLoadingDrawable(R.drawable.image_loading);
		imageLoader.setEmptyDrawable(R.drawable.image_error);
		imageLoader.setErrorDrawable(R.drawable.image_no);

	}

	@Override
	public int getCount() {
		return games.size();
	}

	@Override
	public Object getItem(int position) {
		return games.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the adapter offers no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no recycled row is available: inflate one, look up its child
		// views once and keep them in a ViewHolder on the tag. Later binds read the holder back
		// instead of searching again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_mygame,null);
			
			holder = new ViewHolder();
			holder.countdownText = (TextView) convertView.findViewById(R.id.txtCountdown);
			holder.peopleText = (TextView) convertView.findViewById(R.id.txtNumberPeople);
			holder.allBonusText = (TextView) convertView.findViewById(R.id.txtAllBonus);
			holder.bonusText = (TextView) convertView.findViewById(R.id.txtBSJJ);
			holder.typeText = (TextView) convertView.findViewById(R.id.txtBSLX);
			holder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);
			holder.flagImage = (ImageView) convertView.findViewById(R.id.imgGFBZ);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				
		// The single shared loader is handed this row's progressBar on every bind, just before
		// display is called for this row.
		imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
				
		// The photo's tag is set to the URL followed by ".image", the same URL and suffix passed
		// to display below.
		holder.photo.setTag(games.get(position).getPhotoUrl() + ".image");
		imageLoader.display(holder.photo, games.get(position).getPhotoUrl(), ".image", "method=2019&sPhotoId=" + games.get(position).getPhotoUrl() + "&sCode=base64", true,true);
				
		holder.countdownText.setText(games.get(position).getSummary());
		holder.allBonusText.setText(String.valueOf(games.get(position).getFee()));
		holder.peopleText.setText(String.valueOf(games.get(position).getJoinCount()));
		
		// An empty or null intro falls back to the creator's name followed by the literal suffix.
		if (TextUtils.isEmpty(games.get(position).getIntro())) {
			holder.bonusText.setText(games.get(position).getCreator() + "的比赛");
		} else {
			holder.bonusText.setText(games.get(position).getIntro());
		}
		
		// Types 1, 2 and 3 pick a label. Any other value leaves whatever text a recycled row
		// already had.
		switch (games.get(position).getType()) {
		case 1:
			holder.typeText.setText(R.string.Open_Game);
			break;
		case 2:
			holder.typeText.setText(R.string.Invite_Game);
			break;
		case 3:
			holder.typeText.setText(R.string.Circle_Game);
			break;
		default:
			break;
		}
		
		if (games.get(position).isGfbz())
			holder.flagImage.setVisibility(View.VISIBLE);
		else
			holder.flagImage.setVisibility(View.GONE);


		return convertView;
	}

	public class ViewHolder {
		ImageView photo = null;
		ImageView flagImage = null;
		TextView titleText = null;
		TextView bonusText = null;
		TextView typeText = null;
		TextView countdownText = null;
		TextView allBonusText = null;
		TextView peopleText = null;
		TextView statusText = null;
		TextView subtitleText = null;
		LinearLayout container = null;
	}
}
