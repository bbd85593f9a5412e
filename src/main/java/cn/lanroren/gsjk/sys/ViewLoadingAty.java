/*
 * Shows a swipeable intro: a ViewFlipper holds a start image and three guide images, and
 * horizontal flings on the activity move between them. Touch events reach the GestureDetector
 * through onTouchEvent, and the activity itself is the gesture listener, so onFling does the
 * paging while currentPage tracks which of the four views is shown.
 */
package cn.lanroren.gsjk.sys;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;

public class ViewLoadingAty extends BaseActivity implements
		GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;
	private ViewFlipper flipper;
	/**
	 * Index of the shown flipper child, kept within 0 to 3 by onFling.
	 */
	private int currentPage = 0;

	// 显示图片
	private View createImageView(int resId) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The view id is set to the drawable id, so each guide view can be found by its image
		// resource.
		imageView.setId(resId);
		imageView.setImageResource(resId);
		return imageView;
	}
	
	// 首页显示图片
	private View createStartView(){
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The start image name comes from DataAccess and is trimmed; an empty name, or a file
		// under Image/ that fails to load, falls back to bg_start.
		String currentFileName = DataAccess.getCurrentContent(this, 1).trim();
		if (TextUtils.isEmpty(currentFileName))
			imageView.setImageResource(R.drawable.bg_start);
		else {
			Drawable draw = ImageUtil.loadDrawable("Image/" + currentFileName
					+ ".image");
			if (draw != null)
				imageView.setImageDrawable(draw);
			else
				imageView.setImageResource(R.drawable.bg_start);
		}
		return imageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aty_viewloading);

		// 第一步,加载滑动事件
		gestureDetector = new GestureDetector(this);

		// 第二步 加载页面
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		
		flipper.addView(createStartView());
		flipper.addView(createImageView(R.drawable.guid1));
		flipper.addView(createImageView(R.drawable.guid2));
		flipper.addView(createImageView(R.drawable.guid3));
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = false;
		// A horizontal move of more than 120 pixels counts as a swipe: e1 at x 400 and e2 at x 250
		// gives 150, so the next page shows. Without the currentPage bounds the flipper would wrap
		// from the last page to the first.
		if (e1.getX() - e2.getX() > 120) {// 从右向左滑
			if (currentPage < 3) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.animation_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.animation_left_out));
				flipper.showNext();
				currentPage++;
			}
			// The fling is reported as handled even on an end page where no page changes.
			ret = true;
		} else if (e1.getX() - e2.getX() < -120) { // 从左向右滑
			if (currentPage > 0) {
				currentPage--;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.animation_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.animation_right_out));
				flipper.showPrevious();
			}
			ret = true;
		}

		return ret;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
