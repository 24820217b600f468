/*
 * A full-screen, landscape live-event player that switches between still images and video streams
 * according to "control" pushes, and lays ads and a message list over them. Control pushes arrive
 * either as broadcasts to pushReceiver or from server polls through getLastControlPush and
 * controlHandler; both paths end in processControlPush, which compares the push with playerMode,
 * clears overlays, then starts a stream or shows an image and records the new mode. Network calls
 * run on plain threads that store the raw reply in a String field and then signal a main-thread
 * Handler, which parses it and touches the views. onResume starts self-rescheduling polls (control
 * and messages every minute, ads every five minutes), and onPause removes the pending callbacks.
 * Several methods are empty hooks meant for a subclass.
 */
package com.melvorio.app.richdad;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.melvorio.app.richdad.services.PushImages;
import com.melvorio.tools.JSONAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class Act_LiveMediaPlayer extends Ancestor_Activity  {
	
	public VideoView videoView;
	/**
	 * Taken from app.currentEvent in onCreate; supplies the stream id, event id and every URL the
	 * player plays.
	 */
	public Event event;
	
	/**
	 * Registered in onStart and unregistered in onStop, so the two calls must stay paired.
	 */
	public pushReceiver pushListener;
	
	public ImageView imageView;
	public RelativeLayout rootLayout;
	public RelativeLayout adLayout;
	
	public Bitmap bmpAdImage;
	
	/**
	 * Parsed "ads" array; adClick looks an ad up by position, which is also the id given to its
	 * ImageView.
	 */
	public JSONAdapter eventAds;
	
	public PushImages pushImages;
	
	/**
	 * controlPush is rebuilt by controlHandler from each polled reply; livePush is rebuilt by
	 * liveHandler.
	 */
	public Push controlPush;
	public Push livePush;	 
	public ListView lv;	

	/**
	 * Both are created in setupPlayer, so they exist only after onCreate has run; onResume relies
	 * on that.
	 */
	public Handler controlPushHandler;
	public Handler registrationHandler;
	
	/**
	 * These flags tell processControlPush which overlays are currently up and may need hiding.
	 */
	public boolean imageShowing = false;
	public boolean scalePlayer = false;
	public boolean adsShowing = false;
	public boolean pushShowing = false;
	
	/**
	 * Each flag is set when a poll is posted and cleared just before that poll runs, then set
	 * again by the reschedule.
	 */
	public boolean messagePollScheduled = false;
	public boolean controlPollScheduled = false;
	public boolean adPollScheduled = false;
	
	public boolean skippedAhead = false;
	
	/**
	 * Filled in setupPlayer only when app.deviceTools is non-null; otherwise both stay 0.
	 */
	public Integer screenWidth = 0;
	public Integer screenHeight = 0;
	public Integer displayWidth = 0;
	public Integer displayHeight = 0;
	
	/**
	 * Set once in setupPlayer; "hh" is the 12-hour field, so a morning time and the matching
	 * afternoon time format the same.
	 */
	public String timestamp = "";

	/**
	 * Mode names set by processControlPush: WELCOME, PREROLL, LIVE, BREAK, LUNCH, POSTVIDEO,
	 * ENDDAY and ENDEVENT. startAction resets it to WELCOME, and several methods skip work in the
	 * image modes.
	 */
	public String playerMode = "WELCOME";
	/**
	 * Raw replies written by worker threads and read later by the matching Handler on the main
	 * thread; a newer fetch overwrites the field even if the older reply was not yet handled.
	 */
	public String response = "";
	public String adResponse = "";
	public String messageResponse = ""; 
	public String liveResponse = "";
	
	@SuppressLint("NewApi") @Override 
	public void onCreate(Bundle savedInstanceState) {     
		super.onCreate(savedInstanceState); 

	    setContentView(R.layout.live_mediaplayer);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The action bar is hidden unless this is a dev phone, so on a dev phone the bar stays
		// available for the admin menu inflated in onCreateOptionsMenu.
		if (actionBar && !app.devPhone) {
			ActionBar actionbar = getActionBar();
        	actionbar.hide();		
		}
          
	    rootLayout = (RelativeLayout) findViewById(R.id.livePlayerRootView);
		videoView = (VideoView) findViewById(R.id.videoView);
		   
		lv = (ListView) findViewById(R.id.messageListView);
		// Keeps the message list drawn above the video view.
		lv.bringToFront();

		// Fresh adapter that messageHandler fills with parsed messages and attaches to the list.
		app.pushMessages = new Push(app);

		this.event = app.currentEvent;
		
		// Must run before the registration post below, because it creates registrationHandler.
		setupPlayer();
		
		// Registration happens when the event's stream differs from the app's stored one or the
		// device is not yet registered; it is deferred 100 ms on the main thread.
		if (app.streamId != event.streamId || app.pushServerRegistered == false) {
			app.streamId = event.streamId;		
			
			registrationHandler.postDelayed(new Runnable() {
				public void run() {
					app.registerDevice();
				}
			}, 100);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Keeps the screen awake while visible; onStop clears the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		if (app.useFlurry) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
			FlurryAgent.setUserId(app.serviceJSON.userName);
		}

		// Push broadcasts with this action reach pushReceiver only between onStart and onStop.
		IntentFilter filter = new IntentFilter("com.melvorio.app.richdad.PUSH");
		pushListener = new pushReceiver();
		registerReceiver(pushListener, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume starts from the welcome image; 250 ms later the last control push is
		// fetched so the player can jump to the server's current mode.
		startAction();
		
		controlPushHandler.postDelayed(new Runnable() {
			public void run() {
				getLastControlPush(event.streamId);
			}
		}, 250);
		// onPause removed the previous poll callbacks, so each resume starts exactly one new chain
		// per poll.
		scheduleControlPolling();
		scheduleMessagePolling();
		scheduleAdPolling();
		
	}
	
	@SuppressLint("SimpleDateFormat") public void setupPlayer() {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmmss");
		timestamp = sdf.format(new Date()); 
		
		pushImages = new PushImages(app);
		pushImages.setEventType(event.eventType);
		   
		controlPushHandler = new Handler();
		registrationHandler = new Handler();
		
		Display display = getWindowManager().getDefaultDisplay();
		
		if (app.deviceTools != null) {
			// Display.getSize exists from API 13; older devices fall back to the deprecated
			// getWidth/getHeight.
			if (app.deviceTools.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			      Point size = new Point();
			      display.getSize(size);
			      screenWidth = size.x;
			      screenHeight = size.y;
			} else {
			      screenWidth = display.getWidth();
			      screenHeight = display.getHeight();
			}
		}
		
	}
	
	public void startAction() {
		playerMode = "WELCOME";
		showImage(pushImages.welcomeImage);
	}

	/**
	 * Each call attaches a new MediaController and starts playback of the given URL at once.
	 */
	public void go(String url) {
		videoView.setVideoURI(Uri.parse(url));
		videoView.setMediaController(new MediaController(this));
		videoView.requestFocus();	       
		videoView.start();
	}
	
	/**
	 * Restarts the stream for a video mode; in BREAK, LUNCH or WELCOME it re-asks the server for
	 * the current control push after 500 ms instead. ENDDAY and ENDEVENT do nothing.
	 */
	public void refresh() {
		skippedAhead = false;

		if (playerMode.contentEquals("LIVE")) {
			go(event.liveURL);
		}
		
		if (playerMode.contentEquals("PREROLL")) {
			go(event.preEventURL);
		}
		
		if (playerMode.contentEquals("POSTVIDEO")) {
			go(event.postEventURL);
		}
		
		if (playerMode.contentEquals("BREAK") || playerMode.contentEquals("LUNCH") || playerMode.contentEquals("WELCOME")) {
			controlPushHandler.postDelayed(new Runnable() {
				public void run() {
					getLastControlPush(event.streamId);
				}
			}, 500);
		}
	}

	/**
	 * Called by liveHandler with a push's secondsElapsed.
	 */
	public void seekToTime(Integer seconds) {
		// Implement in descendant player
	}
	
	/**
	 * Always false here.
	 */
	public boolean shouldSkipAhead() {
		return false;
		// placeholder code - used in descendant player
	}
	
	public void adminGoLive() {
		// Override in child activity
	}
	
	/**
	 * Re-applies whatever control push the server currently holds, 100 ms later.
	 */
	public void adminGoDefault() {
		controlPushHandler.postDelayed(new Runnable() {
			public void run() {
				getLastControlPush(event.streamId);
			}
		}, 100);
	}
	
	/**
	 * Worker thread stores the reply in adResponse, then signals eventAdHandler to parse it on the
	 * main thread.
	 */
	public void getEventAds(final Integer eventId) {
		new Thread() { 
			public void run(){ 
				adResponse = app.serviceJSON.getEventAds(eventId, screenSize);
				eventAdHandler.sendEmptyMessage(0); 
			}
		}.start();
	}
	
    /**
     * Parses on the main thread, keeps only the "ads" array, rebuilds the ad strip and re-shows
     * messages if they were showing. Runnables posted to this handler run on their own and do not
     * reach handleMessage.
     */
    public Handler eventAdHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		eventAds = new JSONAdapter(app);
    		eventAds.stringToArray(adResponse);
    		eventAds = eventAds.getJSONAdapter(eventAds, "ads");
    		
    		showAds();
    		showMessages();
    	}
    }; 
	
	/**
	 * Skipped when there are no ads or the mode shows a still image. The old strip is removed and
	 * a new one built, with one ImageView per ad whose view id is its index.
	 */
	public void showAds() {
		if (eventAds.getCount() < 1 || playerMode.contentEquals("WELCOME") || playerMode.contentEquals("BREAK") || playerMode.contentEquals("LUNCH") || playerMode.contentEquals("ENDDAY") || playerMode.contentEquals("ENDEVENT")) {
			return;
		}

		rootLayout.removeView(adLayout);
		adLayout = new RelativeLayout(act);
		for (int i = 0; i < eventAds.getCount(); i ++) {

			JSONObject ad = eventAds.getItemObject(i);

			String builtinName = eventAds.getJSONString(ad, "builtin_name");
			String urlName = eventAds.getJSONString(ad, "url_name");

			// A null builtin_name ends the method here, so later ads and the attach step below are
			// not reached.
			if (builtinName == null) {
				return;
			} 
			// A bundled drawable named by builtin_name wins; only when none is found (id 0) is the
			// image loaded remotely by url_name.
			int resId = app.getResources().getIdentifier(builtinName, "drawable", "com.melvorio.app.richdad");

			ImageView adView = new ImageView(act);
			adLayout.addView(adView);
			adView.setId(i);

			if (resId > 0) {
				adView.setImageResource(resId);
			} else {

				if (urlName == null) {
					return;
				}
				app.httpTools.loadImage("https://www.adhost.example/assets/images/mobilead/" + urlName + ".jpg", adView);
			}

			adView.setClickable(true);
			adView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					adClick(v.getId());
					}
				}
			);

		    // Each ad is 275 by 115 pixels; the first sits at the layout's left, and every later
		    // one aligns to its right edge.
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(275,115);
		            
		    if (i >= 1){
		          params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    }
		    adView.setLayoutParams(params);
		    adView.setAdjustViewBounds(true);
		    adView.bringToFront();

		}
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.livePlayerRootView);

		}

		rootLayout.addView(adLayout);
		rootLayout.bringToFront();

		// The strip is 575 pixels wide with wrapped height, pinned to the bottom-left of the root.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(575, ViewGroup.LayoutParams.WRAP_CONTENT));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adLayout.setLayoutParams(params);
		adLayout.bringToFront();

		adsShowing = true;

    
	}
	
	/**
	 * Prefixing with "" turns a missing value into the text "null", so contentEquals never sees
	 * null; for example, a missing view_only_yn gives "null", which is not "Y", so the site opens
	 * via the token.
	 */
	public void adClick(int id) {
		JSONObject ad = eventAds.getItemObject(id);
		
		String token = "" + eventAds.getJSONString(ad, "token");
		String viewOnly = "" + eventAds.getJSONString(ad, "view_only_yn");
	
		if (!viewOnly.contentEquals("Y")) {
			showExternalSiteViaToken(token);
		}
	}
	
	/**
	 * Only hides the strip; the next showAds removes it and builds a new one.
	 */
	public void hideAds() {
		adLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Used for message pushes; refetches the whole list after 100 ms rather than using the push
	 * payload.
	 */
	public void postGetMessages() {
		messageHandler.postDelayed(new Runnable() {
			public void run() {
				getMessages(event.streamId);
			}
		}, 100);	
	}
	
	/**
	 * No fetch in the image modes; otherwise a worker thread stores the reply and signals
	 * messageHandler.
	 */
	public void getMessages(final Integer streamId) {
		if (playerMode.contentEquals("WELCOME") || playerMode.contentEquals("BREAK") || playerMode.contentEquals("LUNCH") || playerMode.contentEquals("ENDDAY") || playerMode.contentEquals("ENDEVENT")) {
			return;
		}
		new Thread() { 
			public void run(){ 
				messageResponse = app.serviceJSON.getAllPushMessages(streamId);
				messageHandler.sendEmptyMessage(0); 
			}
		}.start();
	}
	
	public void hideMessages() {
		lv.setVisibility(View.INVISIBLE);
		pushShowing = false;
	}
	
	/**
	 * Re-parses the last messageResponse, so an open list is redrawn without a new fetch.
	 */
	public void showMessages() {	
		if (pushShowing) {
			messageHandler.sendEmptyMessage(0);
		}
	}
	
    /**
     * Parses messageResponse and copies its "pushMessages" array and row count into the shared
     * app.pushMessages adapter before attaching it.
     */
    public Handler messageHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		JSONAdapter messages = new JSONAdapter(app);
    		messages.stringToArray(messageResponse);
    		messages = messages.getJSONAdapter(messages, "pushMessages"); 	
    		if (messages == null) {
    			return;  // no list fetched yet
    		}
    		 		
    		app.pushMessages.jsonArray = messages.jsonArray;
    		app.pushMessages.rowCount = messages.rowCount;
    		
    		lv.setAdapter(app.pushMessages);
    		lv.setVisibility(View.VISIBLE);
    		lv.bringToFront();
    		pushShowing = true;
    	}
    }; 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    
	    // Dev phones get the admin menu with go-live and go-default items; others get only
	    // refresh.
	    if (app.devPhone) {
	    	inflater.inflate(R.menu.admin_player, menu);
	    } else {
	    	inflater.inflate(R.menu.refresh, menu);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle all of the possible menu actions.
	    switch (item.getItemId()) {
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
	        return super.onOptionsItemSelected(item);           
	    }
	    return true;
	}
	
    /**
     * Removes the previous image view and adds a new full-size one each time, so only one image
     * overlay stays in the root.
     */
    public void showImage(Integer imageRes) {
    	
        rootLayout.removeView(imageView);
        imageView = new ImageView(act);
        imageView.setId(View.generateViewId());            
        rootLayout.addView(imageView);
     
        imageView.setImageResource(imageRes);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        imageView.setAdjustViewBounds(true); 

        imageShowing = true;
    } 
    
    /**
     * Swaps in a plain drawable before hiding and removing the view; the root is looked up again
     * if it is null.
     */
    public void hideImage() {
    	imageView.setImageResource(R.drawable.cursor_line_black);
    	imageView.setVisibility(View.INVISIBLE);
    	imageView.invalidate();
    	
    	if (rootLayout == null) {
        	rootLayout = (RelativeLayout) findViewById(R.id.livePlayerRootView);
        }
    	
    	rootLayout.removeView(imageView);
    	rootLayout.postInvalidate();
    	rootLayout.bringToFront();

    	
    	imageShowing = false;
    }
    
	/**
	 * Reads group, type, payload and pushId from the broadcast extras and routes by group; groups
	 * other than CONTROL, MESSAGE and PLAYER are ignored.
	 */
	public class pushReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	       
	        Bundle extras = intent.getExtras();
	        
	        String group = extras.getString("group");
	        String type = extras.getString("type");
	        String payload = extras.getString("payload");
	        Integer pushId = extras.getInt("pushId");

	        Push push = new Push(act);
	        push.makePush(group, type, payload, pushId);

	        if (group.contentEquals("CONTROL")) {
	        	processControlPush(push);
	        }
	        
	        if (group.contentEquals("MESSAGE")) {
	        	processMessagePush(push);
	        }

	        if (group.contentEquals("PLAYER")) {
	        	processPlayerPush(push);
	        }
	        
	    }
	}
	
	public void showNewMessage(Push push) {
		// Override in child activity
	}
	
	public void hideNewMessage() {
		// Override in child activity
	}
	
	public void postHideMessageList() {
		// Override in child activity
	}
	
	/**
	 * A push naming the current mode is ignored, so repeated polls do not restart playback.
	 * Otherwise overlays are cleared first: for example, in LIVE with an image, ads and messages
	 * up, REFRESHADS hides only the ads and refetches them, while REFRESHPLAYER leaves all three
	 * overlays as they are.
	 */
	public void processControlPush(Push push) {
		
        if (!push.is(playerMode)) {        

        	
        	boolean refreshing = push.is("REFRESHADS") || push.is("REFRESHPLAYER");
        	if (imageShowing && !refreshing) {
        		hideImage();
        	}
        	if (adsShowing && !push.is("REFRESHPLAYER")) {
        		hideAds();
        	}
        	if (pushShowing && !refreshing) {
        		hideMessages();
        	}
        	
            // Image modes stop any playing video, then show their image.
            if (push.is("WELCOME")) {
            	
            	if (videoView.isPlaying() == true) {
            		videoView.stopPlayback();
            	}
            	showImage(pushImages.welcomeImage);
            	playerMode = "WELCOME";
            }
            else if (push.is("PREROLL")) {
            	go(event.preEventURL);
            	playerMode = "PREROLL";
            	skippedAhead = false;
 			   eventAdHandler.postDelayed(new Runnable() {
                   	   public void run() {
                   		getEventAds(event.eventId);
                       }
                }, 2000);
            	
            	messageHandler.postDelayed(new Runnable(){
            		public void run() {
            			getMessages(event.streamId);
            		}
            	}, 1750);
            }
            else if (push.is("LIVE")) {

            	// LIVE plays event.rtspURL.
            	go(event.rtspURL);
            	playerMode = "LIVE";
            	skippedAhead = false;
 			   eventAdHandler.postDelayed(new Runnable() {
                   	   public void run() {
                   		getEventAds(event.eventId);
                       }
                }, 2000);
            	

    	   	   messageHandler.postDelayed(new Runnable() {
    	                public void run() {
    	                	getMessages(event.streamId);
    	                }
    	       }, 1750);
            }            
            else if (push.is("BREAK")) {
            	playerMode = "BREAK";
            	
            	if (videoView.isPlaying() == true) {
            		videoView.stopPlayback();
            	}
            	// The break image follows the push interval; an interval other than these four
            	// leaves no image shown, although the mode is still BREAK.
            	if (push.getInterval() == Push.INTERVAL_60) {
            		showImage(pushImages.break60Image);
            	} else 	if (push.getInterval() == Push.INTERVAL_75) {
                    showImage(pushImages.break75Image);
                } else if(push.getInterval() == Push.INTERVAL_90) {
                    showImage(pushImages.break90Image);
                } else if(push.getInterval() == Push.INTERVAL_UNKNOWN) {
                	showImage(pushImages.breakImage);
                }
            	 
            } 
            else if (push.is("LUNCH")) {
            	
            	if (videoView.isPlaying() == true) {
            		videoView.stopPlayback();
            	}
            	showImage(pushImages.lunchImage);
            	playerMode = "LUNCH";
            } 
            else if (push.is("POSTVIDEO")) {
            	go(event.postEventURL);
            	playerMode = "POSTVIDEO";
            	skippedAhead = false;
 			   eventAdHandler.postDelayed(new Runnable() {
                   	   public void run() {
                   		getEventAds(event.eventId);
                       }
                }, 2000);
            	
            	messageHandler.postDelayed(new Runnable(){
            		public void run(){
            			getMessages(event.streamId);
            		}
            	}, 1750);
            }
            else if (push.is("ENDDAY")) {
            	
            	if (videoView.isPlaying() == true) {
            		videoView.stopPlayback();
            	}
            	showImage(pushImages.endImage);
            	playerMode = "ENDDAY";
            }
            else if (push.is("ENDEVENT")) {
            	
            	if (videoView.isPlaying() == true) {
            		videoView.stopPlayback();
            	}
            	
            	showImage(pushImages.endFinalImage);
            	playerMode = "ENDEVENT";
            } 
            else if (push.is("REFRESHADS")) {
            	eventAdHandler.postDelayed(new Runnable() {
               	  public void run() {
               		getEventAds(event.eventId);
                   }
            	}, 500);
            }
            else if (push.is("REFRESHPLAYER")) {
            	// Only restart the stream while a video mode is active
            	if (playerMode.contentEquals("PREROLL") || playerMode.contentEquals("LIVE") || playerMode.contentEquals("POSTVIDEO")) {
            		refresh();
            	}
            }

        }
	}

	/**
	 * The push itself is not read; the full list is fetched again.
	 */
	public void processMessagePush(Push push) {
		postGetMessages();
	}
		
	public void processPlayerPush(Push push) {
		// placeholder code - used in descendant player
	}
	
	/**
	 * Worker thread stores the reply in response and signals controlHandler, which parses it on
	 * the main thread.
	 */
	public void getLastControlPush(final Integer streamId) {
		
		 new Thread() { 
			 public void run(){ 
				 response = app.serviceJSON.getLastControlPush(streamId);
				 controlHandler.sendEmptyMessage(0); 
			} 
		}.start(); 
	}
	
	/**
	 * Worker thread stores the reply in liveResponse, logs it and signals liveHandler.
	 */
	public void getLivePush(final Integer streamId) {
	   	
		 new Thread() { 
			 public void run(){ 
				 liveResponse = app.serviceJSON.getLiveControlPush(streamId);
				 Log.d("EventApp", "Live response: " + liveResponse);
				 liveHandler.sendEmptyMessage(0); 
			} 
		}.start(); 
	}
	
	/**
	 * Each run clears the flag, fetches, and posts itself again, so the chain repeats every 60000
	 * ms (one minute) until onPause removes it; ads use 300000 ms (five minutes).
	 */
	public void scheduleControlPolling() {
		controlPollScheduled  = true;
		controlPushHandler.postDelayed(new Runnable(){
			public void run(){
				controlPollScheduled = false;
				getLastControlPush(event.streamId);
				scheduleControlPolling();
			}
		}, 60000);
	}

	public void scheduleMessagePolling() {
		messagePollScheduled  = true;
		messageHandler.postDelayed(new Runnable(){
			public void run(){
				messagePollScheduled = false;
				getMessages(event.streamId);
				scheduleMessagePolling();
			}
		}, 60000);
	}
	
	public void scheduleAdPolling() {
		adPollScheduled = true;
		eventAdHandler.postDelayed(new Runnable(){
			public void run(){
				adPollScheduled = false;
				getEventAds(event.eventId);
				scheduleAdPolling();
			}
		}, 300000);
	}

    /**
     * Builds a Push from response under "lastControl"; only a valid push reaches
     * processControlPush.
     */
    public Handler controlHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		controlPush = new Push(act, response);   		
    		controlPush.populatePush("lastControl");
    		
    		if (controlPush.isValid()) {
    			processControlPush(controlPush);
    		}
    	}
    }; 
    
    /**
     * After a valid live push, waits 1000 ms on messageHandler and then seeks to the push's
     * secondsElapsed through the subclass hook.
     */
    public Handler liveHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		livePush = new Push(act, liveResponse); 
    		livePush.populatePush("pushMessage");
            
    		if (livePush.isValid()) {
    			messageHandler.postDelayed(new Runnable() {
    			    public void run() {
    			    	seekToTime(livePush.secondsElapsed);
    			    }
    			}, 1000);
    		}
    	}
    }; 

	/**
	 * Clears pending runnables and messages on four handlers so polls stop while paused;
	 * registrationHandler and controlHandler are left as they are.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		messageHandler.removeCallbacksAndMessages(null);
		eventAdHandler.removeCallbacksAndMessages(null);
		controlPushHandler.removeCallbacksAndMessages(null);
		liveHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Restores sensor orientation and unregisters the receiver registered in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
		
		if (app.useFlurry) {
			FlurryAgent.onEndSession(this);
		}
		
		this.unregisterReceiver(this.pushListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
