/*
 * Builds list rows for award participants from a List<AwardItem>, styled by the gameType,
 * displayMode, scoreMode and awardId fixed at construction. getView reuses inflated rows through
 * ParticipantHolder and, on every call, rewrites the photo, the step or minute text, the award
 * area, the score badge and the name. A recycled row keeps whatever a branch leaves untouched. One
 * ImageLoader with placeholder drawables is shared by all rows, and the listener passed in is
 * attached only to finished rows when awardId is non-zero.
 */
package cn.lanroren.gsjk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.AwardItem;

import java.util.List;

@SuppressLint("NewApi")
public class GameParticipantAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;	
	List<AwardItem> participants;
	private ImageLoader imageLoader = null;
	private int gameType=1;
	private int displayMode=1;
	private int scoreMode;
	private int awardId;
	private View.OnClickListener awardClickListener;
	
	public GameParticipantAdapter(Context context,List<AwardItem> participants,int gameType,int displayMode, int scoreMode,int awardId,View.OnClickListener awardClickListener) {
		super();
		this.context = context;
		this.participants = participants;
		this.gameType = gameType;
		this.displayMode = displayMode;
		this.scoreMode = scoreMode;
		this.awardId = awardId;
		this.awardClickListener = awardClickListener;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

		// Created once per adapter and shared by every row, with its loading, empty and error
		// drawables set before any getView call.
		imageLoader =new ImageLoader(this.context);
		imageLoader.setLoadingDrawable(R.drawable.image_loading);	
		imageLoader.setEmptyDrawable(R.drawable.image_error);
		imageLoader.setErrorDrawable(R.drawable.image_no);
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public Object getItem(int position) {		
		return participants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		
		ParticipantHolder holder = null;		
		
		if (convertView == null) {	
			
			holder = new ParticipantHolder();
						
			convertView = inflater.inflate(R.layout.item_gameinfo_participant, null);
			
			holder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);
			holder.rankText = (TextView) convertView.findViewById(R.id.txtRowID);
			// Read once at inflation, in pixels, so later rows can undo the 12sp size given to
			// scores above 99.
			holder.rankTextSize = holder.rankText.getTextSize();
			holder.nameText = (TextView) convertView.findViewById(R.id.txtKHNC);
			holder.stepText = (TextView) convertView.findViewById(R.id.txtBSDF);
			holder.awardText = (TextView) convertView.findViewById(R.id.txtJLJF);
			holder.pointText = (TextView) convertView.findViewById(R.id.txtPoint);
			holder.awardLayout = (LinearLayout) convertView.findViewById(R.id.llJLJF);
			convertView.setTag(holder);

		}		
		else {		
			
			holder = (ParticipantHolder) convertView.getTag();			
		}
		
		// The shared loader is handed the progress bar of the row being bound on every call,
		// before this row's photo is requested.
		imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
		// The tag is the image URL plus ".image", the same URL and suffix passed to display next,
		// whose request string repeats the URL as sPhotoId.
		holder.photo.setTag(participants.get(position).getImageUrl()+".image");
		imageLoader.display(holder.photo,participants.get(position).getImageUrl(),".image", "method=2019&sPhotoId="+participants.get(position).getImageUrl()+"&sCode=base64",true,true);				
		
		
		switch (this.displayMode) {
			case 1:
				// displayMode 1 shows the sort order as a step count, e.g. 8000 gives "8000步".
				holder.stepText.setText(String.valueOf(participants.get(position).getSortOrder())+"步");
				break;
			case 2:
				// The quotient goes to a String and back through Integer.parseInt, so it must
				// print as a whole number; with an integer sort order, 125 gives "2分钟".
				holder.stepText.setText(String.valueOf(Integer.parseInt(String.valueOf(participants.get(position).getSortOrder()/60)))+"分钟");
				break;				
			default:
				break;
		}
		
		// Only gameType 4 shows the award area: scoreMode 0 fills it with getRank(), and any other
		// scoreMode keeps it visible but hides pointText.
		if(this.gameType==4)
		{
			if(this.scoreMode==0)
			{
				holder.awardLayout.setVisibility(View.VISIBLE);
				holder.awardText.setText(String.valueOf(participants.get(position).getRank()));
			}
			else{
				holder.awardLayout.setVisibility(View.VISIBLE);
				holder.pointText.setVisibility(View.GONE);
			}
		}
		else{
			holder.awardLayout.setVisibility(View.GONE);			
		}
		
		// Scores 1–3 get coloured badges with white text. Higher scores get no background and
		// black text. A score of 0 or less clears rankText.
		if(participants.get(position).getScore()>0)
		{
			if(participants.get(position).getScore()==1)
			{
				holder.rankText.setBackgroundResource(R.drawable.bg_rank_r);
				holder.rankText.setTextColor(Color.WHITE );
			}
			else if(participants.get(position).getScore()==2)
			{
				holder.rankText.setBackgroundResource(R.drawable.bg_rank_o);
				holder.rankText.setTextColor(Color.WHITE );
			}
			else if(participants.get(position).getScore()==3)
			{
				holder.rankText.setBackgroundResource(R.drawable.bg_rank_b);
				holder.rankText.setTextColor(Color.WHITE );
			}
			else{
				holder.rankText.setBackground(null);
				holder.rankText.setTextColor(Color.BLACK);
			}
			
			// Scores above 99 switch to 12sp, and others get the saved size back, which is why
			// that call uses COMPLEX_UNIT_PX.
			if(participants.get(position).getScore()>99){
				holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			}
			else{
				holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX,holder.rankTextSize);
			}
			
			holder.rankText.setText(String.valueOf(participants.get(position).getScore()));			
		}
		else{
			holder.rankText.setBackground(null);
			holder.rankText.setText("");
		}
		
		// isEnabled is checked before isFinished, so a row with both flags gets only the first
		// label; names are cut by StringUtils.truncate(10, …) and followed by a grey label in HTML
		// font tags.
		if(participants.get(position).isEnabled())
		{
			holder.nameText.setText(Html.fromHtml("<font color=\"#000000\">"+StringUtils.truncate(10, participants.get(position).getDescription())+"</font>"+"<font color=\"#999999\">（发起人）</font>"));
			
			if(this.scoreMode==1)
			{
				holder.awardText.setText("");
			}			
		}
		else if(participants.get(position).isFinished()){
						
			holder.nameText.setText(Html.fromHtml("<font color=\"#000000\">"+StringUtils.truncate(10, participants.get(position).getDescription())+"</font>"
										+"<font color=\"#999999\">（我）</font>"));
			
			// The award text reads "领奖", carries the id as a String tag and gets the constructor's
			// listener, which receives this view and can read that tag.
			if(awardId != 0){
				holder.awardText.setText("领奖");
				holder.awardText.setTag(String.valueOf(awardId));
				holder.awardText.setOnClickListener(this.awardClickListener);
			}
		}		
		else 
		{
			holder.nameText.setText(StringUtils.truncate(10, participants.get(position).getDescription()));	
			
			if(this.scoreMode==1)
			{
				holder.awardText.setText("");
			}
		}					
		
		return convertView;
	}
	
	/**
	 * Caches one inflated row's views in its tag so findViewById runs once per row.
	 */
	public class ParticipantHolder {	
		
		public ImageView photo = null;
		public TextView nameText = null;
		public TextView rankText = null;
		public float rankTextSize = 0;
		public TextView stepText = null;
		public TextView awardText = null;
		public TextView pointText = null;
		public LinearLayout awardLayout = null;
	}
}
