/*
 * A full-screen pager that shows a list of named images one per page, with a "current/total"
 * counter above it. onCreate reads the names, base paths, record guid and start index from the
 * launching Intent. It then installs ImagePagerAdapter, whose instantiateItem picks a source for
 * each name: a URL built on localPath, an absolute file, a file under one of two base folders, a
 * download, or a media request. Each page is a ZoomImageView, so pinching and dragging happen
 * inside the page, while the pager handles swipes between pages.
 */
package cn.lanroren.base.view.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.image.ImageCallback;
import cn.lanroren.base.image.ImageLoader;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.FileTypeUtil;
import cn.lanroren.base.util.ImageUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ViewIMGAty extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private TextView pageText;
	private String guid;
	/**
	 * Read from the "FileName" extra; each entry is an absolute path, a file name relative to
	 * localPath or localPathSecond, or a bare id with no dot; its length is the page count.
	 */
	String[] imageNames;
	String localPath;
	String localPathSecond;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from load callbacks
	 * touch views on the UI thread.
	 */
	Handler handler = new Handler();
	com.nostra13.universalimageloader.core.ImageLoader imageLoader=com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	/**
	 * Built at the end of onCreate and passed to every URL load made by the adapter.
	 */
	DisplayImageOptions options;

	@Override
	public void onPageSelected(int i) {
		// The pager reports zero-based positions, so the counter adds one: position 0 of 5 images
		// reads "1/5".
		pageText.setText(i+1 + "/" + imageNames.length);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageNames.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(android.view.ViewGroup container, final int position) {
			// Each page gets a fresh view that is inflated without a parent; it is attached at the
			// end of this method and removed again in destroyItem.
			View view = LayoutInflater.from(ViewIMGAty.this).inflate(cn.lanroren.base.BaseResIds.LayoutIds.zoomimg, null);
			final ZoomImageView imageView = (ZoomImageView) view.findViewById(cn.lanroren.base.BaseResIds.ViewIds.zoom_image_view);
			TextView txtRead=(TextView)view.findViewById(cn.lanroren.base.BaseResIds.ViewIds.txtRead);
			final ProgressBar loading = (ProgressBar) view.findViewById(cn.lanroren.base.BaseResIds.ViewIds.loading);
			// Only names without a dot or names that FileTypeUtil accepts as images are loaded;
			// any other name keeps the read label visible and loads nothing.
			if(imageNames[position].indexOf(".")==-1||FileTypeUtil.isImageFile(imageNames[position])){
				txtRead.setVisibility(View.GONE);
				// The source is decided in a fixed order: an "http" base path wins over
				// everything, then a name with a slash, then a name with a dot, and otherwise a
				// bare media id.
				if(localPath.indexOf("http")!=-1){
					// The name is sent as an "id" query parameter on the base URL; the spinner
					// follows the loader's start, complete and fail events.
					imageLoader.displayImage(localPath+"?id="+imageNames[position]+"&type=image", imageView, options, new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);

						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}
					});
				}else if(imageNames[position].indexOf("/")!=-1) {
					File f = new File(imageNames[position]);
					if (f.exists()) {
						// The same decode call with the same numeric argument is used for all
						// three local-file branches; a null result shows the bundled placeholder
						// asset.
						Bitmap bitmap = ImageUtil.decodeFile(imageNames[position], 640 * 1000);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageBitmap(ImageUtil.loadAssetBitmap(getBaseContext(), "image_no.png"));
						}
					}
				}else if(imageNames[position].indexOf(".")!=-1) {
					File f =new File(localPath+imageNames[position]);
					if(f.exists()) {
						Bitmap bitmap = ImageUtil.decodeFile(localPath + imageNames[position], 640 * 1000);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageBitmap(ImageUtil.loadAssetBitmap(getBaseContext(), "image_no.png"));
						}
					}else{
						// If there is no second folder, f still points at the missing first-folder
						// file, so the code falls through to the download below.
						if (!TextUtils.isEmpty(localPathSecond)) {
							f = new File(localPathSecond + imageNames[position]);
						}
						if(f.exists()){
							Bitmap bitmap = ImageUtil.decodeFile(localPathSecond + imageNames[position], 640 * 1000);
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else {
								imageView.setImageBitmap(ImageUtil.loadAssetBitmap(getBaseContext(), "image_no.png"));
							}
						}else {
							loading.setVisibility(View.VISIBLE);
							// The download URL carries the record guid and the file name; the name
							// is also passed to the loader separately.
							String url = AppConfig.reportUploadUrl + "?act=down&guid=" + guid + "&sFile=" + imageNames[position];
							ImageLoader.load(new ImageCallback() {
								@Override
								public void onBitmapLoaded(final Bitmap loadedImage) {
									// The loaded bitmap is applied through the main-thread
									// handler, whichever thread delivers the callback; a null
									// bitmap shows the placeholder asset.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (loadedImage != null) {
												imageView.setImageBitmap(loadedImage);
											} else {
												imageView.setImageBitmap(ImageUtil.loadAssetBitmap(getBaseContext(), "image_no.png"));
											}
											loading.setVisibility(View.GONE);
										}
									});
								}
							}, imageNames[position], url);
						}
					}
				}else {
					loading.setVisibility(View.VISIBLE);
					// A name with no dot and no slash is treated as a media id and requested
					// through the shared RequestWorker; a null result shows the image_no drawable.
					RequestWorker.getInstance().enqueueRequest(2, imageNames[position], ViewIMGAty.this, ".image", "method=2017&sMediaId=" + imageNames[position] + "&sMediaType=image&sCode=base64&Scale=True", true, true, new ResultCallback() {
						@Override
						protected void onResult(Object obj) {
							if (obj != null) {
								imageView.setImageBitmap((Bitmap) obj);
							} else {
								BitmapDrawable drawable = (BitmapDrawable) ViewIMGAty.this.getResources().getDrawable(cn.lanroren.base.BaseResIds.DrawableIds.image_no);
								imageView.setImageBitmap(drawable.getBitmap());
							}
							loading.setVisibility(View.GONE);
						}

						@Override
						protected void onError(String errMsg) {
							loading.setVisibility(View.GONE);
						}
					});
				}
			}
			// Returning the same view as the key makes isViewFromObject's identity check match it.
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(android.view.ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(cn.lanroren.base.BaseResIds.LayoutIds.viewimg);
		guid = getIntent().getStringExtra("Guid");
		localPath = getIntent().getStringExtra("LocalPath");
		if (getIntent().hasExtra("LocalPathSecond")) {
			this.localPathSecond = getIntent().getStringExtra("LocalPathSecond");
		}
		imageNames = getIntent().getStringArrayExtra("FileName");
		pageText = (TextView) findViewById(cn.lanroren.base.BaseResIds.ViewIds.page_text);
		viewPager = (ViewPager) findViewById(cn.lanroren.base.BaseResIds.ViewIds.view_pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		// The listener is attached only after this jump, so the counter below is set directly
		// instead of waiting for onPageSelected.
		viewPager.setCurrentItem(getIntent().getIntExtra("ImageIndex", 0));
		viewPager.setOnPageChangeListener(this);
		pageText.setText(getIntent().getIntExtra("ImageIndex", 0)+1 + "/" + imageNames.length);
		// A URL that is empty gets the image_error drawable and a failed load gets image_no;
		// results are cached in memory and on disk, and RGB_565 uses half the memory per pixel of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()

				.showImageForEmptyUri(cn.lanroren.base.BaseResIds.DrawableIds.image_error)

				.showImageOnFail(cn.lanroren.base.BaseResIds.DrawableIds.image_no)

				.cacheInMemory(true)
				.cacheOnDisk(true)

				.bitmapConfig(Bitmap.Config.RGB_565)

				.build();
	}


}
