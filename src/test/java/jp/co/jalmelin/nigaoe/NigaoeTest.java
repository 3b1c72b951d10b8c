/*
 * Drives Nigaoe's native-facing handlers through AppTestBase.call and checks both sides of each
 * one: the activities, broadcasts and dialogs the app produces, and the callback messages it sends
 * to the native side. Covered areas are storage set up at start, the first-launch flag, image
 * cache trimming, mail, export, tweets, saving to the media directory, alert and confirm dialogs,
 * opening a messaging app only when its package is installed, and Facebook posting.
 */
package jp.co.jalmelin.nigaoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import com.facebook.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class NigaoeTest extends AppTestBase {
	/**
	 * Writes a real 4×4 PNG into the app's cache directory for the handlers that read
	 * image_filename.
	 */
	private File png() throws Exception {
		File file = new File(app.getCacheDir(), "nigaoe.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Fails with a cast or null error if no AlertDialog has been shown.
	 */
	private String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Presses that button of the dialog on screen and gives its title. */
	private String press(int which) throws Exception {
		Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
		button.performClick();
		// Settles so that whatever the button triggers reaches the native side before the caller
		// checks it.
		NativeSide.settle();
		return button.getText().toString();
	}

	@Test
	public void startPreparesStorage() throws Exception {
		File dir = new File(FileHelper.getApplicationDirectory());
		assertTrue(new File(dir, "image_cache").isDirectory());
		// copyAssets must have left this file, with this exact text, in the app directory.
		assertEquals("HD placeholder for the native side\n",
				new String(Files.readAllBytes(new File(dir, "placeholder.data.copy").toPath()), "UTF-8"));
		assertTrue(new File(FileHelper.getMediaDirectory()).isDirectory());

		// Without external storage there is no app dir, and its cache is left alone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		// In this state makeApplicationDirectory gives "", and deleteOldImageCache must return
		// without throwing.
		assertEquals("", FileHelper.makeApplicationDirectory());
		FileHelper.deleteOldImageCache();
	}

	@Test
	public void firstLaunchFlagAndImageCacheTrim() throws Exception {
		// isFirstLaunch reads false on a fresh start and true once flagFirstLaunched has run.
		assertFalse(FileHelper.isFirstLaunch());
		FileHelper.flagFirstLaunched();
		assertTrue(FileHelper.isFirstLaunch());

		File cache = new File(FileHelper.getCacheDirectory(), "image_cache");
		// Creates 102 files whose modification times are one second apart, with image0 the oldest.
		for (int i = 0; i < 102; i++) {
			File file = new File(cache, "image" + i);
			file.createNewFile();
			file.setLastModified(1000000000000L + i * 1000L);
		}
		// Trimming keeps the 100 newest by modification time, so 102 − 100 = 2 files go: image0
		// and image1.
		FileHelper.deleteOldImageCache();
		assertEquals(100, cache.list().length);
		assertFalse(new File(cache, "image0").exists());
		assertFalse(new File(cache, "image1").exists());
		assertTrue(new File(cache, "image2").exists());
	}

	@Test
	public void mailResultGoesToNative() throws Exception {
		File image = png();
		// to_be_called names the message that carries activity_result once the mail activity
		// returns.
		call("NativeMailHandler", "{mail_title:'Hi', mail_body:'a\\nb', send_to_address:'x@example.com',"
				+ " image_filename:'" + image + "', to_be_called:'MailDone'}");
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertEquals("x@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(image), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// receiveResult calls onActivityResult directly, and the message is sent synchronously, so
		// no settle is needed before checking.
		shadowOf(app).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals("1", last("MailDone").getString("activity_result"));
		// The mail also starts without image_filename; a canceled result gives "0".
		call("NativeMailHandler", "{mail_title:'Hi', mail_body:'b', send_to_address:'x@example.com', to_be_called:'MailDone'}");
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("0", last("MailDone").getString("activity_result"));
	}

	@Test
	public void exportSendsThePng() throws Exception {
		File image = png();
		call("NativeExportHandler", "{image_filename:'" + image + "'}");
		Intent export = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, export.getAction());
		assertEquals("image/png", export.getType());
		assertEquals(Uri.fromFile(image), export.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tweetGoesToTwitterClientElseChooser() throws Exception {
		// No Twitter client is installed yet, so a chooser wrapping the text intent is started.
		// The image path does not exist.
		call("NativeTwitterHandler", "{tweet:'hello', image_filename:'/missing.png'}");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		// Registers an activity of the first preferred package with an ACTION_SEND text/plain
		// filter. TwitterClientChooser then matches it, so the next tweet targets it directly.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, filter);
		call("NativeTwitterHandler", "{tweet:'hello', image_filename:'/missing.png'}");
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		assertEquals("text/plain", tweet.getType());
		assertEquals("hello", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveToPicturesCopiesThePng() throws Exception {
		File image = png();
		// The PNG is copied into the media directory under a .png name, save_result "1" goes to
		// SaveCameraRollCallback, and a media scan of the copy is broadcast.
		call("NativeSaveCameraRollHandler", "{image_filename:'" + image + "'}");
		assertEquals("1", last("SaveCameraRollCallback").getString("save_result"));
		File[] saved = new File(FileHelper.getMediaDirectory()).listFiles();
		// Exactly one file is expected, so the media directory must start empty.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertEquals(image.length(), saved[0].length());
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());

		// A source file that does not exist gives "0".
		call("NativeSaveCameraRollHandler", "{image_filename:'/missing.png'}");
		assertEquals("0", last("SaveCameraRollCallback").getString("save_result"));
	}

	@Test
	public void alertAndConfirmDialogs() throws Exception {
		// An alert sends no callback, so only its message is checked.
		call("NativeAlertHandler", "{message:'Hello'}");
		assertEquals("Hello", dialogMessage());

		// An empty title is allowed; ok_title and cancel_title become the texts of the positive
		// and negative buttons.
		String confirm = "{title:'', message:'Sure?', ok_title:'Yes', cancel_title:'No', to_be_called:'Confirmed'}";
		call("NativeConfirmHandler", confirm);
		assertEquals("Sure?", dialogMessage());
		assertEquals("Yes", press(AlertDialog.BUTTON_POSITIVE));
		// The positive button sends "1" under the to_be_called name, and the negative button sends
		// "0".
		assertEquals("1", last("Confirmed").getString("confirm_result"));
		call("NativeConfirmHandler", confirm);
		assertEquals("No", press(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("0", last("Confirmed").getString("confirm_result"));
	}

	@Test
	public void lineOpensOnlyWhenInstalled() throws Exception {
		// While the package is not installed, LineCallback gets "0" and no activity starts.
		call("NativeOpenLineHandler", "{image_filename:'', line_message:'hi'}");
		assertEquals("0", last("LineCallback").getString("line_result"));
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// Installing a PackageInfo under that package name is enough for the check to pass, after
		// which the message text is carried in the started intent's data URI.
		shadowOf(app.getPackageManager()).installPackage(line);
		call("NativeOpenLineHandler", "{line_message:'hi'}");
		assertEquals("1", last("LineCallback").getString("line_result"));
		assertEquals(Uri.parse("line://msg/text/hi"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void facebookPostsThePictureElseTheLink() throws Exception {
		// Request.feed accumulates posts across tests, so counts are taken relative to its current
		// size.
		int posts = Request.feed.size();
		call("NativeFacebookHandler", "{facebook_body:'My portrait', image_filename:'" + png() + "'}");
		assertEquals(posts + 1, Request.feed.size());
		Request post = Request.feed.get(posts);
		// A readable image goes to me/photos as picture bytes, with the body as name;
		// FacebookCallback then gets "1" and a dialog confirms the post.
		assertEquals("me/photos", post.graphPath);
		assertNotNull(post.parameters.getByteArray("picture"));
		assertEquals("My portrait", post.parameters.getString("name"));
		assertEquals("1", last("FacebookCallback").getString("facebook_result"));
		assertEquals("Posted to Facebook.", dialogMessage());

		// When the image file does not exist, the post goes to me/feed with a link parameter
		// instead.
		call("NativeFacebookHandler", "{facebook_body:'My portrait', image_filename:'/missing.png'}");
		post = Request.feed.get(Request.feed.size() - 1);
		assertEquals("me/feed", post.graphPath);
		assertEquals("http://www.example", post.parameters.getString("link"));
	}
}
