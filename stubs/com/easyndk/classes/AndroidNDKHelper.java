/*
 * Stand-in for the native bridge (easyndk's AndroidNDKHelper), whose C++ side is not part of this
 * project. The native side is whatever is set as NativeSide: it receives the app's messages, and it
 * calls the registered receiver's public methods through CallReciever.
 */
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AndroidNDKHelper {
	public interface NativeSide {
		void onMessage(String name, JSONObject params);
	}

	public static NativeSide nativeSide = null;
	private static Object reciever = null;

	public static void SetNDKReciever(Object reciever) {
		AndroidNDKHelper.reciever = reciever;
	}

	/** A message from the app to the native side. */
	public static void SendMessageWithParameters(String name, JSONObject params) {
		if (nativeSide != null) {
			nativeSide.onMessage(name, params);
		}
	}

	/** A call from the native side: the receiver's public method of that name runs on the UI thread. */
	public static void CallReciever(final String method, final JSONObject params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					reciever.getClass().getMethod(method, JSONObject.class).invoke(reciever, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
