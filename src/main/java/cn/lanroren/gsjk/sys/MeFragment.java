/*
 * Builds the personal tab: each menu row opens another screen, the invite row shares a download
 * link with a bundled image, and the QR row starts a scanner. handleScanResult routes what the
 * scanner returns. A guide tip stays visible until tapped, which records it as shown. onResume
 * refreshes the customer number, display name and photo each time the fragment returns to the
 * front.
 */
package cn.lanroren.gsjk.sys;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.ConfirmDialog.ConfirmListener;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendAty;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.game.PlayByPlayAty;
import cn.lanroren.gsjk.message.ConversationAty;
import cn.lanroren.gsjk.points.PointsDetailAty;
import cn.lanroren.gsjk.util.GuideUtil;
import cn.lanroren.gsjk.walk.WalkHistoryAty;
import cn.lanroren.gsjk.walk.WalkHonerAty;
import cn.lanroren.gsjk.walk.WalkWeekyAty;
import cn.lanroren.gsjk.web.WebViewAty;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {

  private BaseActivity hostActivity;
  private TextView titleView;
  private ImageView photoView;
  private ImageView tipView;

  private TextView codeText;
  private TextView nameText;

  private LinearLayout personInfoLayout;
  private LinearLayout inviteLayout;
  private LinearLayout qrCodeLayout;
  private LinearLayout friendLayout;
  private LinearLayout messageLayout;
  private LinearLayout sportDataLayout;
  private LinearLayout sportWeeklyLayout;
  private LinearLayout sportHonorLayout;
  private LinearLayout pointsLayout;
  private LinearLayout settingLayout;
  private LinearLayout helpLayout;
  private LinearLayout sensorLayout;
  private SharedPreferences prefs;

  /**
   * One listener dispatching on view id; every id it checks is registered in onCreateView.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.linePersonInfo) {
        hostActivity.openActivity(PersonalInfoAty.class);
      } else if (view.getId() == R.id.lInviteFriend) {
        // Copy the bundled share image out of the assets once
        if (!ImageUtil.fileExists(Constants.imageDir + "clanyhealth.png")) {
          // Read from the packaged assets through the class loader; once the file exists in
          // imageDir it is never copied again, so a changed bundled image does not replace it.
          InputStream imageStream = getClass().getResourceAsStream("/assets/clanyhealth.png");
          try {
            ImageUtil.saveBitmap(BitmapFactory.decodeStream(imageStream), Constants.imageDir, "clanyhealth.png");
          } finally {
            if (imageStream != null) {
              try {
                imageStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }

        new SharePopup(hostActivity, Constants.wxAppId, Constants.qqAppId, 1)
            .bindLinkShare("http://download.example/down/invite.aspx", "云健康", "示例保险江苏省分公司邀请您加入云健康，健行、健康、健赢！赶快下载吧！", Constants.imageDir
                + "clanyhealth.png", new IUiListener() {

              @Override
              public void onComplete(Object arg0) {
                // Only a completed share reports the invite, tagged QQ; errors and cancels send
                // nothing.
                submitInvite("method=3171&sYQLX=QQ");
              }

              @Override
              public void onError(UiError arg0) {

              }

              @Override
              public void onCancel() {
              }
            });
      } else if (view.getId() == R.id.lQRcode) {
        Intent openCameraIntent = new Intent(hostActivity, CaptureActivity.class);
        // Request code 0 is what onActivityResult checks to recognise the scan result.
        startActivityForResult(openCameraIntent, 0);
      } else if (view.getId() == R.id.lFriend) {
        hostActivity.openActivity(FriendAty.class);
      } else if (view.getId() == R.id.lMessage) {
        hostActivity.openActivity(ConversationAty.class);
      } else if (view.getId() == R.id.lSport_Data) {
        hostActivity.openActivity(WalkHistoryAty.class);
      } else if (view.getId() == R.id.lSport_Weekly) {
        hostActivity.openActivity(WalkWeekyAty.class);
      } else if (view.getId() == R.id.lSport_Honer) {
        hostActivity.openActivity(WalkHonerAty.class);
      } else if (view.getId() == R.id.lPoints_Mall) {
        hostActivity.openActivity(PointsDetailAty.class);
      } else if (view.getId() == R.id.lSetting) {
        hostActivity.openActivity(SysSetAty.class);
      } else if (view.getId() == R.id.lHelp) {
        Intent intent = new Intent(hostActivity, WebViewAty.class);
        intent.putExtra("url", UrlHelper.buildUrl("ORG/ZGRS/help/help.html?v=3",
            hostActivity.getGuid()));
        hostActivity.startActivity(intent);
      } else if (view.getId() == R.id.imgMeTip) {
        tipView.setVisibility(View.GONE);
        // Stores the shown flag under this class name, the key onCreateView checks, so the tip
        // stays hidden afterwards.
        GuideUtil.markGuideShown(hostActivity, MeFragment.class.getName());
      } else if (view.getId() == R.id.lSensorCheck) {
        hostActivity.openActivity(SensorCheckAty.class);
      }

    }
  };

  /**
   * Sends a scanned string to an app screen, the in-app web view or an external viewer, depending
   * on its prefix and contents.
   */
  private void handleScanResult(String text) {

    // Links under baseUrl + "QR/" with a non-empty IFID are app commands. IFID must equal
    // Constants.categoryId; then act BSXQ opens PlayByPlayAty with bsid parsed as an int, which
    // throws NumberFormatException for non-digits, and HYGZ opens FriendInfoAty with UID. Any
    // other act does nothing.
    if (text.startsWith(Constants.baseUrl + "QR/")) {
      HashMap<String, String> map = UrlHelper.parseUrl(text);
      if (map != null && map.containsKey("IFID") && !StringUtils.isEmpty(map.get("IFID"))) {
        if (map.get("IFID").equals(Constants.categoryId)) {

          if (map.get("act").equals("BSXQ")) {
            Intent intent = new Intent(hostActivity, PlayByPlayAty.class);
            intent.putExtra("BSID", Integer.parseInt(map.get("bsid")));
            hostActivity.startActivity(intent);

          } else if (map.get("act").equals("HYGZ")) {
            Intent intent = new Intent(hostActivity, FriendInfoAty.class);
            intent.putExtra("UID", map.get("UID"));
            hostActivity.startActivity(intent);
          }
        } else {
          hostActivity.showToastRes(R.string.Ivalid_QR);
        }
      } else {
        // QR links without IFID open in the web view with the stored guid appended: ".../QR/a"
        // becomes ".../QR/a?guid=G" and ".../QR/a?x=1" becomes ".../QR/a?x=1&guid=G".
        String url = "";
        if (text.indexOf("?") != -1) {
          url =
              text + "&guid=" + hostActivity.getPrefs().getString("guid", "");
        } else {
          url =
              text + "?guid=" + hostActivity.getPrefs().getString("guid", "");
        }

        Intent intent = new Intent(hostActivity, WebViewAty.class);
        intent.putExtra("url", url);
        hostActivity.startActivity(intent);
      }
    } else if (text.startsWith(Constants.baseUrl)) {
      // Other baseUrl links containing "down" in any letter case open in an external viewer; the
      // rest open in the web view unchanged.
      if (text.toLowerCase().indexOf("down") != -1) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(text));
        hostActivity.startActivity(intent);
      } else {
        Intent intent = new Intent(hostActivity, WebViewAty.class);
        intent.putExtra("url", text);
        hostActivity.startActivity(intent);
      }
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (text.indexOf("http://") == -1 && text.indexOf("https://") == -1) {
        intent.setData(Uri.parse("http://" + text));
      } else {
        intent.setData(Uri.parse(text));
      }

      hostActivity.startActivity(intent);
    }

  }

  /**
   * Reports an invite with requestCached method 3171 and the given query. On Result true a dialog
   * shows the points from "Value"; with Value 10 the message states 10 points. Result false, a
   * null result or a JSON error shows nothing; onError toasts after the base handling.
   */
  protected void submitInvite(String methodParam) {
    RequestWorker.getInstance().requestCached("3171", hostActivity, methodParam, true,
        new ResultCallback() {

          @Override
          protected void onResult(Object object) {
            try {
              JSONObject jsonObject = (JSONObject) object;
              if (jsonObject != null) {
                if (jsonObject.getBoolean("Result")) {
                  String message =
                      "邀请好友成功，获得" + jsonObject.optString("Value", "") + "积分";
                  LoadingDialog.showConfirmDialog(hostActivity, R.drawable.ic_launcher, "提示", message, true, true,
                      false, new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {

                        }
                      });
                }
              }
            } catch (JSONException exception) {
              exception.printStackTrace();
            }
          }

          @Override
          protected void onError(String error) {
            super.onError(error);
            hostActivity.showToast(error);
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the scanner's request code is handled, resultCode is not consulted, and a result with
    // no data intent is ignored.
    if (requestCode == 0) {
      if (null != data) {
        Bundle bundle = data.getExtras();
        handleScanResult(bundle.getString("result"));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hostActivity = (BaseActivity) getActivity();
    prefs = hostActivity.getPrefs();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_me, container, false);
    titleView = (TextView) rootView.findViewById(R.id.txtTitle);
    titleView.setText(R.string.Me);

    photoView = (ImageView) rootView.findViewById(R.id.imgPhoto);

    tipView = (ImageView) rootView.findViewById(R.id.imgMeTip);
    // The tip shows until GuideUtil reports this class's guide as shown.
    if (!GuideUtil.isGuideShown(hostActivity, getClass().getName())) {
      tipView.setVisibility(View.VISIBLE);
    } else {
      tipView.setVisibility(View.GONE);
    }

    tipView.setOnClickListener(clickListener);

    codeText = (TextView) rootView.findViewById(R.id.txtKHBH);
    nameText = (TextView) rootView.findViewById(R.id.txtKHXM);

    personInfoLayout = (LinearLayout) rootView.findViewById(R.id.linePersonInfo);
    personInfoLayout.setOnClickListener(clickListener);

    inviteLayout = (LinearLayout) rootView.findViewById(R.id.lInviteFriend);
    inviteLayout.setOnClickListener(clickListener);

    qrCodeLayout = (LinearLayout) rootView.findViewById(R.id.lQRcode);
    qrCodeLayout.setOnClickListener(clickListener);

    friendLayout = (LinearLayout) rootView.findViewById(R.id.lFriend);
    friendLayout.setOnClickListener(clickListener);

    messageLayout = (LinearLayout) rootView.findViewById(R.id.lMessage);
    messageLayout.setOnClickListener(clickListener);

    sportDataLayout = (LinearLayout) rootView.findViewById(R.id.lSport_Data);
    sportDataLayout.setOnClickListener(clickListener);

    sportWeeklyLayout = (LinearLayout) rootView.findViewById(R.id.lSport_Weekly);
    sportWeeklyLayout.setOnClickListener(clickListener);

    sportHonorLayout = (LinearLayout) rootView.findViewById(R.id.lSport_Honer);
    sportHonorLayout.setOnClickListener(clickListener);

    pointsLayout = (LinearLayout) rootView.findViewById(R.id.lPoints_Mall);
    pointsLayout.setOnClickListener(clickListener);

    settingLayout = (LinearLayout) rootView.findViewById(R.id.lSetting);
    settingLayout.setOnClickListener(clickListener);

    helpLayout = (LinearLayout) rootView.findViewById(R.id.lHelp);
    helpLayout.setOnClickListener(clickListener);

    sensorLayout = (LinearLayout) rootView.findViewById(R.id.lSensorCheck);
    sensorLayout.setOnClickListener(clickListener);

    return rootView;
  }

  /**
   * Runs on each return to the front, so details changed on other screens appear without
   * rebuilding the view. The name falls back to the user name when the nickname is empty, and the
   * photo comes from the "photo" preference.
   */
  @Override
  public void onResume() {
    super.onResume();
    codeText.setText(String.valueOf(hostActivity.getCustomerId()));

    if (TextUtils.isEmpty(hostActivity.getNickname())) {
      nameText.setText(hostActivity.getUserName());
    } else {
      nameText.setText(hostActivity.getNickname());
    }

    cn.lanroren.gsjk.util.ImageUtil.loadPhoto(hostActivity, photoView, prefs.getString("photo", ""));

  }

}
