/*
 * Posts a text message to the signed-in user's Facebook account through the Facebook SDK, with an
 * image when one can be read, and reports "1" or "0" to NDKReciever.FacebookShareCallback. With no
 * active session, shareFacebook calls facebookLogin. Once the session opens and a me request
 * completes, the login callback calls shareFacebook again with the same arguments if isShareFired
 * is set. A session without publish_actions gets a permission request and no post. Only a session
 * that holds the permission builds the post and runs it asynchronously.
 */
package jp.co.jalmelin.nigaoe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShare {
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	private static final String TAG = "NIGAOE.Facebook";

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private final Nigaoe thisActivity;
	private final NDKReciever ndkReceiver;
	private boolean pendingPublishReauthorization = false;
	/**
	 * Set on every shareFacebook call; the login callback retries the share only while this is
	 * true.
	 */
	public boolean isShareFired = false;

	public FacebookShare(Nigaoe activity, NDKReciever receiver) {
		thisActivity = activity;
		ndkReceiver = receiver;
	}

	public void shareFacebook(final String body, final String image_filename) {
		
		isShareFired = true;
		Session session = Session.getActiveSession();

		if (session == null) {
			facebookLogin(body, image_filename);
		} else {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				// This path returns right after requesting the permission, so this call never
				// reaches FacebookShareCallback.
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(thisActivity, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			} else {
				Bundle postParams = new Bundle();
				postParams.putString("name", body);
				postParams.putString("description", body);
				boolean file_ok = false;

				File file  = new File(image_filename);
				// file_ok becomes true only if the file exists and decodes. If decodeFile returns
				// null, bmp.compress throws, the catch leaves file_ok false, and the post falls
				// back to a link.
				if(file.exists()) {
					try {
						Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Re-encodes the image into memory as PNG, whatever its original format.
						// The quality value of 100 has no effect on lossless PNG.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();

						file_ok = true;
						postParams.putByteArray("picture", byteArray);
					} catch(Exception e){
					}
				}
				if(file_ok == false) {
					postParams.putString("link", "http://www.example");
				}
				// Reports "1" only when the response has a graph object and no error. A null graph
				// object makes getInnerJSONObject throw, which is reported as "0". A missing id is
				// ignored.
				Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {
						try {
							JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
							try {
								innerJSONObject.getString("id"); 
							}catch (JSONException e) {
							}
							FacebookRequestError error = response.getError();
							if (error == null) {
								ndkReceiver.FacebookShareCallback("1");
							}
						} catch (Exception e) {
							ndkReceiver.FacebookShareCallback("0");
						}
					}
				};

				// Picture uploads go to me/photos and link posts go to me/feed, matching whether
				// postParams holds a picture or a link.
				String feed_type = "me/feed";
				if(file_ok) {
					feed_type = "me/photos";
				}
				Request request = new Request(session, feed_type, postParams, HttpMethod.POST, callback);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}		

	}

	/**
	 * The login UI is allowed. The share is retried only from an opened session, after the me
	 * request completes, whatever that request's outcome.
	 */
	public void facebookLogin(final String body, final String image_filename) {
		//open the active session, allowing the login UI
		Session.openActiveSession(
				thisActivity, true, new Session.StatusCallback() {
					// callback when session changes state
					public void call(Session session, SessionState state,
							Exception exception) {
						if (session.isOpened()) {
							Request.executeMeRequestAsync(
									session, new Request.GraphUserCallback() {
										@Override
										public void onCompleted(
												GraphUser user,
												Response response ) {
											if(isShareFired) {
												shareFacebook(body, image_filename);
											}
										}
									});
						}
					}
				}
				);
	}

	/**
	 * Returns true when every element of subset is in superset, including when subset is empty.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

}
