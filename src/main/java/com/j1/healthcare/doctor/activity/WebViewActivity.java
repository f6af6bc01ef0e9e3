/*
 * Hosts a web page from an H5Request, or a bundled test page when the intent has no extras, and
 * exposes a JavaScript bridge object named "hywireless" through which the page calls native
 * actions by name. Each page call enters hywireless.action, moves to the UI thread and
 * reflectively invokes the public method of that name with the parsed JSON argument. Results go
 * back to the page by loading a "javascript:" URL that calls HYWirelessTriggerCallback with the
 * request id. Native views the page creates are kept in customViews by id so later actions can
 * remove them.
 */
package com.j1.healthcare.doctor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.annotation.UIMainThread;
import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.model.H5Request;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.healthcare.doctor.utils.BitmapHelper;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.healthcare.doctor.view.ActionBar;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

	@ViewInject(R.id.wb_mall)
	private WebView webView;

	@ViewInject(R.id.ab_title)
	private ActionBar actionBar;

	@ViewInject(R.id.webviewlayout)
	private RelativeLayout webviewLayout;

	private String rightButtonAction;
	private String leftButtonAction;

	private static final String ACTION_BACK = "BACK";

	private Context mContext;

	// Host of the page the screen was opened with: only its pages stay in the
	// WebView and get the token; links to other hosts open in the browser.
	private String trustedHost;

	private ProgressDialog pdDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		mContext = this;

		ViewUtils.inject(this);
		// Extras without an "h5Request" entry leave the WebView empty; only a missing bundle falls
		// back to the asset test page.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.h5Request = (H5Request) bundle.getSerializable("h5Request");
			if (h5Request != null) {
				// setActionBar also calls initWebView, so with an h5Request the URL is loaded and
				// the bridge registered twice; the second hywireless instance replaces the first
				// in hywirelessInstance.
				setActionBar(h5Request);
				initWebView(h5Request.getUrl());
			}
		} else {
			initWebView("file:///android_asset/test.html");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private H5Request h5Request;

	public void setActionBar(H5Request h5Request) {
		if (h5Request != null) {
			actionBar.setTitle(h5Request.getTitle());
			initWebView(h5Request.getUrl());
		}
	}

	private void initWebView(String url) {
		// isTrusted compares against this host. The bundled asset URL has no host, so trustedHost
		// is null and TextUtils.equals then matches only other host-less URLs.
		trustedHost = Uri.parse(url).getHost();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new webViewClient());

		webView.loadUrl(url);

		hywirelessInstance = new hywireless();
		// rightButtonAction reads actionMessageId from this instance, so the confirm button relies
		// on hywirelessInstance being set here.
		webView.addJavascriptInterface(hywirelessInstance, "hywireless");
	}

	private hywireless hywirelessInstance;

	private boolean isTrusted(String url) {
		return TextUtils.equals(Uri.parse(url).getHost(), trustedHost);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// pdDialog holds only the latest showLoadding dialog, so that is the one dismissed here.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * Sends the id registered by setRightButtonItem with an empty map; before any such call the id
	 * is null and the script reads HYWirelessTriggerCallback(null, {}).
	 */
	private void rightButtonAction() {
		hywirelessInstance.triggerCallback(
				hywirelessInstance.actionMessageId, new HashMap<String, String>());
	}

	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL means the WebView never navigates on its own: matching
			// hosts are loaded explicitly, and all others are handed to an ACTION_VIEW intent.
			if (isTrusted(url)) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}
	}

	@OnClick({ R.id.ib_back, R.id.bt_ab_confirm })
	public void buttonClick(View v) {
		switch (v.getId()) {
		// Back steps through the WebView's history first and closes the screen only when there is
		// no earlier page.
		case R.id.ib_back: {
			if (webView.canGoBack())
				webView.goBack();
			else
				finish();
		}
			break;
		case R.id.bt_ab_confirm: {
			rightButtonAction();
		}
		}
	}

	class hywireless {

		String actionType;

		public void toggleCustomView(boolean hidden) {
			Iterator<Map.Entry<String, HashMap<String, Object>>> iterator = customViews
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, HashMap<String, Object>> entry = iterator.next();
			}
		}

		@UIMainThread
		public void removeView(JSONObject param) throws JSONException {
			String messageId = param.getString("messageId");
			Iterator<Map.Entry<String, HashMap<String, Object>>> iterator = customViews
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, HashMap<String, Object>> entry = iterator.next();
				String key = entry.getKey();
				if (key.equals(messageId)) {
					View view = (View) entry.getValue().get("view");
					webviewLayout.removeView(view);
					iterator.remove();
					break;
				}
			}
		}

		@UIMainThread
		public void removeAllView(JSONObject param) {
			this.removeAllCustomView();
		}

		public void removeAllCustomView() {
			Iterator<Map.Entry<String, HashMap<String, Object>>> iterator = customViews
					.entrySet().iterator();
			// Removing through the iterator keeps the loop valid while entries are deleted;
			// calling customViews.remove inside the loop would throw
			// ConcurrentModificationException.
			while (iterator.hasNext()) {
				Map.Entry<String, HashMap<String, Object>> entry = iterator.next();
				View view = (View) entry.getValue().get("view");
				webviewLayout.removeView(view);
				iterator.remove();
			}
		}

		/**
		 * Maps a request id to a map holding the created "view" and its "param"; showLoadding
		 * stores an empty map here.
		 */
		public HashMap<String, HashMap<String, Object>> customViews = new HashMap<String, HashMap<String, Object>>();
		private BitmapUtils bitmapUtils = null;

		@JavascriptInterface
		public void action(final String action, final String params) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						send(action, params);
					} catch (Exception e) {
						Toast.makeText(mContext, "js2native error",
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		public String actionMessageId;

		/**
		 * The messageId is pasted unquoted into the script, so it acts as a JavaScript expression:
		 * id 12 with {"width":"1080"} gives HYWirelessTriggerCallback(12, {"width":"1080"}). A
		 * null param becomes {}.
		 */
		public void triggerCallback(String messageId, HashMap<String, String> param) {
			if (param == null) {
				param = new HashMap<String, String>();
			}

			JSONObject jsonParams = new JSONObject(param);
			String runscript = String.format(
					"javascript: HYWirelessTriggerCallback(%s, %s);", messageId, jsonParams.toString());
			WebViewActivity.this.webView.loadUrl(runscript);
		}

		/**
		 * Builds the same script as the String overload, but the id comes from the request's "id"
		 * field, and a missing field throws JSONException. Every caller here passes a non-null
		 * map.
		 */
		public void triggerCallback(JSONObject requestParam, HashMap<String, String> param)
				throws JSONException {
			String messageId = requestParam.getString("id");

			JSONObject jsonParams = new JSONObject(param);
			String runscript = String.format(
					"javascript: HYWirelessTriggerCallback(%s, %s);", messageId, jsonParams.toString());
			WebViewActivity.this.webView.loadUrl(runscript);
		}

		// Calls the bridge method named by the action; methods marked
		// @UIMainThread are posted to the UI thread.
		private void send(String action, String params)
				throws JSONException, NoSuchMethodException,
				InvocationTargetException, IllegalAccessException {
			actionType = action;
			JSONObject jsonObject = null;
			// A null params string leaves the argument null, so methods that read fields from it
			// fail inside invoke.
			if (params != null) {
				jsonObject = new JSONObject(params);
			}
			this.getClass().getMethods();
			final JSONObject finalJsonObject = jsonObject;
			// getMethod finds only public methods whose single parameter is a JSONObject; any
			// other name throws NoSuchMethodException. toggleCustomView takes a boolean, so the
			// page can't reach it.
			final Method jsMethod = this.getClass().getMethod(action,
					JSONObject.class);
			boolean isMainThread = jsMethod
					.isAnnotationPresent(UIMainThread.class);

			// send already runs on the UI thread, so unmarked methods such as version and getToken
			// run at once and send their callback before send returns. Marked methods are posted
			// again and run after the current message.
			if (!isMainThread) {
				jsMethod.invoke(this, finalJsonObject);
			} else {
				final hywireless bridge = this;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							jsMethod.invoke(bridge, finalJsonObject);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							Toast.makeText(mContext, "js2native error",
									Toast.LENGTH_LONG).show();
						}
					}
				});

			}
		}
		@UIMainThread
		public void close(JSONObject param) {
			WebViewActivity.this.finish();
			Toast.makeText(mContext, "close：", Toast.LENGTH_SHORT).show();
		}

		@UIMainThread
		public void back(JSONObject param) {
			WebViewActivity.this.finish();
			Toast.makeText(mContext, "close：", Toast.LENGTH_SHORT).show();
		}
		
		@UIMainThread
		public void openWebView(JSONObject param) throws JSONException {
			// Starts a new instance of this screen with an empty title; its host check uses this
			// url's host. A missing "url" key throws JSONException before the intent is sent.
			Intent intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundle = new Bundle();
			H5Request h5Request = new H5Request();
			h5Request.setTitle("");
			h5Request.setUrl(param.getString("url"));
			bundle.putSerializable("h5Request", h5Request);
			intent.putExtras(bundle);
			WebViewActivity.this.startActivity(intent);
		}

		@UIMainThread
		public void openAlertView(JSONObject param) throws JSONException {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			// Both "title" and "message" are required; if either key is missing, the call throws
			// and no dialog appears.
			builder.setTitle(param.getString("title"));
			builder.setMessage(param.getString("message"));
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);

			builder.show();
		}

		@UIMainThread
		public void createCustomButton(JSONObject param) throws JSONException {

			// BitmapUtils is built on the first button, since only buttons with an "image" use it.
			if (bitmapUtils == null) {
				initBitmapUtils();
			}
			org.json.JSONObject frame = new org.json.JSONObject();

			Button btnButton = new Button(mContext);
			String imgUrl = null;
			String icon = null;
			String type = null;
			if (param.has("title")) {
				param.getString("title");
			}
			if (param.has("image")) {
				imgUrl = param.getString("image");
			}
			if (param.has("icon")) {
				icon = param.getString("icon");
			}
			if (param.has("type")) {
				type = param.getString("type");
			}
			if (param.has("frame")) {
				frame = param.getJSONObject("frame");
			}
			if (param.has("title")) {
				btnButton.setText(param.getString("title"));
			}
			int w = 0;
			int h = 0;
			float x = 0f;
			float y = 0f;
			// Frame values default to 0 when absent, so an omitted "frame" leaves size and
			// position all at 0; all four are applied as pixel values.
			if (frame.has("x")) {
				x = (float) frame.getDouble("x");
			}
			if (frame.has("y")) {
				y = (float) frame.getDouble("y");
			}
			if (frame.has("width")) {
				w = frame.getInt("width");
			}
			if (frame.has("height")) {
				h = frame.getInt("height");
			}
			btnButton.setWidth(w);
			btnButton.setHeight(h);
			btnButton.setX(x);
			btnButton.setY(y);
			// "id" is read after the button is built but before it is added, so without it a
			// JSONException leaves the button neither shown nor recorded.
			final String messageId = param.getString("id");

			final hywireless bridge = this;

			btnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click sends the id with an empty map, because triggerCallback replaces the
					// null.
					bridge.triggerCallback(messageId, null);
				}
			});

			HashMap<String, Object> customView = new HashMap<String, Object>();
			customView.put("view", btnButton);
			customView.put("param", param);
			if (imgUrl != null) {
				bitmapUtils.display(btnButton, imgUrl);
			}
			// A repeated id replaces the stored entry, so removal by that id then reaches only the
			// newest button.
			customViews.put(param.getString("id"), customView);
			webviewLayout.addView(btnButton);
		}

		@UIMainThread
		public void removeRightButtonItem(JSONObject param) {
			// Clears every child view of actionBar, not only the confirm button.
			actionBar.removeAllViews();
		}

		@UIMainThread
		public void log(JSONObject param) {
			Toast.makeText(mContext, param.toString(), Toast.LENGTH_LONG)
					.show();
		}

		@UIMainThread
		public void setTitle(JSONObject param) throws JSONException {
			actionBar.setTitle(param.getString("title"));
		}

		@UIMainThread
		public void setLeftButtonItem(JSONObject param) throws JSONException {
			actionBar.setLeftButtonText(param.getString("title"));
			// Both "title" and "action" are required; the action string is kept in
			// leftButtonAction.
			leftButtonAction = param.getString("action");
		}

		@UIMainThread
		public void setRightButtonItem(JSONObject param) throws JSONException {

			actionBar.setConfirmText(param.getString("title"));
			// The bt_ab_confirm click sends this id back through rightButtonAction.
			this.actionMessageId = param.getString("id");
		}

		@UIMainThread
		public void getSize(JSONObject param) throws JSONException {
			HashMap<String,String> retParam=new HashMap<String, String>();
			DisplayMetrics dm = new DisplayMetrics();
			// Reports the display size in pixels as strings: a 1080×1920 screen yields
			// {"width":"1080","height":"1920"} for the caller's "id".
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			retParam.put("width", w+"");
			retParam.put("height", h+"");
			this.triggerCallback(param, retParam);
		}

		/**
		 * Every key except "id" is optional; without them the dialog uses the default title and
		 * message below and can be cancelled.
		 */
		@UIMainThread
		public void showLoadding(JSONObject param) throws JSONException {
			String title = "提示";
			String message = "正在加载中...";
			String cancelmessage = "";
			boolean cancel = true;
			if (param.has("title")) {
				title = param.getString("title");
			}
			if (param.has("message")) {
				message = param.getString("message");
			}
			if (param.has("cancelmessage")) {
				cancelmessage = param.getString("cancelmessage");
			}
			if (param.has("cancel")) {
				cancel = param.getBoolean("cancel");
			}
			pdDialog = new ProgressDialog(mContext);// 创建进度条对话框
			pdDialog.setMessage(message);
			pdDialog.setTitle(title);
			pdDialog.setCancelable(cancel);
			pdDialog.show();
			// The id is recorded with an empty map that has no "view" entry.
			HashMap<String, Object> customView = new HashMap<String, Object>();
			customViews.put(param.getString("id"), customView);
		}

		public void version(JSONObject param) throws JSONException {
			HashMap<String,String> retParam=new HashMap<String, String>();
			retParam.put("version", Constants.APP_VERSION_CODE + "");
			this.triggerCallback(param, retParam);
		}

		/**
		 * The token goes out as an empty string when the session has none or when the current
		 * page's host differs from trustedHost.
		 */
		public void getToken(JSONObject param) throws JSONException {
			HashMap<String,String> retParam=new HashMap<String, String>();
			String token = HYUserSessionCacheBean.shareInstance().token;
			// runs on the UI thread: action posts send there
			if (token == null || !isTrusted(webView.getUrl())) {
				token = "";
			}
			retParam.put("token", token);
			this.triggerCallback(param, retParam);
		}

		private void initBitmapUtils() {
			bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject
					.shareInstance().appContext);
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
			// Decodes images in RGB_565 and caps their size at the screen size scaled down by 3 to
			// limit memory per image.
			bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(WebViewActivity.this.mContext).scaleDown(3));
		}
	}

}
