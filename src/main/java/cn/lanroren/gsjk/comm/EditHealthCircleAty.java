/*
 * Lets the user create a circle or edit an existing one, with a name, an intro, a join switch and
 * a logo image. A nonzero "GPID" extra switches the screen to edit mode: the circle is loaded with
 * request 3213 to fill the fields, and a delete action becomes available. A logo goes through the
 * photo popup, then the camera or a picker, then a crop. The cropped bitmap is scaled, uploaded
 * with request 2016, and the returned id is kept in logoId. On save that id is sent with request
 * 3214 to create or 3215 to update.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditHealthCircleAty extends BaseActivity {

    private ImageView backImageView;

    private ImageView operateImageView;

    private TextView titleView;

    private ImageView logoImageView;

    private EditText nameEdit;

    private EditText introEdit;

    private Switch joinSwitch;

    private Button saveButton;

    /**
     * Created again on every logo tap. Its buttons can only be pressed while it is showing, so the
     * take, pick and cancel branches always find it set.
     */
    private ActionPopupWindow photoPopup;

    /**
     * Inflated once in initViews and handed to each new ActionPopupWindow, so the three buttons
     * keep the listeners set there.
     */
    private View photoPopupView;

    private Button takePhotoButton;

    private Button pickPhotoButton;

    private Button cancelButton;
    /**
     * Zero means create mode. Any other value is the id of the circle being edited, sent as iGPID.
     */
    private int circleId;
    /**
     * Random base name of the camera output file under Constants.sdcardDir + "Image/". The capture
     * in request 2 and the crop in its result must both use the same value.
     */
    private String photoFileName;
    /**
     * Server id of the logo, set by loadCircle from ICON or by a successful upload from Value. A
     * create request sends it as sICON only when it is non-empty.
     */
    private String logoId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before anything else so a camera result that arrives after the activity is
            // recreated still finds the captured file.
            photoFileName = savedInstanceState.getString("photoFileName");
        }
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_edithealthcircle);
        // Must be read before initViews, which picks the title and the delete icon from it, and
        // before the decision to call loadCircle.
        circleId = getIntent().getIntExtra("GPID", 0);
        initViews();
        if (circleId != 0) {
            loadCircle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file name across recreation. The camera app runs in front of this
        // screen, and the result for code 2 rebuilds the path from this name.
        outState.putString("photoFileName", photoFileName);
    }

    private void initViews() {

        // Built here so it exists before loadCircle shows the ICON image. If the image fails to
        // load, the default circle logo is shown instead.
        logoOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_error)
                .showImageOnFail(R.drawable.comm_logo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        backImageView = (ImageView) findViewById(R.id.imgBack);
        operateImageView = (ImageView) findViewById(R.id.imgOpe);
        logoImageView = (ImageView) findViewById(R.id.imgCircleLogo);
        titleView = (TextView) findViewById(R.id.txtTitle);
        // Create mode has no circle to delete, so the operate icon is hidden. In edit mode it
        // becomes the delete button.
        if (circleId == 0) {
            operateImageView.setVisibility(View.GONE);
            titleView.setText(R.string.Create_Circle);
        } else {
            operateImageView.setVisibility(View.VISIBLE);
            operateImageView.setBackgroundResource(R.drawable.bg_selector_delete);
            titleView.setText(R.string.Edit_Circle);
        }

        nameEdit = (EditText) findViewById(R.id.etName);
        // Both fields share one watcher, so an edit to either one re-checks whether Save may be
        // enabled.
        nameEdit.addTextChangedListener(inputWatcher);
        introEdit = (EditText) findViewById(R.id.etIntro);
        introEdit.addTextChangedListener(inputWatcher);
        joinSwitch = (Switch) findViewById(R.id.swtApply);
        saveButton = (Button) findViewById(R.id.btnSave);

        photoPopupView = LayoutInflater.from(this).inflate(R.layout.popupmenu_photo, null);
        cancelButton = (Button) photoPopupView.findViewById(R.id.btn_cancel);
        takePhotoButton = (Button) photoPopupView.findViewById(R.id.btn_take_photo);
        pickPhotoButton = (Button) photoPopupView.findViewById(R.id.btn_pick_photo);

        cancelButton.setOnClickListener(clickListener);
        takePhotoButton.setOnClickListener(clickListener);
        pickPhotoButton.setOnClickListener(clickListener);

        backImageView.setOnClickListener(clickListener);
        operateImageView.setOnClickListener(clickListener);
        logoImageView.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the screen's views and the popup's buttons, and it dispatches on
            // the view id.
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.imgOpe) {
                // Delete needs confirmation. On a true Result the app goes back to MainAty
                // (recreated, so it reads CurIndex 0: the community tab), closing the deleted
                // circle's screens above it; otherwise the server message is shown.
                LoadingDialog.showConfirmDialog(EditHealthCircleAty.this, R.drawable.ic_launcher
                        , getResources().getString(R.string.app_name)
                        , getResources().getString(R.string.Delete_Confirm)
                        , false, true, true, new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Request 3216 deletes the circle by id. The response is expected
                                // as a JSONObject with Result and Message.
                                RequestWorker.getInstance().submitRequest("3216"
                                        , EditHealthCircleAty.this
                                        ,
                                        "method=3216&iGPID=" + circleId
                                        , null
                                        , true
                                        , new ResultCallback() {
                                            @Override
                                            protected void onResult(Object data) {
                                                try {
                                                    JSONObject jsonObject = (JSONObject) data;
                                                    if (jsonObject.getBoolean("Result")) {
                                                        Intent intent = new Intent(EditHealthCircleAty.this, MainAty.class);
                                                        intent.putExtra("CurIndex", 0);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    } else {
                                                        showToast(jsonObject.getString("Message"));
                                                    }
                                                } catch (JSONException ex) {
                                                    showToast(ex.getMessage());
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                            }

                            // Cancelling the dialog leaves the screen unchanged.
                            @Override
                            public void onCancel() {
                            }
                        });
            } else if (v.getId() == R.id.imgCircleLogo) {
                // The last argument is the top of pop_layout inside the shared popup view. It is
                // read at the moment of each tap.
                photoPopup = new ActionPopupWindow(EditHealthCircleAty.this, photoPopupView
                        , ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT, photoPopupView.findViewById(R.id.pop_layout).getTop());
                photoPopup.showAtLocation(EditHealthCircleAty.this.getWindow().getDecorView(), Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, 0);
            } else if (v.getId() == R.id.btn_take_photo) {
                // A fresh UUID for each capture gives every photo its own file, so an earlier
                // capture is not reused.
                photoFileName = UUID.randomUUID().toString();
                Intent i_takePhoto = new Intent("android.media.action.IMAGE_CAPTURE");
                i_takePhoto.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Constants.sdcardDir + "Image/", photoFileName + ".jpg")));
                startActivityForResult(i_takePhoto, 2);
                // Closed after the camera starts, since the choice has been made.
                photoPopup.dismiss();
            } else if (v.getId() == R.id.btn_cancel) {
                photoPopup.dismiss();
            } else if (v.getId() == R.id.btn_pick_photo) {
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any app that can return an
                // openable image stream.
                Intent i_pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                i_pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);
                i_pickPhoto.setType(imageMimeType);
                // From API 19 the picked Uri goes through ImageUtil.getPathFromUri (code 1) before
                // cropping. Older versions pass it straight on (code 0).
                if (Build.VERSION.SDK_INT >= 19) {
                    startActivityForResult(i_pickPhoto, 1);
                } else {
                    startActivityForResult(i_pickPhoto, 0);
                }
                photoPopup.dismiss();
            } else if (v.getId() == R.id.btnSave) {
                submitCircle();
            }
        }
    };

    /**
     * Sends 3215 to update when circleId is set, or 3214 to create. Name and intro are URL-encoded
     * when appended. The screen closes only on a true Result. A false Result shows the server message, and
     * a parse failure shows a fixed error.
     */
    private void submitCircle() {
        StringBuilder requestContent = new StringBuilder();
        if (circleId != 0) {
            requestContent.append("method=3215&iGPID=").append(circleId)
                    .append("&sGNAME=").append(Uri.encode(nameEdit.getText().toString()))
                    .append("&sGDESC=").append(Uri.encode(introEdit.getText().toString()))
                    .append("&bJRYZ=").append(joinSwitch.isChecked())
                    .append("&sICON=").append(logoId);
            RequestWorker.getInstance().requestCached("3215", this, requestContent.toString(), true, new ResultCallback() {
                @Override
                protected void onResult(Object data) {
                    // A null response does nothing, and the screen stays open.
                    if (data != null) {
                        JSONObject jsonObject = (JSONObject) data;
                        try {
                            if (jsonObject.getBoolean("Result")) {
                                finish();
                            } else {
                                showToast(jsonObject.getString("Message"));
                            }
                        } catch (JSONException e) {
                            showToastRes(R.string.Edt_Circle_Error);
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // The create request carries no iGPID. The server assigns the id.
            requestContent.append("method=3214&sGNAME=").append(Uri.encode(nameEdit.getText().toString()))
                    .append("&sGDESC=").append(Uri.encode(introEdit.getText().toString()))
                    .append("&bJRYZ=").append(joinSwitch.isChecked());
            if (!TextUtils.isEmpty(logoId)) {
                requestContent.append("&sICON=").append(logoId);
            }
            RequestWorker.getInstance().requestCached("3214", this, requestContent.toString(), true, new ResultCallback() {
                @Override
                protected void onResult(Object data) {
                    if (data != null) {
                        JSONObject jsonObject = (JSONObject) data;
                        try {
                            if (jsonObject.getBoolean("Result")) {
                                finish();
                            } else {
                                showToast(jsonObject.getString("Message"));
                            }
                        } catch (JSONException e) {
                            showToastRes(R.string.Create_Circle_Error);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 and 1: picked from the gallery, 2: taken with the camera, 3: cropped image
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // On older versions the picked Uri goes straight to the crop activity.
                cropImage(data.getData());
            } else if (requestCode == 1) {
                // The picked Uri is turned into a file path and then into a file Uri before
                // cropping.
                cropImage(Uri.fromFile(new File(ImageUtil.getPathFromUri(this, data.getData()))));
            } else if (requestCode == 2) {
                // The camera returns no data here. The photo is read from the same path given as
                // EXTRA_OUTPUT, which is why photoFileName must survive recreation.
                cropImage(Uri.fromFile(new File(Constants.sdcardDir + "Image/", photoFileName + ".jpg")));
            } else if (requestCode == 3) {
                Bundle extras = data.getExtras();
                // The crop result carries the bitmap in the "data" extra because cropImage asks
                // for return-data. Without that extra nothing happens.
                if (extras != null && extras.getParcelable("data") != null) {
                    Bitmap logo = extras.getParcelable("data");
                    // The factors take the crop's width to 240 and its height to 180. A 200 by 150
                    // crop, as cropImage requests, gives 240/200 = 1.2 and 180/150 = 1.2.
                    float scaleX = (float) 240 / (float) logo.getWidth();
                    float scaleY = (float) 180 / (float) logo.getHeight();
                    Bitmap scaleLogo = ImageUtil.scaleBitmap(logo, scaleX, scaleY);
                    byte[] logoStr = ImageUtil.bitmapToBytes(scaleLogo);
                    uploadLogo(logoStr);
                    // The preview is set whether or not the upload then succeeds. logoId changes
                    // only on a successful upload.
                    logoImageView.setImageBitmap(scaleLogo);
                }
            }
        }
    }

    /**
     * Starts the system crop action as request 3 with a 4:3 frame and a 200 by 150 output. The
     * cropped bitmap comes back in the result extras instead of a file.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Sends the logo bytes with method 2016. A true Result stores Value in logoId for the next
     * save.
     */
    private void uploadLogo(byte[] logo) {
        RequestWorker.getInstance().uploadImage(3, "BASE64", this, "method=2016&sMediaType=image", true
                , logo, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        try {
                            JSONObject json = (JSONObject) data;
                            if (json != null && json.getBoolean("Result")) {
                                logoId = json.getString("Value");
                                showToastRes(R.string.Edt_CircleLogo_Success);
                            } else {
                                // The server Message is appended after a colon only when a JSON
                                // object came back.
                                showToast(getResources().getString(R.string.Edt_CircleLogo_Error) + (json != null ? ":" + json.getString("Message") : ""));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showToastRes(R.string.Edt_CircleLogo_Error);
                        }
                    }

                    @Override
                    protected void onError(String message) {
                        showToast(message);
                    }
                });
    }

    /**
     * Fills the form for edit mode from request 3213 while a progress dialog is shown.
     */
    private void loadCircle() {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular
                , getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("3213", this, "method=3213&iGPID=" + circleId
                , null, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        if (data != null) {
                            JSONObject json = (JSONObject) data;
                            try {
                                if (json != null && json.getBoolean("Result")) {
                                    // The logo is fetched only when ICON is non-empty. Otherwise
                                    // the image view keeps its layout image.
                                    if (!TextUtils.isEmpty(json.optString("ICON", ""))) {
                                        imageLoader.displayImage(Constants.mediaUrl + "?id=" + json.getString("ICON") + "&type=image",
                                                logoImageView, logoOptions);
                                    }
                                    nameEdit.setText(json.getString("GNAME"));
                                    introEdit.setText(json.getString("GDESC"));
                                    joinSwitch.setChecked(json.getBoolean("JRYZ"));
                                    // Stores the current logo id so that an update without a new
                                    // upload resends the same icon.
                                    logoId = json.getString("ICON");
                                } else {
                                    if (json != null) {
                                        showToast(getResources().getString(R.string.Load_Error) + ":" + json.optString("Message"));
                                    } else {
                                        showToast(getResources().getString(R.string.Load_Error));
                                    }
                                }
                            } catch (JSONException ex) {
                                showToastRes(R.string.Load_Error);
                            }
                        } else {
                            showToastRes(R.string.Load_Error);
                        }
                        // Runs after every branch, including parse failures, so the progress
                        // dialog is always closed once a response arrives.
                        LoadingDialog.dismissDialog(EditHealthCircleAty.this);
                    }
                });
    }


    private final String imageMimeType = "image/*";

    DisplayImageOptions logoOptions;

    /**
     * Shared image loader instance, used by loadCircle with logoOptions.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Enables Save only when both name and intro hold text other than whitespace.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes input of only spaces count as empty. For example, a name of "  "
            // keeps Save disabled.
            if (TextUtils.isEmpty(nameEdit.getText().toString().trim())
                    || TextUtils.isEmpty(introEdit.getText().toString().trim())) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        }
    };
}
