package com.quabemex.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quabemex.traffic.util.MySharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part in tests: starts the activities and services the app asks for (one
 * service instance per class, as Android keeps them), lets the main looper run while
 * asynchronous work finishes, and closes the activities at the end.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private int startId;

	/** The device's external storage is mounted. */
	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		return c.get();
	}

	public <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** Starts the activity the app last asked for; null if it asked for none. */
	public Activity startNext() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** The main screen opened on one of its tabs (tabTraffic, tabMartket, tabMe); its activity. */
	public Activity tab(int tabId) {
		MainActivity main = start(MainActivity.class);
		main.findViewById(tabId).performClick();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The device loses its network. */
	public void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	/**
	 * Connections fail (or work again) as on a broken network: every socket is sent to a proxy
	 * that is not there. The device still reports its network as connected.
	 */
	public static void connectionsFail(boolean fail) {
		ProxySelector.setDefault(!fail ? DIRECT : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	/** The text of a TextView found under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The prefs of a user who registered and logged in with this number. */
	public void logIn(String mobile) {
		MySharedPreferences sp = new MySharedPreferences(app);
		sp.setUserID("100001");
		sp.setMobile(mobile);
		sp.setAlreadyValid(true);
		sp.setLogin(true);
	}

	/** The running instance of a service the app started. */
	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls.getName()).get());
	}

	/**
	 * Runs services and the main looper, its clock moving with real time, until the condition
	 * holds; fails after 20 s.
	 */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Lets the downloads still running end (else their last writes reach the next test's
	 * provider), then destroys the activities and services started, newest first.
	 */
	public void close() {
		connectionsFail(false);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.getClass().getName().equals("com.jallemex.providers.downloads.DownloadThread")) continue;
			try {
				t.join(20000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).pause().stop().destroy();
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		activities.clear();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
