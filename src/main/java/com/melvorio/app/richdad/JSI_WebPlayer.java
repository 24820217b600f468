/*
 * Takes playback state reports from the web player and mirrors them onto the live player activity.
 * It keeps the last state string on Act_WebPlayer and returns early on a repeat, so effects run
 * only on a change. On reaching PLAYING, it checks whether the live player should jump ahead.
 * Past-event players keep no state, so each report is just logged. Debug toasts appear only on a
 * dev phone.
 */
package com.melvorio.app.richdad;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

//All javascript interfacing
public class JSI_WebPlayer{

    //Activity context
    public Context c;
    
    //My Application
    public App_RichDad app;
    
    //Relative views
    public Act_WebPlayer webPlayer;
    /**
     * Only stored here; no callback reads it.
     */
    public Act_WebPlayerPast webPlayerPast;
    
    //handle past and live different
    public boolean isPastEvent = false;
    
    /**
     * Takes the application from getApplicationContext, so any Context works here, unlike Event's
     * direct cast.
     */
    JSI_WebPlayer(Context c){
        this.c = c;
        app = (App_RichDad) c.getApplicationContext();
    }
    
    /**
     * isPastEvent follows whichever setter ran last, which decides whether callbacks touch
     * webPlayer.
     */
    public void setWebPlayer(Act_WebPlayer player){
        webPlayer = player;
        isPastEvent = false;
    }
    
    public void setWebPlayerPast(Act_WebPlayerPast player){
        webPlayerPast = player;
        isPastEvent = true;
    }
    
    
    //Javascript interface exposed functions
    @SuppressWarnings("unused")
    public void playing(){
        // A repeated PLAYING report returns before the skip check, so a skip happens at most once
        // per transition into PLAYING.
        if(!isPastEvent){
            if(webPlayer.jwPlayerState.contentEquals("PLAYING")) return;
            webPlayer.jwPlayerState = "PLAYING";
            
            //Check if this player should skip ahead
            if(webPlayer.shouldSkipAhead()){
                webPlayer.skipAhead();
            }
        }
        
        //device debugging
        if(app.devPhone && app.prefs.getBoolean("debugJWPlayer",true))  Toast.makeText(c,"Video is now playing.",Toast.LENGTH_SHORT).show();
        // The log line is written even when the toast is off.
        Log.d("RichDad","Video is now playing.");
    }
    
    
    public void paused(){
        if(!isPastEvent){
            if(webPlayer.jwPlayerState.contentEquals("PAUSED")) return;
            webPlayer.jwPlayerState = "PAUSED";
        }
        
        //device debugging
        if(app.devPhone && app.prefs.getBoolean("debugJWPlayer",true))  Toast.makeText(c,"Video is now paused.",Toast.LENGTH_SHORT).show();
        Log.d("RichDad","Video is now paused.");
    }
    
    
    /**
     * Buffering changes no state and is reported every time.
     */
    public void buffering(){
        //device debugging
        if(app.devPhone && app.prefs.getBoolean("debugJWPlayer",true))  Toast.makeText(c,"Video is now buffering.",Toast.LENGTH_SHORT).show();
        Log.d("RichDad","Video is now buffering.");
    }
    
    
    public void idle(){
        if(!isPastEvent){
            if(webPlayer.jwPlayerState.contentEquals("IDLE")) return;
            webPlayer.jwPlayerState = "IDLE";
        }
        
        //device debugging
        if(app.devPhone && app.prefs.getBoolean("debugJWPlayer",true))  Toast.makeText(c,"Video is now idle.",Toast.LENGTH_SHORT).show();
        Log.d("RichDad","Video is now idle.");
    }
    
    
    public void complete(){
        if(!isPastEvent){
            if(webPlayer.jwPlayerState.contentEquals("COMPLETE")) return;
            webPlayer.jwPlayerState = "COMPLETE";
        }
        
        //device debugging
        if(app.devPhone && app.prefs.getBoolean("debugJWPlayer",true))  Toast.makeText(c,"Video is now complete.",Toast.LENGTH_SHORT).show();
        Log.d("RichDad","Video is now complete.");
    }
    
    
    /**
     * This toast skips the debugJWPlayer preference and shows on any dev phone; the error is
     * always logged.
     */
    public void error(String errMsg){
        //device debugging
        if(app.devPhone) Toast.makeText(c,"JW Error: " + errMsg,Toast.LENGTH_SHORT).show();
        Log.e("RichDad","JW Error: " + errMsg);
    }
    
    
}
