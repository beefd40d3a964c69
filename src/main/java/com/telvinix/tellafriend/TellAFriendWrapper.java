/*
 * Shares an invitation to the game by email, through the platform chooser, with store links filled
 * in. init picks two links, one to this game and one to other games, from the module node's type
 * attribute, and reads the text_links flag. sendmail then fills those links into a format string
 * supplied by the caller. init reads the package name through getContext, so the game activity
 * must already be set.
 */
package com.telvinix.tellafriend;

import android.content.Intent;
import android.text.Html;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TellAFriendWrapper extends TelvinixWrapper {
	
	private static final String NOOK_EAN = "nook_ean";

	private static final String TELL_A_FRIEND_TYPE = "type";
	
	private static final String TELL_A_FRIEND_KINDLE = "kindle";
	
	private static final String TELL_A_FRIEND_WELBEREX = "welberex";

	private static final String TELL_A_FRIEND_NOOK = "nook";	
	 
	private static final String TEXT_LINKS = "text_links";
	
	private String mLink2Game;
	
	private String mLink2OtherGames;
	
	/**
	 * True only when the text_links attribute is exactly "true". It decides how many link
	 * arguments sendmail passes.
	 */
	private boolean mTextLinks;

	@Override
	public void init(Node moduleNode) throws TelvinixException {
		String packageName = getContext().getPackageName();
		NamedNodeMap attributes = moduleNode.getAttributes();
		// Only the three type values below are accepted, compared exactly and case-sensitively.
		Node node = attributes.getNamedItem(TELL_A_FRIEND_TYPE);
		if (node != null && node.getNodeValue().equals(TELL_A_FRIEND_KINDLE)) {
			mLink2Game = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
			mLink2OtherGames = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName + "&showAll=1";
		} else if (node != null && node.getNodeValue().equals(TELL_A_FRIEND_WELBEREX)) {
			mLink2Game = "https://play.google.com/store/search?q=" + packageName;
			mLink2OtherGames = "https://play.google.com/store/search?q=Welberex+Entertainment,+Inc.&c=apps";
		} else if (node != null && node.getNodeValue().equals(TELL_A_FRIEND_NOOK)) {
			// The product code comes from the string resource named by NOOK_EAN.
			mLink2Game = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=" + Utils.getStringResource(getContext(), NOOK_EAN);
			mLink2OtherGames = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=Welberex";
		} else {
			// A missing or unrecognised type fails the module. TelvinixTools turns this into
			// IllegalStateException.
			throw new TelvinixException();
		}
		
		//process text links attribute
		mTextLinks = false;
		// Reset to false above, so a second init without the attribute does not keep the earlier
		// value.
		node = attributes.getNamedItem(TEXT_LINKS);
		if (node != null) {
			mTextLinks = node.getNodeValue().equals("true");
		}
	}
	
	/**
	 * text is a String.format pattern whose result is parsed as HTML. With text links, each link
	 * is passed twice, in the order game, game, other, other; otherwise the order is game, other.
	 * Extra arguments are ignored, but a pattern with more placeholders than arguments throws.
	 */
	public void sendmail(final String subject, final String text) {
		final String body;
		if (mTextLinks) {
			body = String.format(text, mLink2Game, mLink2Game, mLink2OtherGames, mLink2OtherGames);	
		} else {
			body = String.format(text, mLink2Game, mLink2OtherGames);
		}
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
		
		// The chooser is started through the activity's runOnUiThread, so sendmail can be called
		// from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameActivity().getActivity().startActivity(Intent.createChooser(intent, "Email:"));
			}
		});
	}

}
