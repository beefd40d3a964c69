/*
 * Entry activity that runs two static setup calls, passing itself, before handing over to the
 * inherited onCreate.
 */
package com.telvinix.game;

import android.os.Bundle;

import com.file.SFclass;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.zenbevio.vs.t;

public class MainActivity extends IntegrationActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SFclass.init(this, "data.zip", 0);
		
		t.r(this);
		
		super.onCreate(savedInstanceState);
	}

}
