/*
 * Stand-in for the Facebook SDK's share dialog (see com.facebook.FacebookSdk): show starts the
 * share screen for a result that the registered CallbackManager turns into the callback's answer.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static final int REQUEST_CODE = 0xface;

	private final Activity mActivity;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback);
	}

	public void show(ShareLinkContent content) {
		Intent intent = new Intent(mActivity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_TITLE, content.getContentTitle());
		intent.putExtra(FacebookActivity.EXTRA_URL, content.getContentUrl());
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}
}
