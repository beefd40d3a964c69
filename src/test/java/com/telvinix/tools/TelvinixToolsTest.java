/*
 * Covers TelvinixTools and the module wrappers that Wrappers starts with the game. The tests check
 * that the listed wrappers load as their own classes and how instances register by name. They also
 * cover the link and version helpers, the wait overlay and its effect on keys, and that recreating
 * the activity reaches the wrappers.
 */
package com.telvinix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.appodeal.AppodealWrapper;
import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.support.SupportWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TelvinixToolsTest {
	@Test
	public void thePlainModulesLoad() {
		Wrappers.start();
		for (Class<? extends TelvinixWrapper> clazz : List.of(NewsletterWrapper.class, PlayServicesWrapper.class,
				PushWooshWrapper.class, RateMyApp.class, SupportWrapper.class)) {
			// assertSame on the class demands the exact class, not a subclass.
			assertSame(clazz, Wrappers.get(clazz).getClass());
		}
	}

	@Test
	public void aReplacedInstanceLeavingKeepsItsSuccessorRegistered() throws Throwable {
		// Both instances use the same name, so the second replaces the first in the lookup. When
		// the replaced one is finalized it must not remove the name.
		TelvinixTools first = new TelvinixTools("shop");
		TelvinixTools second = new TelvinixTools("shop");
		first.finalize();
		assertSame(second, TelvinixTools.getTelvinixToolsInstance("shop"));
	}

	@Test
	public void opensLinksAndTellsTheVersion() {
		MainActivity game = Wrappers.start().get();
		TelvinixTools tools = Wrappers.tools();
		tools.openURL("https://game.example/news");
		assertEquals("https://game.example/news", shadowOf(game).getNextStartedActivity().getDataString());
		// An empty argument opens the store page of this app's own package.
		tools.openMarketPage("");
		assertEquals("https://play.google.com/store/apps/details?id=com.telvinix.game", shadowOf(game).getNextStartedActivity().getDataString());
		assertEquals("1.0.1", tools.getApplicationVersion());
	}

	@Test
	public void waitOverlayCoversTheGameAndSwallowsBack() {
		MainActivity game = Wrappers.start().get();
		Host.surface(game, 800, 480);
		ViewGroup view = (ViewGroup) game.getView();
		// The overlay becomes the second child of the root over the game view.
		Wrappers.tools().showWaitActivity();
		assertEquals(2, view.getChildCount());
		// Back while the overlay shows is swallowed; later checks confirm it never reaches the
		// engine.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Wrappers.tools().hideWaitActivity();
		assertEquals(1, view.getChildCount());
		// Once the overlay is hidden, menu and back reach the engine again.
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.waitForEngine("onMenuButton");
		assertFalse(Host.engineSaid("onBackButton"));
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitForEngine("onBackButton");
		Wrappers.end();
	}

	@Test
	public void lifecycleReachesTheWrappers() {
		ActivityController<MainActivity> controller = Wrappers.start();
		AppodealWrapper appodeal = Wrappers.get(AppodealWrapper.class);
		// The banner must be available before showBanner. The log is then cleared, so only lines
		// from the recreate are compared.
		Host.waitFor(appodeal::isBannerAvailable);
		appodeal.showBanner();
		ShadowLooper.idleMainLooper();
		ShadowLog.clear();
		// The new activity ends up with a TextView as the last child of its content. The
		// "FlurryAgent" tag logs three lines in order across the recreate: session end, init,
		// session start.
		controller.recreate();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof TextView);
		assertEquals(List.of("session ended", "init flurry-stand-in", "session started"),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList()));
	}
}
