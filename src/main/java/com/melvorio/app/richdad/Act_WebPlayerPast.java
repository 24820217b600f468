/*
 * Plays a past event's video stream full-screen in landscape, with an ad strip, a list of push
 * messages, a lead form and a landing-page web view layered over the video. Each push message
 * appears once playback reaches its timestamp. onCreate wires the views and two UI-thread
 * handlers; onResume then calls startAction unless an ad was just clicked. startAction plays the
 * event URL, starts a polling timer and, two seconds later, fetches ads and messages on background
 * threads, which hand their responses back through eventAdHandler and messageHandler. While the
 * number of shown messages differs from the number loaded, the timer reposts
 * DisplayMessagesAction, which refilters by video position. webViewIsShowing keeps an open landing
 * page on top by suppressing other views' bringToFront, and adWasClicked stops the lifecycle
 * methods from blanking or restarting playback while an ad is open.
 */
package com.melvorio.app.richdad;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.melvorio.tools.JSONAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_WebPlayerPast extends Ancestor_Activity {
	// Controls and variables
	private static ProgressDialog progressDialog;
	public VideoView videoView;
	private RelativeLayout vLayout;
	public WebView webview;
	public WebView webViewWebPageView;
	private MediaController mediaController;

	public Handler messageHandler;
	public Handler eventAdHandler;
	public RelativeLayout adLayout;
	public RelativeLayout newMsgLayout;
	public RelativeLayout rootLayout;
	public String messageResponse;
	public String adResponse;
	public JSONAdapter eventAds;

	public boolean adsShowing = false;
	public boolean pushShowing = false;
	public boolean scalePlayer = false;
	public boolean adWasClicked = false;

	public Integer screenWidth = 0;
	public Integer screenHeight = 0;
	public Integer displayWidth = 0;
	public Integer displayHeight = 0;
	
	public String playerMode = "WELCOME";
	public String jwPlayerState = "IDLE";
	/**
	 * Built once in setupPlayer and appended by go() to every URL it loads.
	 */
	public String timestamp = "";
	/**
	 * Set by adClick to the clicked ad's token and sent with the lead in threadSubmit.
	 */
	public String adToken = "";
	private Timer movieProgressTimer;
	public JSI_WebPlayer JSIWebPlayer;
	
	public boolean webViewIsShowing = false;
	public RelativeLayout webViewLayout;
	public Button webViewCloseButton;
	public Button webViewPreviousButton;
	public Button webViewNextButton;
	public Button webViewRefreshButton;
	
	public String formViewHeaderText = "";
	public String formViewThankYouHeaderText = "";
	public String formViewThankYouText = "";
	
	public ImageView imageView;
	public ReplayEvent event;
	/**
	 * pushMessages holds every message loaded for the event, while app.pushMessages holds only
	 * those already reached by playback.
	 */
	private int pushMessagesRowCount = 0;
	private JSONArray pushMessages = new JSONArray();
	/**
	 * Count last displayed; MAX_VALUE means nothing has been displayed yet, so the first timer
	 * tick after startMovieProgressTimer always refreshes the list.
	 */
	private int lastPushMessageCount = Integer.MAX_VALUE;
	
	public ListView lv;
	public ScrollView sv;
	public ScrollView tyv;
	public EditText firstNameControl;
	public EditText lastNameControl;
	public EditText emailControl;
	public EditText phoneControl;
	public String firstName;
	public String lastName;
	public String email;
	public String phone;
	public String zipCode;
	public String country;
	public boolean success;
	public Button formViewCancelButton;
	public Button formViewSubmitButton;
	/**
	 * Pending auto-return timeouts for the form and the thank-you view; switchBackToMessages
	 * cancels both, so a stale timeout cannot fire after the user has already moved on.
	 */
	public Handler formViewTimeoutTimerHandler;
	public Handler formViewTimeoutThankYouHandler;

/*----------------------------------------------------------------------------------------
 * onCreate() method
 * Instantiates all the class variables used for the class.
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webplayer_2);
        
        // Landscape and fullscreen are forced here; onStop hands orientation back to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		// hide the action bar if needed
        if (actionBar) {
        	// The bar is hidden only when the inherited actionBar flag is set and the app is not
        	// on a dev phone.
        	if (!app.devPhone) {
                ActionBar actionBar = getActionBar();
                actionBar.hide();
        	}
        }

        // Set up the Landing Page Screen.
        webViewLayout = (RelativeLayout)findViewById(R.id.webViewLayout);
        webViewWebPageView = (WebView)findViewById(R.id.webViewWebPageView);
        webViewWebPageView.getSettings().setJavaScriptEnabled(true);
		webViewWebPageView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning false lets this landing-page view follow every link itself, so an ad's
		        // site keeps navigating inside the overlay and the previous and next buttons have
		        // history to walk.
		        return false;
		    }
		});
        // Set up the Landing Page Screen close button.
        webViewCloseButton = (Button)findViewById(R.id.webViewCloseButton);
        webViewCloseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Resetting adWasClicked and webViewIsShowing lets adClick open another ad and
            	// lets the other overlays come to the front again.
            	webViewLayout.setVisibility(View.INVISIBLE);
				Log.i("MBS","CLOSE BUTTON PRESSED");
				getActionBar().show();
				adWasClicked = false;
				webViewIsShowing = false;
            }
        });
        // Set up the Landing Page Screen previous button.
        webViewPreviousButton = (Button)findViewById(R.id.webViewPreviousButton);
        webViewPreviousButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	webViewWebPageView.goBack();
            }
        });
        // Set up the Landing Page Screen next button.
        webViewNextButton = (Button)findViewById(R.id.webViewNextbutton);
        webViewNextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	webViewWebPageView.goForward();
            }
        });
        // Set up the Landing Page Screen refresh button.
        webViewRefreshButton = (Button)findViewById(R.id.webViewRefreshButton);
        webViewRefreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Clears the displayed content before reloading, so the old page is not shown
            	// while the reload runs.
            	webViewWebPageView.clearView();
            	webViewWebPageView.reload();
            }
        });
        
		// Set up the video view objects.
        vLayout = (RelativeLayout)findViewById(R.id.videoLayout);
		videoView = (VideoView)findViewById(R.id.videoView);

		// Set up the web view
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebChromeClient(new WebChromeClient());

		// This sets the web view client, for the case where a link
		// is clicked on in the webview.
		WebViewClient client = new WebViewClient() {
			// Stream URLs go to the video view, anything else loads in the web view.
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				if (url.contains("rtsp://")|url.contains("playlist.m3u8")) {
					playVideo(url);
				} else {
					v.loadUrl(url);
				}
				return true;
			}
		};

		// By setting the event handler on the client object,
		// we don't have to subclass WebView
		webview.setWebViewClient(client);
		
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		webview.getSettings().setPluginState(PluginState.ON);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setSaveFormData(true);
		webview.setKeepScreenOn(true);
		// webViewIsShowing is still false at this point, so these bringToFront calls run during
		// onCreate.
		if (!webViewIsShowing) {
			webview.bringToFront();
		}
		
		JSIWebPlayer = new JSI_WebPlayer(this);
		JSIWebPlayer.setWebPlayerPast(this);
		// Exposes JSIWebPlayer to the page's JavaScript under the name "android"; setWebPlayerPast
		// gives it a reference back to this activity.
		webview.addJavascriptInterface(JSIWebPlayer,"android");
		
		sv = (ScrollView)findViewById(R.id.scrollView1);
		if (!webViewIsShowing) {
			sv.bringToFront();
		}
		// The form and thank-you views stay hidden until adClick or showSubmitMessage reveals
		// them.
		sv.setVisibility(View.INVISIBLE);
		
		tyv = (ScrollView)findViewById(R.id.thankYouScrollView);
		tyv.setVisibility(View.INVISIBLE);
		
		// Set up the list view for the push messages
		lv = (ListView)findViewById(R.id.messageListView);
		lv.setClickable(false);
		if (!webViewIsShowing) {
			lv.bringToFront();
		}

		// Runs on the UI thread. It parses the last messageResponse, written by the getMessages
		// thread, and replaces the full message list. Empty messages sent from getMessages and
		// eventAdHandler both land here, and so do the delayed runnables posted through it. When
		// parsing yields no "pushMessages" array, the previous list is kept.
		messageHandler = new Handler() {
		    public void handleMessage(Message msg) {
		    	JSONAdapter j = new JSONAdapter(app);
		        j.stringToArray(messageResponse);
		        j=j.getJSONAdapter(j,"pushMessages");
		        if (j != null) {
			        pushMessages = j.jsonArray;
			        pushMessagesRowCount = j.rowCount;
	        		// The adapter's visible rows are filled later by DisplayMessagesAction; this
	        		// only attaches the adapter and shows the list.
	        		lv.setAdapter(app.pushMessages);
	        		lv.setVisibility(View.VISIBLE);
	        		lv.bringToFront();
	        		pushShowing = true;
		        }
		    }
		};
		
		// Get the root view so we can add things to it
		rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
		
		// Runs on the UI thread after the ad fetch. It builds the ad strip when the response has
		// an "ads" array, then in every case asks messageHandler to reparse the message response.
		eventAdHandler = new Handler() {
		    public void handleMessage(Message msg) {
		    	JSONAdapter j = new JSONAdapter(app);
		    	j.stringToArray(adResponse);
		    	j = j.getJSONAdapter(j,"ads");
		    	if (j != null) {
		    		eventAds = j;
		    		showAds();
		    	}
		    	getMessages();
		    }
		};
		
		// get the push message class
		app.pushMessages = new Push(app);
		
		// Get the event data
		event = app.pastEvent;

		// app.pastEvent supplies the event whose URL, ids and messages the rest of the activity
		// uses.
		if (event == null) {
			sessionExpired();
		}

		// Set up the player modes
		setupPlayer();
		
		// The four form fields are prefilled from the first row of app.userData; zip code and
		// country have no field on the form and are only kept for the submission.
		firstNameControl = (EditText)findViewById(R.id.formViewFirstNameTextField);
		lastNameControl = (EditText)findViewById(R.id.formViewLastNameTextField);
		emailControl = (EditText)findViewById(R.id.formViewEmailAddressTextField);
		phoneControl = (EditText)findViewById(R.id.formViewPhoneTextField);

		if (app.userData != null) {
			JSONObject o = app.userData.getItemObject(0);
			if (o != null) {
				firstName = app.userData.getJSONString(o,"fname");
				lastName = app.userData.getJSONString(o,"lname");
				email = app.userData.getJSONString(o,"email");
				phone = app.userData.getJSONString(o,"phone");
				zipCode = app.userData.getJSONString(o,"zip");
				country = app.userData.getJSONString(o,"country_short");
				
				firstNameControl.setText(firstName);
				lastNameControl.setText(lastName);
				emailControl.setText(email);
				phoneControl.setText(phone);
			}
		}
		
		// Cancel drops the form without submitting and returns to the message list.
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
    
/*----------------------------------------------------------------------------------------
 * onStart() method
 * Keeps the screen on and starts the Flurry session.
 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Keeps the screen awake during playback; onStop clears the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Starts the analytics session, which is paired with onEndSession in onStop.
		if (app.useFlurry) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.setUserId(app.serviceJSON.userName);
		}
	}

/*----------------------------------------------------------------------------------------
 * onResume() method
 * Starts the action unless we are returning from an ad click.
 */
	@Override
	public void onResume() {
		super.onResume();
		// Returning from an ad's page must not reload the video, so startAction is skipped once
		// and the flag is reset for the next resume.
		if (!adWasClicked) {
			startAction();
		}
		adWasClicked = false;
	}

/*-----------------------------------------------------------------------------------
 * playVideo(String videourl)
 * Plays the video from the string passed in
 */	
	private void playVideo(String videourl) {
		Log.i("MBS","playVideo");
		
		// The dialog field is static and may still hold a previous buffering dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Re-shows the ad strip and message list over the video, unless the landing page currently
		// owns the front.
		if (adLayout != null) {
			adLayout.setVisibility(View.VISIBLE);
			if (!webViewIsShowing) {
				adLayout.bringToFront();
			}
		}
		
		if (lv != null) {
			lv.setVisibility(View.VISIBLE);
			if (!webViewIsShowing) {
				lv.bringToFront();
			}
		}
		// The video plays in the VideoView, so the web view is hidden and pointed at a blank page.
		webview.setVisibility(View.INVISIBLE);
		go("about:blank");

		Log.i("MBS",videourl);
		
		try {
			// The dialog cannot be cancelled by the user; it is dismissed by onPrepared or by an
			// error listener.
			progressDialog = ProgressDialog.show(this, "","Buffering video...", true);
			progressDialog.setCancelable(false);
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			// Anchors the playback controls to the video layout, so they appear over the video.
			mediaController.setAnchorView(vLayout);
            
            videoView.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("MBS","Video Error");
                    progressDialog.dismiss();
                    return false;
                }
            });
            
			Uri video = Uri.parse(videourl);
			videoView.setVideoURI(video);
			videoView.requestFocus();
			videoView.setVisibility(View.VISIBLE);
			// Playback starts only once the stream is prepared, and only then does the buffering
			// dialog close.
			videoView.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					videoView.start();
					progressDialog.dismiss();
				}
			});
			
			// Each info event installs a seek-complete listener on the player. After a seek, the
			// timer is recreated, which resets lastPushMessageCount so the list is refiltered for
			// the new position, and any open form is closed. The timer is stopped first so only
			// one runs.
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            stopMovieProgressTimer();
                            switchBackToMessages();
                            startMovieProgressTimer();
        			    }
                    });
                    return false;
                }
			});
			
			videoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
						progressDialog.dismiss();
					return false;
				}
			});
		} catch (Exception e) {
			// Any failure while setting up playback closes the activity.
			progressDialog.dismiss();
			System.out.println("Video Play Error :" + e.toString());
			finish();
		}
	}

	/**
	 * Submits only after every field passes validateValues; the network call then runs off the UI
	 * thread.
	 */
	public void submitFormView() {
		boolean isValid = validateValues();
		if (isValid) {
			threadSubmit();
		}
	}
/*-----------------------------------------------------------------------------------------
 * showSubmitMessage()
 * Shows the "Thank You" message when someone submits
 * data successfully.
*/
    public void showSubmitMessage() {
        // First set the text of the thank you message.
        TextView thankYouHeaderText = (TextView)findViewById(R.id.formViewThankYouHeaderText);
        // Texts come from adClick, which uses defaults when the ad leaves them empty.
        thankYouHeaderText.setText(formViewThankYouHeaderText);
        TextView thankYouText = (TextView)findViewById(R.id.formViewThankYouText);
        thankYouText.setText(formViewThankYouText);

		sv.setVisibility(View.INVISIBLE);
		lv.setVisibility(View.INVISIBLE);
		tyv.setVisibility(View.VISIBLE);
		if (!webViewIsShowing) {
			tyv.bringToFront();
		}

        // The thank-you view returns to the messages after 5000 ms, unless switchBackToMessages
        // runs first and cancels it.
        formViewTimeoutThankYouHandler = new Handler();
        formViewTimeoutThankYouHandler.postDelayed(new Runnable() {
 
            public void run() {
            	switchBackToMessages();
            }

        }, 5000L);
    }
    
    /**
     * Common way back to the message list, used by cancel, the seek listener and both timeouts.
     * Cancelling both handlers keeps a pending timeout from firing again later.
     */
    public void switchBackToMessages() {
    	adWasClicked = false;
    	if (formViewTimeoutTimerHandler != null) {
            formViewTimeoutTimerHandler.removeCallbacksAndMessages(null);
    	}
    	if (formViewTimeoutThankYouHandler != null) {
            formViewTimeoutThankYouHandler.removeCallbacksAndMessages(null);
    	}
		sv.setVisibility(View.INVISIBLE);
		tyv.setVisibility(View.INVISIBLE);
		lv.setVisibility(View.VISIBLE);
		if (!webViewIsShowing) {
			lv.bringToFront();
		}
    }

    /**
     * The submission runs on a new thread. Its result is stored in the success field and read back
     * on the UI thread, which shows either the thank-you view or a toast.
     */
    public void threadSubmit() {
        new Thread()
        {
            public void run()
            {
            	// Sends the validated form fields, zip code and country from userData, a
            	// user-agent string built from the app version, and the clicked ad's token.
            	success = app.serviceJSON.parseResponse(app.serviceJSON.submitFormViewLead(firstName,lastName,email,phone,zipCode,country,app.deviceTools.getAgentString("Media Portal Player",app.VERSIONNAME,app.VERSIONCODE),adToken));
            	runOnUiThread(new Runnable() {
            		public void run() {
            			if (success) showSubmitMessage();
            			else Toast.makeText(app, "An error occurred while submitting the information.  Please try again soon.", Toast.LENGTH_LONG).show();
            		}
            	});
            }
        }.start();

    }
    
    /**
     * Copies the four fields into the matching string fields, then requires each to be non-empty,
     * checking in order first name, last name, email, phone. Only the first blank field produces a
     * toast. For example, first name "Ann" with an empty last name gives "Last Name cannot be
     * blank." and false. No format checks are made.
     */
    public boolean validateValues() {
		firstName = firstNameControl.getText().toString();
		lastName = lastNameControl.getText().toString();
		email = emailControl.getText().toString();
		phone = phoneControl.getText().toString();

        boolean fnValid = false;
        boolean lnValid = false;
        boolean emailValid = false;
    	boolean phoneValid = false;
        boolean valid = false;

		if ((firstName != null) && (!firstName.contentEquals(""))) {
        	fnValid = true;
        	if ((lastName != null) && (!lastName.contentEquals(""))) {
            	lnValid = true;
                if ((email != null) && (!email.contentEquals(""))) {
                	emailValid = true;
                    if ((phone != null) && (!phone.contentEquals(""))) {
                    	phoneValid = true;
                    } else {
                		Toast.makeText(app, "Please enter a valid phone number.",Toast.LENGTH_LONG).show();
                    }
                } else {
            		Toast.makeText(app, "Please enter a valid email address.",Toast.LENGTH_LONG).show();
                }
        	} else {
        		Toast.makeText(app, "Last Name cannot be blank.",Toast.LENGTH_LONG).show();
        	}
    	} else {
    		Toast.makeText(app, "First Name cannot be blank.",Toast.LENGTH_LONG).show();
    	}
        
        if (fnValid && lnValid && emailValid && phoneValid) {
        	valid = true;
        } else {
        	valid = false;
        }

        return valid;
    }
    
/*-----------------------------------------------------------------------------------
 * startAction()
 * Starts the action, Welcome, Video Player, etc.
 */
	public void startAction() {
		// Start getting additional data like ads and push messages.
		messageHandler.postDelayed(new Runnable() {
            // Runs 2000 ms after startAction on messageHandler; onPause removes it if it has not
            // run yet.
            public void run() {
            	getEventAds(event.eventId);
            	postGetMessages();
            }
		},2000L);
		
		// Control what we show
		videoView.setVisibility(View.INVISIBLE);
		// playVideo hides the web view again right after it is blanked here.
		webview.setVisibility(View.VISIBLE);
		go("about:blank");
		playVideo(event.liveURL);
		
		// Starts polling for messages, whose first tick comes 5000 ms later.
		startMovieProgressTimer();
	}
	
	public void startMovieProgressTimer() {
		// Resetting the sentinel makes the first tick always differ from the list length and
		// refresh the view.
		lastPushMessageCount = Integer.MAX_VALUE;
        movieProgressTimer  = new Timer();
        // Ticks first after 5000 ms, then every 2000 ms, on the Timer's own thread. Each tick only
        // compares counts and hands display work to the UI thread. For example, with 10 messages
        // loaded and 3 shown, every tick refreshes until all 10 are shown.
        movieProgressTimer.scheduleAtFixedRate(new TimerTask() {
        	
        	@Override
        	public void run() {
        		if (lastPushMessageCount != pushMessages.length()) {
        			showMessages();
        		}
        	}
        },5000,2000);
	}
	
	public void stopMovieProgressTimer() {
		// A cancelled java.util.Timer cannot schedule again, which is why startMovieProgressTimer
		// creates a new one each time.
		movieProgressTimer.cancel();
	}

/*-----------------------------------------------------------------------------------
 * go()
 * Loads data into the web component
 */
	public void go(String locationURL) {
		// Appends the timestamp and computed display size as query parameters. For example,
		// "about:blank" becomes about:blank?ts=<timestamp>&w=787&h=442 on a 1920x1080 screen at
		// density 3.0.
		String url = locationURL + "?ts=" + timestamp;
		url += "&w=" + Integer.toString(displayWidth) + "&h=" + Integer.toString(displayHeight);
		Log.i("MBS","width: " + displayWidth + " height: " + displayHeight);
		
		// onDestroy nulls the field, so it is looked up again from the layout.
		if (webview == null) {
			webview = (WebView) findViewById(R.id.webview);
		}
		webview.loadUrl(url);
		webview.setBackgroundColor(Color.BLACK);
	}

	public void refresh() {
	}

	private void updatePushMessageView()
	{
		// Shows the adapter's current rows without refiltering them by video position.
		lv.setAdapter(app.pushMessages);
		lv.setVisibility(View.VISIBLE);
		lv.bringToFront();
		pushShowing = true;
	}

/*-----------------------------------------------------------------------------------
 * setupPlayer()
 * Sets up the player and sizes it based on the screen.
 */
	public void setupPlayer() {
		// hh is the 12-hour clock, so times twelve hours apart format to the same value.
		SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyhhmmss");
		timestamp = s.format(new Date());

		Display d =getWindowManager().getDefaultDisplay();

		// Without deviceTools the sizes stay 0, and go() then sends w=0 and h=0.
		if (app.deviceTools != null) {
		// Display.getSize exists from API 13; older devices use the deprecated getWidth and
		// getHeight.
		if(app.deviceTools.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB_MR2){
		  Point size = new Point();
		  d.getSize(size);
	       
		  screenWidth = size.x;
	      screenHeight = size.y;

		}else{
		  screenWidth = d.getWidth();
	      screenHeight = d.getHeight();
		}
		
		// Reserves 275 pixels for the ad strip, or 240 at density 1.5. Densities of exactly 2.0
		// and 3.0 are mapped to scale factors 1.0 and 0.55, and any large-screen layout forces
		// 1.0. Other densities are used as they are.
		int adHeight = 275;
		float screenScale = getResources().getDisplayMetrics().density;
		if (screenScale == 1.5) {
			adHeight = 240;
		}
		if (screenScale == 2.0) {
			screenScale = 1.0F;
		}
		if (screenScale == 3.0) {
			screenScale = 0.55F;
		}
        if ((getResources().getConfiguration().screenLayout & 
        	    Configuration.SCREENLAYOUT_SIZE_MASK) == 
        	        Configuration.SCREENLAYOUT_SIZE_LARGE) {
			screenScale = 1.0F;
        }
        
		Log.i("MBS",Float.toString(screenScale));
		
		// Example at 1920x1080 and density 3.0: displayHeight = 1080 - 275 = 805, and scale = 805
		// / 1080 = 0.745.
		displayHeight = screenHeight - adHeight;
		double scale = (double) displayHeight / (double) screenHeight;
		
		// Continuing the example, height = (int)(805 * 0.55) = 442 and width = (int)(1920 * 0.745
		// * 0.55) = 787, which keeps the screen's aspect ratio.
		displayHeight = (int)(displayHeight * screenScale);
		displayWidth = (int)(screenWidth * scale * screenScale);
		}
	}

/*-----------------------------------------------------------------------------------
 * getEventAds(Integer eventId)
 * Gets the ad list bar for the player
 */
	public void getEventAds(Integer eventId) {
		new Thread()	{
			public void run()	{
				// The response is handed to the UI thread through the adResponse field, followed
				// by an empty message to eventAdHandler.
				adResponse = app.serviceJSON.getEventAds(eventId,screenSize);
				eventAdHandler.sendEmptyMessage(0);
			}
		}.start();
	}

/*-----------------------------------------------------------------------------------
 * showAds()
 * Shows the ad list bar for the player
 */
	public void showAds() {
		// A new strip is built on each call and added to rootLayout.
		adLayout = new RelativeLayout(act);

		Display d =getWindowManager().getDefaultDisplay();
		if (app.deviceTools != null) {
			if(app.deviceTools.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB_MR2){
				Point size = new Point();
				d.getSize(size);
			       
				screenWidth = size.x;
			    screenHeight = size.y;
	
			}else{
				screenWidth = d.getWidth();
			    screenHeight = d.getHeight();
			}
			
			int adHeight = 275;
			float screenScale = getResources().getDisplayMetrics().density;
			if (screenScale == 1.5) {
				adHeight = 240;
			}
			// Ranges are used here, so any density from 2.0 below 3.0 maps to 1.0 and any density
			// from 3.0 up maps to 0.55.
			if (screenScale >= 2.0 && screenScale < 3.0) {
				screenScale = 1.0F;
			}
			if (screenScale >= 3.0) {
				screenScale = 0.55F;
			}
	        
			int screenLayout = getResources().getConfiguration().screenLayout;
			
	        if ((screenLayout & 
	        	    Configuration.SCREENLAYOUT_SIZE_MASK) == 
	        	        Configuration.SCREENLAYOUT_SIZE_LARGE) {
				screenScale = 1.0F;
	        }
			
			displayHeight = screenHeight - adHeight;
			double scale = (double) displayHeight / (double) screenHeight;
			
			displayHeight = (int)(displayHeight * screenScale);
			displayWidth = (int)(screenWidth * scale * screenScale);

			// Ads take a fifth of the screen height, capped at the space below the video minus 20.
			// In the 1920x1080, density 3.0 example, 1080 / 5 = 216, which is under 1080 - 442 =
			// 638, so it stays 216.
			adHeight = screenHeight / 5;
			if (adHeight > (screenHeight - displayHeight)) {
				adHeight = screenHeight - displayHeight - 20;
			}
			// Keeps a 275:115 shape in integer arithmetic; 216 * 275 / 115 = 516.
			int adWidth = adHeight * 275 / 115;
			
			for (int i=0; i<eventAds.getCount(); i++) {
				JSONObject o = eventAds.getItemObject(i);
				String builtinName = eventAds.getJSONString(o,"builtin_name");
				String urlName = eventAds.getJSONString(o,"url_name");
				
				RelativeLayout.LayoutParams lp;;
				// A missing builtin_name ends showAds at once, before the strip is attached and
				// adsShowing is set; a missing url_name below does the same.
				if (builtinName == null) {
					return;
				}

				// getIdentifier returns 0 when no bundled drawable has that name, which sends the
				// ad to the online image path.
				int id = app.getResources().getIdentifier(builtinName, "drawable", "com.melvorio.app.richdad");
				ImageView iv = new ImageView(act);
				adLayout.addView(iv);
				// The view id is the ad's index, and adClick uses it to find the same entry in
				// eventAds.
				iv.setId(i);
				// see if this is a included image
				if (id > 0) {
					iv.setImageResource(id);
				} else {
					if (urlName == null) {
						return;
					}
					// Must be a fetched image, try to get it online
					app.httpTools.loadImage("https://www.mediaportal.example/assets/images/mobilead/" + urlName +".jpg", iv);
				}
				iv.setClickable(true);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						adClick(v.getId());
					}
				});
				
				Log.i("MBS","Density: " + getResources().getDisplayMetrics().density);
				
				// Above density 1.5 each ad gets the computed size; otherwise it uses a fixed
				// 275x115.
				if (getResources().getDisplayMetrics().density > 1.5) {
					lp = new RelativeLayout.LayoutParams(adWidth,adHeight);
				} else {
					lp = new RelativeLayout.LayoutParams(275,115);
				}
				// The first ad sits at the left of the strip and every later one is aligned to its
				// right edge.
				if (i >= 1) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				iv.setLayoutParams(lp);
				iv.setAdjustViewBounds(true);
				if (!webViewIsShowing) {
					iv.bringToFront();
				}
			} // next ad

			if (rootLayout == null) {
				rootLayout = (RelativeLayout)findViewById(R.id.webPlayerRootView);
			}
			// Brings the root in front of its siblings so the ad strip it now contains is visible.
			rootLayout.addView(adLayout);
			rootLayout.bringToFront();

			RelativeLayout.LayoutParams lp;
			// The strip is two ad widths plus a 20-pixel gap wide, for example 2 * 516 + 20 =
			// 1052, or a fixed 575 at lower densities. It is pinned to the bottom-left.
			if (getResources().getDisplayMetrics().density > 1.5) {
				lp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(adWidth * 2 + 20,ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				lp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(575,ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			adLayout.setLayoutParams(lp);
			if (!webViewIsShowing) {
				adLayout.bringToFront();
			}
			adsShowing = true;
		}
	}
		
	/**
	 * Hides the strip only; it stays in rootLayout, and playVideo shows it again.
	 */
	public void hideAds() {
		adLayout.setVisibility(View.INVISIBLE);
	}
	
/*-----------------------------------------------------------------------------------
 * adClick(int id)
 * Shows a web view of the requested URL
 */
	public void adClick(int id) {
		// Clicks are ignored while another ad's form or page is open, until switchBackToMessages
		// or the close button resets the flag.
		if (!adWasClicked) {
			JSONObject o = eventAds.getItemObject(id);
			// The "" + prefix turns a missing value into the string "null" instead of a null
			// reference.
			String token = "" + eventAds.getJSONString(o, "token");
			adToken = token;
			String viewOnlyYN = "" + eventAds.getJSONString(o, "view_only_yn");
			String tokenDomain = "" + eventAds.getJSONString(o, "token_domain");
			String baseUrl = "https://" + tokenDomain + "/wt.php?m_token=";
			// Ads marked view-only "Y" do nothing when clicked.
			if (!viewOnlyYN.contentEquals("Y")) {
				adWasClicked = true;

				// Form ads open the lead form; every other type opens a tracking URL on the ad's
				// token domain, with the token as m_token, in the landing-page view.
				if (eventAds.getJSONString(o,"view_type").equals("form")) {
					// open form wizard

					if (eventAds.getJSONString(o,"header_text").length() < 1) {
						formViewHeaderText = getString(R.string.formView_header_text);
					} else {
						formViewHeaderText = eventAds.getJSONString(o,"header_text");
					}
					
					if (eventAds.getJSONString(o,"ty_header").length() < 1) {
						formViewThankYouHeaderText = "THANK YOU!";
					} else {
						formViewThankYouHeaderText = eventAds.getJSONString(o,"ty_header");
					}
					
					if (eventAds.getJSONString(o,"ty_text").length() < 1) {
						formViewThankYouText = "A representative will be contacting you soon.";
					} else {
						formViewThankYouText = eventAds.getJSONString(o,"ty_text");
					}
					
					TextView headerText = (TextView)findViewById(R.id.formViewHeader);
					headerText.setText(formViewHeaderText);

					WebView trackingWebView = (WebView)findViewById(R.id.trackingWebView);
					trackingWebView.setVisibility(View.INVISIBLE);
					// Loads a tracking pixel for the token into a hidden web view.
					trackingWebView.loadUrl("https://www.mediaportal.example/assets/shared/modx/pixel.php?m_token=" + token);
					
					lv.setVisibility(View.INVISIBLE);
					sv.setVisibility(View.VISIBLE);
					if (!webViewIsShowing) {
						sv.bringToFront();
					}
					
					// An unanswered form returns to the messages after 120000 ms, which is two
					// minutes.
					formViewTimeoutTimerHandler = new Handler();
			        formViewTimeoutTimerHandler.postDelayed(new Runnable() {
			 
			            public void run() {
			            	switchBackToMessages();
			            }
			 
			        }, 120000L);
			        
				} else {
					// just a URL based offer, open it in the landing page view
					if (!webViewIsShowing) {
						// Set before the page opens so the other overlays stop calling
						// bringToFront over it.
						webViewIsShowing = true;
						webViewWebPageView.clearView();
						String url = baseUrl + token;
						getActionBar().hide();
			            webViewLayout.setVisibility(View.VISIBLE);
						webViewLayout.bringToFront();
						webViewWebPageView.loadUrl(url);
					}
				}
			}
		}
	}
	
/*-----------------------------------------------------------------------------------
 * postGetMessages()
 * Posts a Handler call for the message box
 */
	public void postGetMessages() {
		// Fetches messages 100 ms after being posted on messageHandler.
		messageHandler.postDelayed(new Runnable() {
            public void run() {
        		getMessages(event.streamId);
            }
		},100L);
	}

	
/*-----------------------------------------------------------------------------------
 * getMessages(Integer streamId)
 * Starts a thread to get the string for push messages
 */
	public void getMessages(Integer streamId) {

		new Thread()	{
			public void run()	{
				// Fetches the archived messages by the event's mediaId, then signals
				// messageHandler to parse the response on the UI thread.
				messageResponse = app.serviceJSON.getArchivedPushMessages(event.mediaId);
				messageHandler.sendEmptyMessage(0);
			}
		}.start();
	}

/*-----------------------------------------------------------------------------------
 * hideMessages()
 * Hides the message view.
 */
	public void hideMessages() {
		lv.setVisibility(View.INVISIBLE);
	}

/*-----------------------------------------------------------------------------------
 * getMessages()
 * Signals the message handler to refresh the message list.
 */
	public void getMessages() {
			// Reparses the last stored messageResponse without fetching again.
			messageHandler.sendEmptyMessage(0);
	}
	
/*-----------------------------------------------------------------------------------
 * showMessages()
 * Updates the push message list on the UI thread.
 */
	public void showMessages() {
		// Called from the Timer thread; view changes must happen on the UI thread.
		runOnUiThread(DisplayMessagesAction);
	}

/*-----------------------------------------------------------------------------------
 * onPause()
 * stops the handler, so we don't keep making JSON calls to the server.
 */
    @Override
    public void onPause() {
		super.onPause();
		// While an ad's page or form is open, the video page and timer are left running, so
		// returning does not restart them.
		if (!adWasClicked) {
			go("about:blank");
			stopMovieProgressTimer();
		}
		// Drops pending delayed fetches and undelivered results, so no server calls start after
		// pausing.
		messageHandler.removeCallbacksAndMessages(null);
		eventAdHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onStop() {
		super.onStop();
		if (!adWasClicked) {
			go("about:blank");
		}
	    // Undoes the keep-screen-on and forced landscape set in onStart and onCreate.
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (app.useFlurry) {
			FlurryAgent.onEndSession(this);
		}
    }
    
    @Override
    public void onDestroy()
    {
    	// go() looks the view up again if it is called after this point.
    	webview = null;
    	stopMovieProgressTimer();
		super.onDestroy();
    }

    // Shows the push messages whose timestamp has been reached by the video.
    private Runnable DisplayMessagesAction = new Runnable()
    {
		
    	public void run()
    	{
    		// Rebuilds the adapter's list from scratch on each run, so a seek backwards removes
    		// messages that are no longer due.
    		app.pushMessages.rowCount = 0;
    		app.pushMessages.jsonArray = null;
    		app.pushMessages.jsonArray = new JSONArray();
			for (int i=0; i<pushMessages.length(); i++) {
	    		try {
					JSONObject msgObject = pushMessages.getJSONObject(i);
					int tStamp = msgObject.getInt("tstamp");
					// Positions are in milliseconds and tstamp is in whole seconds. For example,
					// at 95400 ms a message stamped 95 is shown and one stamped 96 is not.
					if (tStamp <= videoView.getCurrentPosition()/1000) {
						app.pushMessages.jsonArray.put(msgObject);
					}
			
				} catch (JSONException e) {
					// A malformed message is skipped and the rest are still filtered.
					e.printStackTrace();
				}
			}
    		app.pushMessages.rowCount = app.pushMessages.jsonArray.length();
    		app.pushMessages.notifyDataSetChanged();
    		// The adapter is reattached and the list brought forward only when the visible count
    		// changes, not on every tick.
    		if (lastPushMessageCount != app.pushMessages.jsonArray.length()) {
    			lv.setAdapter(null);
    			lv.setAdapter(app.pushMessages);
    			lv.setVisibility(View.VISIBLE);
				if (!webViewIsShowing) {
					lv.bringToFront();
				}
    			// Once every loaded message is visible, this count equals pushMessages.length()
    			// and the timer stops posting updates.
    			lastPushMessageCount = app.pushMessages.rowCount;
    			pushShowing = true;
    		}
		}
    };
}
