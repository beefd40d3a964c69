/*
 * Checks that the tell-a-friend wrapper opens a mail chooser whose body is the given format with
 * two store links filled in. mail takes the next started activity, requires a chooser and returns
 * the intent wrapped in it. By default the links are store search pages. init with another type
 * attribute switches to another store's search pages. init throws TelvinixException for a node
 * with no type or an unknown one.
 */
package com.telvinix.tellafriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvinix.TelvinixException;
import com.telvinix.game.MainActivity;
import com.telvinix.tools.Wrappers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TellAFriendWrapperTest {
	private static Intent mail(MainActivity game) {
		// Assumes sendmail started no other activity first.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sendmailPutsTheLinksIntoTheMail() {
		MainActivity game = Wrappers.start().get();
		// The format fills each link into both an anchor's address and its text. The text extra
		// holds only the visible text, so each link appears once.
		Wrappers.get(TellAFriendWrapper.class).sendmail("Play", "<a href=\"%s\">%s</a> and <a href=\"%s\">%s</a>");
		Intent mail = mail(game);
		// The rfc822 type limits the chooser to mail apps.
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Play", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://play.google.com/store/search?q=com.telvinix.game and https://play.google.com/store/search?q=Welberex+Entertainment,+Inc.&c=apps",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void nookLinksAndUnknownTypes() throws Exception {
		MainActivity game = Wrappers.start().get();
		TellAFriendWrapper tellAFriend = Wrappers.get(TellAFriendWrapper.class);
		tellAFriend.init(Wrappers.node("<tell_a_friend type=\"nook\"/>"));
		// The first %s takes the app's link and the second the publisher's.
		tellAFriend.sendmail("Play", "%s %s");
		assertEquals("http://www.barnesandnoble.com/s/?store=allproducts&keyword=2940000000000 http://www.barnesandnoble.com/s/?store=allproducts&keyword=Welberex",
				mail(game).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Both nodes must throw, and fail(node) names the one that did not.
		for (String node : new String[] {"<tell_a_friend/>", "<tell_a_friend type=\"other\"/>"}) {
			try {
				tellAFriend.init(Wrappers.node(node));
				fail(node);
			} catch (TelvinixException e) {
			}
		}
	}
}
