/*
 * Stand-in for the Facebook SDK's callback manager (see FacebookSdk): it turns the result of a
 * share screen started for a result into success, cancel or error for the registered callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	private final Map<Integer, FacebookCallback<Sharer.Result>> mCallbacks = new HashMap<Integer, FacebookCallback<Sharer.Result>>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback) {
		mCallbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookCallback<Sharer.Result> callback = mCallbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
		if (resultCode != Activity.RESULT_OK) {
			callback.onCancel();
		} else if (error != null) {
			callback.onError(new FacebookException(error));
		} else {
			callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(FacebookActivity.EXTRA_POST_ID) : null));
		}
		return true;
	}
}
