/*
 * Keeps one instance per service class name, created on first need, so binders handed to
 * bindService and the intents run delivers reach the same objects. The constructor must run before
 * any bind, since it registers binders for the listed actions up front. run interleaves looper
 * idling, intent delivery and short sleeps until the caller's condition holds or time runs out.
 */
package com.TalsaBex.TalsaBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part under Robolectric, which only records service intents: it creates each service once,
 * hands the bound services' binders to bindService, and delivers each started intent to its service's
 * onStartCommand (an IntentService then works on its own thread, as on a device). It only delivers.
 */
class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, as taken from a started intent's component.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Each delivery gets the next id, starting at 1.
	 */
	private int startId;

	Host() {
		bindable(AudioService.class, "com.TalsaBex.TalsaBex.audio.action.START", "com.TalsaBex.TalsaBex.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.TalsaBex.TalsaBex.AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> type, String... actions) {
		ComponentName name = new ComponentName(app, type);
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			// Calling service here creates each bindable service once, at construction.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type.getName()).onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create() runs onCreate before the service is stored and returned.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return (T) service;
	}

	/** Delivers started intents and runs the main looper until done holds; false after timeoutMillis. */
	boolean run(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end;) {
			// Idling first lets pending broadcasts and connections land before deciding what to do
			// next.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// One intent per pass; the loop idles again before delivering the next.
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			} else if (done.getAsBoolean()) {
				// Reached only when no started intent is pending, so done never ends the run while
				// work is still queued.
				return true;
			} else {
				// Gives background threads time to make progress between passes.
				Thread.sleep(10);
			}
		}
		return false;
	}
}
