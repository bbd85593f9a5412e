/*
 * Shows a health-tree screen whose picture, stage labels and progress bar are drawn from a JSON
 * object with a "Stage" array and a numeric "Value". onCreateView binds the views. It then draws
 * the tree from the copy cached in shared preferences, or a stage-1 default, and requests fresh
 * data; a successful result is drawn and written back to that cache. One click listener routes
 * taps to other screens, a daily sign-in request, an image share built from screenshots, and
 * launching or offering to download a separate app. Bar sizes come from the progress image's
 * laid-out size.
 */
package cn.lanroren.gsjk.sys;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.dialog.ConfirmDialog.ConfirmListener;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.advert.HomeadsAty;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.health.HealthCenterAty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthFragment extends Fragment {

  /**
   * Set in onCreate; navigation, toasts, requests and preferences all go through it, so the host
   * must be a BaseActivity.
   */
  private BaseActivity hostActivity;

  private ImageView logoView;
  private TextView titleView;
  private ImageView shareButton;
  private ImageView treeHistoryButton;
  private ImageView signButton;

  private RelativeLayout menuLayout;
  private LinearLayout buttonLayout;
  private LinearLayout anyhealthLayout;
  private LinearLayout eDownLayout;

  private TextView treeDescText;

  private ImageView treeImage;
  private ImageView treeProgressImage;
  private TextView progressText1;
  private TextView progressText2;
  private TextView progressText3;
  private TextView progressText4;
  private TextView progressText5;
  private View progressView;
  private ScrollView treeScroll;


  private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();



  private SharePopup shareHelper;

  private SharedPreferences prefs;

  /**
   * Starts at 1 and is replaced by the length of the "Stage" array each time showTree runs.
   */
  private int stageCount = 1;

  /**
   * Pixel size of the progress image, filled in by a runnable posted in onCreateView; both are 0
   * until then, and showTree's bar width and margin are computed from them.
   */
  private int progressWidth;
  private int progressHeight;

  /**
   * One listener dispatching on view id; a new clickable view needs both a setOnClickListener call
   * in onCreateView and a branch here.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.imgLogo) {
        hostActivity.openActivity(HomeadsAty.class);
      } else if (view.getId() == R.id.imgSign) {
        // Shows the pressed icon before the request; signIn's confirm dialogs switch it back
        // whatever the server answers.
        signButton.setBackgroundResource(R.drawable.icon_daily_a);
        signIn();
      } else if (view.getId() == R.id.imgOpe2) {
        shareHelper =
            new SharePopup(hostActivity, Constants.wxAppId, Constants.qqAppId, 2);
        // A random name makes each share write a new file rather than overwrite an earlier image.
        final String imageName = UUID.randomUUID().toString();

        // Stitch the header, tree, buttons and bottom tabs into one image to share
        RadioGroup radioGroup= (RadioGroup) hostActivity.findViewById(R.id.bottomRg);
        // bottomRg is looked up on the host activity because the tab bar sits outside this
        // fragment's view; the four captures are handed to mergeBitmaps in this order.
        List<Bitmap> bitmaps=new ArrayList<Bitmap>();
        bitmaps.add(ImageUtil.captureView(menuLayout));
        bitmaps.add(ImageUtil.captureView(treeScroll));
        bitmaps.add(ImageUtil.captureView(buttonLayout));
        bitmaps.add(ImageUtil.captureView(radioGroup));

        Bitmap bitmap=ImageUtil.mergeBitmaps(bitmaps,hostActivity,-1);
        ImageUtil.saveBitmap(bitmap,Constants.imageDir,imageName + ".png");

        // The share path joins imageDir directly to the file name, the same two parts given
        // separately to saveBitmap.
        shareHelper.bindSimpleShare(Constants.imageDir + imageName + ".png");
      } else if (view.getId() == R.id.llInAnyhealth) {
        hostActivity.openActivity(HealthCenterAty.class);
      } else if (view.getId() == R.id.llEDown) {
        // Explicit component for the other app's start screen; launchOrPrompt starts it with the
        // user guid, or shows the tip and offers the download link when the package is absent.
        String packageName = "com.chinalife.ebz";
        String className = packageName + ".ui.welcome.StartingActivity";
        ComponentName componentName = new ComponentName(packageName, className);
        launchOrPrompt(componentName, hostActivity.getGuid(), "“e宝账”是示例保险推出的首款互联网服务产品，下载注册即可自助办理查询、变更；一次临柜开通权限，还可自助办理借款、还款、领取等业务，快快下载吧！",
            "http://wallet.example:8080/app/index.jsp");

      } else if (view.getId() == R.id.imgOpe) {
        hostActivity.openActivity(MyHealthTreeAty.class);
      } else if (view.getId() == R.id.imgTree) {
        hostActivity.openActivity(MyHealthTreeAty.class);
      }
    }
  };

  /**
   * Fills the screen from the JSON last saved by loadTree before the network answers. An absent or
   * empty cache shows the stage-1 assets and text; a cached string that is not JSON or lacks
   * "Stage" is only logged.
   */
  private void loadCachedTree() {
    if (prefs.contains("hearthTree") && !TextUtils.isEmpty(prefs.getString("hearthTree", ""))) {

      try {
        showTree(new JSONObject(prefs.getString("hearthTree", "")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      treeImage.setImageBitmap(ImageUtil.loadAssetBitmap(hostActivity, "jk/tree1.png"));
      treeProgressImage.setImageBitmap(ImageUtil.loadAssetBitmap(hostActivity, "jk/treeprogress1.png"));
      treeDescText.setText(R.string.Health_Tree_Des1);
      treeDescText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Throws JSONException when "Stage" is missing or not an array, before any view is changed;
   * "Value" is read later with optDouble.
   */
  private void showTree(JSONObject jsonObject) throws JSONException {
    JSONArray stage = jsonObject.getJSONArray("Stage");
    stageCount = stage.length();

    // With three stages this loads jk/tree3.png and jk/treeprogress3.png.
    treeImage.setImageBitmap(ImageUtil.loadAssetBitmap(hostActivity, "jk/tree" + stageCount + ".png"));
    treeProgressImage.setImageBitmap(ImageUtil
        .loadAssetBitmap(hostActivity, "jk/treeprogress" + stageCount + ".png"));

    // Only counts 1 to 5 have a description; any other count keeps the earlier text, which is
    // still made visible below.
    switch (stageCount) {
      case 1:
        treeDescText.setText(R.string.Health_Tree_Des1);
        break;
      case 2:
        treeDescText.setText(R.string.Health_Tree_Des2);
        break;
      case 3:
        treeDescText.setText(R.string.Health_Tree_Des3);
        break;
      case 4:
        treeDescText.setText(R.string.Health_Tree_Des4);
        break;
      case 5:
        treeDescText.setText(R.string.Health_Tree_Des5);
        break;
    }
    treeDescText.setVisibility(View.VISIBLE);

    // Only the first five stage entries get a label; later ones are passed over.
    for (int index = 0; index < stage.length(); index++) {
      switch (index) {
        case 0:
          progressText1.setText(stage.optString(index));
          break;
        case 1:
          progressText2.setText(stage.optString(index));
          break;
        case 2:
          progressText3.setText(stage.optString(index));
          break;
        case 3:
          progressText4.setText(stage.optString(index));
          break;
        case 4:
          progressText5.setText(stage.optString(index));
        default:
          break;
      }
    }

    final JSONObject tree = jsonObject;

    // Posted so it runs after layout, using progressWidth and progressHeight set by the runnable
    // onCreateView posts on treeProgressImage.
    progressView.post(new Runnable() {
      @SuppressLint("NewApi")
      @Override
      public void run() {
        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        // progressWidth / 6 is integer division before the multiply: width 720 with Value 2 gives
        // 120 * 3 = 360 px, and Value 0 gives 120. A missing Value makes optDouble return NaN,
        // which casts to 0.
        lp.width = (int) (progressWidth / 6 * (1 + tree.optDouble("Value")));
        progressView.setLayoutParams(lp);

        if (progressView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
          // The bottom margin scales 19 px per 160 px of progress-image height, so height 320
          // gives 38 px; the cast drops any fraction.
          params.setMargins(0, 0, 0, (int) (19 * (progressHeight / 160.0)));
          progressView.requestLayout();
        }
      }
    });
  }

  /**
   * Requests the tree with method 3181. On Result true it redraws, then overwrites the cache read
   * by loadCachedTree; the cache is written only after showTree succeeds. Result false shows the
   * server's Message, a null result is ignored, and a malformed body shows a load error.
   */
  private void loadTree() {
    RequestWorker.getInstance().submitRequest("3181", hostActivity, "method=3181",
        "TreeProgrees", true, new ResultCallback() {

          @Override
          protected void onResult(Object object) {
            if (object != null) {
              JSONObject jsonObject = (JSONObject) object;

              try {
                if (jsonObject.getBoolean("Result")) {
                  showTree(jsonObject);
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putString("hearthTree", jsonObject.toString());

                  editor.commit();
                } else {
                  hostActivity.showToast(jsonObject.optString("Message"));
                }
              } catch (JSONException exception) {
                hostActivity.showToastRes(R.string.Load_Error);
              }
            }
          }

          @Override
          protected void onError(String error) {
            hostActivity.showToast(error);
          }
        });
  }

  /**
   * Sends method 3154 and shows the server's Message in a confirm dialog whether Result is true or
   * false; only confirming restores the normal icon. A null response or an error, which only
   * toasts, leaves the pressed icon in place.
   */
  private void signIn() {

    RequestWorker.getInstance().submitRequest("3154", hostActivity, "method=3154", null, true,
        new ResultCallback() {

          @Override
          protected void onResult(Object object) {
            if (object != null) {
              LoadingDialog.dismissDialog(hostActivity);
              JSONObject jsonObject = (JSONObject) object;
              try {
                if (jsonObject != null && jsonObject.getBoolean("Result")) {
                  LoadingDialog.showConfirmDialog(hostActivity, R.drawable.ic_launcher, "提示",
                      jsonObject.optString("Message"), true, true, false, new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {

                          signButton.setBackgroundResource(R.drawable.icon_daily_n);
                        }
                      });
                } else {
                  if (jsonObject != null) {
                    LoadingDialog.showConfirmDialog(hostActivity, R.drawable.ic_launcher, "提示",
                        jsonObject.optString("Message"), true, true, false, new ConfirmListener() {
                          @Override
                          public void onCancel() {
                          }

                          @Override
                          public void onConfirm() {

                            signButton.setBackgroundResource(R.drawable.icon_daily_n);
                          }
                        });
                  }
                }

              } catch (JSONException exception) {
                exception.printStackTrace();
              }
            }
          }

          @Override
          protected void onError(String error) {
            hostActivity.showToast(error);
          }
        });
  }

  /**
   * Starts componentName when its package is installed, adding guid as the "flag" extra if it is
   * non-null. Otherwise it shows tip with a confirm that opens url in a viewer. A null
   * componentName does nothing, and any start failure becomes a toast.
   */
  public void launchOrPrompt(ComponentName componentName, String guid, final String tip,
      final String url) {
    if (componentName != null) {
      PackageInfo packageInfo = null;
      try {

        PackageManager pkgManaer = hostActivity.getPackageManager();
        // NameNotFoundException here is how a missing package is detected; packageInfo then stays
        // null and the launch block below is skipped.
        packageInfo = pkgManaer.getPackageInfo(componentName.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException exception) {
        // Not installed: offer the download page instead
        LoadingDialog.showConfirmDialog(hostActivity, R.drawable.ic_launcher, "提示", tip, true, true, true,
            new ConfirmListener() {
              @Override
              public void onCancel() {
              }

              @Override
              public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
              }
            });
      }

      if (packageInfo != null) {
        try {
          Intent intent = new Intent();
          // NEW_TASK starts the other app in its own task.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setComponent(componentName);
          if (guid != null) {
            Bundle bundle = new Bundle();
            bundle.putString("flag", guid);
            intent.putExtras(bundle);
          }

          startActivity(intent);
        } catch (Exception exception) {
          hostActivity.showToast("启动异常");
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast throws ClassCastException for a host that is not a BaseActivity; onCreate runs
    // before onCreateView, so later code relies on hostActivity and prefs being set.
    hostActivity = (BaseActivity) getActivity();
    prefs = hostActivity.getPrefs();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_conver, container, false);

    menuLayout = (RelativeLayout) rootView.findViewById(R.id.relMenu);
    buttonLayout = (LinearLayout) rootView.findViewById(R.id.llBtn);

    logoView = (ImageView) rootView.findViewById(R.id.imgLogo);
    logoView.setBackgroundResource(R.drawable.logo_cf);
    logoView.setOnClickListener(clickListener);

    titleView = (TextView) rootView.findViewById(R.id.txtTitle);
    titleView.setText(R.string.Health);

    treeHistoryButton = (ImageView) rootView.findViewById(R.id.imgOpe);
    treeHistoryButton.setOnClickListener(clickListener);
    shareButton = (ImageView) rootView.findViewById(R.id.imgOpe2);
    shareButton.setOnClickListener(clickListener);

    treeHistoryButton.setBackgroundResource(R.drawable.bg_selector_taskhistory);
    shareButton.setBackgroundResource(R.drawable.bg_selector_share);

    signButton = (ImageView) rootView.findViewById(R.id.imgSign);
    signButton.setBackgroundResource(R.drawable.icon_daily_n);
    signButton.setOnClickListener(clickListener);

    anyhealthLayout = (LinearLayout) rootView.findViewById(R.id.llInAnyhealth);
    anyhealthLayout.setOnClickListener(clickListener);

    eDownLayout = (LinearLayout) rootView.findViewById(R.id.llEDown);
    eDownLayout.setOnClickListener(clickListener);

    treeDescText = (TextView) rootView.findViewById(R.id.txtTreeDes);

    progressText1 = (TextView) rootView.findViewById(R.id.txtTreeProgress1);
    progressText2 = (TextView) rootView.findViewById(R.id.txtTreeProgress2);
    progressText3 = (TextView) rootView.findViewById(R.id.txtTreeProgress3);
    progressText4 = (TextView) rootView.findViewById(R.id.txtTreeProgress4);
    progressText5 = (TextView) rootView.findViewById(R.id.txtTreeProgress5);
    treeScroll=(ScrollView) rootView.findViewById(R.id.scrTree);
    treeImage = (ImageView) rootView.findViewById(R.id.imgTree);
    treeImage.setOnClickListener(clickListener);

    // Posted so the ratio is applied once the image has been laid out and has a width.
    treeImage.post(new Runnable() {
      @Override
      public void run() {
        ImageUtil.setHeightRatio(treeImage, (double) 310 / 360);
      }
    });

    treeProgressImage = (ImageView) rootView.findViewById(R.id.imgTreeProgress);
    treeProgressImage.post(new Runnable() {

      @Override
      public void run() {
        ImageUtil.setHeightRatio(treeProgressImage, (double) 80 / 360);
        // Read right after the height is adjusted: the requested height from the layout params and
        // the measured width.
        progressHeight=treeProgressImage.getLayoutParams().height;
        progressWidth=treeProgressImage.getWidth();
      }
    });

    progressView = rootView.findViewById(R.id.vTreeProgress);

    // Cached tree first, then the request, so the saved state shows until a fresh result replaces
    // it.
    loadCachedTree();
    loadTree();

    return rootView;
  }
}
