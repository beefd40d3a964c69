/*
 * Shows a full-screen feedback form, sizes its header, close and submit controls after layout, and
 * sends the typed text with device and app details to a remote service. onCreate wires the views,
 * and the submit listener passes non-empty text to sendFeedback. sendFeedback gathers identifiers
 * on the UI thread and hands them to an AsyncTask. The task URL-encodes the values and issues a
 * POST whose data sits entirely in the query string. When the request ends, successful or not, the
 * task closes the activity, as the close button also does.
 */
package com.welberex.marketing.moregames;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberex.marketing.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackActivity extends FragmentActivity
{

	private static final String TAG = "FeedbackActivity";

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_feedback );

		// Immersive sticky mode keeps the status and navigation bars hidden, and a swipe shows
		// them only briefly; the layout flags lay content out as if the bars were absent.
		this.getWindow().getDecorView().setSystemUiVisibility( 
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );

		Typeface bold_font = Typeface.createFromAsset( getAssets(), "BoldFont.otf" );
		Typeface regular_font = Typeface.createFromAsset( getAssets(), "RegularFont.otf" );


		final Button submit = (Button)findViewById( R.id.submit_button );
		submit.setTypeface( bold_font, Typeface.BOLD );
		// Posted so it runs after the first layout pass, when the feedback layout has a measured
		// width; measured sizes read directly in onCreate would still be zero.
		submit.post( new Runnable() 
		{
			@Override
			public void run() {
				ViewGroup.LayoutParams lp = submit.getLayoutParams();

				LinearLayout feedbackLayout = (LinearLayout)findViewById( R.id.feedback_layout );
				// The button takes half the form's width, so a 1000 px wide layout gives a 500 px
				// button.
				lp.width = feedbackLayout.getMeasuredWidth() / 2;
				submit.setLayoutParams( lp );
			}
		});
		submit.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String feedback = ((EditText)findViewById( R.id.editText )).getText().toString();
				// Empty text sends nothing and leaves the form open, but whitespace-only text
				// counts as non-empty and is sent.
				if( !feedback.isEmpty() )
					sendFeedback( feedback );
			}
		});


		final ImageView header_background = (ImageView)findViewById( R.id.imageView2 );
		header_background.post( new Runnable() 
		{
			@Override
			public void run() 
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding fills outWidth and outHeight without allocating the bitmap,
				// which is all the aspect ratio needs.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource( FeedbackActivity.this.getResources(), R.drawable.am_feedback_header, options );
				// The height keeps the drawable's proportions at the view's measured width: a
				// 1080x360 image gives a ratio of 0.333, so a 720 px wide view becomes 240 px
				// tall.
				float ratio = (float)options.outHeight / options.outWidth;
				ViewGroup.LayoutParams lp = header_background.getLayoutParams();
				lp.height = (int)( header_background.getMeasuredWidth() * ratio );
				header_background.setLayoutParams( lp );
			}
		});


		final Button closeButton = (Button)findViewById( R.id.close_button );
		closeButton.post( new Runnable() 
		{
			@Override
			public void run() 
			{
				// A square one third of the header's layout height, e.g. 240 / 3 = 80 px, so its
				// size is right only once the header runnable has stored the scaled height.
				int size = header_background.getLayoutParams().height / 3;
				closeButton.getLayoutParams().width = size;
				closeButton.getLayoutParams().height = size;
				closeButton.requestLayout();

			}
		});
		closeButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				FeedbackActivity.this.finish();
			}
		});

		TextView info = (TextView)findViewById( R.id.feedback_1 );
		info.setTypeface( bold_font, Typeface.BOLD );

		TextView feedbackMessage = (TextView)findViewById( R.id.feedback_2 );
		// The feedback_2 text serves as a format string whose placeholder receives the app's
		// visible label.
		feedbackMessage.setText( String.format( feedbackMessage.getText().toString(), this.getPackageManager().getApplicationLabel( this.getApplicationInfo() ).toString() ) );
		feedbackMessage.setTypeface( regular_font );
	}


	/**
	 * Runs on the UI thread to collect the request values, then starts the network task; the order
	 * of the execute arguments must match the placeholder order in the URL template.
	 */
	void sendFeedback( String feedback )
	{
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
		{
			// Opens the URL as a POST with no body and reads the whole reply into one string,
			// stopping early if the task is cancelled; the reader is closed on every path.
			private String getContent( String url ) throws IOException
			{
				Log.d(TAG, "url: " + url);

				BufferedReader reader = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();

					c.setRequestMethod("POST");
					c.connect();
					reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
					StringBuilder buf = new StringBuilder();
					String line;
					// readLine strips line terminators, so a two-line reply "ok" and "done" comes
					// back as "okdone".
					while ((line = reader.readLine()) != null) {
						buf.append(line);
						if( isCancelled() )
							break;
					}
					return (buf.toString());
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try
				{
					// Query parameters must be encoded so that spaces or '&' in the text don't break the URL
					for( int i = 0; i < params.length; i++ )
						params[i] = URLEncoder.encode( params[i], "UTF-8" );

					// The seven encoded values fill the placeholders in order: brand, package
					// name, model, SDK level, device id, version info, feedback.
					String url = String.format("https://feedback-service.example/feedback?brand=%s&fingerprint=%s&model=%s&sdk_int=%s&device_uuid=%s&extra=%s&feedback=%s",
							params[0], params[1], params[2],
							params[3], params[4], params[5],
							params[6]);

					return getContent(url);
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				// Any IOException, a failed encoding included, ends here, so the result is an
				// empty string rather than null.
				return "";
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				// The result is not examined, so the activity closes after every request.
				finish();
			}

		};

		// The device id sent is this ANDROID_ID joined to Build.SERIAL by an underscore.
		String android_id = Settings.Secure.getString(this.getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String appInfo;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appInfo = String.format( "versionName: %s | versionCode: %s", String.valueOf( pInfo.versionName ), String.valueOf( pInfo.versionCode ) );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
			// If the app's own package can't be found, both version fields are sent as "?" so the
			// request still goes out.
			appInfo = String.format( "versionName: %s | versionCode: %s", "?", "?" );
		}

		task.execute( String.valueOf( Build.BRAND ),
				getPackageName(),
				String.valueOf( Build.MODEL ),
				String.valueOf( Build.VERSION.SDK_INT ),
				android_id + "_" + Build.SERIAL,
				appInfo,
				feedback );
	}
}
