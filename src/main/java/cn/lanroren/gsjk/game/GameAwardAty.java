/*
 * Shows award settings as a two-tab ViewPager with a sliding underline under the selected tab. The
 * "GPID" extra decides the shape: when it is 0, only the first fragment is added and neither the
 * tab clicks nor the page-change listener is installed, so the pager has one page. onCreate runs
 * initViews, initBottomLine and initViewPager in that order, so the underline and indicatorOffset
 * exist before any page change animates them. currentPage records the last selected page so
 * onPageSelected can choose the slide direction and the tab colours.
 */
package cn.lanroren.gsjk.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.FragmentPagerList;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;

public class GameAwardAty extends BaseActivity
{
	private ImageView backButton;
	private TextView titleView;
	private TextView winPointView;
	private TextView winAwardView;
	private ImageView bottomLine;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	private int gameId = 0;
	/**
	 * Page to open first, taken from the "AWardIndex" extra.
	 */
	private int awardIndex = 0;
	/**
	 * Underline travel in pixels between the two tabs, set in initBottomLine.
	 */
	private int indicatorOffset;
	private int currentPage = 0;

	View.OnClickListener tabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.imgBack)
			{
				finish();
			}
			else if (v.getId() == R.id.txtWinPoint)
			{
				viewPager.setCurrentItem(0);
			}
			else if (v.getId() == R.id.txtWinAward)
			{
				viewPager.setCurrentItem(1);
			}
		}
	};

	private void initViews()
	{
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(tabClickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.Game_Award_Set);
		winPointView = (TextView) findViewById(R.id.txtWinPoint);
		winAwardView = (TextView) findViewById(R.id.txtWinAward);
		// Tab clicks are wired only when the second page exists.
		if (gameId != 0)
		{
			winPointView.setOnClickListener(tabClickListener);
			winAwardView.setOnClickListener(tabClickListener);
		}
	}

	/**
	 * Sizes and positions the tab underline for a screen split into two equal tabs.
	 */
	private void initBottomLine()
	{
		bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		DisplayMetrics screenDM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenDM);
		int screenW = screenDM.widthPixels;
		Bitmap lineBmp = BitmapFactory.decodeResource(getResources(), R.drawable.tab_line);
		int initLinePos = 0;
		// A bitmap wider than one tab is cropped from its left edge to half the screen, e.g. 600
		// px on a 1080 px screen becomes 540 px and starts at x = 0.
		if (lineBmp.getWidth() > screenW / 2)
		{
			Bitmap resizeBmp = Bitmap.createBitmap(lineBmp, 0, 0, screenW / 2, lineBmp.getHeight());
			lineBmp.recycle();
			bottomLine.setImageBitmap(resizeBmp);
			resizeBmp.getWidth();
		}
		else
		{
			// centre the line under the first tab
			int lineW = lineBmp.getWidth();
			// For example, a 1080 px screen and a 200 px line give (540 − 200) / 2 = 170 px.
			initLinePos = (screenW / 2 - lineW) / 2;
		}
		Matrix matrix = new Matrix();
		// Applies the start position as a translation in the image matrix.
		matrix.postTranslate(initLinePos, 0);
		bottomLine.setImageMatrix(matrix);
		// Half the screen width, e.g. 540 on a 1080 px screen.
		indicatorOffset = (int) ((screenW * 1.0) / 2);
	}

	private void initViewPager()
	{
		viewPager = (ViewPager) findViewById(R.id.vPager);
		fragments = new ArrayList<Fragment>();
		AwardPointFragment winPointFragment = new AwardPointFragment();
		fragments.add(winPointFragment);
		if (gameId != 0)
		{
			AwardFragment winAwardFragment = new AwardFragment();
			fragments.add(winAwardFragment);
			// The listener is attached only when there are two pages to move between.
			viewPager.setOnPageChangeListener(pageChangeListener);
		}
		FragmentPagerList adapter = new FragmentPagerList(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(awardIndex);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageSelected(int curPagePos)
		{
			Animation animation = null;
			// Moving from page 1 to 0 slides the line from indicatorOffset back to 0 and moving
			// from 0 to 1 does the reverse; the selected tab turns green and the other dark gray.
			switch (curPagePos)
			{
			case 0:
				if (currentPage == 1)
				{
					animation = new TranslateAnimation(indicatorOffset, 0, 0, 0);
					winAwardView.setTextColor(getResources().getColor(R.color.font_DarkGray));
				}
				winPointView.setTextColor(getResources().getColor(R.color.font_Green));
				break;
			case 1:
				if (currentPage == 0)
				{
					animation = new TranslateAnimation(0, indicatorOffset, 0, 0);
					winPointView.setTextColor(getResources().getColor(R.color.font_DarkGray));
				}
				winAwardView.setTextColor(getResources().getColor(R.color.font_Green));
				break;
			}
			// Updated before the animation starts so the next selection compares against this
			// page.
			currentPage = curPagePos;
			// Fill-after keeps the line at its end position once the 300 ms slide finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			bottomLine.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_gameaward);
		Intent intent = getIntent();
		gameId = intent.getIntExtra("GPID", 0);
		awardIndex = intent.getIntExtra("AWardIndex", 0);
		initViews();
		initBottomLine();
		initViewPager();
	}
}
