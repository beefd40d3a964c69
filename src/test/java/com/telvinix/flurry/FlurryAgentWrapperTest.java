/*
 * Checks which analytics events the Flurry wrapper passes on by reading the FlurryAgent log. With
 * the default setup, level starts and custom events are sent but onNoThanks is not. A white list
 * limits events to the ids it names, and a unique event is sent only once.
 */
package com.telvinix.flurry;

import static org.junit.Assert.assertEquals;

import com.telvinix.tools.Wrappers;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlurryAgentWrapperTest {
	private static List<String> flurrySaid() {
		return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void eventsReachFlurryInTheSessionUnlessBlackListed() {
		Wrappers.start();
		FlurryAgentWrapper flurry = Wrappers.get(FlurryAgentWrapper.class);
		flurry.onLevelStart("1");
		flurry.onNoThanks();
		flurry.onCustomEvent("Bonus", "{\"coins\":5}");
		// The custom event's JSON parameters arrive as a map.
		assertEquals(List.of("init flurry-stand-in", "session started", "event Level_1_Start", "event Bonus {coins=5}"), flurrySaid());
	}

	@Test
	public void whiteListToastsAndUniqueEvents() throws Exception {
		Wrappers.start();
		FlurryAgentWrapper flurry = Wrappers.get(FlurryAgentWrapper.class);
		// init replaces the setup with a white list and toasts turned on.
		flurry.init(Wrappers.node("<flurry show_toasts=\"true\"><white_list><event id=\"Level_1_Start\"/><event id=\"Once\"/></white_list></flurry>"));
		// Clears the start-up logs so that only the events after the new setup are compared.
		ShadowLog.clear();
		flurry.onLevelStart("1");
		flurry.onLevelStart("2");
		flurry.onUniqueCustomEvent("Once");
		flurry.onUniqueCustomEvent("Once");
		assertEquals(List.of("event Level_1_Start", "event Once"), flurrySaid());
		// The toast is posted to the main looper, so the looper is run before reading it.
		ShadowLooper.idleMainLooper();
		assertEquals("Flurry: Once", ShadowToast.getTextOfLatestToast());
	}
}
