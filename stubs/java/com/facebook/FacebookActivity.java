/*
 * Stand-in for the Facebook SDK's share screen (see FacebookSdk): it shows the link and posts it
 * or cancels. A link that isn't http or https ends with an error.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the Facebook SDK's activity, which hosts the SDK's own screens, this page posts nothing:
 * the post id comes from the link's hash, so one link always yields one id.
 */
public class FacebookActivity extends Activity {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_POST_ID = "post_id";
	public static final String EXTRA_ERROR = "error";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri url = getIntent().getParcelableExtra(EXTRA_URL);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_TITLE) + "\n" + url);
		layout.addView(text);
		Button post = new Button(this);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				String scheme = url != null ? url.getScheme() : null;
				if ("http".equals(scheme) || "https".equals(scheme)) {
					result.putExtra(EXTRA_POST_ID, "post_" + url.hashCode());
				} else {
					result.putExtra(EXTRA_ERROR, "Invalid link: " + url);
				}
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(post);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}
