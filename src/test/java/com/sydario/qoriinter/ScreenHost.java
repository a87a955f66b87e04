package com.sydario.qoriinter;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: the screen's two services run for real and are
 * handed to its bindService calls, and every service that the app starts is run in turn.
 */
final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	final Intent audioBind = new Intent("com.sydario.qoriinter.audio.action.START", null, app, AudioService.class);
	final Intent cacheBind = new Intent(app, AudioCacheService.class);
	ActivityController<Audio427048> controller;

	ScreenHost() {
		resetBroadcasts();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioBind,
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	Audio427048 start() {
		controller = Robolectric.buildActivity(Audio427048.class).setup();
		settle();
		return controller.get();
	}

	/** Runs the services started so far, and those they start, delivering broadcasts between. */
	void settle() {
		Intent intent;
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			run(intent);
			idle();
		}
	}

	/**
	 * LocalBroadcastManager keeps one instance for the process, so the receivers of services that
	 * earlier tests left behind would still hear this test's broadcasts.
	 */
	/** Adds each local broadcast of these actions to received, in the order sent. */
	static void record(final List<Intent> received, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	static void resetBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(Intent intent) {
		// Robolectric lists bindService calls among the started services.
		if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind))
			return;
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, 1);
		} else if (name.equals(AudioCacheService.class.getName())) {
			cacheService.onStartCommand(intent, 0, 1);
		} else {
			try {
				// An IntentService's worker is run on this thread, so each job ends before the next.
				Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
				IntentService service = Robolectric.buildService(type, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
