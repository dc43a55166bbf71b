/*
 * An activity that shows a full-screen web page whose address comes from the intent extras
 * "webView_click_url" and "webView_params", with a centred spinner visible while each page loads.
 * Its WebViewClient keeps links under the configured web host inside the view, sends every other
 * URL to an ACTION_VIEW intent, and replaces load errors with a local notice. Pages get JavaScript
 * plus an SDKUtils object bound as "SDKUtils". A file input opens a system picker, and the chosen
 * Uri returns through onActivityResult to the callback held in mUploadMessage.
 */
package com.torsaria.center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class TorsariaWebView extends Activity {

	private WebView webView;
	private ProgressBar progressBar;
	private String click_url = "";
	private String params = "";
	private String clickURL = "";
	/**
	 * Request code for the picker started by the chrome client; onActivityResult handles only this
	 * code.
	 */
	static final int FILECHOOSER_RESULTCODE = 1;  
    static final int FILE_SELECTED = 4;  
    /**
     * Pending page callback. While it is non-null, further picker requests are ignored until a
     * result arrives and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;  
	private class AppWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try{
				view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				if (!failingUrl.contains("market://")) {
					view
					.loadDataWithBaseURL(
							"",
							"<html><body bgcolor=\"000000\" align=\"center\"><br/><font color=\"ffffff\">网络连接异常，请检查</font><br/></body></html>",
							"text/html", "utf-8", "");
				}else{
					view
					.loadDataWithBaseURL(
							"",
							"",
							"text/html", "utf-8", "");
				}
			}catch (Exception e) {}
			
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		/**
		 * This always returns true, so the WebView loads nothing by itself except through the
		 * explicit loadUrl. An ACTION_VIEW that no app can handle throws, and the exception is
		 * ignored.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 只有游戏中心自己的页面在这里打开(页面能用 SDKUtils), 别的网址交给浏览器
			if (url.startsWith("http://" + TorsariaCenter.Config.WEB_URL + "/")) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {}
			}
			return true;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		initMetaData(bundle);

		if (!SDKUtils.isNull(click_url)) {
			if (click_url.contains("?")) {
				clickURL = click_url + params;
			} else {
				clickURL = click_url + "?" + params;
			}
		}

		RelativeLayout relativeLayout = new RelativeLayout(this);

		this.webView = new WebView(this);

		progressBar = new ProgressBar(this);
		progressBar.setEnabled(true);

		progressBar.setVisibility(View.VISIBLE);

		WebSettings webSettings = this.webView.getSettings();

		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		this.webView.setId(2);
		this.webView.setLayoutParams(webViewParams);

		progressBar.setLayoutParams(progressParams);
		webViewParams.addRule(RelativeLayout.ABOVE, 1);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		relativeLayout.addView(this.webView, webViewParams);
		relativeLayout.addView(progressBar, progressParams);

		setContentView(relativeLayout);

		this.webView.setWebViewClient(new AppWebViewClient());

		try {
			// 向页面暴露SDKUtils
			this.webView.addJavascriptInterface(new SDKUtils(), "SDKUtils");
			webSettings.setJavaScriptEnabled(true);
		}catch (Exception e) {
		}
		// Pages are always fetched from the network, never from the WebView cache.
		webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		WebView.enablePlatformNotifications();
		this.webView
				.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.setHorizontalScrollBarEnabled(true);
		this.webView.setWebChromeClient(new TorsariaWebChromeClient(){
			// 打开系统文件选择器，结果在onActivityResult中返回
		@Override  
		  public  void openFileChooser(ValueCallback<Uri> uploadMsg)  
		  {  
		    if ( mUploadMessage == null )  
		    {  
		      mUploadMessage = uploadMsg;  
		      // Accepts any openable content type; the pick returns under FILECHOOSER_RESULTCODE.
		      Intent i = new Intent(Intent.ACTION_GET_CONTENT);    
		      i.addCategory(Intent.CATEGORY_OPENABLE);    
		      i.setType("*/*");    
		      TorsariaWebView.this.startActivityForResult( Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE);              
		    }  
		   }  		  
		});
		
		this.webView.loadUrl(clickURL);

	}

	/**
	 * click_url and params stay "" when the bundle or either extra is missing.
	 */
	private void initMetaData(Bundle bundle) {
		if (bundle != null) {
			if (bundle.getString("webView_click_url") != null) {
				click_url = bundle.getString("webView_click_url");
			}
			if (bundle.getString("webView_params") != null) {
				params = bundle.getString("webView_params");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled pick or a missing intent delivers null, which the page sees as no file.
			// Clearing the callback afterwards lets the next request open a picker.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
