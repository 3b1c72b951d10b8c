/*
 * Finds the ACTION_SEND text/plain activity of an installed Twitter client. The order of
 * TWITTER_CLIENTS decides which client wins, not the order in which the package manager lists
 * activities.
 */
package jp.co.jalmelin.nigaoe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class TwitterClientChooser {
	// Known Twitter clients, the preferred first
	private static final String[] TWITTER_CLIENTS = {
		"com.twitter.android", "com.twidroid", "com.twidroidpro", "com.handmark.tweetcaster"
	};

	private final Context context;

	public TwitterClientChooser(Context context) {
		this.context = context;
	}

	/** The ACTION_SEND activity of an installed Twitter client, null when there is none. */
	public ComponentName getTwitterClientComponentName() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		// The preferred list is the outer loop, so com.twitter.android wins even if com.twidroid
		// is listed first. Within one package, the first matching activity is taken.
		for (String client : TWITTER_CLIENTS) {
			for (ResolveInfo info : activities) {
				if (info.activityInfo.packageName.equals(client)) {
					return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				}
			}
		}
		return null;
	}
}
