/* Stand-in for the Facebook SDK (sign-in and Graph service), which needs Facebook's app and servers. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** The stand-in's feed: every request posted, oldest first. */
	public static final List<Request> feed = new ArrayList<Request>();

	public final String graphPath;
	public final Bundle parameters;
	final Callback callback;

	/**
	 * Session and method are ignored here, unlike the SDK, which sends them with the request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/** Answers on the UI thread with the signed-in stand-in user. */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser user = new GraphUser(json("id", "1", "name", "Stand-in User"));
				callback.onCompleted(user, new Response(user, null));
			}
		});
	}

	/** Keeps the post in the feed and answers with the new post's id. */
	Response executeAndWait() {
		synchronized (feed) {
			feed.add(this);
			return new Response(new GraphObject(json("id", "1_" + feed.size())), null);
		}
	}

	private static JSONObject json(String... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}
}
