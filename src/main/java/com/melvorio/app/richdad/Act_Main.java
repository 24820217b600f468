package com.melvorio.app.richdad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Home screen: registers the device for push once, checks for a newer build on every start, and
 * launches the other screens from button taps.
 */
public class Act_Main extends Ancestor_Activity {

	
	
	// VARIABLES
	
	// HANDLERS
	
	public Handler registrationHandler;	// for delayed device registration
	
	
	
	// BASIC OVERRIDES
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_2);
		
		
		// init handlers
		this.registrationHandler = new Handler();
		
		
		// kick off registration if not done yet
			if(!this.app.pushAppRegistered) {
				// Registration runs 100 ms after onCreate is posted, so it happens after the
				// layout is set and onCreate has returned.
				this.registrationHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Act_Main.this.app.registerAppDevice();
					}
				}, 100);
			}
		
		
	} //end onCreate()
	

	@Override
	public void onStart() {
		super.onStart();
		
		// analytics
        if(this.app.useFlurry == true) {
	        // The analytics session is started in onStart and ended in onStop, so each visible
	        // period counts as one session.
	        FlurryAgent.onStartSession(Act_Main.this, "YOUR_FLURRY_API_KEY");
	        FlurryAgent.setUserId(this.app.serviceJSON.userName);
        }
        
        // Check for update
			versionCheck();

	}
	
	
	@Override
	public void onStop() {
		super.onStop();
        if(this.app.useFlurry == true) {
        	FlurryAgent.onEndSession(Act_Main.this);
        }
	}
	
	@Override
	public void onDestroy() {
		// Push notifications stop only when this screen is destroyed, not when it is just hidden.
		super.onDestroy();
		
		// Stop listening for push notifications
		if(this.app.pushServerRegistered) this.app.unregisterDevice();
		
	}
	
	/**
	 * This takes no Intent argument, so it does not override Activity.onNewIntent(Intent) and is
	 * only run when called by name.
	 */
	public void onNewIntent() {
        Log.d("RichDad", "Main: New Intent Received." );	
        
        // Make sure we're logged in
        if(!this.app.checkSession(this.app.sessionKey)) {
        	sessionExpired();
		}
        
	}
	
	
	
	// OTHER METHODS
	
	public boolean versionCheck() {
		// Returns false only when the update dialog was shown, that is, when a newer build exists
		// and the notify flag is exactly "Y".
		boolean bOk = true;
		
        // Check to see if there's an update so we can let the user know
    	// compare build ints
    	if(this.app.currentBuild > this.app.VERSIONCODE && this.app.versionNotifyYN.contentEquals("Y")) {
    			this.showUpdateDialog();
    			bOk = false;
    	} 
        
		
		return bOk;
	}
	
	
	
	// LAUNCH A MEDIA PLAYBACK SCREEN
	
	public void showMedia() {
		
	
		Intent i = new Intent(Act_Main.this, Act_MediaPlayer.class);
		// The player reads this extra as false, so it treats the stream as a recorded one rather
		// than a live one.
		i.putExtra("liveStream", false);
		
		// hand an empty replay event to the player
		ReplayEvent re = new ReplayEvent(this.app);
			// The player takes its event from app.pastEvent, so this must be set before
			// startActivity.
			this.app.pastEvent = re;		
		
		startActivity(i);
		
		
	}
	
	
	
	public void showLiveEvents() {
		Intent i = new Intent(Act_Main.this, Act_LiveEventList.class);
		startActivity(i);
		
	}
	
	public void showReplays() {
		Intent i = new Intent(Act_Main.this, Act_ReplayList.class);
		startActivity(i);
		
	}
	
	public void showBonusVideos() {
		Intent i = new Intent(Act_Main.this, Act_BonusVideoList.class);
		startActivity(i);
		
	}
	

	
	public void showWebViewTest() {
		Intent i = new Intent(Act_Main.this, Act_WebPlayer.class);
		startActivity(i);
		
	}
	
	
	public void showLeadForm() {
		Intent i = new Intent(Act_Main.this, Act_LeadForm.class);
		startActivity(i);
		
	}

	public void showWebContent() {
		Intent i = new Intent(Act_Main.this, Act_Website.class);
		startActivity(i);
		
	}

	
	
	// EVENT MAPPING
	
	public void showMedia(View v) {
		// The View overloads let layout onClick attributes reach the no-argument launch methods.
		showMedia();
	}
	
	
	public void showWebViewTest(View v) {
		showWebViewTest();
	}
	
	
	public void showLiveEvents(View v) {
		showLiveEvents();
	}
	public void showReplays(View v) {
		showReplays();
	}
	public void showBonusVideos(View v) {
		showBonusVideos();
	}
	
	
	public void showLeadForm(View v) {
		showLeadForm();
	}

	public void showWebContent(View v) {
		showWebContent();
	}

	
} //end main_activity class
