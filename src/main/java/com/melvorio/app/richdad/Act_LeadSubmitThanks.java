/*
 * Shows a static thanks layout and, when app.useFlurry is set, opens a Flurry session tagged with
 * the user name in onStart and ends it in onStop.
 */
package com.melvorio.app.richdad;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class Act_LeadSubmitThanks extends Ancestor_Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.leadsubmitthanks);     
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (app.useFlurry) {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  		FlurryAgent.setUserId(app.serviceJSON.userName);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (app.useFlurry) {
		    FlurryAgent.onEndSession(this);
		}
	}
}
