/*
 * Main activity. On start it prepares storage for the native side and registers an NDKReciever as
 * the target of native calls. It then lays out a FrameLayout whose only child is the ad banner,
 * pinned to the bottom and hidden until DisplayBannerView runs. Static accessors give helpers
 * without a context of their own the last created instance. startNigaoeActivityForResult stores a
 * native callback name, and onActivityResult answers it once.
 */
package jp.co.jalmelin.nigaoe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Nigaoe extends Activity {
	public static String versionName = "";

	private static Nigaoe activity;
	private static AdBannerLayout adBannerLayout;
	private String funcToCall = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getAssetManager, OpenBrowser and DisplayBannerView dereference this field, so they need
		// onCreate to have run.
		activity = this;
		try {
			// On NameNotFoundException, versionName keeps its "" value.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Storage for the native side
		FileHelper.makeApplicationDirectory();
		FileHelper.makeMediaDirectory();
		// Keeps only the screen size bits; copyAssets gets true only for SCREENLAYOUT_SIZE_SMALL.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		FileHelper.copyAssets(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL);
		FileHelper.deleteOldImageCache();

		AndroidNDKHelper.SetNDKReciever(new NDKReciever(this));

		// Ad banner at the bottom, hidden until an ad is loaded
		FrameLayout layout = new FrameLayout(this);
		adBannerLayout = new AdBannerLayout(this);
		adBannerLayout.setVisibility(View.INVISIBLE);
		layout.addView(adBannerLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(layout);
		AdBannerLayout.bannerShowing = true;
		adBannerLayout.queryBanner();
	}

	public static Activity getActivity() {
		return activity;
	}

	public static AssetManager getAssetManager() {
		return activity.getAssets();
	}

	public static void OpenBrowser(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void DisplayBannerView() {
		// Visibility must change on the UI thread, and this static method can be called from other
		// threads.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adBannerLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void startNigaoeActivityForResult(Intent intent, int requestCode, String func_to_call) {
		// Only one pending name is kept, so a second call before the first result arrives replaces
		// the first name.
		funcToCall = func_to_call;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are ignored when no name is stored, whatever the request code. The name is
		// cleared after one use, so each start gets exactly one answer.
		if (funcToCall != null) {
			JSONObject prmsToSend = new JSONObject();
			try {
				// Any result code other than RESULT_OK, such as RESULT_CANCELED, is reported as
				// "0".
				prmsToSend.put("activity_result", resultCode == RESULT_OK ? "1" : "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AndroidNDKHelper.SendMessageWithParameters(funcToCall, prmsToSend);
			funcToCall = null;
		}
	}
}
