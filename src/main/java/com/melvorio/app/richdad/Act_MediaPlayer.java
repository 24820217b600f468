package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.melvorio.tools.JSONAdapter;

import java.io.IOException;

/**
 * Full-screen landscape player for one ReplayEvent. The flags mpSetup, mpSourceSet, mpPrepared and
 * mpSizeKnown track its progress, and cleanUp resets all of them.
 */
public class Act_MediaPlayer extends Ancestor_Activity implements 
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, 
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, 
	SurfaceHolder.Callback, MediaPlayer.OnSeekCompleteListener, 
	MediaController.MediaPlayerControl {
	
	// VARIABLES
	
	public final String TAG = "MediaPlayer";
	
	public MediaPlayer mp;
	public MediaController mc;
	public SurfaceHolder sh;
	public SurfaceView sv;
	public LinearLayout mpRootView;
	
	public boolean mpError = false;
	public boolean mpSizeKnown = false;
	public boolean mpSetup = false;
	public boolean mpPrepared = false;
	public boolean mpSourceSet = false;
	
	public boolean replayStream = false;
	public boolean bonusVideo = false;
	
	public double mediaAspect = 0;
	public double screenAspect = 0;
	
	public int mediaWidth = 0;
	public int mediaHeight = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public int playWidth = 0;
	public int playHeight = 0;
	
	public int playbackTime;
	
	
	// interstitial ads
	public JSONAdapter adStore;
	public Handler adsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	public String adResponse;
	public Handler imageAdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	public Bitmap bmpAdImage;
	
	
	// current stream
	public ReplayEvent event;
		
	
	// HANDLERS
	public Handler prepareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			
			if(Act_MediaPlayer.this.mpError) {
				Toast.makeText(Act_MediaPlayer.this.app, "The media player has encountered an " +
					"error attempting to load the stream.", Toast.LENGTH_LONG).show();
	            if(Act_MediaPlayer.this.app.pd.isShowing()) Act_MediaPlayer.this.app.pd.dismiss();
	            Act_MediaPlayer.this.closeActivity();
				
			}
			
		}
	};	
	
	
	
	// BASIC ACTIVITY OVERRIDES
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mediaplayer);
		// onPause sets it back to sensor orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	//fullscreen

		
		this.mpRootView = (LinearLayout) findViewById(R.id.mediaPlayerLayout);
		
		// get handoff data:
		if (this.app.pastEvent != null) this.event = this.app.pastEvent;
		
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//keep screen on
		
		// analytics
        if(this.app.useFlurry == true) {
	        FlurryAgent.onStartSession(Act_MediaPlayer.this, "YOUR_FLURRY_API_KEY");
	        FlurryAgent.setUserId(this.app.serviceJSON.userName);
        }
		
		// get ProgressDialog
		this.app.pd = new ProgressDialog(this);

		
		// determine stream type
		if (this.event == null) this.event = new ReplayEvent(this.app);
			// A type of "PAST" marks a replay and "BONUS" marks a bonus video. Any other type, or
			// null, leaves both flags false, so no playback report is sent.
			if (this.event.type != null) {
				if (this.event.type.contentEquals(Event.TYPE_PAST)) this.replayStream = true;
					else if(this.event.type.contentEquals(Event.TYPE_BONUS)) this.bonusVideo = true;
			}

		// if title blank, set to default
		if(this.event.title == null || this.event.title.contentEquals("")) this.event.title = "Video";		
		
		this.sv = (SurfaceView) findViewById(R.id.mediaPlayerScreen);
		this.sh = this.sv.getHolder();
		this.sh.addCallback(this);
		this.sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	

		// get the screen res for our calculation later
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		
		
		// setup data source
		if(this.event.liveURL != null && !this.event.liveURL.contentEquals("null")) {
			
			// setup Media Player instance
				if(!this.mpSetup) this.setupMediaPlayer();

		} //end if stream capability established
		
			// if we don't have a stream yet, load it
				if(!this.mpPrepared) loadURL(this.event.liveURL);
		

	} //end onStart()

	
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// setup Media Player instance
			if(this.event.liveURL != null && !this.event.liveURL.contentEquals("null")) {
				if(!this.mpSetup) this.setupMediaPlayer();

			} //end if stream capability established	

			// if we don't have a stream yet, load it
				if(!this.mpPrepared) loadURL(this.event.liveURL);
		
		
	} // end onResume()	
	

	
	// OPERATIONAL METHODS

	public boolean setupMediaPlayer() {
		
		boolean bOk = true;
		
		this.mp = new MediaPlayer();
		this.mc = new MediaController(this);
		
		
		this.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mp.setOnBufferingUpdateListener(this);
		this.mp.setOnCompletionListener(this);
		this.mp.setOnPreparedListener(this);
		this.mp.setOnVideoSizeChangedListener(this);
		this.mp.setOnErrorListener(this);
		this.mp.setOnSeekCompleteListener(this);
		
		
		this.mpSetup = true;
		
		return bOk;
	} //end setupMediaPlayer
	
	

	public boolean loadURL(String url) {
		// If a url string is passed, set our stream URL to that string
		boolean bOk = true;
		
		// A null argument keeps the URL already stored on the event.
		if(url != null) this.event.liveURL = url;
		

		// set Media player data source, prepare
	if(!this.mpSourceSet) {
		
		try
		{
			this.mp.setDataSource(this.event.liveURL); 
			this.mpSourceSet = true;
		}		
		catch (IllegalArgumentException e)
		{
			Log.e(this.TAG, "Load URL failed: " + e.getMessage());
			e.printStackTrace();
			this.mpSourceSet = false;
		}
		catch (IOException e)
		{
			Log.e(this.TAG, "Load URL failed: " + e.getMessage());
			e.printStackTrace();
			this.mpSourceSet = false;
		}
		catch (Exception e)
		{
			Log.e(this.TAG, "Load URL failed: " + e.getMessage());
			e.printStackTrace();
			this.mpSourceSet = false;
		}
		
		if(this.mpSourceSet) {

			// prep data
				threadPrepare();
			
		} else {		
			// The screen closes when the source can't be set. No prepare is attempted.
			closeActivity();
			bOk = false;
		}
	} //end if
		
		
		return bOk;
	} //end loadURL()

	
	
	 public void threadPrepare() {
		 
		// configure progress dialog 		
			this.app.pd.setIndeterminate(false);
			this.app.pd.setCancelable(true);
			this.app.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.app.pd.setMax(100);
			this.app.pd.setProgress(0);
			this.app.pd.setMessage("Buffering "+this.event.title);	 		 
		 
		 // prepare() blocks, so it runs on its own thread. prepareHandler was built on the UI
		 // thread, so its messages come back there. The thread keeps its own player, and reports
		 // only while that player is still mp, as cleanUp may release it meanwhile.
		 new Thread() {
				MediaPlayer player = Act_MediaPlayer.this.mp;
				
				public void run() {
	
				// The Looper is prepared but loop() is never called on this thread.
				Looper.prepare();
					
				try
				{					
					// recreate MediaPlayer if appropriate
						if(this.player == null) {
							Act_MediaPlayer.this.setupMediaPlayer();
							this.player = Act_MediaPlayer.this.mp;
							this.player.setDataSource(Act_MediaPlayer.this.event.liveURL); 
						}
						
					// prepare stream data
						this.player.prepare();
						if(this.player == Act_MediaPlayer.this.mp) Act_MediaPlayer.this.mpPrepared = true;
				}		
				catch (IllegalStateException e) 
				{
				Log.e(Act_MediaPlayer.this.TAG, "Prepare failed: " + e.getMessage());					
					e.printStackTrace();
					if(this.player == Act_MediaPlayer.this.mp) Act_MediaPlayer.this.mpError = true;
				}
				catch (IOException e) 
				{
				Log.e(Act_MediaPlayer.this.TAG, "Prepare failed: " + e.getMessage());					
					e.printStackTrace();
					if(this.player == Act_MediaPlayer.this.mp) Act_MediaPlayer.this.mpError = true; 
				}		
		                
			// The message is sent on success and on failure. The handler looks only at mpError.
			Act_MediaPlayer.this.prepareHandler.sendEmptyMessage(0);					
			}
		}.start();
	 } //end threadPrepare()
	 
	 
	 
	 
	 /**
	  * Picks the first fixed size of 800x480, 480x320 or 240x160 that fits within the screen. If
	  * the screen is smaller than 240x160, the play size stays as it was.
	  */
	 public boolean calcRTSPSurfaceSize() {
		 boolean bOk = true;
		 
			// avoid divide by zero when videoSizeChanged event doesn't fire		
			if(this.mediaWidth == 0 || this.mediaHeight == 0 ||
					this.screenWidth == 0 || this.screenHeight == 0) {
				bOk = false;
				
			} else {
				// pick the largest fixed resolution the screen fits
				if(this.screenWidth >= 800 && this.screenHeight >= 480) {
					this.playWidth = 800; 
					this.playHeight = 480;
					Log.i(this.TAG, "media w: " +Integer.toString(mediaWidth)+" h: "+Integer.toString(mediaHeight));
					Log.i(this.TAG, "play w: " +Integer.toString(playWidth)+" h: "+Integer.toString(playHeight));	
					
				} else if(this.screenWidth >= 480 && this.screenHeight >= 320) {
					this.playWidth = 480; 
					this.playHeight = 320;
					Log.i(this.TAG, "media w: " +Integer.toString(mediaWidth)+" h: "+Integer.toString(mediaHeight));
					Log.i(this.TAG, "play w: " +Integer.toString(playWidth)+" h: "+Integer.toString(playHeight));
					
				} else if(this.screenWidth >= 240 && this.screenHeight >= 160) {
					this.playWidth = 240;
					this.playHeight = 160;
					Log.i(this.TAG, "media w: " +Integer.toString(mediaWidth)+" h: "+Integer.toString(mediaHeight));
					Log.i(this.TAG, "play w: " +Integer.toString(playWidth)+" h: "+Integer.toString(playHeight));
				}
				
			}
			
			
			return bOk;
	 } //end calcRTSPSurfaceSize()
	 
	 
		 
	 public boolean calcSurfaceSize() {
		 boolean bOk = true;
		 
		// avoid divide by zero when videoSizeChanged event doesn't fire		
			if(this.mediaWidth == 0 || this.mediaHeight == 0 ||
					this.screenWidth == 0 || this.screenHeight == 0) {
				bOk = false;
				
			} else {
				// These are integer divisions. For example, 1280/720 gives 1, and 720/1280 gives
				// 0.
				this.screenAspect = this.screenWidth / this.screenHeight;
				this.mediaAspect = this.mediaWidth / this.mediaHeight;
				
				// if both our dims are smaller than the screen, we're golden
				if(this.mediaWidth <= this.screenWidth && this.mediaHeight <= this.screenHeight) {
					
					// if difference between widths is larger than height, scale to width
					int distWidth = this.screenWidth - this.mediaWidth;
					int distHeight = this.screenHeight - this.mediaHeight;
					
					if(distWidth > distHeight) {
						
						
						this.playWidth = this.screenWidth;					
						// The scale factor is an integer. For example, on a 1280x720 screen with
						// 320x240 media, 1280/320 = 4, which gives 1280x960. That height is larger
						// than the screen.
						this.playHeight = this.mediaHeight * (this.screenWidth/this.mediaWidth);
					
				
					} else if(distHeight > distWidth) {
						this.playHeight = this.screenHeight;
						this.playWidth = this.mediaWidth * (this.screenHeight/this.mediaHeight);;

					} else if(distHeight == distWidth) {
						// if screen aspect is W > H, scale to H, other way around
						if(this.screenAspect > 1) {
							this.playHeight = this.screenHeight;
							this.playWidth = this.mediaWidth * (this.screenHeight/this.mediaHeight);;
													
						} else {
							this.playWidth = this.screenWidth;					
							this.playHeight = this.mediaHeight * (this.screenWidth/this.mediaWidth);
							
						}
					}	
							
					
				} //end if (if stream width and height are both smaller than device screen)
									
				
				// Media that is larger than the screen on any side leaves playWidth and playHeight
				// unchanged.
				if(	this.mediaWidth <= this.screenWidth && this.mediaHeight > this.screenHeight) {
			}
			
			
			Log.i(this.TAG, "media w: " +Integer.toString(mediaWidth)+" h: "+Integer.toString(mediaHeight));
			Log.i(this.TAG, "play w: " +Integer.toString(playWidth)+" h: "+Integer.toString(playHeight));
				
			}

		 return bOk;
	 }

	
	 
	 public void play() {

			this.mp.start();

			this.mc.setMediaPlayer(this);
			this.mc.setAnchorView(findViewById(R.id.mediaPlayerScreen)); 
	        this.mc.setEnabled(true);       
	        this.mc.show();
			
	 }
	 
	 
	 
	 public void cleanUp() {
		 
			// clean up
			 if (this.mp != null)
			 {
				 this.mp.reset();			 
				 this.mp.release();
				 this.mp = null;
			 }
			
			// reset p/s engine status
			 this.mpSetup = false;
			 this.mpSourceSet = false;
			 this.mpPrepared = false;
			 this.mpSizeKnown = false;
		 
	 }
	 
	 
	 
	 
	 /**
	  * This method, and the two below it, do nothing when getMajorVersion() is 3. Otherwise
	  * run(...) is an overload that is called on the current thread, so no thread is started and
	  * the body is empty.
	  */
	 public void threadReportLivePlaybackData(Integer streamId, Integer playbackTime) {
		 
		// skipped on major version 3
			if(this.app.deviceTools.getMajorVersion() != 3) {
		 
				new Thread() {
						public void run(Integer streamId, Integer playbackTime) {
				} //end run()
			}.run(streamId, playbackTime);
			} //end threadReportLivePlaybackData()
			
	 }
	 

	 
	 public void threadReportReplayPlaybackData(Integer sourceId, Integer mediaId, Integer playbackTime) {
		 
		 // skipped on major version 3
		 	if(this.app.deviceTools.getMajorVersion() != 3) {
		 
		 		new Thread() {		 		
		 				public void run(Integer sourceId, Integer mediaId, Integer playbackTime) {
					} //end real run()
				}.run(sourceId, mediaId, playbackTime);
			}
		 
	 }
	 
	 
	 
	 public void threadReportBonusPlaybackData(Integer bonusId, Integer playbackTime) {
		 

		// skipped on major version 3
			if(this.app.deviceTools.getMajorVersion() != 3) {
		 
			 new Thread() {
					public void run(Integer bonusId, Integer playbackTime) {		 
				} //end real run()
			}.run(bonusId, playbackTime);
			} //end threadReportBonusPlaybackData()
			
	 }
	 
	 
	 
	 public void parseAds() {
	 }
	 
	 
	 
	 public void threadLoadImageAd() {
			new Thread() 
			{
				public void run()
				{
				}
		}.start();
	 } //end image ad method
	 
	 
	 
	// IMPLEMENTED INTERFACES METHODS
	

    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
    	return false;
	}


     public boolean onError(MediaPlayer mp, int what, int extra)
     {
    	 Toast.makeText(this.app, "The media player has encountered an " +
    			 "unexpected error.", Toast.LENGTH_LONG).show();
    	 // cleanUp releases the player, which drops its listeners, so no onCompletion follows and
    	 // the screen is closed here.
    	 this.cleanUp();
    	 this.closeActivity();
    	 return false;
     }


     public void onPrepared(MediaPlayer mp)
     {
    	if (this.app.pd != null && this.app.pd.isShowing()) this.app.pd.dismiss();

    		// start media player, once we know the size of the surface we want
    		this.mpPrepared = true;
    		// Playback needs both prepare and a known video size. Whichever of onPrepared and
    		// onVideoSizeChanged comes last starts it. If both conditions hold in each, play() and
    		// the report can run twice.
    		if(this.mpPrepared && this.mpSizeKnown) {
    			mp.setDisplay(this.sh);
    		
    			this.play();
    		
          		// write stream data - mp will only load once actually playing
     
          		if(this.replayStream) { 
          			this.threadReportReplayPlaybackData(this.event.sourceId, this.event.replayId, 0);
          		
          		} else if(this.bonusVideo) {
     			this.threadReportBonusPlaybackData(this.event.bonusId, 0);
          		}

    		
    		}

     } // end onPrepared()

     
     
     public void onBufferingUpdate(MediaPlayer mp, int percent)
     {
    	 if(this.app.pd != null && this.app.pd.isShowing()) {
    		 this.app.pd.setProgress(percent);
    	 }

     }

     public void onSeekComplete(MediaPlayer mp)
     {
 		if(this.app.pd.isShowing()) this.app.pd.dismiss();
     }


    public void onCompletion(MediaPlayer mp)
    {
        this.cleanUp();
        this.act.closeActivity();
     }
     
     
     
     public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
     {
    	  // Size reports of 0 or less, such as from audio-only streams, are ignored and leave
    	  // mpSizeKnown false.
    	  if (height > 0 && width > 0) {
    		  
    	    	this.mediaWidth = width;
    	    	this.mediaHeight = height;
    		   	
    				this.calcSurfaceSize();
    				mp.setDisplay(this.sh);
    				this.mpSizeKnown = true;	    		   	
    		   	    		   	
    	   }
    		  

    		// start playback, once we know the size of the surface and if ready
    		if(this.mpPrepared && this.mpSizeKnown) {

    			// set proper aspect size
    				this.calcSurfaceSize();
    				
    				mp.setDisplay(this.sh);
    	
    			this.play();

    			
          		// write stream data - mp will only load once actually playing
             
          		if(this.replayStream) { 
          			this.threadReportReplayPlaybackData(this.event.sourceId, this.event.replayId, 0);
          		
          		} else if(this.bonusVideo) {
     			this.threadReportBonusPlaybackData(this.event.bonusId, 0);
    			
          		}
    		}
 		
     } //end onVideoSizeChanged()
     
     
     
		// SurfaceHolder.Callback
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{

			// mp is null after cleanUp, so a surface callback that comes after onStop would
			// dereference null.
			this.mp.setDisplay(holder);
			Log.i(this.TAG, "surface w: " +Integer.toString(this.playWidth)+" h: "+Integer.toString(this.playHeight));
			
		} 

		public void surfaceCreated(SurfaceHolder holder)
		{
			this.mp.setDisplay(holder);
			this.sh = holder;
		} 
	     
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		    
		} 
		
		
	    @Override
	    public boolean onTouchEvent(MotionEvent e) {
	    	if(this.mc != null) {
		    	this.mc.show();
	    	}
	        return false;
	    }

	    // MediaController Control methods
	    
	public boolean canPause() {
		return true;
	}


	public boolean canSeekBackward() {
		return true;
	}


	public boolean canSeekForward() {
		return true;
	}


	public int getAudioSessionId() {
		return this.mp != null ? this.mp.getAudioSessionId() : 0;
	}


	public int getBufferPercentage() {
		// This is always 0, so the controller shows no buffered range.
		return 0;
	}


	public int getCurrentPosition() {
		return (this.mp == null) ? 0 : this.mp.getCurrentPosition();
		
	}


	public int getDuration() {
		return (this.mp == null) ? 0 : this.mp.getDuration();
	}


	public boolean isPlaying() {
		return (this.mp == null) ? false : this.mp.isPlaying();
	}


	public void pause() {
		if(this.mp != null) this.mp.pause();
	}


	public void seekTo(int pos) {
		if(this.mp != null) this.mp.seekTo(pos);
		
	}


	public void start() {
		if(this.mp != null) this.mp.start();

		
	}    
	     

	// BUTTON HANDLERS
	
	
		public boolean onOptionsItemSelected(MenuItem i) {
			boolean result = true;
			
			switch (i.getItemId())
			{
		        case android.R.id.home:
		        	// stop() comes before cleanUp, which resets and releases the player.
		        	if(this.mp != null) this.mp.stop();
		        	this.cleanUp();
					Intent h = new Intent(this, Act_Main.class);
					h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(h);
					
					break;
	
		        case R.id.menu_exit:
		        	if(this.mp != null) this.mp.stop();
		        	this.cleanUp();
		        	closeActivity();
		        	
		        	break;
					
				default:
					result = super.onOptionsItemSelected(i);
					break;
			}				
			
			return result;
		} //end onOptionsItemSelected
		
		
	
	// OVERRIDES
	
    @Override
    public void onPause() {
		// pause() keeps the player prepared, so play can start it again after onResume. onStop's
		// cleanUp clears the flags so that the next onStart rebuilds it.
		if(this.mp != null && this.mp.isPlaying()) this.mp.pause();
		
		// let the sensor decide the orientation again
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
        super.onPause();
    }
    
    
    @Override
    public void onStop () {
		this.cleanUp();
    	super.onStop();
    	
    	// allow sleep mode again
    	 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	
    	//analytics
        if(this.app.useFlurry == true) {
        	FlurryAgent.onEndSession(Act_MediaPlayer.this);
        }
    }
    
    @Override
    public void onDestroy() {
	
    	this.cleanUp();
    	super.onDestroy();
    	
    }
    
	
} //end class
