/*
 * Checks the store links the cross-promotion wrapper opens. The default target and a named target
 * get Play Store links with the game's package as referrer, an unknown target opens nothing, and
 * an appsflyer setup opens a link only once pid is given.
 */
package com.telvinix.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.telvinix.game.MainActivity;
import com.telvinix.tools.Wrappers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoWrapperTest {
	private MainActivity game;

	private String opened() {
		android.content.Intent intent = shadowOf(game).getNextStartedActivity();
		// Consumes the next started activity and gives null when none was started.
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void promoteOpensTheStoreLinkWithTheReferrer() {
		game = Wrappers.start().get();
		CrossPromoWrapper promo = Wrappers.get(CrossPromoWrapper.class);
		promo.promote();
		assertEquals("https://play.google.com/store/apps/details?id=com.telvinix.sequel&referrer=utm_source%3Dcom.telvinix.game", opened());
		promo.promote("target_classic");
		assertEquals("https://play.google.com/store/apps/details?id=com.telvinix.classic&referrer=utm_source%3Dcom.telvinix.game", opened());
	}

	@Test
	public void unknownTargetAndAppsFlyerWithoutPidOpenNothing() throws Exception {
		game = Wrappers.start().get();
		CrossPromoWrapper promo = Wrappers.get(CrossPromoWrapper.class);
		promo.promote("target_other");
		assertNull(opened());
		// init replaces the setup from an XML node; without pid, promote opens nothing.
		promo.init(Wrappers.node("<cross_promo type=\"appsflyer\" target=\"com.telvinix.sequel\"/>"));
		promo.promote();
		assertNull(opened());
		promo.init(Wrappers.node("<cross_promo type=\"appsflyer\" target=\"com.telvinix.sequel\" pid=\"promo\" referer=\"game\"/>"));
		promo.promote();
		// pid and referer fill the link's pid and c parameters.
		assertEquals("http://app.appsflyer.com/com.telvinix.sequel?pid=promo&c=game", opened());
	}
}
