package jp.co.jalmelin.nigaoe;

import static org.junit.Assert.assertNotNull;

import adservice.AdServiceStandIn;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the app as Android does and records what it sends to the native side. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Parallel lists: the same index holds one message's name and its parameters.
	 */
	protected final List<String> names = new ArrayList<String>();
	protected final List<JSONObject> messages = new ArrayList<JSONObject>();
	protected Nigaoe app;
	private HttpServer adService;

	@Before
	public void launch() throws Exception {
		adService = AdServiceStandIn.start();
		// Set before launching so that messages sent during onCreate are recorded.
		AndroidNDKHelper.nativeSide = (name, params) -> {
			names.add(name);
			messages.add(params);
		};
		// A device with 1 GiB free
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 18, 1 << 18);
		app = Robolectric.setupActivity(Nigaoe.class);
		NativeSide.settle();
	}

	@After
	public void stopAdService() {
		adService.stop(0);
	}

	/** A call from the native side, run until the app is idle. */
	protected void call(String method, String params) throws Exception {
		AndroidNDKHelper.CallReciever(method, new JSONObject(params));
		NativeSide.settle();
	}

	/** The last message sent to the native side under that name. */
	protected JSONObject last(String name) {
		int i = names.lastIndexOf(name);
		// Shows every recorded name on failure instead of an index error.
		assertNotNull("no message " + name + " in " + names, i < 0 ? null : messages.get(i));
		return messages.get(i);
	}
}
