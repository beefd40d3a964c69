package com.telvinix.tools;

import android.content.Context;

import com.telvinix.game.MainActivity;
import com.telvinix.host.Host;
import com.telvinix.integration.IntegrationApplication;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Node;

/** Starts the game with both terms screens answered and reaches its wrappers. */
public final class Wrappers {
	public static ActivityController<MainActivity> start() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("TermsPrivacyAgreed", 0).edit().putBoolean("TermsPrivacyAgreed", true).commit();
		app.getSharedPreferences("appodeal_terms", 0).edit().putBoolean("appodeal_confirmed", true).commit();
		return Host.launch();
	}

	public static TelvinixTools tools() {
		return ((IntegrationApplication) RuntimeEnvironment.getApplication()).getTools();
	}

	public static <T extends TelvinixWrapper> T get(Class<T> clazz) {
		return tools().getWrapperInstance(clazz);
	}

	/** A module node as game.xml would hold it. */
	public static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** Ends a game that was given a surface. */
	public static void end() {
		com.telvinix.sf.MainActivity.gameThread.stopGame();
		Host.waitForEngine("stop");
	}
}
