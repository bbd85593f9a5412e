/*
 * Edits up to four ranked prizes and a comment, then hands them back to the calling screen in the
 * result intent. Each prize has a picture, a name and a quantity. onCreate restores pending photo
 * state, builds the views and refills rows from the launching intent's "AWard" extra. Tapping a
 * prize image opens a popup to take or pick a photo. onActivityResult then passes the image
 * through a system crop (request 3) and uploads a 120 px thumbnail; the returned picture id is
 * stored in awardPicMap under currentRank. Pressing OK runs collectAward over rows 1 to 4,
 * validates them and packs them into the same format loadAwards reads.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleEventAwardAty extends BaseActivity
{
	private ImageView backImage;
	private TextView titleText;
	
	private RelativeLayout rank1Layout;
	private RelativeLayout rank2Layout;
	private RelativeLayout rank3Layout;
	private RelativeLayout rank4Layout;
	
	private ImageView awardImage1;
	private ImageView awardImage2;
	private ImageView awardImage3;
	private ImageView awardImage4;
	
	private EditText awardName1Edit;
	private EditText awardName2Edit;
	private EditText awardName3Edit;
	private EditText awardName4Edit;
	
	private EditText awardNum1Edit;
	private EditText awardNum2Edit;
	private EditText awardNum3Edit;
	private EditText awardNum4Edit;
	
	private EditText awardCommentEdit;
	
	private Button okButton;
	
	/**
	 * Maps rank 1 to 4 to the picture id the server returned. A key here is what marks a row as
	 * having a picture; loadAwards and a successful upload add keys, and the delete confirmation
	 * removes them.
	 */
	private HashMap<Integer,String> awardPicMap;
	
	private View photoView;
	private Button takePhotoButton;
	private Button pickPhotoButton;
	private Button cancelButton;
	private ActionPopupWindow photoPopup;
	/**
	 * Base name of the camera output file, kept across recreation in onSaveInstanceState so
	 * request 2 can rebuild the same path.
	 */
	private String photoFileName;
	private final String imageMimeType = "image/*";
	
	/**
	 * Parallel comma-separated lists rebuilt on every OK press; entry k of each list describes the
	 * same row, e.g. awardIds "1,2" with awardPicIds "p1,p2".
	 */
	private StringBuilder awardIds;
	private StringBuilder awardPicIds;
	private StringBuilder awardNames;
	private StringBuilder awardNums;
	/**
	 * Ranks that are only partly filled in, listed in the error toast.
	 */
	private StringBuilder missingAwardIds;
	
	/**
	 * Rank of the image last tapped; the crop preview and the upload callback both read it, so it
	 * is saved with the instance state.
	 */
	private int currentRank;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	View.OnClickListener clickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			if( v.getId() == R.id.imgBack )
			{
				finish();
			}
			else if( v.getId() == R.id.imgAward1 || v.getId() == R.id.imgAward2 
					|| v.getId() == R.id.imgAward3 || v.getId() == R.id.imgAward4)
			{
				// The tapped image's tag is parsed as the rank; the upload callback reads
				// currentRank only when the reply arrives.
				currentRank = Integer.parseInt(v.getTag().toString());
				photoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			else if( v.getId() == R.id.btn_cancel )//取消
			{
				photoPopup.dismiss();
			}
			else if( v.getId() == R.id.btn_take_photo )//拍照
			{
				// A fresh random name per shot keeps earlier photos from being overwritten; the
				// camera writes the full image to this file and request 2 reads it back.
				photoFileName = UUID.randomUUID().toString();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.sdcardDir + "Image/",photoFileName+".jpg")));
				startActivityForResult(intent, 2);
				
				photoPopup.dismiss();
			}
			else if( v.getId() == R.id.btn_pick_photo )//从相冊选取
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(imageMimeType);
				
			    // API 19 and later use request 1, which converts the returned URI to a file path
			    // before cropping; earlier versions use request 0, which crops the URI directly.
			    if (Build.VERSION.SDK_INT >= 19)
			    {
			        startActivityForResult(intent, 1);
			    }
			    else
			    {
			        startActivityForResult(intent, 0);
			    }
			    photoPopup.dismiss();
			}
			else if( v.getId() == R.id.btnOK )
			{
				// All five builders are recreated so a second OK press never appends to the lists
				// of an earlier attempt.
				awardIds = new StringBuilder();
				awardPicIds = new StringBuilder();
				awardNames = new StringBuilder();
				awardNums = new StringBuilder();
				missingAwardIds = new StringBuilder();				
				
				// Rows are visited in rank order, so awardIds comes out ascending.
				collectAward(1, awardName1Edit, awardNum1Edit);
				collectAward(2, awardName2Edit, awardNum2Edit);
				collectAward(3, awardName3Edit, awardNum3Edit);
				collectAward(4, awardName4Edit, awardNum4Edit);
				
				// No picture id collected means no row is complete; partly filled rows alone still
				// give this message.
				if(TextUtils.isEmpty(awardPicIds.toString()))
				{
					showToastRes(R.string.Award_Empty);
				}
				else
				{
					if(TextUtils.isEmpty(missingAwardIds.toString()))
					{
						// 检查奖励设置是否是按照顺序设置的
						boolean isInOrder = true;
						
						// Complete ranks must run 1, 2, ... without gaps: "1,3" fails at index 1
						// because 3 != 2, while "1,2" passes.
						String[] ids = awardIds.toString().split(",");
						for(int i = 0; i < ids.length; i++)
						{
							if(Integer.parseInt(ids[i]) != i + 1)
							{
								isInOrder = false;
								break;
							}
						}
						
						if (isInOrder == false)
						{
							showToastRes(R.string.Award_By_Order);
						}
						else
						{
							if(!TextUtils.isEmpty(awardCommentEdit.getText().toString()))
							{
								// The launching intent is reused as the result, so any extras it
								// came with go back too, with these two keys replaced.
								Intent intent=CircleEventAwardAty.this.getIntent();
								intent.putExtra("AwardComment", awardCommentEdit.getText().toString());
								// Four lists joined by "&", e.g. "1,2&p1,p2&Cup,Pen&5,10";
								// loadAwards splits it back in the same order.
								intent.putExtra("AWard", awardIds.toString() + "&" + awardPicIds.toString() + "&" + awardNames.toString() + "&" + awardNums.toString());
								CircleEventAwardAty.this.setResult(2, intent);
								finish();
							}
							else
							{
								showToastRes(R.string.Award_Comment_Empty);
							}
						}
					}
					else
					{
						// Prefixes the partly filled ranks, e.g. "2,4", to the message.
						showToast(missingAwardIds.toString() + "等奖的奖品信息不完善");
					}
				}
			}
		}
	};
	
	/**
	 * A row with picture, name and count all present is appended to the parallel lists. A row with
	 * only some of these goes to missingAwardIds, and a row with none is skipped, so empty ranks
	 * don't block saving. The separator is added only after the first entry, keyed on awardIds
	 * being non-empty.
	 */
	private void collectAward(int id,EditText etName,EditText etNum)
	{
		if(awardPicMap.containsKey(id) && !TextUtils.isEmpty(etName.getText().toString()) && !TextUtils.isEmpty(etNum.getText().toString()))
		{
			if(!TextUtils.isEmpty(awardIds.toString()))
			{
				awardIds.append(",");
				awardPicIds.append(",");
				awardNames.append(",");
				awardNums.append(",");
			}
			awardIds.append(String.valueOf(id));
			awardPicIds.append(awardPicMap.get(id));
			// 奖品名称中的","编码为%2c
			awardNames.append(etName.getText().toString().replace(",", "%2c").replace("&", "%26"));
			awardNums.append(etNum.getText().toString());
		}else if(awardPicMap.containsKey(id) || !TextUtils.isEmpty(etName.getText().toString()) || !TextUtils.isEmpty(etNum.getText().toString()))
		{
			if(!TextUtils.isEmpty(missingAwardIds.toString()))
			{
				missingAwardIds.append(",");
			}
			missingAwardIds.append(id);
		}
	}
	
	View.OnLongClickListener longClickListener=new View.OnLongClickListener() 
	{
		@Override
		public boolean onLongClick(final View v)
		{
			// Asks for confirmation first; once confirmed, the row to clear is chosen by the
			// long-pressed layout's id.
			LoadingDialog.showConfirmDialog(CircleEventAwardAty.this, R.drawable.ic_launcher,
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.Delete_Confirm),
					false, true, true, new ConfirmDialog.ConfirmListener()
					{
						@Override
						public void onCancel()
						{
						}
						@Override
						public void onConfirm()
						{
							if(v.getId() == R.id.relRank1)
							{
								// Removing the map key is what makes collectAward treat the row as
								// empty; the image and fields are reset to match.
								awardPicMap.remove(1);
								awardImage1.setImageResource(R.drawable.defaultaward);
								awardName1Edit.setText("");
								awardNum1Edit.setText("");
							}
							else if(v.getId() == R.id.relRank2)
							{
								awardPicMap.remove(2);
								awardImage2.setImageResource(R.drawable.defaultaward);
								awardName2Edit.setText("");
								awardNum2Edit.setText("");
							}
							else if(v.getId() == R.id.relRank3)
							{
								awardPicMap.remove(3);
								awardImage3.setImageResource(R.drawable.defaultaward);
								awardName3Edit.setText("");
								awardNum3Edit.setText("");
							}
							else if(v.getId() == R.id.relRank4)
							{
								awardPicMap.remove(4);
								awardImage4.setImageResource(R.drawable.defaultaward);
								awardName4Edit.setText("");
								awardNum4Edit.setText("");
							}
						}	
					});
			// Returning false reports the long press as not consumed.
			return false;
		}
	};

	/**
	 * Sends the image to the crop action with a 1:1 aspect and 120 by 120 output; return-data asks
	 * for the bitmap in the result extras under "data", which request 3 reads.
	 */
	private void startCrop(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, imageMimeType);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * On success the returned "Value" becomes the picture id for currentRank. On failure the map
	 * is left as it was, so the row stays incomplete even though the preview already shows the new
	 * image.
	 */
	private void uploadAwardImage(byte[] imageData)
	{
		RequestWorker.getInstance().uploadImage(3, "BASE64", this,
				"method=2016&sMediaType=image", true, 
				imageData, new ResultCallback()
				{
					@Override
					protected void onError(String resultData)
					{
						showToast(resultData);
					}

					@Override
					protected void onResult(Object resultObj)
					{
						try
						{
							JSONObject json = (JSONObject)resultObj;
							if(json != null && json.getBoolean("Result"))
							{
								awardPicMap.put(currentRank, json.getString("Value"));
							}
							else
							{
								showToast(getResources().getString(R.string.Edt_AwardPIC_Error)+":"+json.getString("Message"));
							}
						}
						catch(JSONException e)
						{
							// A reply whose fields cannot be read gets only the generic
							// upload-error text.
							e.printStackTrace();
							showToastRes(R.string.Edt_AwardPIC_Error);
						}
					}
				});
	}
	
	/**
	 * 初始化view
	 */
	private void initViews()
	{
		titleText = (TextView)findViewById(R.id.txtTitle);
		titleText.setText(R.string.Event_Award_Set);
		
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		
		rank1Layout = (RelativeLayout)findViewById(R.id.relRank1);
		rank1Layout.setOnLongClickListener(longClickListener);
		
		awardImage1 = (ImageView)findViewById(R.id.imgAward1);
		awardImage1.setOnClickListener(clickListener);
		
		awardName1Edit = (EditText)findViewById(R.id.etAward1Name);
		awardNum1Edit = (EditText)findViewById(R.id.etAward1Num);
		
		rank2Layout = (RelativeLayout)findViewById(R.id.relRank2);
		rank2Layout.setOnLongClickListener(longClickListener);
		
		awardImage2 = (ImageView)findViewById(R.id.imgAward2);
		awardImage2.setOnClickListener(clickListener);
		
		awardName2Edit = (EditText)findViewById(R.id.etAward2Name);
		awardNum2Edit = (EditText)findViewById(R.id.etAward2Num);
		
		rank3Layout = (RelativeLayout)findViewById(R.id.relRank3);
		rank3Layout.setOnLongClickListener(longClickListener);
		
		awardImage3 = (ImageView)findViewById(R.id.imgAward3);
		awardImage3.setOnClickListener(clickListener);
		
		awardName3Edit = (EditText)findViewById(R.id.etAward3Name);
		awardNum3Edit = (EditText)findViewById(R.id.etAward3Num);
		
		rank4Layout = (RelativeLayout)findViewById(R.id.relRank4);
		rank4Layout.setOnLongClickListener(longClickListener);
		
		awardImage4 = (ImageView)findViewById(R.id.imgAward4);
		awardImage4.setOnClickListener(clickListener);
		
		awardName4Edit = (EditText)findViewById(R.id.etAward4Name);
		awardNum4Edit = (EditText)findViewById(R.id.etAward4Num);
		
		awardCommentEdit = (EditText)findViewById(R.id.etAwardComment);
		
		// The photo menu is inflated separately and shown as a popup; its three buttons share
		// clickListener with the screen.
		photoView = LayoutInflater.from(this).inflate(R.layout.popupmenu_photo, null);
		takePhotoButton = (Button) photoView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) photoView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) photoView.findViewById(R.id.btn_cancel);
		takePhotoButton.setOnClickListener(clickListener);
		pickPhotoButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		final View pop = photoView.findViewById(R.id.pop_layout);
		photoPopup = new ActionPopupWindow(this, photoView, LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT,pop.getTop());
		
		okButton = (Button)findViewById(R.id.btnOK);
		okButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Refills the rows from the "AWard" extra that OK produces; a string without exactly four "&"
	 * parts is ignored. Entry i of the id list is paired with entry i of the picture, name and
	 * count lists.
	 */
	private void loadAwards()
	{
		Intent intent=getIntent();
		// The comment is filled in even when the prize string is missing.
		awardCommentEdit.setText(intent.getStringExtra("AwardComment"));
		if(!TextUtils.isEmpty(intent.getStringExtra("AWard")))
		{
			String[] awards = intent.getStringExtra("AWard").split("&");
			if(awards == null || awards.length != 4)
				return;
			
			String[] ids = awards[0].split(",");
			String[] picIds = awards[1].split(",");
			String[] names = awards[2].split(",");
			String[] nums = awards[3].split(",");
			
			if(ids != null)
			{
				for(int i=0;i<ids.length;i++)
				{
					if(ids[i].equals("1"))
					{
						// Preloading the map marks the row as having a picture, so it passes OK
						// without a new upload.
						awardPicMap.put(1, picIds[i]);
						imageLoader.displayImage(Constants.mediaUrl +
				                "?id=" + picIds[i] + "&type=image", awardImage1);
						// Undoes the escaping done in collectAward.
						awardName1Edit.setText(names[i].replace("%2c", ",").replace("%26", "&"));
						awardNum1Edit.setText(nums[i]);
					}
					else if(ids[i].equals("2"))
					{
						awardPicMap.put(2, picIds[i]);
						imageLoader.displayImage(Constants.mediaUrl +
				                "?id=" + picIds[i] + "&type=image", awardImage2);
						awardName2Edit.setText(names[i].replace("%2c", ",").replace("%26", "&"));
						awardNum2Edit.setText(nums[i]);
					}
					else if(ids[i].equals("3"))
					{
						awardPicMap.put(3, picIds[i]);
						imageLoader.displayImage(Constants.mediaUrl +
				                "?id=" + picIds[i] + "&type=image", awardImage3);
						awardName3Edit.setText(names[i].replace("%2c", ",").replace("%26", "&"));
						awardNum3Edit.setText(nums[i]);
					}
					else if(ids[i].equals("4"))
					{
						awardPicMap.put(4, picIds[i]);
						imageLoader.displayImage(Constants.mediaUrl +
				                "?id=" + picIds[i] + "&type=image", awardImage4);
						awardName4Edit.setText(names[i].replace("%2c", ",").replace("%26", "&"));
						awardNum4Edit.setText(nums[i]);
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers, camera shots or crops are ignored.
		if(resultCode == RESULT_OK)
		{
			if (requestCode == 0)// 版本号低于19的调用方法
			{
				Uri uri = data.getData();
				startCrop(uri);
			}
			else if (requestCode == 1)// 版本号19及以上的调用方法
			{
				// ImageUtil.getPathFromUri turns the picker's URI into a file path for the crop.
				Uri uri = Uri.fromFile(new File(ImageUtil.getPathFromUri(this, data.getData())));
				startCrop(uri);
			}
			else if(requestCode == 2)
			{
				// The camera wrote to the file named in the capture intent, so the path is rebuilt
				// from photoFileName.
				startCrop(Uri.fromFile(new File(Constants.sdcardDir + "Image/" + photoFileName + ".jpg")));
			}
			else if(requestCode == 3)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
	            {
	                Bitmap bitmap = extras.getParcelable("data");
	                // Scales by 120/width and 120/height, e.g. 0.5 and about 0.667 for a 240 by
	                // 180 crop, aiming at a 120 by 120 thumbnail.
	                Bitmap thumbmap = ImageUtil.scaleBitmap(bitmap, 120f / bitmap.getWidth(),
	                		120f / bitmap.getHeight());
	                uploadAwardImage(ImageUtil.bitmapToBytes(thumbmap));
	                // The upload has already started; the preview goes to the row of currentRank
	                // at once.
	                if(currentRank == 1)
	                {
	                	awardImage1.setImageBitmap(thumbmap);
	                }
	                else if(currentRank == 2)
	                {
	                	awardImage2.setImageBitmap(thumbmap);
	                }
	                else if(currentRank == 3)
	                {
	                	awardImage3.setImageBitmap(thumbmap);
	                }
	                else if(currentRank == 4)
	                {
	                	awardImage4.setImageBitmap(thumbmap);
	                }
	            }
			}
		}
	}

	/**
	 * Saves the two values a camera or crop round trip needs if the activity is destroyed in
	 * between.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("photoFileName", photoFileName);
		outState.putInt("currentRank", currentRank);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restored before the views exist; awardPicMap is not saved, so after recreation it holds
		// only what loadAwards reads from the intent.
		if(savedInstanceState != null)
		{
			photoFileName = savedInstanceState.getString("photoFileName");
			currentRank = savedInstanceState.getInt("currentRank");
		}
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_circleeventaward);
		// The map must exist before initViews and loadAwards, since loadAwards writes to it.
		awardPicMap = new HashMap<Integer, String>();
		initViews();
		
		loadAwards();
	}
}
