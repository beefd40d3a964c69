/*
 * Shows a terms-and-privacy screen until the user agrees, and remembers agreement in shared
 * preferences. ShowIfNotAgreed either reports agreement at once or stores the callback and starts
 * this activity for a result. The parent must forward its results to handleActivityResult, which
 * saves the flag and calls back on RESULT_OK, or finishes the parent otherwise. onSignUp is what
 * returns RESULT_OK.
 */
package com.telvinix.alawarterms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvinix.wrappers.R;

public class TermsPrivacyAgreeActivity extends Activity 
{
	public interface OnAgreedCallback 
	{
		void agreed();
	}
	
	/**
	 * Static so the parent's result handler can reach them; a non-null mTermsIntent means a request is
	 * pending.
	 */
	private static OnAgreedCallback mAgreedCallback;
	private static final int REQUEST_TERMS_POLICY_AGREE = 100;
	private static final String TERMS_PRIVACY_AGREED_ID = "TermsPrivacyAgreed";
	private static Intent mTermsIntent = null; 
	public static void ShowIfNotAgreed(Activity parentActivity, OnAgreedCallback callback) 
	{	
		// The preference file and its key share one name.
		SharedPreferences settings = parentActivity.getSharedPreferences(TERMS_PRIVACY_AGREED_ID, MODE_PRIVATE);
		if (settings.getBoolean(TERMS_PRIVACY_AGREED_ID, false)) {
		    // When agreement was already given, the callback runs synchronously and no activity is
		    // started.
		    if (callback != null)
		    	callback.agreed();
		    return;
		}
		
		mAgreedCallback = callback;
		mTermsIntent = new Intent(parentActivity, TermsPrivacyAgreeActivity.class);
		parentActivity.startActivityForResult(mTermsIntent, REQUEST_TERMS_POLICY_AGREE);
	}
	
	public static void handleActivityResult(Activity parentActivity, int requestCode, int resultCode, Intent data)
	{
		// Results that arrive while no request is pending are ignored.
		if (mTermsIntent == null) return;
		if (requestCode == REQUEST_TERMS_POLICY_AGREE) 
		{
			if (resultCode == Activity.RESULT_OK)
			{		
				SharedPreferences settings = parentActivity.getSharedPreferences(TERMS_PRIVACY_AGREED_ID, MODE_PRIVATE);
			    settings.edit().putBoolean(TERMS_PRIVACY_AGREED_ID, true).commit();
				
				if (mAgreedCallback != null)
					mAgreedCallback.agreed();
			}
			else
				parentActivity.finish();
		
			// Cleared after either outcome, so a later unrelated result with code 100 is ignored.
			mTermsIntent = null;
			mAgreedCallback = null;
		}
	}	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
	    super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.terms_privacy_policies);
		
		TextView message = (TextView)findViewById(R.id.tpa_message);
			
	    // Lets the user tap links in the message text.
	    message.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void onSignUp(View view) 
	{
		setResult(Activity.RESULT_OK);
	    finish();
	}
}
