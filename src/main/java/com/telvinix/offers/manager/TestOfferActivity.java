/*
 * Debug screen started by OffersManager.openFakeCatalog. For currency offers it shows a coin
 * amount field and an earn button, otherwise only an unlock button. It finishes with RESULT_OK and
 * the reward as a string extra under DEBUG_RESULT_CODE, which OffersManager parses into a double.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvinix.offers.R;

public class TestOfferActivity extends Activity {
	static final String DEBUG_RESULT_CODE = "com.telvinix.offers.manager.TestOfferActivity.DEBUG_RESULT_CODE";
	
	private EditText mNumberOfCoins = null;
	private Button mUnlockChapterButton = null;
	private Button mEarnCoinsButton = null;
	private boolean mIsCurrency = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();
		// Expects the isCurrency extra set by openFakeCatalog; this boolean decides which controls
		// stay visible.
		mIsCurrency = extras.getBoolean("isCurrency");
		
		setContentView(R.layout.activity_test_offer);

		mNumberOfCoins = (EditText) findViewById(R.id.editText1);
		mUnlockChapterButton = (Button) findViewById(R.id.unlock_chapter_button);
		mEarnCoinsButton = (Button) findViewById(R.id.earn_coins_button);
		
		if(mIsCurrency) {
			mUnlockChapterButton.setVisibility(View.GONE);
		}
		else {
			mEarnCoinsButton.setVisibility(View.GONE);
			mNumberOfCoins.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.test_offer, menu);
		return true;
	}

	public void EarnCoinsButtonClick(View v) {
		// An empty field shows a toast and keeps the screen open; any other text, numeric or not,
		// is returned unchanged.
		if (mNumberOfCoins.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "Не указано желаемое количество валюты", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(DEBUG_RESULT_CODE, mNumberOfCoins.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void UnlockChapterButtonClick(View v) {
		Intent intent = new Intent();
		// OffersManager parses this into a reward value of 1.0.
		intent.putExtra(DEBUG_RESULT_CODE, "1");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
