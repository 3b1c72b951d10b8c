/*
 * Checks the ad banner through the full app start in AppTestBase. When the ad service answers, the
 * banner shows the served image and a touch opens the landing page. When the reply is not an ad,
 * the banner stays hidden.
 */
package jp.co.jalmelin.nigaoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import adservice.AdServiceStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdBannerTest extends AppTestBase {
	private AdBannerLayout banner() {
		// Takes the parent of the view with id 1 << 8 as the banner, so that view must be a direct
		// child of the AdBannerLayout.
		return (AdBannerLayout) app.findViewById(1 << 8).getParent();
	}

	@Test
	public void bannerShowsAdAndOpensLanding() {
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertTrue(shadowOf(banner().getTheWebView()).getLastLoadData().data.contains(AdServiceStandIn.IMAGE_URL));

		// A single ACTION_DOWN, with no ACTION_UP, is enough to start the browser intent.
		banner().getTheWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(AdServiceStandIn.LANDING_URL), open.getData());
	}

	@Test
	public void replyThatIsNotAnAdLeavesBannerHidden() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write("<html>maintenance</html>".getBytes());
			out.close();
		});
		server.start();
		// Replaces the proxy port that launch pointed at AdServiceStandIn, so the next start's
		// banner query gets this HTML page instead.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// A second activity is needed because the first one, from launch, already loaded the ad.
		app = Robolectric.setupActivity(Nigaoe.class);
		NativeSide.settle();
		// Stopped only after settle, once the banner request has finished.
		server.stop(0);
		assertEquals(View.INVISIBLE, banner().getVisibility());
	}
}
