/*
 * Maps settings node names to wrapper classes and creates wrappers by reflection for
 * TelvinixTools. build resolves a name, instantiates the class and attaches the owning
 * TelvinixTools. getClassForName lets TelvinixTools find the wrapper it already built for a name.
 * Adding a module means adding an entry here, keyed by the exact node name used in the settings
 * XML.
 */
package com.telvinix.tools;

import com.telvinix.TelvinixException;
import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.alawarterms.TermsPrivacyWrapper;
import com.telvinix.appodeal.AppodealWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.facebook.FacebookWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.support.SupportWrapper;
import com.telvinix.tellafriend.TellAFriendWrapper;

import java.util.HashMap;
import java.util.Map;

class WrappersConstructor {

    /**
     * Node names must match exactly. Names missing from this table, including XML text nodes,
     * resolve to null.
     */
    private static Map<String, Class<? extends TelvinixWrapper>> wrappersMap = new HashMap<String, Class<? extends TelvinixWrapper>>();
    static {
        wrappersMap.put("terms_and_privacy", TermsPrivacyWrapper.class);
        wrappersMap.put("apps_flyer", AppsFlyerWrapper.class);
        wrappersMap.put("cross_promo", CrossPromoWrapper.class);
        wrappersMap.put("facebook", FacebookWrapper.class);
        wrappersMap.put("flurry", FlurryAgentWrapper.class);
        wrappersMap.put("newsletter", NewsletterWrapper.class);
        wrappersMap.put("playservices", PlayServicesWrapper.class);
        wrappersMap.put("appodeal", AppodealWrapper.class);
        wrappersMap.put("push_woosh", PushWooshWrapper.class);
        wrappersMap.put("rate_my_app", RateMyApp.class);
        wrappersMap.put("support", SupportWrapper.class);
        wrappersMap.put("tell_a_friend", TellAFriendWrapper.class);
        wrappersMap.put("welberex_marketing", WelberexMarketingWrapper.class);
    }

    /**
     * Returns null for an unknown name, so the caller skips the node. The class needs an
     * accessible no-argument constructor. Any failure to create it is printed and rethrown as
     * TelvinixException.
     */
    static TelvinixWrapper build(String name, TelvinixTools marketingTools) throws TelvinixException {
        TelvinixWrapper wrapper = null;
        Class<? extends TelvinixWrapper> clazz = wrappersMap.get(name);
        if (clazz == null) {
            return null;
        }
        try {
            // The wrapper's own constructor runs here, so an exception it throws also lands in the
            // catch below.
            wrapper = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TelvinixException();
        }
        // The tools reference is set before the caller calls load, so getTelvinixTools works from
        // load on.
        wrapper.setTelvinixTools(marketingTools);
        return wrapper;
    }

    static Class<? extends TelvinixWrapper> getClassForName(String name) {
        // Returns the class without creating anything, or null for an unknown name.
        return wrappersMap.get(name);
    }
}
