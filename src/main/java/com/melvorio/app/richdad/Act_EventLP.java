package com.melvorio.app.richdad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

public class Act_EventLP extends Ancestor_Activity {
	
	public Event event;
	
	public Integer streamId = 0;
	public LinearLayout speakerLayout;
	public LinearLayout agendaLayout;
	public RelativeLayout eventFeatures;
	public RelativeLayout eventImage;
	public ImageView speakerToggleImage;
	public ImageView agendaToggleImage;
	public TextView eventImageText;
	public TextView previewTitleText;
	public TextView previewDescText;
	public TextView featureTitle;
	public TextView feature1Text;
	public TextView feature2Text;
	
	public boolean success = false;
	public boolean metaDataLoaded = false;
	public boolean speakersShowing = true;
	public boolean agendaShowing = false;
	public Handler registrationHandler;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
           
        setContentView(R.layout.event_lp);
        
        //check the data and prompt for login if it is missing
      	if (app.currentEvent == null) {
      		// sessionExpired is called here but the method continues, so event may be null for the
      		// code below.
      		this.sessionExpired();
      	}
      	
      	//get reference to current event
      	event = app.currentEvent;
                   
        //get the views for the event image and preview details
        eventImage = (RelativeLayout) findViewById(R.id.eventImage);
        eventImageText = (TextView) findViewById(R.id.eventImageText);
        previewTitleText = (TextView) findViewById(R.id.previewTitle);
        previewDescText = (TextView) findViewById(R.id.previewText);
        
        //get the views for the collapsible panels
        speakerToggleImage = (ImageView) findViewById(R.id.speakerToggleImage);
        agendaToggleImage = (ImageView) findViewById(R.id.agendaToggleImage);
        speakerLayout = (LinearLayout) findViewById(R.id.speakerLayout);
        agendaLayout = (LinearLayout) findViewById(R.id.agendaLayout);
        
        eventFeatures = (RelativeLayout) findViewById(R.id.eventFeatures);
        featureTitle = (TextView) findViewById(R.id.eventFeatureTitle);
        feature1Text = (TextView) findViewById(R.id.f1);
        feature2Text = (TextView) findViewById(R.id.f2);
        
        registrationHandler = new Handler();
        
	}
	
	
	/**
	 * Activity lifecycle methods
	 */
	@Override public void onStart() {
    	super.onStart();
    	
    	if (app.useFlurry) {
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  		FlurryAgent.setUserId(app.serviceJSON.userName);
    	}
    	
    	//show data from list page to keep it consistent and display faster
    	showEventData();
    	
    	//check if metadata has been called
    	if (!event.metaDataLoaded) {
    		loadMetaData();
    	} else {
    		showMetaData();
    	}
    	
    	//update app event with current selected event if necessary
    	app.streamId = event.streamId;
    	
    	//check push server registration
    	if (!app.pushServerRegistered) {
    		// Registration is deferred 100 ms through registrationHandler so it runs after onStart
    		// has returned.
    		registrationHandler.postDelayed(new Runnable() { 
    		    public void run() { 
    		    	app.registerDevice();
    		    } 
    		}, 100);
    		
    	}
	}
	
	@Override public void onResume() {
    	super.onResume();
	}
	
	/**
	 * UI Screen Methods
	 */
	/**
	 * Fill the event data from the current screen.  It will be passed from the 
	 * list of events on the home screen.
	 */
	public void showEventData() {
			 if (event != null) {
				 if (event.eventImageTitle != null) eventImageText.setText(event.eventImageTitle);
				 if (event.previewTitle != null) previewTitleText.setText(event.previewTitle);
				 if (event.previewDetails != null) previewDescText.setText(Html.fromHtml(event.previewDetails));
				 // hide the feature section when the event says so
				 if (event.showFeaturesYN.contentEquals("N")) hideFeatures();
				 // check feature title
				 if (event.featureTitle.length() > 0) featureTitle.setText(Html.fromHtml(event.featureTitle));
				 // check feature 1
				 if (event.feature1.length() > 0) feature1Text.setText(Html.fromHtml(event.feature1));
				 // check feature 2
				 if (event.feature2.length() > 0) feature2Text.setText(Html.fromHtml(event.feature2));
			 }
	}
	
	 	
	/**
	 * Load the events metadata such as related information, speakers,
	 * and agendas.
	 */
	public void loadMetaData() {
		Thread thread = new Thread() {
	    	@Override public void run() { 
	    		// success is set on the worker thread and read in metaHandler on the UI thread
	    		// after the message is sent.
	    		success = event.loadMetaData();
	    		metaHandler.sendEmptyMessage(0);
	        }
	    };
	    thread.start();
	}
	
	public Handler metaHandler = new Handler() {
		public void handleMessage(Message msg) {
		  
		  // On failure nothing is shown and metaDataLoaded stays false, so a later start can try
		  // again.
		  if (success) showMetaData();

		}
	};
	
	public void showMetaData() {
		// Guards against adding the speaker images and agenda views a second time when onStart
		// runs again.
		if (!metaDataLoaded) {
			showSpeakerData();
			showAgendaData();
			metaDataLoaded = true;
		}
	}
	
	/**
	 * Displays all speaker information from the current event.
	 * 
	 */
	public void showSpeakerData() {
		
	    //now add all speaker information
	    if (event.speakers != null) {
	    	// The images are fetched on a worker thread; each one is added to the panel on the UI
	    	// thread.
	    	new Thread() {
	    		@Override public void run() {
				    //loop through the speaker list and add each object to the panel
				    for (int i = 0; i < event.speakers.getCount();i++) {
				    	//get the current speaker
				    	JSONObject o = event.speakers.getItemObject(i);
				    	
				    	String webImage = event.speakers.getJSONString(o,"image_url"); 
				    	
				    	// A speaker without an image, or whose image fails to load, is skipped.
				    	if (webImage == null) continue;
				
						final Bitmap b = app.httpTools.getImage("https://images.example/assets/images/mobile/" + webImage + ".jpg");
						if (b == null) continue;
						runOnUiThread(new Runnable() {
							public void run() {
								//create a new image control for each speaker
								ImageView v = new ImageView(act);
								v.setImageBitmap(b);
					
								//add it to the layout
								speakerLayout.addView(v);
							}
						});
				    }
	    		}
	    	}.start();
	    }
		
	}
	
	/**
	 * Displays the agenda for the current event in the agendaLayout loaded
	 * on screen.
	 * 
	 */
	public void showAgendaData() {
		

	    //now add all agenda information
	    if (event.agenda != null) {
		    //loop through the agenda list and add each line
	    	String agenda = "";
		    for (int i = 0; i < event.agenda.getCount();i++) {
		    	//get the current agenda item
		    	JSONObject o = event.agenda.getItemObject(i);
		    	
		    	String date = event.agenda.getJSONString(o, "date");
		    	String startTime = event.agenda.getJSONString(o,"start_time");
		    	String endTime = event.agenda.getJSONString(o,"end_time");
		    	String name = event.agenda.getJSONString(o,"name");
		    	String TZName = event.agenda.getJSONString(o,"timezone"); 
		    	
		    	if(TZName == null) TZName = "";	
					
				// Entries are joined with <br> because the whole agenda is rendered as one HTML
				// TextView.
				if (i > 0) agenda += "<br>";
				
				startTime = convertMilitaryTime(startTime);
				endTime = convertMilitaryTime(endTime);
				date = convertDate(date);
				// Example line: 2013-05-01, 13:00 and 14:30 in EST give "05/01/2013    01:00
				// PM-02:30 PM EST - name".
				agenda += date + "&nbsp;&nbsp;&nbsp;&nbsp;" + startTime + "-" + endTime + " " + TZName + " - " + name;
		    	
			}
		    
		    TextView v = new TextView(act);
		    
		    v.setText(Html.fromHtml(agenda));
            v.setTextColor(Color.BLACK);
            v.setId(TextView.generateViewId());
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Sizes are in scaled pixels; a screenSize value other than these four keeps the
            // default text size.
            if (screenSize.contentEquals("SMALL")) v.setTextSize(10);
			if (screenSize.contentEquals("NORMAL")) v.setTextSize(11);
			if (screenSize.contentEquals("LARGE")) v.setTextSize(14);
			if (screenSize.contentEquals("XLARGE")) v.setTextSize(16);
            
            //add it to the layout
            agendaLayout.addView(v);

	    } 
		

	}
	
	 // Method to check that a time string (ex. 16:00) has digits in the hour and minute positions
    private boolean validTime(String timeToValidate) {
    	
    	// A missing or shorter time than "16:00" is not valid; the character at index 2 is not
    	// checked.
    	if (timeToValidate == null || timeToValidate.length() < 5) return false;
    	String hourDigitOne = timeToValidate.substring(0, 1);
    	String hourDigitTwo = timeToValidate.substring(1, 2);
    	String minutesDigitOne = timeToValidate.substring(3, 4);
    	String minutesDigitTwo = timeToValidate.substring(4, 5);
    	
    	String digitsOnly = "[0-9]";
    	// Returns true if all four parts of the hour are numbers 0-9
    	Boolean isValid = ((hourDigitOne.matches(digitsOnly)) & (hourDigitTwo.matches(digitsOnly)) & 
    						(minutesDigitOne.matches(digitsOnly)) & (minutesDigitTwo.matches(digitsOnly)));
  
    	return(isValid);
    }
    
    // Method to change the order of the date. JSON stores as 2013-05-01, this method
    // will return 05/01/2013 for a more universal display
    private String convertDate(String dateToConvert) {
    	
    	// Expects yyyy-MM-dd; a shorter string throws, and the fields are not checked to be
    	// digits.
    	String month = dateToConvert.substring(5, 7);
    	String day = dateToConvert.substring(8, 10);
    	String year = dateToConvert.substring(0, 4);
    	
    	String convertedDate = month + "/" + day + "/" + year;
    	
    	return(convertedDate);
    }
    
 // Method to convert military time into civilian time
    private String convertMilitaryTime(String militaryTime) {
    	
    	// Validate input to check if correctly formatted (ex. 13:00)
    	if (validTime(militaryTime)) {
        	// Split the time provided into hours and minutes
        	int timeHour = Integer.valueOf(militaryTime.substring(0, 2));
        	int timeMinutes = Integer.valueOf(militaryTime.substring(3, 5));
        	
        	String timeAMPM;
        	
        	// Convert the military time into civilian time (ex. 13:00 = 1pm)
        	if (timeHour >= 12) {
        		// 12 stays 12 PM and 13 becomes 01 PM; hour 00 becomes 12 AM.
        		if (timeHour > 12) timeHour -= 12;
        		timeAMPM = "PM";
        	} else {
        		if (timeHour == 0) timeHour = 12;
        		timeAMPM = "AM";
        	}
        	
        	String civilianTime = (String.format("%02d", timeHour)) + ":" + (String.format("%02d", timeMinutes)) + " " + timeAMPM;
        	
        	// Return the converted time
        	return(civilianTime);
    	} else {
        	// Any time that fails validTime is shown as 00:00 AM, not left out.
        	int timeHour = 0; // 00
        	int timeMinutes = 0; // 00
        	String timeAMPM = "AM";
	    	String civilianTime = (String.format("%02d", timeHour)) + ":" + (String.format("%02d", timeMinutes)) + " " + timeAMPM;
	    	
	    	return(civilianTime);
    	}
    }
	
	
	
	public void toggleSpeakers(View v) {
	    if (speakersShowing) {
	    	hideSpeakers();
	    } else {
	    	showSpeakers();
	    }
	    
	}
	
	public void toggleAgenda(View v) {
	    if (agendaShowing) {
	    	hideAgenda();
	    } else {
	    	showAgenda();
	    }
	    
	}
	
	public void showSpeakers() {
		speakerToggleImage.setImageResource(R.drawable.minus_btn);
		speakerLayout.setVisibility(View.VISIBLE);
		speakersShowing = true;		
	}
	
	public void hideSpeakers() {
		speakerToggleImage.setImageResource(R.drawable.plus_btn);
		speakerLayout.setVisibility(View.GONE);	
		speakersShowing = false;
	}
	
	public void showAgenda() {
		agendaToggleImage.setImageResource(R.drawable.minus_btn);
		agendaLayout.setVisibility(View.VISIBLE);
		agendaShowing = true;		
	}
	
	public void hideAgenda() {
		agendaToggleImage.setImageResource(R.drawable.plus_btn);
		agendaLayout.setVisibility(View.GONE);	
		agendaShowing = false;
	}
	
	public void hideFeatures() {
		eventFeatures.setVisibility(View.GONE);
	}
	
	public void showFeatures() {
		eventFeatures.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Different ways to start the player
	 */
	
	/**
	 * Starts the web player, using the past-event player for on-demand events
	 */
	public void startWebPlayer() {
		Intent i;
		if (event.onDemand) {
			i = event.getIntent(Act_WebPlayerPast.class);
			// On-demand playback is handed over through app.pastEvent, copied from
			// app.currentEvent, not from this screen's event; mediaId takes the stream id.
			app.pastEvent.eventId = app.currentEvent.eventId;
			app.pastEvent.streamId = app.currentEvent.streamId;
			app.pastEvent.mediaId = app.currentEvent.streamId;
			app.pastEvent.liveURL = app.currentEvent.liveURL;
			app.pastEvent.onDemand = app.currentEvent.onDemand;
		} else {
			i = event.getIntent(Act_WebPlayer.class);
			// Live playback reads the event from app.currentEvent, so it is set before the player
			// starts.
			app.currentEvent = event;
		}
		startActivity(i);
	}
	
	/**
	 * Starts the media player
	 */
	public void startMediaPlayer() {
		Intent i = event.getIntent(Act_MediaPlayer.class);
		app.currentEvent = event;
		startActivity(i);
	}
	
	
	/**
	 * Starts the live media player
	 */
	public void startLivePlayer() {
		Intent i = event.getIntent(Act_LiveMediaPlayer.class);
		app.currentEvent = event;
		startActivity(i);
	}
	
	/**
	 * start the player by passing in the event
	 * from the list.
	 */
	public void startPlayer(View v) {
			
			// preview events can only be played on dev phones
			if (event.isPreview() && !app.devPhone) {
				Toast.makeText(app, "The event has not started yet.  Please wait until one hour before the event start to continue.", Toast.LENGTH_LONG).show();
			} else {
				startWebPlayer();
			}
   	
	}
	
	@Override public void closeActivity() {
		//this is where we unregister our device if it is registered
    	if (app.pushServerRegistered) app.unregisterDevice();
    	super.closeActivity();
    }
	
	/**
     * Application lifecycle methods
     */
	
	@Override public void onPause() {
		super.onPause();
	}
	
	@Override public void onStop() {
		super.onStop();
		if (app.useFlurry) {
		    FlurryAgent.onEndSession(this);
		}
	}
	
	 @Override public void onDestroy() {
		super.onDestroy();
	}
}
