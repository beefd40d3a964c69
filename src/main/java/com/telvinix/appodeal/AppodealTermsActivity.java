/*
 * Full-screen terms screen that ignores the back button so the user must pick yes or no; each
 * choice sets its own result code and finishes, returning that code to the activity that started
 * it for result.
 */
package com.telvinix.appodeal;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvinix.wrappers.R;

public class AppodealTermsActivity extends Activity {

	/**
	 * Result codes start at 2, so neither one equals RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public static final int APPODEAL_RESULT_YES = 2;
	public static final int APPODEAL_RESULT_NO = 3;
	public static final int APPODEAL_REQUEST_PERSONALIZED = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appodeal_terms_privacy);
		
		TextView description = (TextView)this.findViewById(R.id.ad_terms_privacy_description);
		// Makes the links in the description text tappable.
		description.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// The user has to answer; back is ignored
	@Override
	public void onBackPressed() {
		
	}

	public void onBtnYes(View i_view)
	{
		this.setResult(APPODEAL_RESULT_YES);
        this.finish();
	}
	
	public void onBtnNo(View i_view)
	{
		this.setResult(APPODEAL_RESULT_NO);
        this.finish();
	}
}
