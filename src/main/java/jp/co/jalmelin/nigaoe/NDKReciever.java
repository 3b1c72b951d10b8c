package jp.co.jalmelin.nigaoe;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NDKReciever{
	/**
	 * Request codes passed with each started intent so results can be told apart; each handler
	 * uses its own code.
	 */
	static final int TWITTER_RESULT_ID = 100;
	static final int MAIL_RESULT_ID = 101;
	static final int LINE_RESULT_ID = 102;
	static final int LOAD_PICTURE_RESULT_ID = 103;
	static final int EXPORT_RESULT_ID = 104;


	private final Nigaoe context;
	private static final String TAG = "NIGAOE";

	public NDKReciever(Nigaoe context) {
		this.context = context;
	}

	public void HTTPRequest(JSONObject prms) {
		// new Handler() binds to the calling thread's looper, so each HTTP method must be called
		// on a thread that has one, such as the UI thread.
		Handler handler = new Handler();
		HTTPRequester http = new HTTPRequester(context, handler, HTTPRequester.REQUEST_TYPE_NORMAL);
		http.execute(prms);
	}

	public void HTTPDownloadRequest(JSONObject prms) {
		Handler handler = new Handler();
		HTTPRequester http = new HTTPRequester(context, handler, HTTPRequester.REQUEST_TYPE_DOWNLOAD);
		http.execute(prms);
	}

	public void HTTPUploadRequest(JSONObject prms) {
		Handler handler = new Handler();
		HTTPRequester http = new HTTPRequester(context, handler, HTTPRequester.REQUEST_TYPE_UPLOAD);
		http.execute(prms);
	}

	/**
	 * Ignores prms and cancels every pending HTTPRequester request.
	 */
	public void HTTPCancelRequest(JSONObject prms) {
		HTTPRequester.removeAllRequest();
	}

	public void NativeMailHandler(JSONObject prms) {
		String mail_title = null;
		String mail_body = null;
		String image_filename = null;
		String address_to_send = null;
		String func_to_call = null;

		try {
			mail_title = prms.getString("mail_title");
			mail_body = prms.getString("mail_body");
			if(prms.has("image_filename")){
				image_filename = prms.getString("image_filename");
			}
			// optString with a null fallback leaves the address null when the key is absent, so no
			// recipient is preset.
			address_to_send = prms.optString("send_to_address", null);
			func_to_call = prms.getString("to_be_called");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type offers the intent to apps that handle e-mail.
		intent.setType("message/rfc822");
		if(address_to_send != null){
			intent.putExtra(Intent.EXTRA_EMAIL , new String[] { address_to_send });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, mail_title);
		// Newlines become <br /> before Html.fromHtml, so line breaks survive into the styled
		// text.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mail_body.replaceAll("\n", "<br />")));
		if(image_filename != null){
			File file = new File(image_filename);
			if (file.exists()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}

		// func_to_call travels with the request code; the other handlers pass null.
		context.startNigaoeActivityForResult(intent, MAIL_RESULT_ID, func_to_call);
	}

	public void NativeTwitterHandler(JSONObject prms) {
		String tweet = null;
		String image_filename = null;

		try {
			tweet = prms.getString("tweet");
			// optString returns "" for a missing image_filename. That gives a File that does not
			// exist, so no attachment is added.
			image_filename = prms.optString("image_filename");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		File file = new File(image_filename);

		TwitterClientChooser client = new TwitterClientChooser(context);
		ComponentName targetComponent = client.getTwitterClientComponentName();

		// When TwitterClientChooser finds a client, the intent targets it directly; otherwise the
		// user picks from a generic share chooser.
		if(targetComponent!=null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(targetComponent);
			String type = "text/plain";
			// Components whose class name contains this prefix are sent the application/twitter
			// type instead of text/plain.
			if(targetComponent.getClassName().contains("com.twidroid")) {
				type = "application/twitter";
			}
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_TEXT, tweet);
			if (file.exists()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}

			context.startNigaoeActivityForResult(intent, TWITTER_RESULT_ID, null);
		}else {
			final Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, tweet);
	        if (file.exists()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
	        					
			context.startNigaoeActivityForResult(Intent.createChooser(intent, "Share..."), TWITTER_RESULT_ID, null);
		}
	}

	public void NativeFacebookHandler(JSONObject prms) {
		String facebook_body = null;
		String image_filename = null;

		try {
			facebook_body = prms.getString("facebook_body");
			image_filename = prms.optString("image_filename");
		} catch (JSONException e) {
			e.printStackTrace();
		}        			

		// A new FacebookShare is made per request. Exceptions thrown synchronously are reported as
		// failure here, while asynchronous results arrive through FacebookShareCallback.
		FacebookShare fb = new FacebookShare(context, this);
		try {
			fb.shareFacebook(facebook_body, image_filename);
		}catch(Exception e){
			FacebookShareCallback("0");
		}
	}

	/**
	 * Any result other than "1" shows the failure message. The result is forwarded to
	 * FacebookCallback after the dialog is shown.
	 */
	public void FacebookShareCallback(String result) {
		JSONObject prmsToSend = null;
		try {
			prmsToSend = new JSONObject();
			prmsToSend.put("facebook_result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);		

		if(result.equals("1")) {
			builder.setMessage(R.string.facebook_success);
		} else {
			builder.setMessage(R.string.facebook_failed);
		}
		builder.setPositiveButton(R.string.ok, null);
		builder.show();


		AndroidNDKHelper.SendMessageWithParameters("FacebookCallback", prmsToSend);		
	}


	public void NativeSaveCameraRollHandler(JSONObject prms) {
		String image_filename = null;

		try {
			image_filename = prms.getString("image_filename");
		} catch (JSONException e) {
			e.printStackTrace();
		}        			

		File originalFile = new File(image_filename);

		String result = "0";
		if (originalFile.exists()) {
			String target_filename = FileHelper.getMediaDirectory();

			// Create file name
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String timestampString = df.format(c.getTime());
			// The file name comes from the yyyy_MM_dd_HH_mm_ss pattern, prefixed with decoppa_ and
			// ending in .png.
			target_filename = target_filename + File.separator + "decoppa_" + timestampString + ".png";
			File targetFile = new File(target_filename);

			try {
				InputStream in = new FileInputStream(originalFile);
				OutputStream out = new FileOutputStream(targetFile);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				in.close();
				out.close();

				result = "1";
			} catch(IOException e){
				// A failed copy deletes the partial target and leaves result at "0".
				targetFile.delete();
			}

			// The scan broadcast is sent whenever the source exists, so gallery apps index the new
			// file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(targetFile));
			context.sendBroadcast(intent);
		}

		JSONObject prmsToSend = null;
		try {
			prmsToSend = new JSONObject();
			prmsToSend.put("save_result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// save_result is "0" when the source is missing or the copy failed, and "1" otherwise.
		AndroidNDKHelper.SendMessageWithParameters("SaveCameraRollCallback", prmsToSend);		
	}


	public void NativeAlertHandler(JSONObject prms) {
		String message = null;
		try {
			message = prms.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}        			

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	public void NativeConfirmHandler(JSONObject prms) {
		String title = null;
		String message = null;
		String ok_title = null;
		String cancel_title = null;
		String callback_name = null;

		try {
			// The title is optional, and optString gives an empty title when it is absent; the
			// other keys are required.
			title = prms.optString("title");
			message = prms.getString("message");
			ok_title = prms.getString("ok_title");
			cancel_title = prms.getString("cancel_title");
			callback_name = prms.getString("to_be_called");
		} catch (JSONException e) {
			e.printStackTrace();
		}        			

		final String callbackName = callback_name;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set up params for NDK callback
				String result = "0";

				// Only the positive button yields "1"; the negative button keeps the default "0".
				// Both buttons report to the callback named by to_be_called.
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					result = "1";
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
				}


				JSONObject prmsToSend = null;
				try {
					prmsToSend = new JSONObject();
					prmsToSend.put("confirm_result", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AndroidNDKHelper.SendMessageWithParameters(callbackName, prmsToSend);		
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);		
		builder.setTitle(title).setMessage(message)
		.setPositiveButton(ok_title, dialogClickListener)
		.setNegativeButton(cancel_title, dialogClickListener)
		.show();
	}

	public void NativeOpenLineHandler(JSONObject prms) {
		String image_filename = "";
		String line_message = null;

		try {
			image_filename = prms.optString("image_filename");
			line_message = prms.getString("line_message");
		} catch (JSONException e) {
			e.printStackTrace();
		}        			

		if(checkLineInstalled()){
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);

			String uri;
			// A missing image gives "" and selects the text URI. The text is URI-encoded, while
			// the image path is appended as given.
			if(image_filename.equals("")){
				uri = "line://msg/text/" + Uri.encode(line_message);
			}
			else{
				uri = "line://msg/image/" + image_filename;
			}
			i.setData(Uri.parse(uri));

			context.startNigaoeActivityForResult(i, LINE_RESULT_ID, null);

			// "1" is sent right after the activity starts, so it means the app was launched, not
			// that a message was sent.
			JSONObject prmsToSend = null;
			try {
				prmsToSend = new JSONObject();
				prmsToSend.put("line_result", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AndroidNDKHelper.SendMessageWithParameters("LineCallback", prmsToSend);		
		}
		else {
			JSONObject prmsToSend = null;
			try {
				prmsToSend = new JSONObject();
				prmsToSend.put("line_result", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AndroidNDKHelper.SendMessageWithParameters("LineCallback", prmsToSend);		
		}
	}

	/**
	 * Scans every installed package for an exact name match and stops at the first hit.
	 */
	private boolean checkLineInstalled() {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> m_appList = pm.getInstalledApplications(0);
		boolean lineInstallFlag = false;


		for (ApplicationInfo ai : m_appList) {
			if (ai.packageName.equals("jp.naver.line.android")) {
				lineInstallFlag = true;
				break;
			}
		}

		return lineInstallFlag;
	}



	public void NativeExportHandler(JSONObject prms) {
		String filename = null;
		try {
			filename = prms.getString("image_filename");
		} catch (JSONException e) {
			e.printStackTrace();
		}


		File file = new File(filename);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");

		if (file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}

		// The image/png intent is started directly, with no chooser, even when the file is
		// missing; in that case it has no EXTRA_STREAM.
		context.startNigaoeActivityForResult(intent, EXPORT_RESULT_ID, null);
	}
}
