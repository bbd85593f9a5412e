/*
 * Receives WeChat SDK callbacks and acts on their results. onCreate and onNewIntent hand each
 * launching intent to wxApi, which calls back into onResp. A successful response is routed by its
 * transaction string. Invite shares post a reward request and show a confirm dialog. Login
 * responses exchange the auth code for an access token on a worker thread, then start the
 * third-party login on the UI thread. Any other outcome finishes the activity. wxApi is created
 * once in onCreate and reused by onNewIntent.
 */
package cn.lanroren.gsjk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog.ConfirmListener;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThirdPartyLogin;
import cn.lanroren.share.ShareConstants;
import cn.lanroren.share.auth.WeChatAuthHelper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    /**
     * methodUrl is the query built in onResp. It is empty when the transaction has the invite
     * prefix but neither the session nor the timeline tag. The activity finishes only when the
     * user confirms the reward dialog, so a false Result, a parse failure or an error leaves it
     * open.
     */
    private void submitShareReward(String methodUrl) {
        RequestWorker.getInstance().requestCached("3171", this, methodUrl, true, new ResultCallback() {
            @Override
            protected void onResult(final Object result) {
                try {
                    JSONObject resultObj = (JSONObject) result;
                    // getBoolean throws JSONException when "Result" is missing or not a boolean.
                    // The catch below only logs it, so no dialog appears. A missing "Value" yields
                    // an empty points figure in the message.
                    if (resultObj != null && resultObj.getBoolean("Result")) {
                        String rewardMsg = "邀请好友成功，获得" +
                                resultObj.optString("Value", "") + "积分";

                        LoadingDialog.showConfirmDialog(WXEntryActivity.this,
                                R.drawable.ic_launcher, "提示", rewardMsg, true,
                                true, false, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        WXEntryActivity.this.finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(String errMsg) {
                super.onError(errMsg);
                // The error is only shown as a toast, and the activity is not finished here.
                WXEntryActivity.this.showToast(errMsg);
            }
        });
    }

    private void handleAuthCode(final String wxCode) {
        // The exchange blocks until WeChat answers, so it runs off the main thread.
        new Thread() {
            public void run() {
                final JSONObject tokenResult = WeChatAuthHelper.fetchAccessToken(Constants.wxAppId,
                        Constants.wxAppSecret, wxCode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null result does nothing, so the activity stays open. errcode is
                        // tested before access_token, so an error payload is reported and login is
                        // not attempted.
                        if (tokenResult != null) {
                            if (tokenResult.has("errcode"))
                                showToast(tokenResult.optString("errcode") + ":" + tokenResult.optString("errmsg"));
                            else if (tokenResult.has("access_token")) {
                                ThirdPartyLogin thirdPartyLogin = new ThirdPartyLogin(WXEntryActivity.this);
                                thirdPartyLogin.startThirdPartyLogin(tokenResult, 8);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancel, denial and all other errors close the activity; success keeps it open only for
        // the follow-up work of an invite or a login.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK: // 成功
                String resultPath = "";
                // Routing uses substring matches in this order. A transaction containing both the
                // invite prefix and the login tag is treated as an invite.
                if (resp.transaction.indexOf(ShareConstants.invitePrefix) != -1) {
                    if (resp.transaction.indexOf(ShareConstants.inviteWxSession) != -1) {
                        resultPath = "method=3171&sYQLX=微信";
                    } else if (resp.transaction.indexOf(ShareConstants.inviteWxTimeline) != -1) {
                        resultPath = "method=3171&sYQLX=微信朋友圈";
                    }
                    submitShareReward(resultPath);
                } else if (resp.transaction.indexOf(ShareConstants.wxLoginTag) != -1) {
                    // The cast holds only if the login tag appears solely on SendAuth responses.
                    // Any other response type here would throw ClassCastException.
                    String code = ((SendAuth.Resp) resp).code;
                    handleAuthCode(code);
                } else {
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument turns off the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.wxAppId, false);
        wxApi.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer one rather
        // than the intent that first created the activity.
        this.setIntent(intent);
        wxApi.handleIntent(intent, this);
    }
}
