package cn.lanroren.gsjk.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件详细页面
 */
public class EventDetailAty extends BaseActivity {

	private ProgressBar progressBar; // Web控件的进度条
	private WebView webView;
	private ImageView backImage;
	private TextView titleText;
	private Intent mainIntent;
	private ImageView bulletinImage;
	private ImageView menuImage;
	/**
	 * Event id from the HDID extra, 0 when the extra is absent; it is reused as the HDID parameter
	 * of every URL and request built here.
	 */
	private int eventId;
	/**
	 * Created anew on each menu-button click; the end and delete rows exist only inside its
	 * content view, so it is already set when their branches dismiss it.
	 */
	private ActionPopupWindow menuPopup;

	private Hashtable<String, String> parseQuery(String url) {
		String queryString;
		Hashtable<String, String> pageViewRules = new Hashtable<String, String>();
		int pos;
		pos = url.indexOf('?');
		if (pos >= 0) {
			queryString = url.substring(pos + 1);
			pageViewRules = StringUtils.parseQueryString(queryString);
		}
		return pageViewRules;
	}

	public class EventDetailWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// A load failure shows the WebView's error description; confirming leaves the screen
			// through returnToMain with IsRefresh 1, and cancelling does nothing.
			LoadingDialog.showConfirmDialog(EventDetailAty.this, R.drawable.ic_launcher,
					"错误", description, true, true, false,
					new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							returnToMain(1);
						}

						@Override
						public void onCancel() {
						}
					});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("sfmt://")) {
				Hashtable<String, String> pageViewRules = parseQuery(url);
				// A missing cmd becomes the empty string, so the equals calls below have a
				// non-null receiver and no branch matches, which leaves such a link ignored.
				String command = pageViewRules.containsKey("cmd") ? pageViewRules.get("cmd") : "";
				String decodeStrStr;
				// Fallback text kept when decoding desc throws UnsupportedEncodingException.
				String showMsg = "发生错误";

				if (command.equals("error")) {
					try {
						decodeStrStr = pageViewRules.get("desc");
						// desc arrives URL-encoded as UTF-8, so for example desc=a%20b+c decodes
						// to "a b c".
						showMsg = URLDecoder.decode(decodeStrStr, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					LoadingDialog.showConfirmDialog(EventDetailAty.this,
							R.drawable.ic_launcher, "错误", showMsg, true, true,
							false, new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
									returnToMain(1);
								}

								@Override
								public void onCancel() {
								}
							});

				} else if (command.equals("show")) {
					try {
						decodeStrStr = pageViewRules.get("desc");
						showMsg = URLDecoder.decode(decodeStrStr, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Informational message only: neither callback does anything here, and the
					// screen stays open.
					LoadingDialog.showConfirmDialog(EventDetailAty.this,
							R.drawable.ic_launcher, "信息", showMsg, true, true,
							false, new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
								}
							});

				} else if (command.equals("exit")) {
					// exit closes the screen without setting a result.
					finish();
				} else if (command.equals("complete")) {
					try {
						decodeStrStr = pageViewRules.get("desc");
						showMsg = URLDecoder.decode(decodeStrStr, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// complete shows the decoded text under a 提示 title and, on confirm, returns
					// with IsRefresh 1 as the error case does.
					LoadingDialog.showConfirmDialog(EventDetailAty.this,
							R.drawable.ic_launcher, "提示", showMsg, true, true,
							false, new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
									returnToMain(1);
								}

								@Override
								public void onCancel() {
								}
							});
				}
			} else {
				// Ordinary links load in this WebView instead of being handed to another app.
				view.loadUrl(url);
			}
			return true;
		}
	}

	/**
	 * Replaces the WebView's JavaScript dialogs with the app's confirm dialog and mirrors load
	 * progress and the page title into the header.
	 */
	public class EventDetailChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Returning true means the app handles this alert, so the JsResult must be confirmed
			// or cancelled from the dialog buttons; the page's script stays blocked until one of
			// them runs.
			LoadingDialog.showConfirmDialog(EventDetailAty.this, R.drawable.ic_launcher,
					view.getTitle(), message, true, true, false,
					new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							result.confirm();
						}

						@Override
						public void onCancel() {
							result.cancel();
						}
					});

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Same routing as onJsAlert: the page's confirm() gets true from the confirm button
			// and false from cancel.
			LoadingDialog.showConfirmDialog(EventDetailAty.this, R.drawable.ic_launcher,
					view.getTitle(), message, true, true, false,
					new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							result.confirm();
						}

						@Override
						public void onCancel() {
							result.cancel();
						}
					});

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar hides; any lower value shows it again if an earlier load hid it, so a
			// new navigation reporting 10 makes it visible at 10.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Replaces the Loading text set in initViews with the page's own title.
			titleText.setText(title);
		}

	}

	/**
	 * Puts isRefresh under the IsRefresh extra of the result intent, reports RESULT_OK and closes;
	 * every call in this class passes 1.
	 */
	private void returnToMain(int isRefresh) {
		mainIntent = new Intent(this, MainAty.class);
		mainIntent.putExtra("IsRefresh", isRefresh);
		setResult(Activity.RESULT_OK, mainIntent);
		finish();
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Loading);
		bulletinImage = (ImageView) findViewById(R.id.imgOpe1);
		bulletinImage.setBackgroundResource(R.drawable.bg_selector_bulletin);
		bulletinImage.setOnClickListener(clickListener);
		menuImage = (ImageView) findViewById(R.id.imgOpe2);
		menuImage.setBackgroundResource(R.drawable.button_selector_edit);
		menuImage.setOnClickListener(clickListener);

		// SELF decides whether the end/delete menu button shows; it defaults to false, so the menu
		// stays hidden unless the starting screen passes true.
		Intent indent = getIntent();
		boolean self = indent.getBooleanExtra("SELF", false);
		if (self) {
			menuImage.setVisibility(View.VISIBLE);
		} else {
			menuImage.setVisibility(View.GONE);
		}

		progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);
		webView = (WebView) findViewById(R.id.webMain);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled so that the page's scripts run, including the alert and confirm
		// calls handled by EventDetailChromeClient.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new EventDetailWebViewClient());
		webView.setWebChromeClient(new EventDetailChromeClient());
		
		eventId = indent.getIntExtra("HDID", 0);
		// The page path and HDID go through UrlHelper.buildUrl together with getGuid(); with HDID
		// 42 the first argument is url=~/MT/ACT/ActDetail.aspx&param=HDID=42.
		String url = UrlHelper
				.buildUrl("url=~/MT/ACT/ActDetail.aspx&param=HDID=" + eventId,
						getGuid());
		webView.loadUrl(url);
	}

	/**
	 * Shared by the header's back, bulletin and menu buttons and by the two rows of the menu
	 * popup, which are told apart by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			} else if (v.getId() == R.id.imgOpe2) {
				LayoutInflater layoutInflater = LayoutInflater
						.from(EventDetailAty.this);
				// 引入窗口配置文件
				View contentView = layoutInflater.inflate(R.layout.item_menu_event, null);
				
				LinearLayout lineEndEvent = (LinearLayout) contentView
						.findViewById(R.id.lineEndEvent);
				LinearLayout lineDeleteEvent = (LinearLayout) contentView
						.findViewById(R.id.lineDeleteEvent);
				// The popup rows reuse this same listener, so their clicks come back into the
				// lineEndEvent and lineDeleteEvent branches below.
				lineEndEvent.setOnClickListener(clickListener);
				lineDeleteEvent.setOnClickListener(clickListener);
				
				int pHeight = contentView.findViewById(R.id.pop_layout).getTop();

				menuPopup = new ActionPopupWindow(EventDetailAty.this,
						contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, pHeight);

				View targetView = findViewById(R.id.imgOpe2);
				// -90 dp converted to pixels shifts the popup's left edge 90 dp to the left of the
				// menu button's.
				int xOffset = (int) DensityUtil.dipToPx(EventDetailAty.this,
						-90.0F);
				menuPopup.showAsDropDown(targetView, xOffset, 0);
			} else if (v.getId() == R.id.imgOpe1){
				// The bulletin page opens in a separate WebViewAty with the same HDID, its URL
				// built the same way as the detail URL.
				String url = UrlHelper
						.buildUrl("url=~/MT/ACT/ActBulletin.aspx&param=HDID=" + eventId,
								getGuid());
				Intent intent = new Intent(EventDetailAty.this, WebViewAty.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} else if (v.getId() == R.id.lineEndEvent) {
				menuPopup.dismiss();
				// Ending an event asks for confirmation first; only onConfirm sends request 3086
				// with bForce=true.
				LoadingDialog.showConfirmDialog(EventDetailAty.this, R.drawable.ic_launcher,
						getString(R.string.Event_Complete),
						getString(R.string.Event_Complete_Comfirm), false, true,
						true, new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								RequestWorker
										.getInstance()
										.submitRequest(
												"3086",
												EventDetailAty.this,
												"method=3086&iHDID=" + eventId
														+ "&bForce=true", null,
												true, new ResultCallback() {
													@Override
													protected void onResult(
															Object result) {
														// A null result skips parsing but still reaches the
														// dismissDialog call below.
														if (result != null) {
															JSONObject jsonObject = (JSONObject) result;
															try {
																// getBoolean throws when Result is absent or not a
																// boolean, which leads to the catch and its failure
																// toast.
																boolean bResult = jsonObject
																		.getBoolean("Result");
																if (bResult) {
																	showToastRes(R.string.Event_Complete_Success);
																	// Success reports RESULT_FIRST_USER, distinct from
																	// the RESULT_OK of returnToMain, and carries back
																	// the intent this screen was started with.
																	setResult(
																			Activity.RESULT_FIRST_USER,
																			getIntent());
																	finish();
																} else {
																	// When Result is false the server's Message is
																	// shown; optString gives an empty string if Message
																	// is missing.
																	LoadingDialog
																			.showConfirmDialog(EventDetailAty.this,
																					R.drawable.ic_launcher,
																					getString(R.string.Event_Complete),
																					jsonObject
																							.optString("Message"),
																					false,
																					true,
																					false,
																					new ConfirmDialog.ConfirmListener() {
																						@Override
																						public void onConfirm() {
																							LoadingDialog
																									.dismissDialog(EventDetailAty.this);
																						}

																						@Override
																						public void onCancel() {
																						}
																					});
																}
															} catch (JSONException e) {
																showToastRes(R.string.Event_Complete_Failed);
															}
														}
														LoadingDialog
																.dismissDialog(EventDetailAty.this);
													}

													@Override
													protected void onError(
															String vollError) {
														// A failed request closes the loading dialog and
														// shows the error text as a toast.
														LoadingDialog
																.dismissDialog(EventDetailAty.this);
														showToast(vollError);
													}
												});

							}

							@Override
							public void onCancel() {
							}
						});
			} else if (v.getId() == R.id.lineDeleteEvent) {
				menuPopup.dismiss();
				// Deleting follows the same flow as ending, but sends request 3085 with bDEL=true
				// and uses the Event_Delete strings.
				LoadingDialog.showConfirmDialog(EventDetailAty.this, R.drawable.ic_launcher,
						getString(R.string.Event_Delete),
						getString(R.string.Event_Delete_Comfirm), false, true,
						true, new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								RequestWorker
										.getInstance()
										.submitRequest(
												"3085",
												EventDetailAty.this,
												"method=3085&iHDID=" + eventId
														+ "&bDEL=true", null,
												true, new ResultCallback() {
													@Override
													protected void onResult(
															Object result) {
														if (result != null) {
															JSONObject jsonObject = (JSONObject) result;
															try {
																boolean bResult = jsonObject
																		.getBoolean("Result");
																if (bResult) {
																	showToastRes(R.string.Event_Delete_Success);
																	setResult(
																			Activity.RESULT_FIRST_USER,
																			getIntent());
																	finish();
																} else {
																	LoadingDialog
																			.showConfirmDialog(EventDetailAty.this,
																					R.drawable.ic_launcher,
																					getString(R.string.Event_Delete),
																					jsonObject
																							.optString("Message"),
																					false,
																					true,
																					false,
																					new ConfirmDialog.ConfirmListener() {
																						@Override
																						public void onConfirm() {
																							LoadingDialog
																									.dismissDialog(EventDetailAty.this);
																						}

																						@Override
																						public void onCancel() {
																						}
																					});
																}
															} catch (JSONException e) {
																showToastRes(R.string.Event_Delete_Failed);
															}
														}
														LoadingDialog
																.dismissDialog(EventDetailAty.this);
													}

													@Override
													protected void onError(
															String vollError) {
														LoadingDialog
																.dismissDialog(EventDetailAty.this);
														showToast(vollError);
													}
												});

							}

							@Override
							public void onCancel() {
							}
						});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the layout is inflated after it.
		ThemeUtil.applyTheme(this);

		setContentView(R.layout.aty_eventdetail);
		// initViews runs after setContentView because it looks up every view by id.
		initViews();

	}

}
