/* Stand-in for the Facebook SDK (sign-in and Graph service), which needs Facebook's app and servers. */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession = null;
	private final List<String> permissions = new ArrayList<String>(Arrays.asList("basic_info"));
	private final StatusCallback callback;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Signs the stand-in user in with basic permissions and makes the session active. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session(callback);
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}

	/**
	 * True only while this is the active session, unlike the SDK, which checks the session's own
	 * state.
	 */
	public boolean isOpened() {
		return this == activeSession;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** Grants the permissions, then tells the session's callback as after a reauthorization. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		callback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
	}
}
