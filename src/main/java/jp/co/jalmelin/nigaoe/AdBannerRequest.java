/*
 * Fetches a banner reply over HTTP on an AsyncTask worker thread and passes the text body to its
 * AdBannerLayout on the UI thread. A failure of any kind produces no callback.
 */
package jp.co.jalmelin.nigaoe;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdBannerRequest extends AsyncTask<String, Void, String> {
	private final AdBannerLayout layout;

	private AdBannerRequest(AdBannerLayout layout) {
		this.layout = layout;
	}

	/**
	 * Each call creates a new task, because an AsyncTask can execute only once.
	 */
	public static void StartAdBannerRequest(AdBannerLayout layout, String url) {
		new AdBannerRequest(layout).execute(url);
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				// Any status other than 200 yields null, which onPostExecute skips.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// A newline is appended after every line, so a body "pong" becomes "pong\n",
					// CR LF endings become LF, and an empty body gives "".
					sb.append(line).append("\n");
				}
				reader.close();
				return sb.toString();
			} finally {
				// Runs on the early null return as well as after a full read.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		// Nothing is shown when the request failed
		if (response != null) {
			layout.queryBannerCallback(response);
		}
	}
}
