/*
 * main runs the single JUnit test run() under RobolectricTestRunner, prints any failure traces and
 * exits with 0 or 1. After each input line, run() settles the UI thread and the pending
 * AsyncTasks. It then prints the activities started since the last report and any newly shown
 * dialog. Messages to the native side are printed as they are sent. The tests reuse settle to wait
 * for requests to finish.
 */
package jp.co.jalmelin.nigaoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import adservice.AdServiceStandIn;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start command: Robolectric launches Nigaoe as Android would, then this program stands in for
 * the native side. Each line of standard input is one native call, such as
 * {"method":"NativeAlertHandler","params":{"message":"Hello"}}, or "positive"/"negative" (press that
 * button of the dialog on screen) or "ok"/"cancel" (return that result to the activity last started).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSide {
	private Nigaoe app;
	/**
	 * The last intent printed by report; "ok" and "cancel" return their result to this intent.
	 */
	private Intent lastStarted;
	/**
	 * The dialog already printed, so report prints each dialog only once.
	 */
	private Dialog lastDialog;

	public static void main(String[] args) {
		// Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
		// run() needs.
		Result result = new JUnitCore().run(NativeSide.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves non-daemon threads behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AdServiceStandIn.start();
		AndroidNDKHelper.nativeSide = (name, params) -> System.out.println("native <- " + name + " " + params);
		// A device with 1 GiB free
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 18, 1 << 18);
		app = Robolectric.setupActivity(Nigaoe.class);
		settle();
		report();
		// Same lookup as the tests use: the banner is the parent of the view with id 1 << 8.
		System.out.println("ad banner: " + (((AdBannerLayout) app.getWindow().getDecorView().findViewById(1 << 8).getParent())
				.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			try {
				// Acts on the latest dialog even if it was dismissed. If there is no dialog, the
				// call throws, and the error is printed below.
				if (line.equals("positive") || line.equals("negative")) {
					((AlertDialog) ShadowDialog.getLatestDialog()).getButton(line.equals("positive")
							? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				} else if (line.equals("ok") || line.equals("cancel")) {
					shadowOf(app).receiveResult(lastStarted,
							line.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				} else if (!line.isEmpty()) {
					JSONObject call = new JSONObject(line);
					// params may be absent, in which case optJSONObject gives null and the
					// receiver gets null.
					AndroidNDKHelper.CallReciever(call.getString("method"), call.optJSONObject("params"));
				}
			} catch (Exception e) {
				// Any failure, from bad JSON to a missing dialog, is printed, and the loop
				// continues with the next line.
				System.out.println("error: " + e);
			}
			settle();
			report();
		}
	}

	/** Runs the UI thread until it and the running requests are idle. */
	static void settle() throws InterruptedException {
		// AsyncTask's shared pool runs the HTTP tasks; its active count and its queue show whether
		// any task is still running or waiting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at least once and repeats while a task runs or waits or the looper has due work.
		// The 20 ms sleep gives worker threads time to post their results before the next check.
		do {
			looper.idle();
			Thread.sleep(20);
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle());
	}

	private void report() {
		Intent intent;
		// Drains every started activity queued since the last call, printing its action, type,
		// data and extras, with array extras expanded through Arrays.toString.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			lastStarted = intent;
			StringBuilder sb = new StringBuilder("activity started: action=" + intent.getAction()
					+ " type=" + intent.getType() + " data=" + intent.getData());
			Bundle extras = intent.getExtras();
			// A null extras bundle is treated as having no keys.
			for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
				Object value = extras.get(key);
				sb.append(" " + key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
			}
			System.out.println(sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog is printed only if it differs from the last printed one and is still showing,
		// so repeats and dismissed dialogs are skipped.
		if (dialog != lastDialog && dialog instanceof AlertDialog && dialog.isShowing()) {
			lastDialog = dialog;
			CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
			// A null or empty title is left out, so a confirm with title '' prints just "dialog: "
			// and its message.
			StringBuilder sb = new StringBuilder("dialog: " + (title == null || title.length() == 0 ? "" : title + ": ")
					+ shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				// Only buttons that have text are listed, each in brackets.
				if (button != null && button.getText().length() > 0) {
					sb.append(" [" + button.getText() + "]");
				}
			}
			System.out.println(sb);
		}
	}
}
