/*
 * Hosts a web page in a WebView and lets its scripts drive native features through a JavaScript
 * bridge: WeChat sharing, WeChat Pay, opening a friend's profile, toggling the share menu and
 * tinting the title bar. Every load, whether from the intent, a link tap or a retry, goes through
 * signedHeadersFor, which attaches the API's signed headers only for the API host or the starting
 * URL's host. A bundled script is injected after each page finishes, and share-menu taps call page
 * functions through javascript: URLs. Bridge calls that touch views are relayed to the main thread
 * through UiHandler, and pay results arrive by broadcast and go to the page's named callback.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixmenia.api.ApiClient;
import com.ixmenia.snake.ApiResult.PacketPayResult;
import com.ixmenia.snake.wxapi.WxPayUtils;
import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.Logger;
import com.ixmenia.widgets.MyWebView;
import com.ixmenia.widgets.NetworkError;
import com.ixmenia.widgets.ShareDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebBrowserActivity extends AppCompatActivityBase implements ShareDialog.ShareListener {
	private MyWebView webView;
	private NetworkError errorView;

	private ShareDialog shareDialog;
	/**
	 * Registered on the first pay call and unregistered in onDestroy only if that happened.
	 */
	private PayResultReceiver payReceiver;

	// 分享按钮是否可见
	private boolean shareMenuVisible = true;
	// 支付回调js方法名
	private String callbackName;

	/**
	 * Built on the main thread; bridge methods run on a WebView background thread and send view
	 * work here as messages.
	 */
	private Handler uiHandler = new UiHandler(this);

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_view_web_browser);
		webView = (MyWebView) findViewById(R.id.webview);
		shareDialog = new ShareDialog(this);
		shareDialog.setShareListener(this);

		JsBridge jsBridge = new JsBridge();
		// Exposes JsBridge's @JavascriptInterface methods to page scripts under the global name
		// YibuJsBridge.
		webView.addJavascriptInterface(jsBridge, "YibuJsBridge");
		webView.setWebViewClient(new PageWebViewClient());

		setTitle(getIntent().getStringExtra("INTENT_EXTRA_DEFAULT_TITLE"));
		loadUrlFromIntent();
	}

	private void loadUrlFromIntent() {
		String url = getIntent().getStringExtra("INTENT_EXTRA_URL");
		loadUrl(url);
	}

	public void loadUrl(String url) {
		Map<String, String> headers = signedHeadersFor(url);
		webView.loadUrl(url, headers);
	}

	/**
	 * 签名只发给应用的服务器和本页打开时的站点，其他站点的页面不带签名
	 */
	private Map<String, String> signedHeadersFor(String url) {
		// A null url or one without a host gets an empty map. The host is compared
		// case-insensitively with the host parsed from ApiClient.init(this) and with the host of
		// the URL the screen was opened with, which is re-read from the intent every time.
		String host = url == null ? null : Uri.parse(url).getHost();
		String startUrl = getIntent().getStringExtra("INTENT_EXTRA_URL");
		if (host != null && (host.equalsIgnoreCase(Uri.parse(ApiClient.init(this)).getHost())
				|| (startUrl != null && host.equalsIgnoreCase(Uri.parse(startUrl).getHost())))) {
			return ApiClient.buildSignedHeaders(this);
		}
		return new HashMap<String, String>();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back walks the WebView history before leaving the screen, and it makes the share menu
		// visible again because hideShareMenu applies to the page being left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { // 表示按返回键
			result = true;
			webView.goBack();
			if (!shareMenuVisible) {
				shareMenuVisible = true;
				invalidateOptionsMenu();
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_common_share, menu);

		// 分享按钮是否可见
		menu.findItem(R.id.action_share).setVisible(shareMenuVisible);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = false;

		int id = item.getItemId();
		if (id == R.id.action_share) {
			shareDialog.show();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void shareToWeChat(int target, WxShare share) {
		if (share != null) {
			WxShareUtils.shareWebpage(this, target, share.link, share.title, share.desc, share.imgUrl);
		}
	}

	@Override
	public void onWxTimelineClick() {
		webView.loadUrl("javascript:yibuapp.onMenuShareTimeline();");
	}

	@Override
	public void onWxSessionClick() {
		webView.loadUrl("javascript:yibuapp.onMenuShareAppMessage();");
	}

	@Override
	protected void onDestroy() {
		shareDialog.dismiss();
		if (payReceiver != null) {
			unregisterReceiver(payReceiver);
		}
		super.onDestroy();
	}


	class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 重新加载，本站点带上签名
			Map<String, String> headers = signedHeadersFor(url);
			view.loadUrl(url, headers);

			// A new page starts with the share menu shown until its script hides it again.
			if (!shareMenuVisible) {
				shareMenuVisible = true;
				invalidateOptionsMenu();
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished load, including reloads and back navigation, so each page
			// gets the bridge script.
			injectJsBridge(view, "js/JsBridge.js");
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			// The error view is created once and added beside the WebView in its parent. Its retry
			// listener is replaced on every error, so retry always reloads the latest failing URL
			// through loadUrl with headers.
			if (errorView == null) {
				errorView = new NetworkError(WebBrowserActivity.this);
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.addView(errorView);
			}
			errorView.setVisibility(View.VISIBLE);
			view.setVisibility(View.GONE);
			errorView.setOnRetryListener(new NetworkError.OnRetryListener() {
				@Override
				public void onRetry(NetworkError errorView) {
					errorView.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
					loadUrl(failingUrl);
				}
			});

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		private void injectJsBridge(WebView view, String path) {
			try {
				InputStream is = WebBrowserActivity.this.getAssets().open(path);
				// The buffer is sized from available() and read in a single call. The bytes are
				// Base64-encoded so the script can sit inside a single-quoted JavaScript string;
				// window.atob restores it in the page.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				view.loadUrl("javascript:(function() {" +
						"var parent = document.getElementsByTagName('head').item(0);" +
						"var script = document.createElement('script');" +
						"script.type = 'text/javascript';" +
						"script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
						"parent.appendChild(script)" +
						"})()");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class JsBridge {

		private void log(String text) {
			Logger.log("JsBridge", text);
		}

		@JavascriptInterface
		public void shareTimeline(String param) {
			log("invoke shareTimeline, param = " + param);
			try {
				Gson gson = new Gson();
				WxShare share = gson.fromJson(param, WxShare.class);
				// Target 1 is used for timeline shares and 0 for chat shares. A null share from
				// Gson is ignored by shareToWeChat, and parse failures are only printed.
				shareToWeChat(1, share);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void shareAppMessage(String param) {
			log("invoke shareAppMessage, param = " + param);
			try {
				Gson gson = new Gson();
				WxShare share = gson.fromJson(param, WxShare.class);
				shareToWeChat(0, share);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void pay(String param, String callback) {
			log("invoke pay, param = " + param);
			try {
				JsonObject packetMap = new JsonParser().parse(param).getAsJsonObject();
				Gson gson = GsonFactory.createGson();
				PacketPayResult packet = gson.fromJson(packetMap, PacketPayResult.class);
				// The JSON key package is a Java keyword, so it is copied by hand into the
				// _package field.
				if (packetMap.has("package")) packet._package = packetMap.get("package").getAsString();

				if (payReceiver == null) {
					payReceiver = new PayResultReceiver();
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("WX_PAY_COMPLETE");
					registerReceiver(payReceiver, intentFilter);
				}

				// Each pay call overwrites callbackName, so only the latest payment's callback
				// receives a result.
				WebBrowserActivity.this.callbackName = callback;
				boolean wxResult = WxPayUtils.pay(WebBrowserActivity.this, packet);
				// The wait dialog closes after 5 seconds whatever the payment outcome; when
				// WxPayUtils.pay returns false no dialog appears, but callbackName stays set.
				if (wxResult) {
					final Dialog pendingDlg = DialogUtils.showWaitDialog(WebBrowserActivity.this);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pendingDlg.dismiss();
						}
					}, 5000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 跳转到用户页
		 */
		@JavascriptInterface
		public void showFriend(long userId) {
			Intent intent = new Intent(WebBrowserActivity.this, FriendDetailsActivity.class);
			intent.putExtra("USER_ID", userId);
			startActivity(intent);
		}

		/**
		 * 隐藏菜单分享菜单
		 */
		@JavascriptInterface
		public void hideShareMenu() {
			shareMenuVisible = false;
			invalidateOptionsMenu();
		}

		/**
		 * 显示菜单分享菜单
		 */
		@JavascriptInterface
		public void showShareMenu() {
			shareMenuVisible = true;
			invalidateOptionsMenu();
		}

		/**
		 * 设置标题栏背景色
		 */
		@JavascriptInterface
		public void setTitlebarColor(String color) {
			logMessage("setTitlebarColor" + " set title color " + color);

			// what 1 asks UiHandler to set the title bar colour from obj.
			Message message = new Message();
			message.what = 1;
			message.obj = color;
			uiHandler.sendMessage(message);
		}

		/**
		 * 显示分享层
		 */
		@JavascriptInterface
		public void showShare() {
			Message message = new Message();
			// what 2 asks UiHandler to open the share dialog on the main thread.
			message.what = 2;
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Holds the activity explicitly and handles what 1 (colour string in obj) and what 2 (show the
	 * share dialog); other codes are ignored.
	 */
	static class UiHandler extends Handler {
		WebBrowserActivity activity;

		public UiHandler(WebBrowserActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				String color = (String) msg.obj;
				try {
					// Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names; for
					// example "#FF0000" yields 0xFFFF0000, which is passed to applyStatusBarColor.
					int colorValue = Color.parseColor(color);
					activity.logMessage("set title color " + color + ", " + colorValue);
					activity.applyStatusBarColor(colorValue);
				} catch (IllegalArgumentException | NullPointerException e) {
					// 不是有效的颜色（或为空），标题栏颜色不变
					e.printStackTrace();
				}
			}
			else if (msg.what == 2) {
				activity.shareDialog.show();
			}
		}
	}

	class PayResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("WX_PAY_COMPLETE".equals(action)) {
				onWxPayResult(intent);
			}
		}
	}

	private void onWxPayResult(Intent intent) {
		// -99 stands in for a missing error-code extra; only 0 is logged as success, but every
		// code is passed to the page.
		int errCode = intent.getIntExtra("WX_PAY_RESP_ERRCODE", -99);
		if (errCode == 0) {
			// 支付成功
			logMessage("pay successed");
		}

		if (callbackName != null) {
			// If the page named its callback onPay and errCode is -2, this runs
			// javascript:onPay({err_code:-2}); the unquoted key is valid in a JavaScript object
			// literal.
			String param = "{err_code:" + errCode + "}";
			webView.loadUrl("javascript:" + callbackName + "(" + param + ");");
		}
	}

	/**
	 * Gson fills these fields from JSON keys of the same names sent by the page's share calls.
	 */
	class WxShare {
		public String title;
		public String desc;
		public String link;
		public String imgUrl;
	}

}
