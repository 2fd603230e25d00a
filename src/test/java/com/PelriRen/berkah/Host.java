/*
 * Acts as the device for the tests. It builds services once per class, delivers started-service
 * intents by hand inside runUntil, collects local broadcasts of chosen actions in order, and runs
 * a loopback HTTP server on the port the track data uses. runUntil ties these together by draining
 * started services and idling the main looper until a condition holds. stop undoes the
 * registrations that would otherwise outlive a test.
 */
package com.PelriRen.berkah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device's part in the tests: runs started services, hears local broadcasts, serves HTTP on loopback. */
final class Host {
	/**
	 * Two items whose enclosures point at port 18080 on loopback, with Episode 2 listed before
	 * Episode 1.
	 */
	static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:18080/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:18080/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so every lookup of a type gets the one instance built for this Host.
	 */
	final Map<String, Service> services = new HashMap<>();
	/**
	 * Kept in arrival order; heard(action) returns the earliest match, so tests clear the list
	 * before waiting for a later one.
	 */
	final List<Intent> heard = new ArrayList<>();
	HttpServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
	};
	/**
	 * Raised for each delivered start, so each delivery carries a new start id.
	 */
	private int startId;

	/** Starts a screen as the launcher does, with the player service bound to it. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		// Registers the binder of this Host's AudioService for bindService, so the screen binds to
		// the same instance the tests reach through service().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(null));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Idles the main looper so work posted during setup, such as the service connection, has
		// run before the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Hears every local broadcast with one of these actions. */
	Host listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		return this;
	}

	Intent heard(String action) {
		for (Intent intent : heard) if (action.equals(intent.getAction())) return intent;
		return null;
	}

	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			// Built and created on first use only.
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return type.cast(service);
	}

	/** Hands each started service its intent and runs the main looper, until the condition holds. */
	void runUntil(BooleanSupplier condition) {
		// Allows 10 seconds of wall time. The check comes at the start of each pass, so the
		// condition is always tested at least once after work has run.
		long end = System.currentTimeMillis() + 10000;
		do {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Intent started;
			// Each started service is routed by its component's class name to the instance
			// service() returns, which is created if needed.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				try {
					service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(started, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives the server and background threads time to progress before the
			// next check.
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		} while (!condition.getAsBoolean());
	}

	void runUntilHeard(String action) {
		runUntil(() -> heard(action) != null);
	}

	/** Serves on port 18080 of this machine, where the track data points. */
	String serve(String path, HttpHandler handler) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
			server.start();
		}
		server.createContext(path, handler);
		// The URL is built from the server's bound port and the path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String serve(String path, String type, byte[] body) throws IOException {
		return serve(path, exchange -> send(exchange, type, body));
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// Sends status 200 with the exact body length, then closes the body to finish the
		// exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
	}

	/** The local broadcast manager outlives a test: what was registered there goes. */
	void stop() {
		// Destroys every service this Host built and stops the server without delay.
		for (Service service : services.values()) service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null) server.stop(0);
	}
}
