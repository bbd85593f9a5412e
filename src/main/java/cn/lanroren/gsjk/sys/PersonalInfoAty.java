/*
 * Shows the user's profile in a form of tappable rows and lets the user edit each field, then
 * sends the whole form to the server. On creation, loadPersonalInfo fills the row TextViews from a
 * server request, unless the intent carries a "from" extra. Each row opens an input dialog or
 * wheel picker, and confirming writes the value straight back into that row's TextView, so the
 * TextViews are the only store of edited values until saveInfo reads them into one request. A new
 * photo flows from a popup menu through the camera or gallery, then a crop activity, then
 * onActivityResult, which scales and uploads it. The fields wheelContainer, dialogView, okButton
 * and cancelButton are shared by all dialogs and are overwritten each time one is built.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.qrcode.encode.QRCodeEncoder;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.ArrayWheelAdapter;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.PedometerClient;

import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile editing screen; every row click goes through mainClickListener, and the photo menu's
 * buttons go through popupClickListener.
 */
public class PersonalInfoAty extends BaseActivity {
    DisplayImageOptions imageOptions;
    private ImageView backImage;
    private ImageView operationImage;
    private TextView titleText;
    private RelativeLayout nameLayout;
    private RelativeLayout nicknameLayout;
    private RelativeLayout qrLayout;
    private RelativeLayout sexLayout;
    private RelativeLayout birthdateLayout;
    private RelativeLayout heightLayout;
    private RelativeLayout weightLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout areaLayout;
    private RelativeLayout detailAreaLayout;
    private RelativeLayout inviteCodeLayout;

    private TextView nameText;
    private TextView sexText;
    private TextView birthdateText;
    private TextView heightText;
    private TextView weightText;
    private TextView nicknameText;
    private TextView area1Text;
    private TextView area2Text;
    private TextView addressText;
    private TextView inviteCodeText;
    private Button saveButton;
    /**
     * Holds the most recently inflated picker layout; the show*Picker methods assign it and
     * mainClickListener then displays it, so each picker must be built before it is shown.
     */
    private View wheelContainer;
    private View dialogView;
    private TextView dialogTitle;
    private EditText nameInput;
    private EditText nicknameInput;
    private EditText addressInput;
    private EditText inviteCodeInput;
    private ImageView qrImage;
    private Button okButton;
    private Button cancelButton;
    private Intent activityIntent;
    private ImageView photoImage;
    private ActionPopupWindow popupWindow;
    private View popupMenuView;
    private Button takePhotoButton;
    private Button pickPhotoButton;
    private Button popupCancelButton;

    /**
     * Random file name chosen for each camera capture; onActivityResult rebuilds the same path
     * from it for request code 2, and onSaveInstanceState keeps it across activity recreation.
     */
    private String photoFileName;
    private String userId;
    /**
     * Parallel to subAreaNames: subAreaNames[i] holds the sub-area names belonging to
     * areaNames[i]; both are rebuilt by loadAreaData.
     */
    private String[] areaNames;
    private String[][] subAreaNames;
    private SharedPreferences preferences;

    private String photoId;
    /**
     * True when the launching intent has a "from" extra; it skips the server load and, after a
     * successful save, opens MainAty instead of finishing.
     */
    private boolean openedFromAnother = false;
    /**
     * Name from the intent's "name" extra, shown in both the name and nickname rows when the
     * screen is opened from another one.
     */
    private String presetName = null;
    private final String mimeType = "image/*";
    private int selectedAreaIndex = 0;
    private String savedArea = "";
    private String pendingValue = "";
    /**
     * Once true, saveInfo stops sending sInviting; it is set when the server already reports a
     * code or after a successful save with a non-empty code.
     */
    private boolean hasInviteCode = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Handles the three buttons of the photo popup; each action also dismisses the popup.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_cancel) {
                popupWindow.dismiss();
            } else if (v.getId() == R.id.btn_take_photo) {
                // A fresh UUID per capture means every shot writes to its own file under
                // Constants.sdcardDir + "Image/".
                photoFileName = UUID.randomUUID().toString();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The "output" extra is the platform's key for the capture destination, so the
                // camera writes the full image to this file instead of returning it in the result.
                intent.putExtra("output", Uri.fromFile(new File(
                        Constants.sdcardDir + "Image/", photoFileName
                        + ".jpg")));
                startActivityForResult(intent, 2);
                popupWindow.dismiss();
            } else if (v.getId() == R.id.btn_pick_photo) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                // From KitKat on, the picker can return a document URI, so request code 1 makes
                // onActivityResult resolve it to a file path before cropping; older versions use
                // code 0 and crop the URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivityForResult(intent, 0);
                }
                popupWindow.dismiss();
            }
        }
    };

    /**
     * Dispatches every row, the back and card icons and the save button by view id; edits only
     * change the row TextViews and are not sent until btnSave triggers saveInfo.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.relPhoto) {
                // A new popup is created on each tap but the menu view inflated once in initViews
                // is reused; -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                popupWindow = new ActionPopupWindow(PersonalInfoAty.this,
                        popupMenuView, -1, -2, popupMenuView.findViewById(R.id.pop_layout).getTop());
                // Gravity 81 is BOTTOM | CENTER_HORIZONTAL, so the menu sits at the bottom centre
                // of the window.
                popupWindow
                        .showAtLocation(getWindow().getDecorView(), 81, 0, 0);
            } else if (v.getId() == R.id.relQY) {
                // The area list is re-read from assets on every tap, so the arrays below are
                // always freshly filled before the search.
                loadAreaData();
                // num1 becomes the index of the area equal to area1Text and num2 the index of the
                // sub-area equal to area2Text inside it; with no match both stay 0. For example,
                // empty texts open the wheels at the first area and its first sub-area, and if a
                // name repeats the last match wins.
                int num1 = 0;
                int num2 = 0;
                for (int i = 0; i < areaNames.length; i++) {
                    if (area1Text.getText().toString().equals(areaNames[i])) {
                        for (int j = 0; j < subAreaNames[i].length; j++) {
                            if (area2Text.getText().toString().equals(subAreaNames[i][j])) {
                                num2 = j;
                            }
                        }
                        num1 = i;
                    }
                }
                wheelContainer = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_area, null);
                WheelView provinceWheel = (WheelView) wheelContainer.findViewById(R.id.wheelQY1);
                provinceWheel.setValueTextColor(0xFF03A86D);
                final WheelView cityWheel = (WheelView) wheelContainer.findViewById(R.id.wheelQY2);
                cityWheel.setValueTextColor(0xFF03A86D);
                final WheelView finalProvinceWheel = provinceWheel;
                okButton = (Button) wheelContainer.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming closes the dialog and copies the currently shown item of each
                        // wheel into the two area texts; the values are not sent until save.
                        LoadingDialog.dismissDialog(v.getContext());
                        area1Text.setText(finalProvinceWheel.getAdapter().getItem(finalProvinceWheel
                                .getCurrentItem()));
                        area2Text.setText(cityWheel.getAdapter().getItem(cityWheel.getCurrentItem()));
                    }
                });
                cancelButton = (Button) wheelContainer.findViewById(R.id.btnCancel);
                // The two wheels are linked by the helper and open at the positions num1 and num2
                // found above.
                WheelPickerHelper.initLinkedWheels(getBaseContext(), areaNames,
                        subAreaNames, 18, R.drawable.wheel_select_line, num1,
                        num2, provinceWheel, cityWheel, cancelButton);
                LoadingDialog.showViewDialog(wheelContainer);
            } else if (v.getId() == R.id.relKHXM) {
                // Name editor: the dialog starts with the current name, and OK copies the input
                // back into nameText; Cancel discards it.
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.Edt_Name);
                nameInput = (EditText) dialogView.findViewById(R.id.edtString);
                nameInput.setText(nameText.getText());
                // LengthFilter truncates anything beyond 5 characters, including pasted text.
                nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nameText.setText(nameInput.getText());
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
                // The soft keyboard is requested after the dialog is shown, so the user can type
                // at once.
                DensityUtil.showSoftInput(getBaseContext());
            } else if (v.getId() == R.id.relKHNC) {
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.Edt_NC);
                nicknameInput = (EditText) dialogView.findViewById(R.id.edtString);
                nicknameInput.setText(nicknameText.getText());
                // Nicknames are capped at 16 characters by the same kind of filter.
                nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nicknameText.setText(nicknameInput.getText());
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
                DensityUtil.showSoftInput(getBaseContext());
            } else if (v.getId() == R.id.relQR) {
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_image, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.QR_Card);
                qrImage = (ImageView) dialogView.findViewById(R.id.imgView);
                try {
                    // The QR image encodes a URL built from Constants.baseUrl and userId, which
                    // loadPersonalInfo sets; 400 is the size passed to the encoder.
                    Bitmap bitmap = QRCodeEncoder.createQRCode(Constants.baseUrl + "QR/4?act=HYGZ&UID=" + userId, 400);
                    qrImage.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    // On an encoding failure the exception is only logged and the dialog still
                    // opens with an empty image.
                    e.printStackTrace();
                }
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
            } else if (v.getId() == R.id.relKHXB) {
                // Each picker helper first assigns wheelContainer, so it must run before the
                // dialog is shown; the same order holds for the three branches below.
                showSexPicker();
                LoadingDialog.showViewDialog(wheelContainer);
            } else if (v.getId() == R.id.relCSSJ) {
                showBirthdatePicker();
                LoadingDialog.showViewDialog(wheelContainer);
            } else if (v.getId() == R.id.relHeight) {
                showHeightPicker();
                LoadingDialog.showViewDialog(wheelContainer);
            } else if (v.getId() == R.id.relWeight) {
                showWeightPicker();
                LoadingDialog.showViewDialog(wheelContainer);
            } else if (v.getId() == R.id.relDetailArea) {
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.Edt_DetailArea);
                addressInput = (EditText) dialogView.findViewById(R.id.edtString);
                addressInput.setText(addressText.getText());
                // Detailed addresses are capped at 40 characters.
                addressInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addressText.setText(addressInput.getText());
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
                DensityUtil.showSoftInput(getBaseContext());
            } else if (v.getId() == R.id.relInvitCode) {
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitle.setText(R.string.InvitCode_Title);
                inviteCodeInput = (EditText) dialogView.findViewById(R.id.edtString);
                inviteCodeInput.setHint(R.string.InvitCode_Hit);
                inviteCodeInput.setText(inviteCodeText.getText());
                // Input type 3 is InputType.TYPE_CLASS_PHONE, which brings up the phone-style
                // numeric keypad.
                inviteCodeInput.setInputType(3);
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteCodeText.setText(inviteCodeInput.getText());
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.dismissDialog(dialogView.getContext());
                    }
                });
                LoadingDialog.showViewDialog(dialogView);
                DensityUtil.showSoftInput(getBaseContext());
            } else if (v.getId() == R.id.btnSave) {
                saveInfo();
            } else if (v.getId() == R.id.imgOpe) {
                // The card icon opens YGInfoAty through the base class helper.
                openActivity(YGInfoAty.class);
            }
        }
    };

    /**
     * Launches the crop activity with a 4:5 aspect ratio and a requested 160 by 200 output;
     * "return-data" asks for the bitmap inline in the result's "data" extra, which
     * onActivityResult reads under request code 3.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 5);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Inflates the single-number wheel layout into the shared wheelContainer and forwards the
     * target text, min, step, default and unit label unchanged to WheelPickerHelper.bindTextWheel,
     * which wires the wheel to its own local OK and Cancel buttons.
     */
    private void showNumberWheel(TextView targetTextView, int min, int step,
                                 int defaultValue, String unit) {
        wheelContainer = LayoutInflater.from(getBaseContext())
                .inflate(R.layout.wheel_simplenum, null);
        WheelView numberWheel = (WheelView) wheelContainer.findViewById(R.id.wheelSimpleNum);
        numberWheel.setValueTextColor(0xFF03A86D);
        Button wheelOkButton = (Button) wheelContainer.findViewById(R.id.btnOK);
        Button wheelCancelButton = (Button) wheelContainer.findViewById(R.id.btnCancel);
        WheelPickerHelper.bindTextWheel(getBaseContext(), targetTextView,
                20, R.drawable.wheel_select_line, min, step, defaultValue,
                unit, numberWheel, wheelOkButton, wheelCancelButton);
    }

    /**
     * Inflates the string-array wheel into wheelContainer and binds it to the adapter through
     * WheelPickerHelper.bindAdapterWheel, overwriting the shared okButton and cancelButton fields.
     */
    private void showArrayWheel(TextView targetTextView, ArrayWheelAdapter<String> adapter,
                                int defaultValue) {
        wheelContainer = LayoutInflater.from(getBaseContext())
                .inflate(R.layout.wheel_arraystring, null);
        WheelView arrayWheel = (WheelView) wheelContainer.findViewById(R.id.wheelString);
        arrayWheel.setValueTextColor(0xFF03A86D);
        okButton = (Button) wheelContainer.findViewById(R.id.btnOK);
        cancelButton = (Button) wheelContainer.findViewById(R.id.btnCancel);
        WheelPickerHelper.bindAdapterWheel(getBaseContext(), adapter, targetTextView, 20, R.drawable.wheel_select_line, defaultValue, arrayWheel, okButton, cancelButton);
    }

    /**
     * Uploads the cropped image bytes with method=2018 and the "BASE64" label; on success the
     * server's "Value" becomes the stored "photo" id that loadPersonalInfo later uses to build the
     * image URL.
     */
    private void uploadPhoto(byte[] imageData) {
        RequestWorker.getInstance().uploadImage(3, "BASE64", PersonalInfoAty.this, "method=2018", true, imageData, new ResultCallback()
                   {
                       @Override
                       protected void onResult(Object object) {
                           try {
                               JSONObject response = (JSONObject) object;
                               // A null response and a Result of false are told apart: only the
                               // latter has a "Message" to append to the error toast.
                               if (response != null && response.getBoolean("Result")) {
                                   SharedPreferences.Editor editor = getPrefs().edit();
                                   editor.putString("photo", response.getString("Value"));
                                   editor.commit();
                                   showToastRes(R.string.Edt_photo_success);
                               } else if (response != null) {
                                   showToast(getResources().getString(
                                           R.string.Edt_photo_error)
                                           + ":"
                                           + response
                                           .getString("Message"));
                               } else {
                                   showToastRes(R.string.Edt_photo_error);
                               }
                           } catch (JSONException e) {
                               e.printStackTrace();
                               showToastRes(R.string.Edt_photo_error);
                           }
                       }

                       @Override
                       protected void onError(String errorMsg) {
                           showToast(errorMsg);
                       }
                   }
        );
    }

    /**
     * Binds every view and listener, inflates the photo popup menu once for reuse, and then either
     * loads the profile from the server or applies presetName; it must run after onCreate has read
     * the intent extras.
     */
    private void initViews() {
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(mainClickListener);
        operationImage = (ImageView) findViewById(R.id.imgOpe);
        operationImage.setBackgroundResource(R.drawable.button_selector_card);
        operationImage.setOnClickListener(mainClickListener);
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.PersonInfo);

        photoImage = (ImageView) findViewById(R.id.imgPhoto);
        nameLayout = (RelativeLayout) findViewById(R.id.relKHXM);
        nameLayout.setOnClickListener(mainClickListener);
        nicknameLayout = (RelativeLayout) findViewById(R.id.relKHNC);
        nicknameLayout.setOnClickListener(mainClickListener);
        qrLayout = (RelativeLayout) findViewById(R.id.relQR);
        qrLayout.setOnClickListener(mainClickListener);
        sexLayout = (RelativeLayout) findViewById(R.id.relKHXB);
        sexLayout.setOnClickListener(mainClickListener);
        birthdateLayout = (RelativeLayout) findViewById(R.id.relCSSJ);
        birthdateLayout.setOnClickListener(mainClickListener);
        heightLayout = (RelativeLayout) findViewById(R.id.relHeight);
        heightLayout.setOnClickListener(mainClickListener);
        weightLayout = (RelativeLayout) findViewById(R.id.relWeight);
        weightLayout.setOnClickListener(mainClickListener);
        photoLayout = (RelativeLayout) findViewById(R.id.relPhoto);
        photoLayout.setOnClickListener(mainClickListener);
        areaLayout = (RelativeLayout) findViewById(R.id.relQY);
        areaLayout.setOnClickListener(mainClickListener);
        detailAreaLayout = (RelativeLayout) findViewById(R.id.relDetailArea);
        detailAreaLayout.setOnClickListener(mainClickListener);
        // Unlike the other rows, the invite-code row gets no listener here; loadPersonalInfo
        // attaches one only when no code exists yet.
        inviteCodeLayout = (RelativeLayout) findViewById(R.id.relInvitCode);
        nameText = (TextView) findViewById(R.id.txtKHXM);
        nicknameText = (TextView) findViewById(R.id.txtKHNC);
        sexText = (TextView) findViewById(R.id.txtKHXB);
        birthdateText = (TextView) findViewById(R.id.txtCSSJ);
        heightText = (TextView) findViewById(R.id.txtHeight);
        weightText = (TextView) findViewById(R.id.txtWeight);
        area1Text = (TextView) findViewById(R.id.txtQY1);
        area2Text = (TextView) findViewById(R.id.txtQY2);
        addressText = (TextView) findViewById(R.id.txtDetailArea);
        inviteCodeText = (TextView) findViewById(R.id.txtInvitCode);
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(mainClickListener);
        popupMenuView = LayoutInflater.from(PersonalInfoAty.this).inflate(R.layout.popupmenu_photo, null);
        popupCancelButton = (Button) popupMenuView.findViewById(R.id.btn_cancel);
        takePhotoButton = (Button) popupMenuView.findViewById(R.id.btn_take_photo);
        pickPhotoButton = (Button) popupMenuView.findViewById(R.id.btn_pick_photo);
        popupCancelButton.setOnClickListener(popupClickListener);
        takePhotoButton.setOnClickListener(popupClickListener);
        pickPhotoButton.setOnClickListener(popupClickListener);

        // Opened from another screen with a name, the photo row is hidden and the name fills both
        // name and nickname; with no name, the rows keep their layout defaults.
        if (!openedFromAnother) {
            loadPersonalInfo();
        } else if (presetName != null) {
            photoLayout.setVisibility(View.GONE);
            nameText.setText(presetName);
            nicknameText.setText(presetName);
        }
    }

    /**
     * Shows a progress dialog, requests "3021", and on success fills every row, records userId,
     * caches photo, nickname, height and weight in SharedPreferences and loads the photo; the
     * progress dialog is dismissed in both callbacks.
     */
    private void loadPersonalInfo() {
        LoadingDialog.showProgressDialog(PersonalInfoAty.this, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("3021", PersonalInfoAty.this, "method=3021",
                null, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object object) {
                        LoadingDialog.dismissDialog(PersonalInfoAty.this);
                        try {
                            JSONObject jsonObject = (JSONObject) object;
                            if (jsonObject != null && jsonObject.getBoolean("Result")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // userId is used later in the QR code URL.
                                userId = jsonObject.optString("UID", "");
                                nameText.setText(jsonObject.optString("name", ""));
                                nicknameText.setText(jsonObject.optString("nickname", ""));
                                area1Text.setText(jsonObject.optString("area1", ""));
                                area2Text.setText(jsonObject.optString("area2", ""));
                                // Missing sex or birthdate fall back to string resources; missing
                                // height and weight fall back to 170 and 65.
                                sexText.setText(jsonObject.optString("sex",
                                        getResources().getString(R.string.Def_KHXB)));
                                birthdateText.setText(jsonObject.optString("birthdate",
                                        getResources().getString(R.string.Def_CSRQ)));
                                // optInt truncates a decimal, so a height of 172.6 displays as
                                // "172"; the integer text is what showHeightPicker and
                                // showWeightPicker later parse with Integer.parseInt, while the
                                // preferences below keep 172.6 through optDouble.
                                heightText.setText(String.valueOf(jsonObject.optInt("height", 170)));
                                weightText.setText(String.valueOf(jsonObject.optInt("weight", 65)));
                                photoId = jsonObject.optString("photo", "");
                                // An empty photo id leaves any earlier stored id in place, so the
                                // image below is still built from that older id.
                                if (!TextUtils.isEmpty(photoId)) {
                                    editor.putString("photo", photoId);
                                }
                                if (!TextUtils.isEmpty(nicknameText.getText())) {
                                    editor.putString("nickname", nicknameText.getText().toString());
                                }
                                editor.putFloat("height", (float) jsonObject.optDouble("height", 170));
                                editor.putFloat("weight", (float) jsonObject.optDouble("weight", 65));
                                editor.commit();
                                // The URL reads the id back from preferences after commit, so it
                                // reflects either the new id or the one stored earlier, and the
                                // empty string if neither exists.
                                imageLoader.displayImage(
                                                Constants.photoUrl + "?id="
                                                        + preferences.getString("photo", ""),
                                                photoImage, imageOptions
                                        );
                                addressText.setText(jsonObject.optString("address", ""));
                                // The invite code can only be edited while none is set yet
                                if (TextUtils.isEmpty(jsonObject.optString("inviting",
                                        ""))) {
                                    // Here the text is set to the empty value, and the listener
                                    // makes the row editable.
                                    inviteCodeText.setText(jsonObject.optString("inviting", ""));
                                    inviteCodeLayout.setOnClickListener(mainClickListener);
                                } else {
                                    hasInviteCode = true;
                                    inviteCodeText.setText(jsonObject.optString("inviting", ""));
                                }
                            } else {
                                // Only a Result of false shows the load error; a JSONException is
                                // just logged, and the progress dialog was already dismissed
                                // above.
                                showToastRes(R.string.Load_Error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(String errorMsg) {
                        super.onError(errorMsg);
                        LoadingDialog.dismissDialog(PersonalInfoAty.this);
                        showToast(errorMsg);
                    }
                }
        );
    }

    /**
     * Builds the save request from the row TextViews; heightText and weightText must hold numbers,
     * and Double.parseDouble turns "172" into "172.0" in the query. Name, nickname and address are
     * percent-encoded with Uri.encode.
     */
    private void saveInfo() {
        String params = "method=3022&name=" + Uri.encode(nameText.getText().toString()) + "&height=" +
                Double.parseDouble(heightText.getText().toString()) + "&weight=" +
                Double.parseDouble(weightText.getText().toString()) + "&nickname=" +
                Uri.encode(nicknameText.getText().toString()) + "&sex=" + sexText.getText() + "&birthdate=" +
                birthdateText.getText() + "&area1=" + area1Text.getText() + "&area2=" +
                area2Text.getText() + "&address=" + Uri.encode(addressText.getText().toString());
        // sInviting is sent only while no invite code is known, even when the text is empty.
        if (!hasInviteCode) {
            params = params + "&sInviting=" + inviteCodeText.getText().toString();
        }

        // Sent through requestCached with key "3022"; the callbacks run with the server's JSON
        // result.
        RequestWorker.getInstance().requestCached("3022", PersonalInfoAty.this,
                params, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object object) {
                        try {
                            JSONObject jsonObject = (JSONObject) object;
                            if (jsonObject != null && jsonObject.getBoolean("Result")) {
                                // On success the saved values are mirrored into preferences so
                                // other parts of the app can read them without another request.
                                SharedPreferences.Editor editor = getPrefs().edit();
                                editor.putString("name", nameText.getText().toString());
                                editor.putString("nickname", nicknameText.getText().toString());
                                // Gender is stored as 1 when the text equals the first sex option
                                // and as 2 for anything else, including an empty text.
                                int gender = !sexText.getText().equals("男") ? 2 : 1;
                                editor.putInt("khxb", gender);
                                // Age is derived from the birthdate text by DateUtils.getAge and
                                // stored as an integer.
                                int age = DateUtils.getAge(birthdateText.getText().toString());
                                editor.putInt("age", age);
                                editor.putFloat("height", Float.parseFloat(heightText.getText().toString()));
                                editor.putFloat("weight", Float.parseFloat(weightText.getText().toString()));
                                editor.commit();
                                // After a successful save with a non-empty code, later saves from
                                // this screen omit sInviting.
                                if (!TextUtils.isEmpty(inviteCodeText.getText().toString())) {
                                    hasInviteCode = true;
                                }
                                showToastRes(R.string.Save_Success);
                                // The step service is started only after a successful save.
                                PedometerClient.startStepService(PersonalInfoAty.this);
                                // When opened from another screen the user moves on to MainAty;
                                // otherwise this screen simply closes.
                                if (openedFromAnother) {
                                    openActivity(MainAty.class);
                                } else {
                                    finish();
                                }
                            } else if (jsonObject != null) {
                                showToast(getResources().getString(
                                        R.string.Save_Error) + ":"
                                        + jsonObject.getString("Message"));
                            } else {
                                showToastRes(R.string.Save_Error);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged, with no toast.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(String errorMsg) {
                        super.onError(errorMsg);
                        showToast(errorMsg);
                    }
                }
        );
    }

    /**
     * Opens the date wheels at the current birthdate, or at today when it is empty. A non-empty
     * text must be three dash-separated integers: "1990-05-17" opens at year 1990, month 5, day
     * 17.
     */
    private void showBirthdatePicker() {
        int defaultYear;
        int defaultMonth;
        int defaultDay;
        Calendar calendar = Calendar.getInstance();
        if (TextUtils.isEmpty(birthdateText.getText())) {
            defaultYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to match the one-based month parsed from
            // the text.
            defaultMonth = calendar.get(Calendar.MONTH) + 1;
            defaultDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String[] dateParts = birthdateText.getText().toString().split("-");
            defaultYear = Integer.parseInt(dateParts[0]);
            defaultMonth = Integer.parseInt(dateParts[1]);
            defaultDay = Integer.parseInt(dateParts[2]);
        }

        wheelContainer = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_date, null);
        WheelView yearWheel = (WheelView) wheelContainer.findViewById(R.id.wheelDateYear);
        WheelView monthWheel = (WheelView) wheelContainer.findViewById(R.id.wheelDateMonth);
        WheelView dayWheel = (WheelView) wheelContainer.findViewById(R.id.wheelDateDay);
        dayWheel.setValueTextColor(0xFF03A86D);
        monthWheel.setValueTextColor(0xFF03A86D);
        yearWheel.setValueTextColor(0xFF03A86D);
        okButton = (Button) wheelContainer.findViewById(R.id.btnOK);
        cancelButton = (Button) wheelContainer.findViewById(R.id.btnCancel);
        // The year range passed starts at 1900 with a count of the current year minus 1900; the
        // helper writes the chosen date back into birthdateText.
        WheelPickerHelper.initDatePickerToText(this, birthdateText, 18,
                R.drawable.wheel_select_line, yearWheel, monthWheel, dayWheel, okButton,
                cancelButton, defaultYear, defaultMonth, defaultDay, 1900,
                calendar.get(Calendar.YEAR) - 1900, false);
    }

    /**
     * Selects index 0 when the text equals the first option and 1 for any other non-empty text; an
     * empty text also opens at index 0.
     */
    private void showSexPicker() {
        int defaultIndex = 0;
        if (!TextUtils.isEmpty(sexText.getText())) {
            defaultIndex = sexText.getText().equals("男") ? 0 : 1;
        }

        String[] sexOptions = new String[]{"男", "女"};
        // The two options are the same strings that saveInfo and the index check above compare
        // against, so they must stay identical.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(sexOptions, 2);
        showArrayWheel(sexText, adapter, defaultIndex);
    }

    /**
     * The default is the current height minus 10, or 180 when empty; for example, "170" yields
     * 160. The text must be an integer string, as loadPersonalInfo writes it.
     */
    private void showHeightPicker() {
        int defaultHeight = !TextUtils.isEmpty(heightText.getText())
                ? Integer.parseInt(heightText.getText().toString()) - 10 : 180;
        // 250 and 10 are passed as min and step along with the unit label, and the helper writes
        // the choice into heightText.
        showNumberWheel(heightText, 250, 10, defaultHeight, "厘米");
    }

    /**
     * Same derivation as height: "65" yields a default of 55, and an empty text gives 80.
     */
    private void showWeightPicker() {
        int defaultWeight = !TextUtils.isEmpty(weightText.getText())
                ? Integer.parseInt(weightText.getText().toString()) - 10 : 80;
        showNumberWheel(weightText, 150, 10, defaultWeight, "公斤");
    }

    /**
     * Reads the asset AreaSelect.txt as UTF-8, joins its lines without separators and parses it as
     * a JSON array of objects, each with "Name" and a "Subs" array, filling areaNames and
     * subAreaNames in the same order.
     */
    private void loadAreaData() {
        try {
            InputStream inputStream = getAssets().open("AreaSelect.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"));
            StringBuilder content = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            } finally {
                // Closing the reader also closes the asset stream it wraps, even when reading
                // fails.
                reader.close();
            }
            JSONArray jsonArray = new JSONArray(content.toString());
            areaNames = new String[jsonArray.length()];
            subAreaNames = new String[areaNames.length][];
            for (int i = 0; i < jsonArray.length(); i++) {
                areaNames[i] = ((JSONObject) jsonArray.get(i)).getString("Name");
                // selectedAreaIndex becomes the index of the area whose name equals savedArea,
                // with the last match winning.
                if (savedArea.equals(areaNames[i])) {
                    selectedAreaIndex = i;
                }
                JSONArray subArray = ((JSONObject) jsonArray.get(i)).getJSONArray("Subs");
                subAreaNames[i] = new String[subArray.length()];
                for (int j = 0; j < subArray.length(); j++) {
                    // toString() turns each sub entry into text whatever its JSON type.
                    subAreaNames[i][j] = subArray.get(j).toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Request codes: 0/1 picked image, 2 camera capture, 3 cropped result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled or failed picks, captures and crops are ignored.
        if (resultCode == -1) {
            if (requestCode == 0) {
                startCrop(data.getData());
            } else if (requestCode == 1) {
                // The document URI is resolved to a file path by ImageUtil, and a file URI is then
                // handed to the crop activity.
                File file = new File(ImageUtil.getPathFromUri(this, data.getData()));
                startCrop(Uri.fromFile(file));
            } else if (requestCode == 2) {
                // The path is rebuilt from photoFileName exactly as the capture intent built it,
                // which is why that name survives recreation.
                startCrop(Uri.fromFile(new File(Constants.sdcardDir + "Image/" + photoFileName + ".jpg")));
            } else if (requestCode == 3) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Bitmap bitmap = bundle.getParcelable("data");
                    // Scale factors force the result to exactly 160 by 200 whatever size the crop
                    // returned; for example, a 320 by 400 bitmap gets 0.5 and 0.5.
                    float scaleX = 160.0f / bitmap.getWidth();
                    float scaleY = 200.0f / bitmap.getHeight();
                    Bitmap scaledBitmap = ImageUtil.scaleBitmap(bitmap, scaleX, scaleY);
                    byte[] imageData = ImageUtil.bitmapToBytes(scaledBitmap);
                    // The photo is shown locally right away, without waiting for uploadPhoto's
                    // server reply.
                    uploadPhoto(imageData);
                    photoImage.setImageBitmap(scaledBitmap);
                }
            }
        }
    }

    /**
     * Restores the pending capture name, applies the theme before setContentView, and reads the
     * intent extras before initViews, because initViews branches on openedFromAnother and
     * presetName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoFileName = savedInstanceState.getString("photoFileName");
        }
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_personalinfo);
        preferences = getPrefs();
        activityIntent = getIntent();
        if (activityIntent != null) {
            // Only the presence of the "from" extra matters; its value is never read.
            if (activityIntent.getStringExtra("from") != null) {
                openedFromAnother = true;
            }
            presetName = activityIntent.getStringExtra("name");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoFileName", photoFileName);
    }
}
