/*
 * Handles a first sign-in through an external account (login type 8 or 9) by showing that
 * account's nickname, sex and avatar, then registering a new local user for it. onCreate parses
 * the token and user-info JSON from the launching intent, and showUserInfo fills the views and
 * downloads the avatar on a background thread. Tapping Next starts a chain of callbacks:
 * requestRegister (request 1000) gets a login id, registerUser (1102) creates the user,
 * saveUserInfo (2002) submits the external token and stores the session in preferences, and
 * uploadPhoto (2018) runs only when an avatar was downloaded. The bind button instead forwards the
 * same JSON to ExtBindAty.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.notification.bd.PushController;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GetExtUserInfoAty extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    private ImageView photoView;
    private TextView nicknameView;
    private TextView sexView;
    private Button bindExtButton;
    private Button nextButton;
    /**
     * Holds the launching intent after onCreate, then is reused for the outgoing intent to
     * ExtBindAty.
     */
    private Intent intent;
    private int loginType;
    /**
     * Both JSON fields stay null if the extras are missing or fail to parse, and saveUserInfo and
     * the bind button read them without checks.
     */
    private JSONObject tokenJson;
    private JSONObject userInfoJson;
    private String userName;
    private String nickName;
    /**
     * Written by the download thread in showUserInfo and read in saveUserInfo, so tapping Next
     * before the download finishes means no photo upload.
     */
    private Bitmap headBitmap = null;
    /**
     * Defaults to 1 and only changes when the account reports a recognised value, so an unknown
     * sex is registered as 1.
     */
    private int sex = 1;// 性别
    /**
     * Generated in requestRegister, sent with request 1102 and later saved to preferences in
     * saveUserInfo.
     */
    private String password;
    /**
     * Built in saveUserInfo before uploadPhoto runs, because the upload callback starts it.
     */
    private Intent nextIntent;

    /**
     * 显示用户信息
     */
    private void showUserInfo(JSONObject userInfo2) {
        final JSONObject userInfo = userInfo2;
        // Each login type uses different JSON keys: type 8 gives sex as 1 or 2 and the avatar as
        // headimgurl, while type 9 gives gender as text and the avatar as figureurl_qq_2.
        switch (loginType) {
            case 8:
                nicknameView.setText(userInfo.optString("nickname", ""));
                if (userInfo.optInt("sex", 1) == 1) {
                    sexView.setText("男");
                    sex = 1;
                } else if (userInfo.optInt("sex", 1) == 2) {
                    sexView.setText("女");
                    sex = 2;
                }
                // The avatar is fetched off the main thread, and the bitmap goes back through
                // photoHandler because views may only be touched on the main thread.
                new Thread() {
                    public void run() {
                        if (userInfo.has("headimgurl")) {
                            try {
                                headBitmap = ImageUtil.getBitmapFromUrl(userInfo.getString("headimgurl"));
                            } catch (JSONException e) {
                            }
                            Message msg = new Message();
                            msg.obj = headBitmap;
                            msg.what = 1;
                            photoHandler.sendMessage(msg);
                        }
                    }
                }.start();
                break;
            case 9:
                // 显示昵称和性别
                nicknameView.setText(userInfo.optString("nickname", ""));
                sexView.setText(userInfo.optString("gender", ""));
                // Maps the text gender onto the same 1 or 2 code used by type 8, so registration
                // receives a number in both cases.
                if (userInfo.optString("gender").equals("男")) {
                    sex = 1;
                } else if (userInfo.optString("gender").equals("女")) {
                    sex = 2;
                }
                new Thread() {
                    public void run() {
                        if (userInfo.has("figureurl")) {
                            try {
                                headBitmap = ImageUtil.getBitmapFromUrl(userInfo.getString("figureurl_qq_2"));
                            } catch (JSONException e) {
                            }
                            Message msg = new Message();
                            msg.obj = headBitmap;
                            msg.what = 1;
                            photoHandler.sendMessage(msg);
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Created as a field initializer during construction on the main thread, so handleMessage runs
     * there and can update photoView; message what 1 carries the avatar bitmap.
     */
    Handler photoHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bitmap headbitmap = (Bitmap) msg.obj;
                photoView.setImageBitmap(headbitmap);
            }
        }
    };

    /**
     * 上传图片
     */
    private void uploadPhoto(byte[] bytes) {
        // Uploads the scaled avatar with request 2018, then saves the returned Value under "photo"
        // and moves on to nextIntent, so the next screen opens only after the upload succeeds.
        RequestWorker.getInstance().uploadImage(3, "BASE64", GetExtUserInfoAty.this, "method=2018", true, bytes, new ResultCallback() {
            @Override
            protected void onResult(Object obj) {
                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                try {
                    JSONObject jUpload = (JSONObject) obj;
                    if (jUpload != null && jUpload.getBoolean("Result")) {
                        SharedPreferences.Editor upEdit = getPrefs().edit();
                        upEdit.putString("photo", jUpload.getString("Value"));
                        upEdit.commit();
                        startActivity(nextIntent);
                        finish();
                    } else {
                        showToast(jUpload.getString("Message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError(String tips) {
                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                showToast(tips);
            }
        });
    }

    /**
     * 注册用户
     *
     * @param userInfo 注册参数
     */
    private void registerUser(String userInfo) {
        // Creates the user with request 1102 and, on success, passes the response (which must
        // contain guid, name, nickname, customerid, sex and exptime) to saveUserInfo.
        RequestWorker.getInstance().requestCached("1102", GetExtUserInfoAty.this, userInfo, true, new ResultCallback() {

            @Override
            protected void onResult(Object obj) {
                if (obj != null) {
                    JSONObject json = (JSONObject) obj;
                    try {
                        if (json.getBoolean("Result")) {
                            saveUserInfo(json);
                        } else {
                            showToast(json.getString("Message"));
                        }
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onError(String tips) {
                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                showToast(tips);
            }
        });
    }

    /**
     * 提交第三方账号信息，成功后保存登录信息
     *
     * @param info 注册返回的用户信息
     */
    private void saveUserInfo(final JSONObject info) throws JSONException {
        // Builds the 2002 query that links the new guid to the external account; type 8 also sends
        // scope, refresh_token and unionid, while type 9 sends only openid, access_token and
        // expires_in.
        String userinfo = "";
        switch (loginType) {
            case 8:
                // Only the nickname is URI-encoded, and the token values are appended as they are.
                userinfo = "guid=" + info.getString("guid") + "&method=2002" + "&iYZLB=" + loginType + "&nickname=" + Uri.encode(userInfoJson.getString("nickname")) +
                        "&openid=" + tokenJson.getString("openid") + "&access_token=" + tokenJson.getString("access_token")
                        + "&scope=" + tokenJson.getString("scope") + "&expires_in=" + tokenJson.getString("expires_in")
                        + "&refresh_token=" + tokenJson.getString("refresh_token") + "&unionid=" + userInfoJson.getString("unionid");
                break;
            case 9:
                userinfo = "guid=" + info.getString("guid") + "&method=2002" + "&iYZLB=" + loginType + "&nickname=" + Uri.encode(userInfoJson.getString("nickname")) +
                        "&openid=" + tokenJson.getString("openid") + "&access_token=" + tokenJson.getString("access_token")
                        + "&expires_in=" + tokenJson.getString("expires_in");
                break;
            default:
                break;
        }
        RequestWorker.getInstance().submitRequest("2002", GetExtUserInfoAty.this, userinfo, null, true, new ResultCallback() {
            @Override
            protected void onError(String tips) {
                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                showToast(tips);
            }

            @Override
            protected void onResult(Object obj) {
                if (obj != null) {
                    JSONObject json2;
                    try {
                        json2 = (JSONObject) obj;
                        if (json2.getBoolean("Result")) {
                            // Persists the session for later screens; GuideAty reads guid and
                            // exptime from these preferences to decide where to go on launch.
                            SharedPreferences.Editor prefsEdit = getPrefs().edit();
                            prefsEdit.putString("guid", info.getString("guid"));
                            prefsEdit.putString("name", info.getString("name"));
                            prefsEdit.putString("password", password);
                            prefsEdit.putString("nickname", info.getString("nickname"));
                            prefsEdit.putInt("khbh", info.getInt("customerid"));
                            prefsEdit.putInt("khxb", info.getInt("sex"));
                            // Turns the relative lifetime in seconds into an absolute time in
                            // milliseconds; for example, exptime 7200 stores the current time plus
                            // two hours.
                            Calendar maxDate = Calendar.getInstance();
                            maxDate.add(Calendar.SECOND, info.getInt("exptime"));
                            prefsEdit.putLong("exptime", maxDate.getTimeInMillis());
                            prefsEdit.commit();
                            PushController.startPush(GetExtUserInfoAty.this);
                            nextIntent = new Intent(GetExtUserInfoAty.this, PersonalInfoAty.class);
                            nextIntent.putExtra("from", "RegNewUserAty");
                            nextIntent.putExtra("name", info.getString("name"));
                            nextIntent.putExtra("nickname", info.getString("nickname"));
                            // Without a downloaded avatar there is nothing to upload, so the
                            // dialog is closed and the next screen opens at once.
                            if (headBitmap == null) {
                                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                                startActivity(nextIntent);
                                finish();
                                return;
                            }
                            float width = headBitmap.getWidth();
                            float height = headBitmap.getHeight();
                            // 设置想要的大小
                            int newWidth = 160;
                            int newHeight = 200;
                            // 计算缩放比例
                            float scaleWidth = newWidth / width;
                            float scaleHeight = newHeight / height;
                            Bitmap bitmap = ImageUtil.scaleBitmap(headBitmap, scaleWidth, scaleHeight);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG at quality 100 produces the byte array that uploadPhoto sends
                            // as BASE64.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] bytes = baos.toByteArray();
                            uploadPhoto(bytes);
                        } else {
                            showToast(json2.getString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取登录号并注册用户
     */
    private void requestRegister() {
        // The progress dialog opened here stays up across the whole 1000 → 1102 → 2002 → 2018
        // chain and is dismissed by the callbacks that end it.
        LoadingDialog.showProgressDialog(GetExtUserInfoAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        String sInfo = "method=1000&sOrgSN=" + AppKeys.appKey + "&format=" + Constants.format;
        RequestWorker.getInstance().submitRequest("1000", GetExtUserInfoAty.this, sInfo, null, true, new ResultCallback() {
            @Override
            protected void onError(String tips) {
                LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                showToast(tips);
            }

            @Override
            protected void onResult(Object obj) {
                if (obj != null) {
                    JSONObject jRegister = (JSONObject) obj;
                    try {
                        if (jRegister.getBoolean("Result")) {
                            // floorMod keeps the random long in 0 to 10^16−1 even when it is
                            // negative, and %016d zero-pads it to exactly 16 digits; for example,
                            // −5 becomes 9999999999999995.
                            password = String.format("%016d", Math.floorMod(new SecureRandom().nextLong(), 10000000000000000L));
                            // The registered name is the first 5 characters of the shown nickname,
                            // and the nickname is cut to 16; for example, "abcdefg" gives name
                            // "abcde" and the full nickname.
                            if (nicknameView.getText().toString().length() > 5) {
                                userName = nicknameView.getText().toString().substring(0, 5);
                            } else {
                                userName = nicknameView.getText().toString();
                            }
                            if (nicknameView.getText().toString().length() > 16) {
                                nickName = nicknameView.getText().toString().substring(0, 16);
                            } else {
                                nickName = nicknameView.getText().toString();
                            }
                            // Name and nickname are URI-encoded; the device feature is sent as the
                            // SHA-1 hex of the device id, not the raw id.
                            String sep = "method=1102" + "&sLoginID=" + jRegister.getString("loginid")
                                    + "&sName=" + Uri.encode(userName) + "&sNickname=" + Uri.encode(nickName) + "&iSex="
                                    + sex + "&sPassword=" + password + "&sSBXH=" + DensityUtil.getDeviceModel()
                                    + "&sSBTZ=" + HashUtils.sha1Hex(DensityUtil.getDeviceId(GetExtUserInfoAty.this));
                            registerUser(sep);
                        } else {
                            LoadingDialog.dismissDialog(GetExtUserInfoAty.this);
                            showToast(jRegister.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.btnNext) {
                requestRegister();
            } else if (v.getId() == R.id.btnBindExt) {
                // Passes the login type and both JSON strings on unchanged, in the same extra
                // names this screen reads in onCreate.
                intent = new Intent(GetExtUserInfoAty.this, ExtBindAty.class);
                intent.putExtra("YZLB", loginType);
                intent.putExtra("TokenJson", tokenJson.toString());
                intent.putExtra("UserInfoJson", userInfoJson.toString());
                startActivity(intent);
            }
        }
    };

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.PersonInfo);
        photoView = (ImageView) findViewById(R.id.imgPhoto);
        nicknameView = (TextView) findViewById(R.id.txtKHNC);
        sexView = (TextView) findViewById(R.id.txtKHXB);
        bindExtButton = (Button) findViewById(R.id.btnBindExt);
        bindExtButton.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_getextuserinfo);
        // Login type defaults to 0 when absent, which matches no case in showUserInfo or
        // saveUserInfo.
        intent = getIntent();
        if (intent != null) {
            loginType = intent.getIntExtra("YZLB", 0);
            try {
                tokenJson = new JSONObject(intent.getStringExtra("TokenJson"));
                userInfoJson = new JSONObject(intent.getStringExtra("UserInfoJson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initViews();
        // Views must exist before showUserInfo writes to them, hence initViews comes first.
        if (userInfoJson != null) {
            showUserInfo(userInfoJson);
        }
    }
}
