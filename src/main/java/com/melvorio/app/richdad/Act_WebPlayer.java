/*
 * Runs a full-screen landscape event player that switches between a page in a WebView, a native
 * VideoView for RTSP or HLS streams, and still images laid over the WebView, all driven by control
 * pushes. Control pushes arrive from the pushReceiver broadcast or from getLastControlPush
 * polling. The polled answer is fetched on a worker thread, stored in a shared response string and
 * handed to controlHandler on the UI thread, which routes it into processControlPush.
 * processControlPush sets playerMode and the started flags and schedules ad and message fetches,
 * which follow the same thread-then-Handler path. A lead form, opened from a form ad, validates
 * its fields and submits them on a worker thread. onResume starts the polls and onPause cancels
 * them.
 */
package com.melvorio.app.richdad;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.melvorio.app.richdad.services.PushImages;
import com.melvorio.tools.JSONAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Act_WebPlayer extends Ancestor_Activity {

	public WebView webview;
	public VideoView videoView;
	public ImageView imageView;
	public JSI_WebPlayer JSIWebPlayer;
	/**
	 * Static, so it is shared by every instance of this activity; playVideo dismisses any dialog
	 * still up before it shows a new buffering dialog.
	 */
	private static ProgressDialog progressDialog;
	public PushImages pushImages;
	public JSONAdapter eventAds;
	public ListView lv;
	public Bitmap bmpAdImage;
	public pushReceiver pushListener;
	/**
	 * controlPush holds the latest polled control push, and playVideo reads its type to avoid
	 * restarting a stream that is already playing; livePush and prerollPush hold the answers
	 * fetched for skip-ahead.
	 */
	public Push controlPush;	public Push livePush;
	public Push prerollPush;
	public Handler controlPushHandler;
	public RelativeLayout adLayout;
	public RelativeLayout newMsgLayout;
	public RelativeLayout rootLayout;
	public boolean rtspResolution = false;
	/**
	 * imageShowing, adsShowing and pushShowing let processControlPush hide the current image, ad
	 * strip and message list before it enters a new mode.
	 */
	public boolean imageShowing = false;
	public boolean scalePlayer = false;
	public boolean adsShowing = false;
	public boolean pushShowing = false;
	/**
	 * Each poll flag is set when its poll is posted and cleared when the poll fires, just before
	 * the next poll is posted.
	 */
	public boolean messagePollScheduled = false;
	public boolean controlPollScheduled = false;
	public boolean adPollScheduled = false;
	public boolean skippedAhead = false;
	/**
	 * Set by adClick for any ad that is not view-only. While it is set, onResume skips startAction
	 * and onStop skips blanking the page, so coming back from an ad keeps the current player. It
	 * also blocks further ad clicks until the close button, switchBackToMessages or refresh clears
	 * it.
	 */
	public boolean adWasClicked = false;
	/**
	 * screenWidth and screenHeight are raw display pixels; displayWidth and displayHeight are the
	 * player area left above the ad strip, scaled by density, and go sends them as w and h.
	 */
	public Integer screenWidth = 0;
	public Integer screenHeight = 0;
	public Integer displayWidth = 0;
	public Integer displayHeight = 0;
	/**
	 * Copied from each control push that processControlPush acts on; shouldSkipAhead compares it
	 * with the event's segment lengths, and onPrepared seeks to it in seconds.
	 */
	public Integer pushSecondsElapsed = 0;
	/**
	 * Set once in setupPlayer in ddMMyyyyhhmmss form and appended by go to every URL as ts.
	 */
	public String timestamp = "";
	public String eventType = "LIVE";
	/**
	 * Holds one of WELCOME, PREROLL, LIVE, POSTVIDEO, BREAK, LUNCH, ENDDAY or ENDEVENT, and gates
	 * ads, message fetches, refresh and skip-ahead.
	 */
	public String playerMode = "WELCOME";
	public String jwPlayerState = "IDLE";
	public Event event;
	/**
	 * Each response string is written by a worker thread before it posts to its Handler, and is
	 * then read by that Handler on the UI thread.
	 */
	public String response = "";
	public String liveResponse = "";
	public String prerollResponse = "";
	public String adResponse = "";
	public String messageResponse = "";
	/**
	 * Token of the last clicked ad, sent with the lead form so the lead is tied to that ad.
	 */
	public String adToken = "";
	
	/**
	 * playVideo returns early when the flag for the current control push type is set, so a
	 * repeated push doesn't restart the stream. onPrepared sets goLiveVideoStarted,
	 * processControlPush clears the flags of the other video modes, and refresh clears all three.
	 */
	public boolean goLiveVideoStarted = false;
	public boolean preRollVideoStarted = false;
	public boolean postVideoStarted = false;
	
	/**
	 * Runs on the UI thread after getEventAds has stored adResponse, and on success rebuilds the
	 * ad strip and redraws the message list. The same Handler also schedules ad polling and the
	 * delayed hiding of the list.
	 */
	public Handler eventAdHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			JSONAdapter j = new JSONAdapter(app);
			j.stringToArray(adResponse);
			j = j.getJSONAdapter(j, "ads");
			if( j == null ){ return; }  // no ads fetched (network or service error): keep the ads shown
			eventAds = j;
			showAds();
			showMessages();
		}
	};
	/**
	 * Parses the pushMessages array from messageResponse into the shared app.pushMessages adapter.
	 * The Handler is also used to post the delayed skip-ahead, seek and message-fetch runnables,
	 * so clearing it in onPause cancels those too.
	 */
	public Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			JSONAdapter j = new JSONAdapter(app);
			j.stringToArray(messageResponse);
			j = j.getJSONAdapter(j, "pushMessages");
			if( j == null ){ return; }  // no list fetched yet (still on the welcome screen)
			app.pushMessages.jsonArray = j.jsonArray;
			app.pushMessages.rowCount = j.rowCount;
			lv.setAdapter(app.pushMessages);
			// The list is shown only while both the form and the thank-you view are hidden, so a
			// message refresh doesn't cover an open form.
			if( sv.getVisibility() == View.INVISIBLE && tyv.getVisibility() == View.INVISIBLE )
			{
				lv.setVisibility(View.VISIBLE);
			}
			if( !webViewIsShowing ){ lv.bringToFront(); }  // don't show through an overlay
			pushShowing = true;
		}
	};
	/**
	 * Reads the push under "lastControl" and acts only on a valid one; an invalid or empty answer
	 * leaves the current mode as it is.
	 */
	public Handler controlHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( isFinishing() ){ return; }  // the player was left while the answer was on its way
			controlPush = new Push(act, response);
			controlPush.populatePush("lastControl");
			if( controlPush.isValid() )
			{
				processControlPush(controlPush);
			}
		}
	};
	/**
	 * Reads the "pushMessage" answer of the live skip-ahead fetch and, one second later, asks the
	 * player page to seek to the push's secondsElapsed.
	 */
	public Handler liveHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( isFinishing() ){ return; }  // the player was left while the answer was on its way
			livePush = new Push(act, liveResponse);
			livePush.populatePush("pushMessage");
			if( livePush.isValid() )
			{
				// Posted on messageHandler rather than on this Handler, so the pending seek is
				// also dropped when onPause clears messageHandler.
				messageHandler.postDelayed( new Runnable()
				{
					public void run()
					{
						seekToTime(Integer.toString(livePush.secondsElapsed));
					}
				}, 1000 );
			}
		}
	};
	/**
	 * Same as liveHandler, for the answer that skipAhead fetches in the PREROLL and POSTVIDEO
	 * modes.
	 */
	public Handler prerollHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( isFinishing() ){ return; }  // the player was left while the answer was on its way
			prerollPush = new Push(act, prerollResponse);
			prerollPush.populatePush("pushMessage");
			if( prerollPush.isValid() )
			{
				messageHandler.postDelayed( new Runnable()
				{
					public void run()
					{
						seekToTime(Integer.toString(prerollPush.secondsElapsed));
					}
				}, 1000 );
			}
		}
	};
	
	/**
	 * In-app browser overlay for link ads. While webViewIsShowing is true, every guarded
	 * bringToFront in this class is skipped, so no other view rises above the open overlay.
	 */
	public RelativeLayout webViewLayout;
	public boolean webViewIsShowing = false;
	public WebView webViewWebPageView;
	public Button webViewCloseButton;
	public Button webViewPreviousButton;
	public Button webViewNextButton;
	public Button webViewRefreshButton;
	public Button mbsButton;

	/**
	 * The lead fields are prefilled from app.userData and overwritten from the edit texts by
	 * validateValues; zipCode and country come only from userData.
	 */
	public String firstName;
	public EditText firstNameControl;
	public String lastName;
	public EditText lastNameControl;
	public String email;
	public EditText emailControl;
	public String phone;
	public EditText phoneControl;
	public String zipCode;
	public String country;
	
	/**
	 * Filled by adClick from the clicked ad, with defaults for empty values.
	 */
	public String formViewHeaderText = "";
	public String formViewThankYouHeaderText = "";
	public String formViewThankYouText = "";
	/**
	 * A new timer Handler is created each time the form or the thank-you view opens;
	 * switchBackToMessages cancels both.
	 */
	public Handler formViewTimeoutTimerHandler;
	public Handler formViewTimeoutThankYouHandler;
	public Button formViewCancelButton;
	public Button formViewSubmitButton;
	public ScrollView sv;
	public ScrollView tyv;
	/**
	 * Written by the submit thread and read in the runnable it sends to the UI thread.
	 */
	public boolean success;
	/**
	 * Created in setupPlayer, so onCreate must call setupPlayer before it posts device
	 * registration on it.
	 */
	public Handler registrationHandler;
	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webplayer_2);
        // Forces landscape and full screen; onResume and onPostResume force landscape again, and
        // onStop returns control of orientation to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // On a dev phone the action bar stays, since it carries the admin menu.
        if( actionBar && ( !app.devPhone ) )
        {
        	ActionBar actionBar = getActionBar();
        	actionBar.hide();
        }
        
        webViewLayout = (RelativeLayout)findViewById(R.id.webViewLayout);
        webViewWebPageView = (WebView)findViewById(R.id.webViewWebPageView);
        webViewWebPageView.getSettings().setJavaScriptEnabled(true);
        // Returning false keeps every link inside this overlay WebView instead of handing it to
        // another app.
        webViewWebPageView.setWebViewClient( new WebViewClient()
        {
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		return false;
        	}
        });
        
        webViewCloseButton = (Button)findViewById(R.id.webViewCloseButton);
        
        // Closing the overlay brings the action bar back and clears adWasClicked and
        // webViewIsShowing, so another ad can open it.
        webViewCloseButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick( View view )
        	{
        		webViewLayout.setVisibility(View.INVISIBLE);
        		Log.i("MBS", "CLOSE BUTTON PRESSED");
    	    	getActionBar().show();
    	    	adWasClicked = false;
    	    	webViewIsShowing = false;
        	}
        });
        
        webViewPreviousButton = (Button)findViewById(R.id.webViewPreviousButton);
        
        webViewPreviousButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick( View view )
        	{
        		webViewWebPageView.goBack();
        	}
        });
        
        webViewNextButton = (Button)findViewById(R.id.webViewNextbutton);
        
        webViewNextButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick( View view )
        	{
        		webViewWebPageView.goForward();
        	}
        });
        
        webViewRefreshButton = (Button)findViewById(R.id.webViewRefreshButton);
        
        webViewRefreshButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick( View view )
        	{
        		// clearView blanks the old content so it doesn't stay on screen while the page
        		// reloads.
        		webViewWebPageView.clearView();
        		webViewWebPageView.reload();
        	}
        });
		
		videoView =(VideoView)findViewById(R.id.videoView);
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebChromeClient(new WebChromeClient());
		WebViewClient client = new WebViewClient() {
		    public boolean shouldOverrideUrlLoading(WebView v, String url)
		    {
		    	if( url.contains("rtsp://") | url.contains("playlist.m3u8") )
		        { 
		            playVideo(url); 
		            return true;
		        } 
		        else if( v.getUrl() != null && ("" + Uri.parse(url).getHost()).equals( Uri.parse(v.getUrl()).getHost() ) )
		        {
		            v.loadUrl(url);
		            return true;
		        }
		        else
		        {
		            // a page from another host opens in the browser, away from the "android" interface
		            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(url) ) );
		            return true;
		        }
		    }
		};
		webview.setWebViewClient(client);
		// Wide viewport with overview mode fits the page to the screen width; plugins, DOM storage
		// and saved form data are turned on for the player page.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		
		webview.getSettings().setPluginState( WebSettings.PluginState.ON );
		webview.getSettings().setDomStorageEnabled( true );
		webview.getSettings().setSaveFormData( true );
		webview.setKeepScreenOn(true);
		
		if( !webViewIsShowing ){ webview.bringToFront(); }  // don't show through an overlay
		
	    // The JSI_WebPlayer object is exposed to the page's JavaScript under the name "android"
	    // and is given this activity through setWebPlayer.
	    JSIWebPlayer = new JSI_WebPlayer( this );
	    JSIWebPlayer.setWebPlayer( this );
	    
	    webview.addJavascriptInterface( JSIWebPlayer, "android");
		
		sv = (ScrollView)findViewById(R.id.scrollView1);
		if( !webViewIsShowing ){ sv.bringToFront(); }  // don't show through an overlay
		// The form and the thank-you view start hidden; adClick and showSubmitMessage open them.
		sv.setVisibility(View.INVISIBLE);
		
		tyv = (ScrollView)findViewById(R.id.thankYouScrollView);
		tyv.setVisibility(View.INVISIBLE);
		
		lv = (ListView)findViewById(R.id.messageListView);
    	if( !webViewIsShowing ){ lv.bringToFront(); }  // don't show through an overlay
    	
    	rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
    	
    	// A fresh adapter is made on each create; messageHandler fills it and attaches it to the
    	// list.
    	app.pushMessages = new Push(app);

    	// event must be set before setupPlayer, which reads its eventType; setupPlayer also
    	// creates the Handlers used below and in onResume.
    	event = app.currentEvent;
    	
    	setupPlayer();

		// register the device for push messages.
		if( (app.streamId != event.streamId) || (!app.pushServerRegistered)  )
		{
			app.streamId = event.streamId;
			registrationHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					app.registerDevice();
				}
			}, 100);
		}
		
        firstNameControl = (EditText) findViewById(R.id.formViewFirstNameTextField);
        lastNameControl = (EditText) findViewById(R.id.formViewLastNameTextField);
        emailControl = (EditText) findViewById(R.id.formViewEmailAddressTextField);
        phoneControl = (EditText) findViewById(R.id.formViewPhoneTextField);
        
        // Prefills the form from the first userData row when one exists.
        if( app.userData != null )
        {
	        JSONObject o = app.userData.getItemObject(0);
	        
	        if( o != null )
	        {
	    		firstName = app.userData.getJSONString(o, "fname");
	    		lastName = app.userData.getJSONString(o, "lname");
	    		email = app.userData.getJSONString(o, "email");
	    		phone = app.userData.getJSONString(o, "phone");
	    		zipCode = app.userData.getJSONString(o, "zip");
	    		country = app.userData.getJSONString(o, "country_short");
	    		
				firstNameControl.setText(firstName);
				lastNameControl.setText(lastName);
				emailControl.setText(email);
				phoneControl.setText(phone);
	        }
        }

        formViewCancelButton = (Button)findViewById(R.id.formViewCancelButton);

		formViewCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 switchBackToMessages();
			}
		});
		
		formViewSubmitButton = (Button)findViewById(R.id.formViewSubmitButton);

		formViewSubmitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 submitFormView();
			}
		});
	}
    
    public void onStart()
    {
    	// Keeps the screen on, starts an analytics session when app.useFlurry is set, and
    	// registers the push receiver that onStop unregisters, so each start pairs with exactly
    	// one stop.
    	super.onStart();
    	getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	if( app.useFlurry )
    	{
    		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY");
    		FlurryAgent.setUserId( app.serviceJSON.userName );
    	}
    	
        IntentFilter filter = new IntentFilter("com.melvorio.app.richdad.PUSH");
        pushListener = new pushReceiver();
        registerReceiver(pushListener, filter);
    }
    
    public void onResume()
    {
    	// startAction resets to the welcome image unless the user is coming back from an ad click.
    	// The control push fetched 250 ms later then decides the real mode, and three polls start:
    	// control and messages every 60 s, ads every 5 min. onPause clears these Handlers, so
    	// repeated resumes don't stack poll chains.
    	super.onResume();
    	
    	Log.i( "GTEST", "RESUMING!" + getResources().getConfiguration().orientation );
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	if( adWasClicked == false ){ startAction(); }
    	adWasClicked = false;
		
		controlPushHandler.postDelayed( new Runnable()
		{
			public void run()
			{
				getLastControlPush( event.streamId );
			}
		}, 250 );
		
		scheduleControlPolling();
		scheduleMessagePolling();
		scheduleAdPolling();
    }
    
    public void onPostResume()
    {
    	// When skip-ahead applies, it is retried at 5 s and at 10 s; each retry checks again,
    	// since the mode or elapsed time may have changed in between.
    	super.onPostResume();
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	if( shouldSkipAhead() )
    	{
			messageHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					if( shouldSkipAhead() ){ skipAhead(); }
				}
		    }, 5000);
			
			messageHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					if( shouldSkipAhead() ){ skipAhead(); }
				}
		    }, 5000 * 2);
    	}
    }
    
    /**
     * Shows the ad strip and message list above the video and dismisses any old dialog. If the
     * started flag for the current control push type is set, it returns there. Otherwise it blanks
     * the WebView, shows a buffering dialog and starts the stream in the VideoView.
     */
    private void playVideo(String videourl)
    {
    	Log.i( "MBS", "playVideo");
    	Log.i("MBS", controlPush == null ? "no control push yet" : controlPush.type);
    	
    	if( progressDialog != null ){ progressDialog.dismiss(); }
    	
    	if( adLayout != null )
    	{
	    	adLayout.setVisibility(View.VISIBLE);
	    	if( !webViewIsShowing ){ adLayout.bringToFront(); }  // don't show through an overlay
    	}
    	
    	if( lv != null )
    	{ 
    		lv.setVisibility(View.VISIBLE);
    		if( !webViewIsShowing ){ lv.bringToFront(); }  // don't show through an overlay
    	}
    	
    	if( controlPush != null && ((goLiveVideoStarted && controlPush.type == "LIVE") || 
    		(preRollVideoStarted && controlPush.type == "PREROLL") ||
    		(postVideoStarted && controlPush.type == "POSTVIDEO")))
    	{
    		return;
    	}
    	else
    	{
	    	webview.setVisibility(View.INVISIBLE);
	    	go("about:blank");
			Log.i("MBS", videourl);
			try
			{
				progressDialog = ProgressDialog.show(Act_WebPlayer.this, "", "Buffering video...", true);
				progressDialog.setCancelable(false);
				getWindow().setFormat(PixelFormat.TRANSLUCENT);
				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				// Returning false leaves further error handling to VideoView after the dialog is
				// dismissed.
				videoView.setOnErrorListener( new OnErrorListener()
				{
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						Log.d("MBS", "Video Error");
						progressDialog.dismiss();
						return false;
					}
				});
				
				Uri video = Uri.parse(videourl);
				videoView.setVideoURI(video);
				videoView.requestFocus();
				videoView.setVisibility(View.VISIBLE);
				// When the stream is ready and skip-ahead applies, it seeks by elapsed seconds
				// times 1000; for example, pushSecondsElapsed 95 gives seekTo(95000).
				videoView.setOnPreparedListener( new OnPreparedListener()
				{
					public void onPrepared( MediaPlayer mp )
					{
						if( shouldSkipAhead() )
						{
							Log.d("MBS", "Video seek to: " + Integer.toString(pushSecondsElapsed) );
							videoView.seekTo( pushSecondsElapsed * 1000);
						}
						videoView.start();
						progressDialog.dismiss();
						goLiveVideoStarted = true;
					}
				});
			}
			catch (Exception e)
			{
				// Any exception while setting up playback dismisses the dialog and closes the
				// player.
				progressDialog.dismiss();
				System.out.println("Video Play Error :" + e.toString());
				finish();
			}
    	}
    }
    
    /**
     * Submits only when every required field is filled in.
     */
    public void submitFormView()
    {
    	 if (validateValues())
         {
             threadSubmit();
         }
    }

    /**
     * The thank-you texts come from the clicked ad in adClick; the view replaces the form and list
     * and falls back to the messages after 5 s.
     */
    public void showSubmitMessage()
    {
		TextView thankYouHeaderText = (TextView)findViewById(R.id.formViewThankYouHeaderText);
		thankYouHeaderText.setText(formViewThankYouHeaderText);
        TextView thankYouText = (TextView)findViewById(R.id.formViewThankYouText);
        thankYouText.setText(formViewThankYouText);
        
        // Hide forms and replace with a thank you.
        sv.setVisibility(View.INVISIBLE);
        lv.setVisibility(View.INVISIBLE);
        tyv.setVisibility(View.VISIBLE);
        if( !webViewIsShowing ){ tyv.bringToFront(); }

        // message timer
        formViewTimeoutThankYouHandler = new Handler();
	    formViewTimeoutThankYouHandler.postDelayed(new Runnable()
	    {
	      public void run()
	      {
				switchBackToMessages();
	      }
	    }, 5000);
    }
    
    
    /**
     * Both timers are cancelled so a stale one can't switch views later, and adWasClicked is
     * cleared so ads can be clicked again.
     */
    public void switchBackToMessages()
    {
    	adWasClicked = false;
    	
    	if(formViewTimeoutTimerHandler != null )
    	{
    		formViewTimeoutTimerHandler.removeCallbacksAndMessages(null);
    	}
    	
    	if(formViewTimeoutThankYouHandler != null )
    	{
    	  formViewTimeoutThankYouHandler.removeCallbacksAndMessages(null);
    	}
        
        sv.setVisibility(View.INVISIBLE);
        tyv.setVisibility(View.INVISIBLE);
        lv.setVisibility(View.VISIBLE);
        if( !webViewIsShowing ){ lv.bringToFront(); }
    }

	
	/**
	 * The service call runs off the UI thread and the result is shown through runOnUiThread; the
	 * agent string and adToken go with the lead.
	 */
	public void threadSubmit()
	{
		Thread t = new Thread() {
			public void run()
			{
				String serviceResponse = app.serviceJSON.submitFormViewLead(firstName, lastName, email, phone, zipCode, country, app.deviceTools.getAgentString("Stream Player Mobile", app.VERSIONNAME, app.VERSIONCODE), adToken);
				success = app.serviceJSON.parseResponse(serviceResponse);
				runOnUiThread(new Runnable() {
					public void run() {
						if( success ){ showSubmitMessage(); }
						else { Toast.makeText(app, "An error occurred while submitting the information.  Please try again soon.", Toast.LENGTH_LONG).show(); }
					}
				});
			}
		};

		t.start();
	}
	
	
	/**
	 * Copies the edit texts into the fields that threadSubmit sends, then checks first name, last
	 * name, email and phone in that order, stopping at the first blank one so only one toast
	 * appears. Email and phone are only checked for being non-empty. For example, first "Ann" and
	 * last "" gives the "Last Name cannot be blank." toast and returns false.
	 */
	public boolean validateValues()
	{
		boolean result = true;
		firstName = firstNameControl.getText().toString();
		lastName = lastNameControl.getText().toString();
		email = emailControl.getText().toString();
		phone = phoneControl.getText().toString();

		if ((firstName == null) || (firstName.contentEquals("")))
		{
			Toast.makeText(app, "First Name cannot be blank.", Toast.LENGTH_LONG).show();
			result = false;
		}
		else
		{
			if ((lastName == null) || (lastName.contentEquals("")))
			{
				Toast.makeText(app, "Last Name cannot be blank.", Toast.LENGTH_LONG).show();
				result = false;
			}
			else
			{
				if ((email == null) || (email.contentEquals("")))
				{
					Toast.makeText(app, "Please enter a valid email address.", Toast.LENGTH_LONG).show();
					result = false;
				}
				else
				{
					if ((phone == null) || (phone.contentEquals("")))
					{
						Toast.makeText(app, "Please enter a valid phone number.", Toast.LENGTH_LONG).show();
						result = false;
					}
				}
			}
		}
		return result;
	}
    
    public void startAction()
    {
    	// Puts the player in welcome mode: the video is hidden and the welcome image is laid over
    	// a blank page.
    	playerMode = "WELCOME";
		videoView.setVisibility(View.INVISIBLE);
    	webview.setVisibility(View.VISIBLE);
    	go("about:blank");
    	showImage(pushImages.welcomeImage);
    }
    
    public void go( String url )
    {
    	// Appends the timestamp and player size to every URL; for example, "X" with timestamp T
    	// and a 787 by 442 display becomes "X?ts=T&w=787&h=442".
    	url += "?ts=" + timestamp;
    	url += "&w=" + Integer.toString(displayWidth) + "&h=" + Integer.toString(displayHeight);
    	Log.i( "MBS", "width: " + displayWidth + " height: " + displayHeight );
    	
    	// The field can be null after onDestroy, so it is looked up again by id.
    	if( webview == null )
    	{
    		webview = (WebView) findViewById(R.id.webview);
    	}
    	webview.loadUrl( url );
    	webview.setBackgroundColor(Color.BLACK);
    }
    
    public void seekToTime(String time)
    {
    	Log.d("EventPlayer", "Seeking to: " + time );
    	// Calls the page's seekToTime with the value written straight into the script, so time
    	// must be a plain number string.
    	webview.loadUrl("javascript:seekToTime(" + time + ")");
    }
    
    public void refresh()
    {
    	// Clears all started flags so playVideo won't return early, then reloads the URL of the
    	// current video mode. In the image modes BREAK, LUNCH and WELCOME it fetches the control
    	// push again after 500 ms; ENDDAY and ENDEVENT do nothing more.
    	skippedAhead = false;
    	goLiveVideoStarted = false;
    	preRollVideoStarted = false;
    	postVideoStarted = false;
    	webViewLayout.setVisibility( View.INVISIBLE );
    	adWasClicked = false;
    	
    	if( playerMode.contentEquals( "LIVE" ))
    	{
    		if( event.liveURL.contains("rtsp://") | event.liveURL.contains("playlist.m3u8") )
            {
				playVideo( event.liveURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.liveURL );
            }
    	}
    	
    	if( playerMode.contentEquals( "PREROLL" ))
    	{
    		if( event.preEventURL.contains("rtsp://") | event.preEventURL.contains("playlist.m3u8") )
            {
				playVideo( event.preEventURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.preEventURL );
            }
    	}

    	if( playerMode.contentEquals( "POSTVIDEO" ))
    	{
    		if( event.postEventURL.contains("rtsp://") | event.postEventURL.contains("playlist.m3u8") )
            {
				playVideo( event.postEventURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.postEventURL );
            }
    	}
    	
    	if( playerMode.contentEquals( "BREAK" ) 	|| 
    		playerMode.contentEquals( "LUNCH" ) 	|| 
    		playerMode.contentEquals( "WELCOME" ) )
    	{
    		controlPushHandler.postDelayed( new Runnable()
    		{
    			public void run()
    			{
    				getLastControlPush( event.streamId );
    			}
    		}, 500);
    	}
    }
    
    /**
     * True only when the current mode allows skipping and 20 <= elapsed < the mode's segment
     * length. For example, PREROLL with preVideoSeconds 600 gives true at 95 and false at 10 or at
     * 600; any other mode gives false.
     */
    public boolean shouldSkipAhead()
    {
    	boolean skipAhead = false;
    	Log.d("MBS", playerMode);
    	Log.d("MBS", pushSecondsElapsed.toString());
    	Log.d("MBS", Boolean.toString( event.preVideoSkipping ));
    	Log.d("MBS", Boolean.toString( event.liveStreamSkipping ));
    	Log.d("MBS", Boolean.toString( event.postVideoSkipping ));
    	
    	if( playerMode.contentEquals("PREROLL") && event.preVideoSkipping )
    	{
    		if( ( pushSecondsElapsed < event.preVideoSeconds ) && ( pushSecondsElapsed >= 20 ))
    		{
    			skipAhead = true;
    			Log.d("EventPlayer", "PREROLL: Should skip ahead.");
    		}
    	}
    	else if( playerMode.contentEquals("LIVE") && event.liveStreamSkipping )
    	{
    		if( ( pushSecondsElapsed < event.liveStreamSeconds ) && ( pushSecondsElapsed >= 20 ))
    		{
    			skipAhead = true;
    			Log.d("EventPlayer", "LIVE: Should skip ahead.");
    		}
    	}
    	else if( playerMode.contentEquals("POSTVIDEO") && event.postVideoSkipping )
    	{
    		if( ( pushSecondsElapsed < event.postVideoSeconds) && (pushSecondsElapsed >= 20 ))
    		{
    			skipAhead = true;
    			Log.d("EventPlayer", "POST: Should skip ahead.");
    		}
    	}
    	else
    	{
    		Log.d("EventPlayer", "Should NOT skip ahead.");
    	}
    	return skipAhead;
    }
    
    public void skipAhead()
    {
    	Log.d("MBS", playerMode);
    	Log.d("MBS", pushSecondsElapsed.toString());
    	// PREROLL and POSTVIDEO both use the preroll fetch, whose answer goes to prerollHandler;
    	// LIVE uses the live fetch and liveHandler.
    	if( playerMode.contentEquals("PREROLL") || playerMode.contentEquals("POSTVIDEO") )
    	{
    		Log.d("EventPlayer", "Fetching last PREROLL push message.");
    		getPrerollPush( event.streamId );
    		// The debug toast shows on dev phones unless the debugJWPlayer preference is set to
    		// false, since it defaults to true.
    		if( app.devPhone && app.prefs.getBoolean("debugJWPlayer", true) )
    		{
    			Toast.makeText(act, "Trying to skip ahead...", Toast.LENGTH_SHORT).show();
    		}
    	}
    	if( playerMode.contentEquals("LIVE") )
    	{
    		Log.d("EventPlayer", "Fetching last LIVE push message.");
    		getLivePush( event.streamId );
    		if( app.devPhone && app.prefs.getBoolean("debugJWPlayer", true) )
    		{
    			Toast.makeText(act, "Trying to skip ahead...", Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    public void setupPlayer()
    {
    	// Sets the timestamp, the image set for the event type and the two Handlers, then computes
    	// the player size; without app.deviceTools the sizes stay 0 and go sends w=0&h=0.
    	SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyhhmmss");
		timestamp = s.format(new Date());

		pushImages = new PushImages( app );
		pushImages.setEventType( event.eventType );
		
		controlPushHandler = new Handler();
		registrationHandler = new Handler();
		
    	// Set the screen width and height
		Display d = getWindowManager().getDefaultDisplay();

		if( app.deviceTools != null )
		{
			int apiLevel = app.deviceTools.getAPILevel();
			// getSize is used from API level 13 on; older devices use getWidth and getHeight.
			if( apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				Point size = new Point();
				d.getSize( size );
				screenWidth = size.x;
				screenHeight = size.y;
			}
			else
			{
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}
			
			// Relative to screen size and ad
			int adHeight = 275;  // define an ad height
		
			// Density 1.5 shrinks the reserved ad height to 240, densities from 2 up to 3 scale by
			// 1.0, 3 and above by 0.55, and large screens always by 1.
			float screenScale = getResources().getDisplayMetrics().density;
			if( screenScale == 1.5 ){ adHeight = 240; };
			if( screenScale >= 2 && screenScale < 3 ){ screenScale = 1.0f; };
			if( screenScale >= 3 ){ screenScale = .55f; };
			
			int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if ( size == Configuration.SCREENLAYOUT_SIZE_LARGE) 
			{
				// Large screen layout
				 screenScale = 1;
			}
			 
			displayHeight = screenHeight - adHeight;
			
			// The ratio is taken before density scaling, so the width keeps the shape of the
			// unscaled area. For example, 1920x1080 at density 3: 1080 - 275 = 805, ratio 0.745,
			// height 805 * 0.55 = 442, width 1920 * 0.745 * 0.55 = 787.
			double scale = (double)displayHeight / (double)screenHeight;
	
			// Scale the displayHeight based on density
			displayHeight = (int) (((float)displayHeight) * screenScale);
			displayWidth = (int) ( ((double)screenWidth) * scale * screenScale );
		}
    }
    
    /**
     * Admin menu action that plays the live URL at once without waiting for a control push;
     * goLiveVideoStarted is cleared first so playVideo won't return early.
     */
    public void adminGoLive()
	   {
	        if( event.liveURL.contains("rtsp://") | event.liveURL.contains("playlist.m3u8") )
	        {
	        	goLiveVideoStarted = false;
				playVideo( event.liveURL );
	        	playerMode = "LIVE";
	        }
	        else
	        { 
	        	videoView.setVisibility( View.INVISIBLE );
	        	webview.setVisibility( View.VISIBLE );
	        	go( event.liveURL );
	        	if( imageShowing ){ hideImage(); }
	        	playerMode = "LIVE";
	        }
	   }

    /**
     * Admin menu action that fetches the last control push after 100 ms, letting the server's
     * state decide the mode.
     */
    public void adminGoDefault()
	   {
		   controlPushHandler.postDelayed( new Runnable()
		    {
		        public void run()
		        {
		        	getLastControlPush( event.streamId );
		        }
		    }, 100);
	   }
    
	/**
	 * Fetches the ads on a worker thread; eventAdHandler parses them on the UI thread.
	 */
	public void getEventAds( final Integer eventId )
	{
		new Thread() {
			public void run ()
			{
				adResponse = app.serviceJSON.getEventAds( eventId, screenSize );
				eventAdHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Does nothing without ads or in a mode that has no video. Otherwise it removes the old strip
	 * so strips don't stack, recomputes the player size the same way setupPlayer does, and builds
	 * a new strip of ad images docked bottom-left.
	 */
	public void showAds()
	{
		if( eventAds.getCount() < 1 || playerMode.contentEquals("WELCOME") || playerMode.contentEquals("BREAK") || playerMode.contentEquals("LUNCH") || playerMode.contentEquals("ENDDAY") || playerMode.contentEquals("ENDEVENT")){ return; }
		
		if( adLayout != null ){ rootLayout.removeView( adLayout ); }
		adLayout = new RelativeLayout( act );
		
    	// Set the screen width and height
		Display d = getWindowManager().getDefaultDisplay();

		if( app.deviceTools != null )
		{
		
			int apiLevel = app.deviceTools.getAPILevel();
			if( apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				Point size = new Point();
				d.getSize( size );
				screenWidth = size.x;
				screenHeight = size.y;
			}
			else
			{
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}
			
			// Relative to screen size and ad
			int adHeight = 275;  // define an ad height
		
			float screenScale = getResources().getDisplayMetrics().density;
			if( screenScale == 1.5 ){ adHeight = 240; };
			if( screenScale >= 2 && screenScale < 3 ){ screenScale = 1.0f; };
			if( screenScale >= 3 ){ screenScale = .55f; };
			
			int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if ( size == Configuration.SCREENLAYOUT_SIZE_LARGE) 
			{
				// Large screen layout
				 screenScale = 1;
			}
			 
			displayHeight = screenHeight - adHeight;
			
			double scale = (double)displayHeight / (double)screenHeight;
	
			// Scale the displayHeight based on density
			displayHeight = (int) (((float)displayHeight) * screenScale);
			displayWidth = (int) ( ((double)screenWidth) * scale * screenScale );
			
	        // An ad tile is a fifth of the screen height, capped at the space under the player
	        // minus 20, in a 275:115 shape. For example, with a 1080 high screen and a 442 display
	        // height: 216 stays, and the width is 216 * 275 / 115 = 516.
	        int adHeightTemp = screenHeight / 5;
			
			if( adHeightTemp > (screenHeight - displayHeight) )
			{
				adHeightTemp = screenHeight - displayHeight - 20;
			}
			
			int adWidthTemp = (adHeightTemp * 275) / 115;

			
			for( int i = 0; i < eventAds.getCount(); i++ )
			{
				JSONObject o = eventAds.getItemObject( i );
				
				Log.i( "MBS", eventAds.getJSONString(o, "view_type") );
				
				String builtinName = eventAds.getJSONString(o, "builtin_name");
				String urlName = eventAds.getJSONString(o, "url_name");

				if( builtinName == null ){ return; }
				
				// Looks up a drawable named builtin_name in the app package; when none is found
				// (0), the image is loaded remotely by url_name.
				int resId = this.app.getResources().getIdentifier( builtinName, "drawable",  "com.melvorio.app.richdad");
				ImageView iv = new ImageView( act );
				
				adLayout.addView(iv);
				// The view id is the ad's index, so the click handler can find the ad again with
				// getItemObject(id).
				iv.setId( i );
				if( resId > 0 )
				{
					iv.setImageResource( resId );
				}
				else
				{

					if( urlName == null ){ return; }
  					this.app.httpTools.loadImage("https://www.eventsite.example/assets/images/mobilead/"+urlName+".jpg", iv);
				}
				
				iv.setClickable( true );
				iv.setOnClickListener( new OnClickListener()
				{
					public void onClick(View v) 
					{
						int id = v.getId();
						adClick(id);
					}
				});
				
				RelativeLayout.LayoutParams lp;
				
				// Above density 1.5 tiles use the computed size, otherwise a fixed 275x115.
				if( getResources().getDisplayMetrics().density > 1.5 )
				{ 
					lp = new RelativeLayout.LayoutParams( adWidthTemp, adHeightTemp );
				}
				else
				{
					lp = new RelativeLayout.LayoutParams( 275, 115 );
				}
				
				// The first ad keeps the left edge and later ads align right, so two ads sit at
				// opposite ends of the strip.
				if( i >= 1 ){ lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT ); }
				iv.setLayoutParams(lp);
				
				iv.setAdjustViewBounds(true);
		    	if( !webViewIsShowing ){ iv.bringToFront(); }  // don't show through an overlay
			}
			
    		if( rootLayout == null )
    		{
    			rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
    		}
    		rootLayout.addView(adLayout);
    		rootLayout.bringToFront();
	
    		RelativeLayout.LayoutParams lp;
			
			// The strip holds two tiles plus a 20 px gap; at low density it is a fixed 575 wide.
			if( getResources().getDisplayMetrics().density > 1.5 )
			{
				lp = new RelativeLayout.LayoutParams( new LayoutParams( (adWidthTemp * 2) + 20, LayoutParams.WRAP_CONTENT ) );
			}
			else
			{
				lp = new RelativeLayout.LayoutParams( new LayoutParams( 575, LayoutParams.WRAP_CONTENT ) );
			}
    		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		adLayout.setLayoutParams( lp );
    		if( !webViewIsShowing ){ adLayout.bringToFront(); }  // don't show through an overlay
    		adsShowing = true;
		}
	}
	
	/**
	 * Opens the clicked ad. A form ad fills the form texts, records the click through a hidden
	 * tracking WebView, shows the form and closes it after two minutes. Any other ad opens the
	 * browser overlay at the token URL, unless the overlay is already open. View-only ads do
	 * nothing.
	 */
	public void adClick( int id )
	{
		if(adWasClicked){ return; }
		
		JSONObject o = eventAds.getItemObject( id );

		// Appending "" turns a missing value into the text "null", so the checks below never get
		// null.
		String token = eventAds.getJSONString(o, "token") + "";
		adToken = token;
		String viewOnlyYN = eventAds.getJSONString(o, "view_only_yn") + "";
		String tokenDomain = eventAds.getJSONString(o, "token_domain") + "";
		
		String baseUrl = "https://" + tokenDomain + "/wt.php?m_token=";
        
		// Only an exact "Y" marks an ad as view-only.
		if( !viewOnlyYN.contentEquals("Y") )
		{
			adWasClicked = true;
			
			if( eventAds.getJSONString(o, "view_type").equals("form") )
			{
				
				// An empty value in the ad falls back to the app's string resource or to the fixed
				// text below.
				if( eventAds.getJSONString(o, "header_text").length() < 1 )
				{
					formViewHeaderText = getString(R.string.formView_header_text);
				}
				else
				{
					formViewHeaderText = eventAds.getJSONString(o, "header_text");
				}
					
				if( eventAds.getJSONString(o, "ty_header").length() < 1 )
				{
					formViewThankYouHeaderText = "THANK YOU!";
				}
				else
				{
					formViewThankYouHeaderText = eventAds.getJSONString(o, "ty_header");
				}
				
				if( eventAds.getJSONString(o, "ty_text").length() < 1 )
				{
					formViewThankYouText = "A representative will be contacting you soon.";
				}
				else
				{
					formViewThankYouText =  eventAds.getJSONString(o, "ty_text");
				}
					
				// Setup form header text
				TextView headerText = (TextView)findViewById(R.id.formViewHeader);
				headerText.setText(formViewHeaderText);

				// record the click
				WebView trackingWebView = (WebView)findViewById(R.id.trackingWebView);
				trackingWebView.setVisibility(View.INVISIBLE);
				trackingWebView.loadUrl("https://www.eventsite.example/assets/shared/modx/pixel.php?m_token=" + token);

				lv.setVisibility(View.INVISIBLE);
				sv.setVisibility(View.VISIBLE);
				if( !webViewIsShowing ){ sv.bringToFront(); }  // don't show through an overlay

				// forced timeout timer, set to 2 minutes
			    formViewTimeoutTimerHandler = new Handler();
			    formViewTimeoutTimerHandler.postDelayed(new Runnable()
			    {
			      public void run()
			      {
						switchBackToMessages();
			      }
			    }, 60 * 1000 * 2);
			}
			else
			{
				if( !webViewIsShowing )
				{
	    			// Clicked, load up the URL.
	    			webViewIsShowing = true;
	    			webViewWebPageView.clearView();
	    			String url = baseUrl + token;
	    			
	    			getActionBar().hide();

	    			// Make visible
	    			webViewLayout.setVisibility(View.VISIBLE);
	    			webViewLayout.bringToFront();

	    			// Load the page
	    			webViewWebPageView.loadUrl(url);
				}
			}
		}
	}
	
	public void hideAds()
	{
		adLayout.setVisibility( View.INVISIBLE );
	}
	
	/**
	 * Fetches the messages after 100 ms; a message push uses this, so the fetch runs on the UI
	 * thread's queue.
	 */
	public void postGetMessages()
	{
		messageHandler.postDelayed( new Runnable()
		{
			public void run()
			{
				getMessages( event.streamId  );
			}
		}, 100 );
	}
	
	/**
	 * The fetch runs on a worker thread, and messageHandler shows the result.
	 */
	public void getMessages( final Integer streamId )
	{
		// No messages, don't bother.
		if( playerMode.contentEquals("WELCOME") || playerMode.contentEquals("BREAK") || playerMode.contentEquals("LUNCH") || playerMode.contentEquals("ENDDAY") || playerMode.contentEquals("ENDEVENT")){ return; }
		
		new Thread() {
			public void run ()
			{
				messageResponse = app.serviceJSON.getAllPushMessages( streamId );
				messageHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	public void hideMessages()
	{
		lv.setVisibility(View.INVISIBLE);
	}

	/**
	 * Makes messageHandler parse the last stored messageResponse again, redrawing the list without
	 * a network call.
	 */
	public void showMessages()
	{
		messageHandler.sendEmptyMessage(0);
	}
	
	
	/**
	 * Dev phones get the admin menu, other devices only the refresh menu.
	 */
	public boolean onCreateOptionsMenu(Menu m)
	{
		MenuInflater i = getMenuInflater();
		if(app.devPhone )
		{
			i.inflate(R.menu.admin_player, m);
		}
		else
		{
			i.inflate(R.menu.refresh, m);
		}
		
		return super.onCreateOptionsMenu(m);
	}
	
	// Actions for the menu go like this...
	public boolean onOptionsItemSelected(MenuItem i)
	{
		// Unknown items go to the superclass, whose result is returned.
		boolean result = true;
		switch(i.getItemId())
		{
			case R.id.menu_refresh:
				refresh();
				break;
			case R.id.menu_goLive:
				adminGoLive();
				break;
			case R.id.menu_goDefault:
				adminGoDefault();
				break;
			default:
				result = super.onOptionsItemSelected(i);
		}
		
		return result;
	}
	
	
	/**
	 * Lays a new image over the WebView as a child view with match-parent size; each call makes a
	 * new view, and imageView keeps the last one.
	 */
	public void showImage( Integer imageRes )
	{
		imageView = new ImageView(act);
		imageView.setId(View.generateViewId());
		webview.addView( imageView );
		imageView.setImageResource( imageRes );
		imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
		imageView.setAdjustViewBounds(true);
		imageShowing = true;
	}
	
	
	public void hideImage()
	{
		// The image is replaced, hidden and removed from the WebView, which is then redrawn and
		// raised again unless the overlay is open.
		imageView.setImageResource(R.drawable.cursor_line_black);
		imageView.setVisibility(View.INVISIBLE);
		imageView.invalidate();
		if( webview == null )
		{
			webview = (WebView) findViewById(R.id.webview);
		}
		webview.removeView(imageView);
		webview.postInvalidate();
		if( !webViewIsShowing )
		{
			webview.bringToFront();
		}
		imageShowing = false;
	}
	
	public void showNewMessage( Push push )
	{
		// Shows the push payload as white text in a 150 px wide box at the top right of the root
		// layout.
		String msg = push.getJSONString("payload");
		
		newMsgLayout = new RelativeLayout( act );
		newMsgLayout.setId( View.generateViewId() );
		
		if( rootLayout == null )
		{
			rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
		}
		
		rootLayout.addView(newMsgLayout);
		
		TextView tv = new TextView(act);
		tv.setText( msg );
		tv.setTextColor( Color.WHITE );
		newMsgLayout.addView(tv);
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( new LayoutParams( 150, LayoutParams.WRAP_CONTENT ) );
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		newMsgLayout.setLayoutParams( p );
		
		if( !webViewIsShowing ){ newMsgLayout.bringToFront(); }  // don't show through an overlay
	}
	
	public void hideNewMessage()
	{
		// Removes the last box that showNewMessage added, if any.
		if( newMsgLayout != null )
		{
    		if( rootLayout == null )
    		{
    			rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
    		}
			rootLayout.removeView( newMsgLayout );
		}
	}

	public void postHideMessageList()
	{
		// Hides the list 20 s later; GONE also frees its space in the layout.
		eventAdHandler.postDelayed( new Runnable()
		{
			public void run()
			{
				lv.setVisibility(View.GONE);
			}
		}, 20000 );
	}

	public void processControlPush(Push push)
	{
		Log.i( "MBS", push.type );
		
		// A push for the mode already playing is ignored, so the 60 s poll doesn't restart the
		// stream each time.
		if( push.is(playerMode) ){ return; }
		
		if( imageShowing ) { hideImage(); }
		if( adsShowing ) { hideAds(); }
		if( pushShowing ) { hideMessages(); }
		
		// Every accepted push hides the image, ads and list first and records its elapsed seconds
		// for skip-ahead.
		pushSecondsElapsed = push.secondsElapsed;

		if( push.is("WELCOME") )
		{
			videoView.setVisibility( View.INVISIBLE );
			webview.setVisibility( View.VISIBLE );
			go( "about:blank" );
			showImage(pushImages.welcomeImage);
			playerMode = "WELCOME";
		}
		else if( push.is("PREROLL") )
		{
			goLiveVideoStarted = false;
			postVideoStarted = false;
			playerMode = "PREROLL";
    		
            if( event.preEventURL.contains("rtsp://") | event.preEventURL.contains("playlist.m3u8") )
            {
            	Log.i( "MBS", event.preEventURL );
				playVideo( event.preEventURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.preEventURL );
        	    skippedAhead = false;
            }
            
			// In the video modes, messages are fetched after 1750 ms and ads after 2000 ms.
			eventAdHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getEventAds( event.eventId  );
				}
			}, 2000 );
			
			messageHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getMessages( event.streamId  );
				}
			}, 1750 );
		}
		else if( push.is("LIVE") )
		{
			preRollVideoStarted = false;
			postVideoStarted = false;
			playerMode = "LIVE";
			
			if( event.liveURL.contains("rtsp://") | event.liveURL.contains("playlist.m3u8") )
            {
				playVideo( event.liveURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.liveURL );
        	    skippedAhead = false;
            }

			eventAdHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getEventAds( event.eventId  );
				}
			}, 2000 );
			
			messageHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getMessages( event.streamId  );
				}
			}, 1750 );
			
		}
		else if( push.is("BREAK") )
		{
			playerMode = "BREAK";
			videoView.setVisibility( View.INVISIBLE );
			webview.setVisibility( View.VISIBLE );
			go( "about:blank" );
			
			// The break image depends on the push interval; an interval outside these four shows
			// no image.
			if( push.getInterval() == Push.INTERVAL_60 )
			{
				showImage(pushImages.break60Image);
			}
			else if( push.getInterval() == Push.INTERVAL_75 )
			{
				showImage(pushImages.break75Image);
			}
			else if( push.getInterval() == Push.INTERVAL_90 )
			{
				showImage(pushImages.break90Image);
			}
			else if( push.getInterval() == Push.INTERVAL_UNKNOWN )
			{
				showImage(pushImages.breakImage);
			}
		}
		else if( push.is("LUNCH") )
		{
			videoView.setVisibility( View.INVISIBLE );
			webview.setVisibility( View.VISIBLE );
			go( "about:blank" );
			showImage(pushImages.lunchImage);
			playerMode = "LUNCH";
		}
		else if( push.is("POSTVIDEO") )
		{
			goLiveVideoStarted = false;
			preRollVideoStarted = false;
			playerMode = "POSTVIDEO";
    		
            if( event.postEventURL.contains("rtsp://") | event.postEventURL.contains("playlist.m3u8") )
            {
				playVideo( event.postEventURL );
            }
            else
            {
            	videoView.setVisibility( View.INVISIBLE );
            	webview.setVisibility( View.VISIBLE );
        	    go( event.postEventURL );
        	    skippedAhead = false;
            }
            
			eventAdHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getEventAds( event.eventId  );
				}
			}, 2000 );
			
			messageHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getMessages( event.streamId  );
				}
			}, 1750 );
		}
		else if( push.is("ENDDAY") )
		{
			videoView.setVisibility( View.INVISIBLE );
			webview.setVisibility( View.VISIBLE );
			go( "about:blank" );
			showImage(pushImages.endImage);
			playerMode = "ENDDAY";
		}
		else if( push.is("ENDEVENT") )
		{
			videoView.setVisibility( View.INVISIBLE );
			webview.setVisibility( View.VISIBLE );
			go( "about:blank" );
			showImage(pushImages.endFinalImage);
			playerMode = "ENDEVENT";
		}
		else if( push.is("REFRESHADS") )
		{
			eventAdHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					getEventAds( event.eventId  );
				}
			}, 500 );
		}
		else if( push.is("REFRESHPLAYER") )
		{
			// A REFRESHPLAYER push reloads only in the video modes.
			if( playerMode.contentEquals( "PREROLL" ) || playerMode.contentEquals( "LIVE" ) || playerMode.contentEquals( "POSTVIDEO" ))
			{
				refresh();
			}
		}
		else if( push.is("POLLINT") )
		{
		}
		else if( push.is("STARTTIME") )
		{
		}
    }
	
	
	public void processMessagePush(Push push)
	{
		// Any message push triggers a full fetch of the message list.
		postGetMessages();
	}
	

	public void getLastControlPush( final Integer streamId ) 
	{
		// Each getter stores its answer in its own field on a worker thread and then wakes its
		// Handler on the UI thread.
		new Thread() {
			public void run ()
			{
				response = app.serviceJSON.getLastControlPush( streamId );
				controlHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	public void getLivePush( final Integer streamId ) 
	{
		new Thread() {
			public void run ()
			{
				liveResponse = app.serviceJSON.getLiveControlPush( streamId );
				Log.d("EventPlayer", "Live response: " + liveResponse );
				liveHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	public void getPrerollPush( final Integer streamId ) 
	{
		new Thread() {
			public void run ()
			{
				prerollResponse = app.serviceJSON.getPrerollControlPush( streamId );
				Log.d("EventPlayer", "Preroll response: " + prerollResponse );
				prerollHandler.sendEmptyMessage(0);
			}
		}.start();
	}
    
	public void scheduleControlPolling()
	{
		controlPollScheduled = true;
		// Each run posts the next one, giving a 60 s chain that stops when onPause clears
		// controlPushHandler.
		controlPushHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				controlPollScheduled = false;
				getLastControlPush(event.streamId );
				scheduleControlPolling();
			}
		}, 1000 * 60);
	}
	
	public void scheduleMessagePolling()
	{
		messagePollScheduled = true;
		// Same chain every 60 s on messageHandler; getMessages itself skips modes that have no
		// video.
		messageHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				messagePollScheduled = false;
				getMessages( event.streamId );
				scheduleMessagePolling();
			}
		}, 1000 * 60);
	}
	
	public void scheduleAdPolling()
	{
		adPollScheduled = true;
		// Ads are polled every five minutes on eventAdHandler.
		eventAdHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				adPollScheduled = false;
				getEventAds( event.eventId );
				scheduleAdPolling();
			}
		}, 1000 * 60 * 5);
	}

	
	public void onBackPressed()
	{
		// Stop the HTML5 content.
	    if (app.html5Mode && webview!=null)
	    {
	      messageHandler.postDelayed( new Runnable()
	      {
		        public void run()
		        {
		        	try
		    	    {
		        		webview.loadUrl("javascript:stop()"); 
		    	    }
		    	    catch( java.lang.NullPointerException e ){};
		        }
	      }, 10);
	    }
	    
		super.onBackPressed();
		go( "about:blank" );
	}
	

	public void onPause(){
		// Clears all pending polls, fetch results and delayed seeks on these Handlers; onResume
		// starts the polls again.
		super.onPause();
		// Stop all Handler events.
		messageHandler.removeCallbacksAndMessages(null);
		eventAdHandler.removeCallbacksAndMessages(null);
		controlPushHandler.removeCallbacksAndMessages(null);
		liveHandler.removeCallbacksAndMessages(null);
	}
	
	public void onStop()
	{
		super.onStop();
		
		// Returns control of orientation to the sensor, ends the analytics session, blanks the
		// page unless an ad click is pending, and unregisters the receiver from onStart.
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		if( app.useFlurry ){ FlurryAgent.onEndSession(this); }
		if( adWasClicked == false ){ go( "about:blank" ); }
		unregisterReceiver(pushListener);
	}
	
	public void onDestroy()
	{
		// go and hideImage look the WebView up again by id when this field is null.
		webview = null;
		super.onDestroy();
	}
	
    public class pushReceiver extends BroadcastReceiver
    {
        /**
         * Rebuilds a Push from the broadcast extras; a CONTROL group goes to processControlPush
         * and a MESSAGE group to processMessagePush, and any other group is ignored.
         */
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            
            String group = extras.getString( "group" );
            String type = extras.getString( "type" );
            String payload = extras.getString( "payload" );
            Integer pushId = extras.getInt( "pushId" );
            
            Push p = new Push( act );
            p.makePush(group, type, payload, pushId);
            
            if( group.contentEquals("CONTROL") )
            {
            	processControlPush(p);
            }
            
            if( group.contentEquals("MESSAGE") )
            {
            	processMessagePush(p);
            }
            
        }
    }

}
