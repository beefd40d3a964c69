/*
 * The device's part, for the launcher and the tests: it puts the store stand-in behind the
 * billing bind, starts the game activity, delivers the game view's surface callbacks, runs the
 * store's checkout screen for a buy, and waits on the main looper. It is not part of the game.
 */
package com.telvinix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreActivity;
import com.telvinix.game.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {
	public static final String ENGINE = "GameEngine";

	/** The store behind the billing bind of the running game. */
	public static PlayStore store;

	private Host() {
	}

	/**
	 * Starts the launcher activity as the device does, with a new game thread and a new store.
	 */
	public static ActivityController<MainActivity> launch() {
		com.telvinix.sf.MainActivity.gameThread = null;
		Application application = RuntimeEnvironment.getApplication();
		store = new PlayStore(application);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayStore.class.getName()), store);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Creates the game view's surface and gives it a size, as the window does. */
	public static void surface(Activity activity, int width, int height) {
		SurfaceView view = (SurfaceView) ((ViewGroup) ((MainActivity) activity).getView()).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	/** Runs the store's checkout screen for the last buy and hands its result to the activity. */
	public static void checkout(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
		Intent intent = shadowOf(pendingIntent).getSavedIntent();
		Activity checkout = Robolectric.buildActivity(PlayStoreActivity.class, intent).create().get();
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
	}

	/** Runs the main looper until the condition holds; fails after five seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Whether the engine stand-in logged this message. */
	public static boolean engineSaid(String message) {
		return ShadowLog.getLogsForTag(ENGINE).stream().anyMatch(item -> item.msg.equals(message));
	}

	/** Waits until the engine stand-in logged this message. */
	public static void waitForEngine(String message) {
		waitFor(() -> engineSaid(message));
	}
}
