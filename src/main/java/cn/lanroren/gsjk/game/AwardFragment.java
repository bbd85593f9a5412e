/*
 * Lets the user set up to four ranked prizes, each with an image, a name and a quantity, plus a
 * comment, and hands them back to the launching activity. loadAwards fills the form from the
 * "AWard" and "AwardComment" extras. Tapping an image opens a photo popup, and the chosen photo
 * goes through cropping, scaling and upload; the returned image id is stored in rankImages for
 * that rank. A long press on a rank row clears it. The OK button rebuilds a four-section string
 * through collectAward, checks it and returns it with result code 2.
 */
package cn.lanroren.gsjk.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardFragment extends Fragment {
	private RelativeLayout rank1Layout, rank2Layout, rank3Layout,
			rank4Layout;
	private ImageView award1Image, award2Image, award3Image, award4Image;
	private EditText award1Name, award1Num, award2Name, award2Num, award3Name,
			award3Num, award4Name, award4Num;
	private EditText commentEdit;
	private Button okButton;
	private BaseActivity activity;

	private View popupView;
	private Button takePhotoButton, pickPhotoButton, cancelButton;
	private ActionPopupWindow popupWindow;
	/**
	 * Set from the tapped image's tag before the popup opens, and read again when the crop result
	 * arrives to pick the preview view and the rank the uploaded id belongs to.
	 */
	private int clickedRank;
	/**
	 * Maps a rank from 1 to 4 to its server image id; a rank counts as having an image only once
	 * an id is stored here, from the incoming extra or a successful upload, not when the preview
	 * bitmap is shown.
	 */
	private HashMap<Integer, String> rankImages;
	/**
	 * Rebuilt on each OK press by collectAward; the first four grow in step with one
	 * comma-separated entry per complete rank, while incompleteRanks lists ranks that are only
	 * partly filled.
	 */
	private StringBuilder rankIds, imageIds, names, numbers, incompleteRanks;
	/**
	 * Kept between launching the camera and its result, because request code 2 rebuilds the output
	 * file path from it.
	 */
	private String photoFileName;
	private final String mimeType = "image/*";
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_award, container, false);
		activity = (BaseActivity) getActivity();
		rankImages = new HashMap<Integer, String>();
		bindViews(view);
		loadAwards();

		return view;
	}

	private void loadAwards() {
		Intent intent = activity.getIntent();
		String comment = intent.getStringExtra("AwardComment");
		commentEdit.setText(comment);

		// The expected format is four '&'-separated sections of comma-separated values with one
		// entry per rank in each, for example "1,2&id1,id2&Cup,Pen&1,5"; a value without exactly
		// four sections leaves the rows empty.
		String values = activity.getIntent().getStringExtra("AWard");
		if (TextUtils.isEmpty(values))
			return;

		String[] awards = activity.getIntent().getStringExtra("AWard")
				.split("&");
		if (awards != null && awards.length == 4) {
			String[] ranks = awards[0].split(",");

			String[] ids = awards[1].split(",");
			String[] names = awards[2].split(",");
			String[] nums = awards[3].split(",");

			if (ranks != null) {
				for (int i = 0; i < ranks.length; i++) {
					// Each entry's rank picks which row it fills, so entries may arrive in any
					// order; ranks other than 1 to 4 are skipped.
					if (ranks[i].equals("1")) {
						rankImages.put(1, ids[i]);
						// The image is fetched from the media URL by id, and the id itself is kept
						// in rankImages so the rank counts as complete without a new upload.
						imageLoader.displayImage(Constants.mediaUrl + "?id=" + ids[i]
								+ "&type=image", award1Image);
						award1Name.setText(unescapeName(names[i]));
						award1Num.setText(nums[i]);
					} else if (ranks[i].equals("2")) {
						rankImages.put(2, ids[i]);
						imageLoader.displayImage(Constants.mediaUrl + "?id=" + ids[i]
								+ "&type=image", award2Image);
						award2Name.setText(unescapeName(names[i]));
						award2Num.setText(nums[i]);
					} else if (ranks[i].equals("3")) {
						rankImages.put(3, ids[i]);
						imageLoader.displayImage(Constants.mediaUrl + "?id=" + ids[i]
								+ "&type=image", award3Image);
						award3Name.setText(unescapeName(names[i]));
						award3Num.setText(nums[i]);
					} else if (ranks[i].equals("4")) {
						rankImages.put(4, ids[i]);
						imageLoader.displayImage(Constants.mediaUrl + "?id=" + ids[i]
								+ "&type=image", award4Image);
						award4Name.setText(unescapeName(names[i]));
						award4Num.setText(nums[i]);
					}
				}
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgAward1 || v.getId() == R.id.imgAward2
					|| v.getId() == R.id.imgAward3 || v.getId() == R.id.imgAward4) {
				// The tag on each award image must be an integer string naming its rank, or
				// parseInt throws.
				clickedRank = Integer.parseInt(v.getTag().toString());
				popupWindow.showAtLocation(activity.getWindow().getDecorView(),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			} else if (v.getId() == R.id.btn_cancel) {
				popupWindow.dismiss();
			} else if (v.getId() == R.id.btn_take_photo) {
				// A fresh random name for each capture keeps earlier photos from being
				// overwritten.
				photoFileName = UUID.randomUUID().toString();

				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						Constants.sdcardDir + "Image/", photoFileName + ".jpg")));
				startActivityForResult(intent, 2);

				popupWindow.dismiss();
			} else if (v.getId() == R.id.btn_pick_photo) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(mimeType);

				// Request code 1 on KitKat and later makes onActivityResult resolve the returned
				// URI to a file path first; code 0 passes the URI straight to cropping.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivityForResult(intent, 1);
				} else {
					startActivityForResult(intent, 0);
				}

				popupWindow.dismiss();
			} else if (v.getId() == R.id.btnOK) {
				// New builders on every press, so entries from an earlier press never carry into
				// this one.
				rankIds = new StringBuilder();
				imageIds = new StringBuilder();
				names = new StringBuilder();
				numbers = new StringBuilder();
				incompleteRanks = new StringBuilder();

				// Called in ascending rank order, so rankIds comes out sorted, which the order
				// check below relies on.
				collectAward(1, award1Name, award1Num);
				collectAward(2, award2Name, award2Num);
				collectAward(3, award3Name, award3Num);
				collectAward(4, award4Name, award4Num);

				// imageIds is empty only when no rank was complete; this is checked before the
				// incomplete list, so a form with only partial rows reports that nothing is
				// filled.
				if (TextUtils.isEmpty(imageIds.toString())) {
					activity.showToastRes(R.string.Award_Empty);
				} else if (!TextUtils.isEmpty(incompleteRanks.toString())) {
					// The comma list of ranks, such as "2,4", is followed by Chinese text saying
					// the prize details for those ranks are incomplete.
					String message = incompleteRanks.toString()
							+ "等奖的奖品信息不完善";
					activity.showToast(message);
				} else {
					// 判断奖品排列顺序
					boolean isOrder = true;
					// Complete ranks must start at 1 with no gaps: "1,2,3" passes, while "1,3"
					// fails at i = 1 because 3 is not 2.
					String[] ranks = rankIds.toString().split(",");
					for (int i = 0; i < ranks.length; i++) {
						int rank = Integer.parseInt(ranks[i]);
						if (rank != i + 1) {
							isOrder = false;
							break;
						}
					}

					if (!isOrder) {
						activity.showToastRes(R.string.Award_By_Order);
					} else {
						if (TextUtils.isEmpty(commentEdit.getText().toString())) {
							activity.showToastRes(R.string.Game_Comment_Empty);
						} else {
							// The activity's own launching intent is reused as the result data, so
							// the edited values replace the incoming extras under the same keys,
							// in the format loadAwards reads.
							Intent intent = activity.getIntent();
							intent.putExtra("AwardComment", commentEdit
									.getText().toString());
							intent.putExtra("AWard",
									rankIds.toString() + "&"
											+ imageIds.toString() + "&"
											+ names.toString() + "&"
											+ numbers.toString());
							// Result code 2 marks this as the ranked-prize result;
							// AwardPointFragment answers with 3.
							activity.setResult(2, intent);
							activity.finish();
						}
					}
				}
			}
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		// 长按奖品
		@Override
		public boolean onLongClick(final View view) {
			// The row is cleared only after the user confirms; onCancel leaves it as it is.
			LoadingDialog.showConfirmDialog(
					activity,
					R.drawable.ic_launcher,
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.Delete_Confirm), false,
					true, true, new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							if (view.getId() == R.id.relRank1) {
								// Removing the id along with clearing name and quantity makes
								// collectAward skip the rank as empty instead of listing it as
								// incomplete.
								rankImages.remove(1);
								award1Image
										.setImageResource(R.drawable.defaultaward);
								award1Name.setText("");
								award1Num.setText("");
							} else if (view.getId() == R.id.relRank2) {
								rankImages.remove(2);
								award2Image
										.setImageResource(R.drawable.defaultaward);
								award2Name.setText("");
								award2Num.setText("");
							} else if (view.getId() == R.id.relRank3) {
								rankImages.remove(3);
								award3Image
										.setImageResource(R.drawable.defaultaward);
								award3Name.setText("");
								award3Num.setText("");
							} else if (view.getId() == R.id.relRank4) {
								rankImages.remove(4);
								award4Image
										.setImageResource(R.drawable.defaultaward);
								award4Name.setText("");
								award4Num.setText("");
							}
						}

						@Override
						public void onCancel() {

						}
					});

			// Returning false reports the long press as not consumed.
			return false;
		}
	};

	/**
	 * Sorts one rank into three outcomes: with image id, name and quantity all present it is added
	 * to the four lists; with one or two of them present it goes to incompleteRanks; with none it
	 * is skipped. For example, rank 3 with an image but no name is listed as incomplete.
	 */
	private void collectAward(int rank, EditText name, EditText num) {
		if (rankImages.containsKey(rank)
				&& !TextUtils.isEmpty(name.getText().toString())
				&& !TextUtils.isEmpty(num.getText().toString())) {
			// A non-empty rankIds means an earlier rank was already added, so every list needs a
			// separator first.
			if (!TextUtils.isEmpty(rankIds.toString())) {
				rankIds.append(",");
				imageIds.append(",");
				names.append(",");
				numbers.append(",");
			}

			rankIds.append(String.valueOf(rank));
			imageIds.append(rankImages.get(rank));
			// Commas and ampersands inside a name are replaced so the name list keeps exactly one
			// entry per rank and the string keeps four sections.
			names.append(name.getText().toString().replace(",", "%2c").replace("&", "%26"));
			numbers.append(num.getText().toString());
		} else if (rankImages.containsKey(rank)
				|| !TextUtils.isEmpty(name.getText().toString())
				|| !TextUtils.isEmpty(num.getText().toString())) {
			if (!TextUtils.isEmpty(incompleteRanks.toString())) {
				incompleteRanks.append(",");
			}

			incompleteRanks.append(rank);
		}
	}

	/**
	 * 裁剪图片
	 */
	private void cropImage(Uri uri) {
		// Asks a crop activity for a square 120 by 120 crop returned as a bitmap in the result
		// extras, which request code 3 then handles.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Undoes the escaping applied in collectAward, so names containing commas or ampersands come
	 * back as typed.
	 */
	private String unescapeName(String name) {
		return name.replace("%2c", ",").replace("%26", "&");
	}

	private void bindViews(View view) {
		rank1Layout = (RelativeLayout) view.findViewById(R.id.relRank1);
		rank1Layout.setOnLongClickListener(longClickListener);
		award1Image = (ImageView) view.findViewById(R.id.imgAward1);
		award1Image.setOnClickListener(clickListener);
		award1Name = (EditText) view.findViewById(R.id.etAward1Name);
		award1Name.requestFocus();
		award1Num = (EditText) view.findViewById(R.id.etAward1Num);

		rank2Layout = (RelativeLayout) view.findViewById(R.id.relRank2);
		rank2Layout.setOnLongClickListener(longClickListener);
		award2Image = (ImageView) view.findViewById(R.id.imgAward2);
		award2Image.setOnClickListener(clickListener);
		award2Name = (EditText) view.findViewById(R.id.etAward2Name);
		award2Num = (EditText) view.findViewById(R.id.etAward2Num);

		rank3Layout = (RelativeLayout) view.findViewById(R.id.relRank3);
		rank3Layout.setOnLongClickListener(longClickListener);
		award3Image = (ImageView) view.findViewById(R.id.imgAward3);
		award3Image.setOnClickListener(clickListener);
		award3Name = (EditText) view.findViewById(R.id.etAward3Name);
		award3Num = (EditText) view.findViewById(R.id.etAward3Num);

		rank4Layout = (RelativeLayout) view.findViewById(R.id.relRank4);
		rank4Layout.setOnLongClickListener(longClickListener);
		award4Image = (ImageView) view.findViewById(R.id.imgAward4);
		award4Image.setOnClickListener(clickListener);
		award4Name = (EditText) view.findViewById(R.id.etAward4Name);
		award4Num = (EditText) view.findViewById(R.id.etAward4Num);

		commentEdit = (EditText) view.findViewById(R.id.etAwardComment);

		// The photo popup is built once and shared by all four images; which rank it serves is
		// held in clickedRank.
		popupView = LayoutInflater.from(activity).inflate(
				R.layout.popupmenu_photo, null);
		takePhotoButton = (Button) popupView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) popupView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) popupView.findViewById(R.id.btn_cancel);
		takePhotoButton.setOnClickListener(clickListener);
		pickPhotoButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		int popHeight = popupView.findViewById(R.id.pop_layout).getTop();
		popupWindow = new ActionPopupWindow(activity, popupView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, popHeight);

		okButton = (Button) view.findViewById(R.id.btnOK);
		okButton.setOnClickListener(clickListener);
	}

	/**
	 * 上传奖品照片
	 */
	private void uploadAwardPicture(byte[] bitmap) {
		// Sends the cropped image. The returned id is bound to clickedRank as it stands when the
		// upload starts.
		final int rank = clickedRank;
		final int MEDIATYPE_IMAGE = 3;
		final String COMPRESS = "BASE64";
		final String methodName = "method=2016&sMediaType=image";
		RequestWorker.getInstance().uploadImage(MEDIATYPE_IMAGE, COMPRESS,
				activity, methodName, true, bitmap, new ResultCallback() {
					@Override
					protected void onResult(Object jsonObject) {

						try {
							JSONObject result = (JSONObject) jsonObject;
							// On success the server's "Value" is the image id; any failure shows a
							// toast and leaves rankImages unchanged, so the rank stays without an
							// id even though its preview was set.
							if (result != null && result.getBoolean("Result")) {
								String imageID = result.getString("Value");
								rankImages.put(rank, imageID);
							} else if (result == null) {
								activity.showToastRes(R.string.Edt_AwardPIC_Error);
							} else {
								String message = getResources().getString(
										R.string.Edt_AwardPIC_Error)
										+ ":" + result.getString("Message");

								activity.showToast(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							activity.showToastRes(R.string.Edt_AwardPIC_Error);
						}
					}

					@Override
					protected void onError(String message) {
						activity.showToast(message);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Requests 0, 1 and 2 all end in cropImage with a URI; only request 3, the crop, yields
		// the bitmap that is uploaded.
		if (activity.RESULT_OK == resultCode) {
			if (requestCode == 0) {
				Uri uri = data.getData();
				cropImage(uri);
			} else if (requestCode == 1) {
				// 4.4及以上系统使用这种方式处理图片
				String path = ImageUtil.getPathFromUri(activity, data.getData());
				Uri uri = Uri.fromFile(new File(path));
				cropImage(uri);
			} else if (requestCode == 2) {
				Uri uri = Uri.fromFile(new File(Constants.sdcardDir + "Image/"
						+ photoFileName + ".jpg"));
				cropImage(uri);
			} else if (requestCode == 3) {
				// The crop returns its bitmap under the "data" extra because cropImage asked for
				// return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap original = extras.getParcelable("data");
					// Each factor is 120 divided by that side: a 240 by 180 crop gives 0.5 and
					// about 0.667.
					float scaleWidth = ((float) 120 / original
							.getWidth());
					float scaleHeight = ((float) 120 / original
							.getHeight());
					Bitmap bitmap = ImageUtil.scaleBitmap(original, scaleWidth, scaleHeight);
					byte[] bmByte = ImageUtil.bitmapToBytes(bitmap);

					// The upload runs asynchronously, so the preview below appears at once while
					// the id arrives later in the callback.
					uploadAwardPicture(bmByte);

					if (clickedRank == 1) {
						award1Image.setImageBitmap(bitmap);
					} else if (clickedRank == 2) {
						award2Image.setImageBitmap(bitmap);
					} else if (clickedRank == 3) {
						award3Image.setImageBitmap(bitmap);
					} else if (clickedRank == 4) {
						award4Image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}
}
