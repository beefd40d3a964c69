/*
 * Holds compile-time string constants naming features and services, visible only within this
 * package, with no state or behaviour of its own.
 */
package com.telvinix.tools;

/**
 * Package-private and made of static final fields alone, so code in com.telvinix.tools reads the
 * values directly without needing an instance.
 */
class TelvinixToolsConst {
	final static String WELBEREX_FRAMEWORK    = "welberex_framework";
	/**
	 * Differs from PLAYPHONE_TAG only by its capital P; String.equals is case-sensitive, so these
	 * two values never compare equal.
	 */
	final static String PLAYPHONE_BILLING   = "Playphone";
	final static String PLAYSERVICES        = "playservices";
	final static String RATE_MY_APP         = "rate_my_app";
	final static String TELLAFRIEND         = "tell_a_friend";
	final static String LOG_LEVEL           = "log_level";
	final static String NEWSLETTER          = "newsletter";
	final static String TWITTER             = "twitter";
	final static String TWITTER_SCHEME      = "twitter_scheme";
	final static String CHARTBOOST          = "chartboost";
	final static String TWITTER_CONSUMER_KEY       = "twitter_consumer_key";
	final static String TWITTER_CONSUMER_SECRET       = "twitter_consumer_secret";
	/**
	 * Same literal as FACEBOOK_LINK, so an equality check against "link" matches both constants
	 * alike.
	 */
	final static String TWITTER_LINK      		= "link";
	final static String TWITTER_HOST      		= "twitter_host";
	/**
	 * Shares the value "sender" with FACEBOOK_SENDER in the same way.
	 */
	final static String TWITTER_SENDER      	= "sender";
	final static String FACEBOOK            = "facebook";
	final static String FACEBOOK_APP_ID = "facebook_app_id";
	final static String FACEBOOK_LINK      		= "link";
	final static String FACEBOOK_SENDER      	= "sender";
	final static String PLAYPHONE_TAG       = "playphone";
	final static String PUSH_WOOSH         = "push_woosh";
	final static String FLURRY             = "flurry";
	final static String ADMOB              = "admob";
	final static String TAPJOY             = "tapjoy";
	final static String CROSS_PROMO        = "cross_promo";
	final static String APPLOVIN           = "applovin";
	final static String DFPADMOB           = "dfpadmob";
	final static String MOPUB              = "mopub";
	final static String ZEERABBIT          = "zeerabbit";
	final static String MOCEAN             = "mocean";
	final static String PUBLIC_KEY         = "public_key";
	final static String APPS_FLYER         = "apps_flyer";
	final static String GAME_CIRCLE        = "game_circle";
}
