/*
 * Shows one circle's details and routes to the screens that act on it. The "GPID" extra selects
 * the circle, "bAdmin" selects the admin or member controls, and a "FLAG" of 3 hides the rule,
 * event and action controls. Every onResume reloads the circle with request 3213. That reload
 * fills the name, logo, owner photo, member count, intro and one row of member photos, so changes
 * made in the edit screen show on return. The action button's tag chooses between creating a game
 * and leaving the circle with request 3227.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.displayer.ImageDisplayer;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.PhotoAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.game.CreatGameAty;
import cn.lanroren.gsjk.game.InviteGameAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCircleAty extends BaseActivity {

    private TextView titleView;
    private ImageView backImageView;
    private ImageView operateImageView;
    private ImageView logoImageView;
    private TextView circleNameView;
    private GridView memberGrid;
    private TextView inviteView;
    private TextView memberCountView;
    private TextView introView;
    private RelativeLayout ruleLayout;
    private TextView ruleView;
    private CheckBox obeyCheckBox;
    private Button eventButton;
    private Button actionButton;
    /**
     * Logo options fall back to the default circle logo when an image fails to load. Photo options
     * fall back to a default photo and draw through ImageDisplayer.
     */
    DisplayImageOptions logoOptions;
    DisplayImageOptions photoOptions;
    private LinearLayout memberLayout;
    private ImageView ownerImageView;
    /**
     * The "FLAG" extra. Only the value 3 is checked, and it selects the detail-only layout.
     */
    private int flag;
    private int circleId;
    /**
     * Taken from GNAME on each load and passed to the event and game screens.
     */
    private String circleName;
    /**
     * Changes only when USER_COUNT is above zero, so it keeps its previous value, starting at 0,
     * otherwise.
     */
    private int memberCount;
    private boolean isAdmin = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three extras are read before initViews, which builds the layout from flag and
        // isAdmin.
        circleId = getIntent().getIntExtra("GPID", 0);
        flag = getIntent().getIntExtra("FLAG", 0);
        isAdmin = getIntent().getBooleanExtra("bAdmin", false);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_healthcircle);
        initViews();
    }

    private void initViews() {

        logoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_error)
                .showImageOnFail(R.drawable.comm_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        photoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_error)
                .showImageOnFail(R.drawable.photo1)
                .displayer(new ImageDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        backImageView = (ImageView) findViewById(R.id.imgBack);
        backImageView.setOnClickListener(clickListener);
        operateImageView = (ImageView) findViewById(R.id.imgOpe);
        operateImageView.setBackgroundResource(R.drawable.button_selector_edit);
        operateImageView.setOnClickListener(clickListener);
        logoImageView = (ImageView) findViewById(R.id.imgLogo);
        ownerImageView = (ImageView) findViewById(R.id.imgOwner1);

        memberGrid = (GridView) findViewById(R.id.gvMember);
        titleView = (TextView) findViewById(R.id.txtTitle);

        circleNameView = (TextView) findViewById(R.id.txtCircle_Name);
        inviteView = (TextView) findViewById(R.id.txtInvite);
        inviteView.setOnClickListener(clickListener);
        memberCountView = (TextView) findViewById(R.id.txtCount);
        introView = (TextView) findViewById(R.id.txtIntro);

        ruleLayout = (RelativeLayout) findViewById(R.id.relCircle_Rule);
        ruleView = (TextView) findViewById(R.id.txtCircle_Rule);
        ruleView.setOnClickListener(clickListener);
        obeyCheckBox = (CheckBox) findViewById(R.id.chkObey);
        // The listener is added before eventButton and actionButton are assigned. This works
        // because it only runs on a later check change, after initViews has set both.
        obeyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eventButton.setEnabled(isChecked);
                actionButton.setEnabled(isChecked);
            }
        });
        eventButton = (Button) findViewById(R.id.btnOPE1);
        actionButton = (Button) findViewById(R.id.btnOPE2);

        // Flag 3 hides the rule, event and action controls and leaves lineMember without a
        // listener, so only admins keep the edit icon.
        if (flag == 3) {
            ruleLayout.setVisibility(View.GONE);
            eventButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            if (isAdmin) {
                titleView.setText(R.string.Title_Circle_Manage);
            } else {
                operateImageView.setVisibility(View.GONE);
                titleView.setText(R.string.Title_Circle_Detail);
            }
        } else {
            if (isAdmin) {
                titleView.setText(R.string.Title_Circle_Manage);
                eventButton.setText(R.string.Create_Circle_Event);
                eventButton.setOnClickListener(clickListener);
                // The tag tells the btnOPE2 branch what to do: "0" opens game creation, "1" leaves
                // the circle.
                actionButton.setTag("0");
                actionButton.setText(R.string.Create_Circle_Game);
            } else {
                titleView.setText(R.string.Title_Circle_Detail);
                // Members get no rule box. That leaves the action button's enabled state unchanged
                // by the checkbox.
                ruleLayout.setVisibility(View.GONE);
                operateImageView.setVisibility(View.GONE);
                eventButton.setVisibility(View.GONE);
                actionButton.setTag("1");
                actionButton.setText(R.string.SigOut_Circle);
            }
            actionButton.setOnClickListener(clickListener);

            memberLayout = (LinearLayout) findViewById(R.id.lineMember);
            memberLayout.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onResume() {
        // Reloading on every resume refreshes the screen after returning from the edit, member or
        // game screens.
        loadCircleDetail();
        super.onResume();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.imgOpe) {
                Intent intent = new Intent(HealthCircleAty.this, EditHealthCircleAty.class);
                intent.putExtra("GPID", circleId);
                startActivity(intent);
            } else if (v.getId() == R.id.lineMember) {
                if (isAdmin) {
                    Intent toMemberManageAty = new Intent(HealthCircleAty.this, MemberManageAty.class);
                    toMemberManageAty.putExtra("GPID", circleId);
                    startActivity(toMemberManageAty);
                } else {
                    Intent intent = new Intent(HealthCircleAty.this, MemberViewAty.class);
                    intent.putExtra("GPID", circleId);
                    startActivity(intent);
                }
            } else if (v.getId() == R.id.btnOPE1) {
                Intent intent = new Intent(HealthCircleAty.this, HealthCircleEventAty.class);
                intent.putExtra("GPID", circleId);
                intent.putExtra("GNAME", circleName);
                intent.putExtra("Number", memberCount);
                startActivity(intent);
            } else if (v.getId() == R.id.txtInvite) {
                Intent intent = new Intent(HealthCircleAty.this, InviteGameAty.class);
                intent.putExtra("GPID", circleId);
                startActivity(intent);
            } else if (v.getId() == R.id.txtCircle_Rule) {
                Intent intent = new Intent(HealthCircleAty.this, WebViewAty.class);
                intent.putExtra("url", Constants.conventionUrl);
                startActivity(intent);
            } else if (v.getId() == R.id.btnOPE2) {
                // Reads the tag set in initViews. Only the non-flag-3 path sets a tag and a
                // listener on this button.
                if ("0".equals(v.getTag().toString())) {
                    Intent intent = new Intent(HealthCircleAty.this, CreatGameAty.class);
                    intent.putExtra("GPID", circleId);
                    intent.putExtra("GNAME", circleName);
                    startActivity(intent);
                } else {
                    // Request 3227 leaves the circle. Only a true Result closes the screen. A
                    // false Result or a parse error leaves it open with no message.
                    RequestWorker.getInstance().submitRequest("3227"
                            , HealthCircleAty.this
                            ,
                            "method=3227&iGPID=" + circleId
                            , null
                            , true
                            , new ResultCallback() {
                                @Override
                                protected void onResult(Object data) {
                                    if (data != null) {
                                        JSONObject jsonObject = (JSONObject) data;
                                        if (jsonObject != null) {
                                            try {
                                                if (jsonObject.getBoolean("Result")) {
                                                    finish();
                                                }
                                            } catch (JSONException ex) {
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        }
    };

    /**
     * A missing field read with getString or getJSONArray throws and ends in the Load_Error toast.
     * The progress dialog is closed after every branch.
     */
    private void loadCircleDetail() {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("3213", this, "method=3213&iGPID=" + circleId
                , null, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        try {
                            if (data != null) {
                                JSONObject jsonObject = (JSONObject) data;
                                if (jsonObject != null && jsonObject.getBoolean("Result")) {
                                    circleName = jsonObject.getString("GNAME");
                                    circleNameView.setText(circleName);
                                    // An empty or whitespace-only ICON shows the bundled logo
                                    // instead of a request to the media URL.
                                    if (!TextUtils.isEmpty(jsonObject.getString("ICON").trim())) {
                                        imageLoader.displayImage(
                                                Constants.mediaUrl + "?id=" + jsonObject.getString("ICON") + "&type=image"
                                                , logoImageView
                                                , logoOptions
                                                , null);
                                    } else {
                                        logoImageView.setImageResource(R.drawable.comm_logo);
                                    }
                                    // The owner photo is requested only when PHOTO is non-blank.
                                    if (!TextUtils.isEmpty(jsonObject.getString("PHOTO").trim())) {
                                        imageLoader.displayImage(Constants.photoUrl + "?id=" + jsonObject.getString("PHOTO")
                                                , ownerImageView
                                                , photoOptions);
                                    }
                                    // Read as final so the posted Runnable can use it after
                                    // onResult returns.
                                    final JSONArray users = jsonObject.getJSONArray("USER_LIST");
                                    if (jsonObject.optInt("USER_COUNT", 0) > 0) {
                                        memberCount = jsonObject.optInt("USER_COUNT", 0);
                                        memberCountView.setText(String.valueOf(memberCount) + "人");
                                    }
                                    // Posting defers the work until the grid has been laid out, so
                                    // getWidth returns its real width instead of 0.
                                    memberGrid.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // only as many photos as fit in one row of 60dp cells
                                            int col = memberGrid.getWidth() / (int) DensityUtil.dipToPx(HealthCircleAty.this, 60);
                                            List<String> photos = new ArrayList<String>();
                                            if (users != null && users.length() > 0) {
                                                int count = 0;
                                                for (int i = 0; i < users.length(); i++) {
                                                    try {
                                                        // Users with GLBZ true are left out and do not count
                                                        // toward the row. For example, with col = 3 and five
                                                        // users of whom the first is GLBZ, the photos of
                                                        // users two to four are shown.
                                                        if (!users.getJSONObject(i).getBoolean("GLBZ")) {
                                                            count++;
                                                            if (count <= col) {
                                                                photos.add(users.getJSONObject(i).getString("PHOTO"));
                                                            }
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }

                                            // A new adapter is set on each reload, so the grid
                                            // reflects the latest list.
                                            PhotoAdapter adapter = new PhotoAdapter(HealthCircleAty.this, photos);
                                            memberGrid.setAdapter(adapter);
                                        }
                                    });
                                    // Set after the grid work is posted but before it runs, so the
                                    // intro appears first.
                                    introView.setText(jsonObject.getString("GDESC"));
                                } else {
                                    if (jsonObject != null) {
                                        showToast(getResources().getString(R.string.Load_Error) + ":" + jsonObject.optString("Message"));
                                    } else {
                                        showToast(getResources().getString(R.string.Load_Error));
                                    }
                                }
                            } else {
                                showToastRes(R.string.Load_Error);
                            }
                        } catch (JSONException ex) {
                            showToastRes(R.string.Load_Error);
                        }
                        LoadingDialog.dismissDialog(HealthCircleAty.this);
                    }
                });
    }
}
