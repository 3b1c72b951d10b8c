/*
 * Shows a WebView ad banner, 50 dp high, at the bottom of the layout and opens its landing page
 * when it is touched. queryBanner builds a request from the OS release, the app version and a
 * hashed device id and passes it to AdBannerRequest, whose response comes back to
 * queryBannerCallback. That callback parses the landing and image URLs, loads a one-image page
 * into the WebView on the UI thread and asks Nigaoe to show the banner. Responses are dropped
 * unless the static bannerShowing flag is true.
 */
package jp.co.jalmelin.nigaoe;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBannerLayout extends RelativeLayout implements
		View.OnTouchListener {

	public static boolean bannerShowing = false;
	private WebView mWebView;
	Activity activity;
	private String url = "";
	private String image_url = "";
	private static final String TAG = "Nigaoe";
	
	public AdBannerLayout(Activity context) {
		super(context);

		mWebView = new WebView(context);
		activity = context;

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 50 dp to pixels. For example, density 2.0 gives a height of 100 px.
		final int height = (int) (50 * scale);
		mWebView.setId(1 << 8);
		mWebView.setScrollContainer(false);

		// Create LayoutParameters for the WebView 
		final RelativeLayout.LayoutParams adWebViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		adWebViewParams.addRule(ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(adWebViewParams);
		mWebView.setOnTouchListener(this);

		final RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonParams.addRule(ALIGN_PARENT_RIGHT);
		closeButtonParams.addRule(ALIGN_TOP, mWebView.getId());
		addView(mWebView);
	}

	/**
	 * Only ACTION_DOWN is consumed, so a tap opens the page once, on touch-down; other events
	 * return false. Errors from opening the browser are swallowed, but the event still counts as
	 * handled.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				if(!url.isEmpty()){
					Nigaoe.OpenBrowser(url);
				}
			} catch (Exception ignored) {
			}
			handled = true;
		}
		return handled;
	}

	public WebView getTheWebView() {
		return mWebView;
	}

	private void updateWebView(final String content) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadData(content, "text/html", null);
			}
		});
	}
	
	public void queryBanner(){
		String query_url = "http://adservice.example/index.php?framecode=24&ua=android,android," + Build.VERSION.RELEASE +
				",decoppa.me," + Nigaoe.versionName +  "&uid=" + NetworkHelper.getMacAddressHash();
		AdBannerRequest.StartAdBannerRequest(this, query_url);
	}
	
	public void queryBannerCallback(String response){
		if(bannerShowing == true) {
			try {
				JSONObject obj = new JSONObject(response);
				// url is set before imgurl is read, so a reply that lacks imgurl still changes the
				// touch target even though no banner is shown.
				url = obj.getString("landingurl");
				image_url = obj.getString("imgurl");
				String content = "<html><body style=\"padding:0px; margin:0px\"><img src=\"" + TextUtils.htmlEncode(image_url) + "\" width=\"100%\" height=\"100%\"></body></html>";
				updateWebView(content);
				Nigaoe.DisplayBannerView();
			} catch (JSONException e) {
			}        

		}
	}
}
