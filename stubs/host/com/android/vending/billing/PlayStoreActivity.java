/*
 * Stand-in for the store's checkout screen (see PlayStore): it returns the outcome the store
 * decided for this buy.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayStoreActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent().putExtras(getIntent());
		setResult(getIntent().getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
