/*
 * Opens a store page that promotes another app, using settings read from an XML node. init must
 * run first: it fills the target map and sets the store type, referrer and pid. promote then looks
 * up a target name, builds a link for the store type and passes it to the tools' openURL. An
 * unknown target or an unknown type only logs an error and opens nothing.
 */
package com.telvinix.promo;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CrossPromoWrapper extends TelvinixWrapper {
	private static final String TAG = "TelvinixCrossPromoWrapper";
	
	private static final String CROSSPROMO_TARGET = "target";
	private static final String CROSSPROMO_REFERER = "referer";
	private static final String CROSSPROMO_PID = "pid";
	private static final String CROSSPROMO_TYPE = "type";
	
	private static final String CROSSPROMO_TYPE_DEFAULT_GPLAY = "gplay";
	private static final String CROSSPROMO_TYPE_APPSFLYER = "appsflyer";
	
	/**
	 * Maps a target name to an app id. It holds the "target" attribute and every XML parameter
	 * whose key starts with "target", such as "target2". A parameter named exactly "target" is
	 * added after the attribute and replaces it.
	 */
	private final Map<String, String> mTargets = new HashMap<String, String>();
	private String mType = CROSSPROMO_TYPE_DEFAULT_GPLAY;
	private String mReferrer = "";
	private String mPID = "";

	@Override
	public void init(Node xmlNode) throws TelvinixException {
		final NamedNodeMap attrs = xmlNode.getAttributes();
		
		final Node typeNode = attrs.getNamedItem(CROSSPROMO_TYPE);
		if (typeNode != null) {
			mType = typeNode.getNodeValue();
		}
		
		final Node targetNode = attrs.getNamedItem(CROSSPROMO_TARGET);
		if (targetNode != null) {
			mTargets.put(CROSSPROMO_TARGET, targetNode.getNodeValue());
		}
		
		final Map<String, String> params = Utils.parametersFromXmlNode(xmlNode);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey().startsWith(CROSSPROMO_TARGET)) {
				mTargets.put(entry.getKey(), entry.getValue());
			}
		}
		
		final Node refererNode = attrs.getNamedItem(CROSSPROMO_REFERER);
		if (refererNode != null) {
			mReferrer = refererNode.getNodeValue();
		} else {
			// With no referer attribute the app's own package name is used, so the referrer is
			// empty only when the attribute is given as empty.
			mReferrer = getContext().getPackageName();
		}
		
		final Node pidNode = attrs.getNamedItem(CROSSPROMO_PID);
		if (pidNode != null) {
			mPID = pidNode.getNodeValue();
		}
	}
	
	/**
	 * Redirects to market to install application, described in "target" field
	 * of the current section from the configuration file
	 */
	public void promote() {
		promote(CrossPromoWrapper.CROSSPROMO_TARGET);
	}
	
	/**
	 * Redirects to market to install application by target name from current
	 * section from the configuration file
	 * @param target name of the target from current section of promo config
	 */
	public void promote(String target) {
		final String targetId = mTargets.get(target);
		if (targetId == null) {
			Log.e(TAG, "Can't promote product, target is empty");
			return;
		}
		
		switch (mType) {
			case CROSSPROMO_TYPE_DEFAULT_GPLAY:
				// The referrer goes in as utm_source inside a URL-encoded referrer parameter. For
				// id "com.example.game" and referrer "com.example.app" the link ends
				// "?id=com.example.game&referrer=utm_source%3Dcom.example.app".
				final String referer = mReferrer.isEmpty() ? "" : ("&referrer=utm_source%3D" + mReferrer);
				final String link = "https://play.google.com/store/apps/details?id=" + targetId + referer;
				getTelvinixTools().openURL(link);
				break;
				
			case CROSSPROMO_TYPE_APPSFLYER:
				// The appsflyer link needs the pid attribute; the referrer is sent unencoded as
				// the c parameter.
				if (mPID.isEmpty()) {
					Log.e(TAG, "Can't promote product via appsflyer, PID is empty");
					return;
				}
				
				final String appsFlyerUrl = String.format("http://app.appsflyer.com/%s?pid=%s&c=%s", 
						targetId, mPID, mReferrer);
				getTelvinixTools().openURL(appsFlyerUrl);
				break;
			
			default:
				Log.e(TAG, "Unknown type");
		}
	}

}
