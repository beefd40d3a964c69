/*
 * Game wrapper whose prepare step waits on the terms-and-privacy agreement: it shows the agreement
 * activity if needed and signals prepared only once the user has agreed. While the agreement is
 * outstanding, activity results are passed on to TermsPrivacyAgreeActivity.
 */
package com.telvinix.alawarterms;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class TermsPrivacyWrapper extends TelvinixWrapper {

	private static final String TAG = "WelberexTermsPrivacyWrapper";
	
	@Override
	public void prepare(final OnPreparedCallback onPrepared) {
		// Set before ShowIfNotAgreed because an earlier agreement calls agreed synchronously,
		// which resets it to false.
		mTermsShowing = true;
		mParentActivity = this.getGameActivity().getActivity();
		TermsPrivacyAgreeActivity.ShowIfNotAgreed(mParentActivity, new TermsPrivacyAgreeActivity.OnAgreedCallback() {
			@Override
			public void agreed() {
				mTermsShowing = false;
				if (onPrepared != null) 
					onPrepared.onPrepared();
			}
			
		});
	}
	
	@Override
	public void init(Node element)  throws TelvinixException {
		Log.d(TAG, "Terms and Privacy inited");
	}

	@Override
	public void load() throws TelvinixException {
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private TelvinixWrapper.OnPreparedCallback m_onPrepared = null;
	private boolean mTermsShowing = false;
	private Activity mParentActivity;
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while the agreement is still outstanding.
		if (mTermsShowing)
			TermsPrivacyAgreeActivity.handleActivityResult(mParentActivity, requestCode, resultCode, data);
	}
}
