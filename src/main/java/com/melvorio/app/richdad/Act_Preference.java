/*
 * Builds the settings screen from XML preference resources, adding the admin and dev resources
 * only when the application's devPhone flag is set. On major version 3 or later it trims the
 * action bar. When useFlurry is set, a Flurry session runs from onStart to onStop.
 */
package com.melvorio.app.richdad;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;

@SuppressWarnings("deprecation")
public class Act_Preference extends PreferenceActivity
{
	// variables
	
	public App_RichDad app;
	
	
	
	// activity override methods
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// app must be set before setupView and the devPhone checks, since both read its fields.
		this.app = (App_RichDad) getApplicationContext();
		this.setupView();
		addPreferencesFromResource(R.xml.settings);
		
		// add developer only options
		if(this.app.devPhone) addPreferencesFromResource(R.xml.admin_settings);
		if(this.app.devPhone) addPreferencesFromResource(R.xml.dev_settings);
		
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
        if(this.app.useFlurry == true) {
	        FlurryAgent.onStartSession(Act_Preference.this, "YOUR_FLURRY_API_KEY");
	        FlurryAgent.setUserId(this.app.serviceJSON.userName);
	    }
		
		
	}

	
	public void setupView() {
		
		// Without deviceTools the major version can't be read, so the action bar is left
		// unchanged.
		if(this.app.deviceTools == null) return;
		
		if(this.app.deviceTools.getMajorVersion() >= 3) {

			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				// The up arrow appears only for a logged-in user; title and icon are hidden either
				// way.
				if(this.app.loggedIn) actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
			}
			
		}
		
	}

	
	@Override
	public void onStop() {
		super.onStop();
		
        if(this.app.useFlurry == true) {
	        FlurryAgent.onEndSession(Act_Preference.this);	
	    }
	}

}
