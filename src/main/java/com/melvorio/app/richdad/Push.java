package com.melvorio.app.richdad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melvorio.tools.JSONAdapter;

import org.json.JSONException;
import org.json.JSONObject;

//Push notification class

public class Push extends JSONAdapter {

    public Context c;
    public JSONAdapter pushAdapter;
    public JSONObject pushObject;
    
    //is this push notification valid?
    public boolean isValidPush     = false;
    
    //push information
    public Integer pushId          = 0;
    public String group            = "";
    public String type             = "";
    public String payload          = "";
    
    //push intervals
    public static final Integer INTERVAL_UNKNOWN    = 0;
    public static final Integer INTERVAL_60         = 60;
    public static final Integer INTERVAL_75         = 75;
    public static final Integer INTERVAL_90         = 90;
    
    //how old is this push
    public int secondsElapsed    = 0;

 
    //push types
    public final static String PLAYER           = "PLAYER";          //player push type
    public final static String NOTIFY           = "NOTIFICATION";    //notification push type
    public final static String TWITTER          = "TWITTER";         //tweet push type
    public final static String MESSAGE          = "MESSAGE";         //message push type
    public final static String SPEAKER          = "SPEAKER";         //speaker tweet push type
    public final static String UPDATE           = "UPDATE";          //database update push type
    public final static String CONTROL          = "CONTROL";         //security control push type

    
    //push actions
    public final static String ACTION_GOLIVE        = "LIVE";            //switch to live video
    public final static String ACTION_PREROLL       = "PREROLL";         //switch to pre video
    public final static String ACTION_POSTVIDEO     = "POSTVIDEO";       //switch to post video
    public final static String ACTION_BREAK         = "BREAK";           //take x minute commercial break
    public final static String ACTION_REFRESH_PLAYER=  "REFRESHPLAYER";  //refresh jw player
    public final static String ACTION_REFRESH_ADS   = "REFRESHADS";      //refresh banner ad on event pages
    public final static String ACTION_ENDDAY        = "ENDDAY";          //end current day of an event
    public final static String ACTION_ENDEVENT      = "ENDEVENT";        //end current event 
    public final static String ACTION_LUNCH         = "LUNCH";           //show lunch page
    public final static String ACTION_WELCOME       = "WELCOME";         //show welcome page
    public final static String ACTION_POLLINT       = "POLLINT";         //change polling interval
    public final static String ACTION_STARTTIME     = "STARTTIME";       //change start time
    
    //constructor
    public Push(Context context){
        super(context);
        c               = context;
        pushAdapter     = new JSONAdapter(c);
    }
    
    //second constructor, loads push data from a JSON string
    public Push(Context context, String message){
        this(context);
        pushAdapter.stringToArray(message);
    }
    
    
    
    /**
     * The message is used as a key into the adapter loaded by the string constructor; only its
     * first item is taken as the push.
     */
    public void populatePush(String message){
        
        //get json adapter that corresponds to message passed in
        pushAdapter = pushAdapter.getJSONAdapter(pushAdapter, message);
        
        //try to get push object
        if(pushAdapter != null && pushAdapter.getCount() >= 1){
            pushObject = pushAdapter.getItemObject(0);
        }else{
            isValidPush = false;
            return;
        }
        
        //verify push information into individual objects
        if(pushObject == null){
            isValidPush = false;
            return;
        }else{
            // A missing group or code reads as "", which the check below marks invalid.
            group           = "" + pushAdapter.getJSONString(pushObject,"group");
            type            = "" + pushAdapter.getJSONString(pushObject,"code");
            payload         = "" + pushAdapter.getJSONString(pushObject,"payload");
            pushId          = pushAdapter.getJSONInt(pushObject,"push_id");
            secondsElapsed  = pushAdapter.getJSONInt(pushObject,"seconds_elapsed");
            
            if(group.isEmpty() || type.isEmpty()) {
                isValidPush = false;
                return;
            }
        }
        
        
        isValidPush = true;
    }
    
    //populate method that sets push message parameters
    public void makePush(String group, String type){
        // A payload of "" rather than null keeps getInterval and JSON output free of nulls.
        makePush(group,type,"");
    }
    

    //populate method that sets push message parameters
    public void makePush(String group, String type, String payload){
        this.group  = group;
        this.type   = type;
        this.payload= payload;
        // Any earlier id is reset to 0 unless the four-argument overload sets one afterwards.
        this.pushId = 0;
        isValidPush = true;
    }

    //populate method that sets push message parameters - 4th argument is the ID for the push message
    public void makePush(String group, String type, String payload, Integer idNum){
        makePush(group,type,payload);
        this.pushId = idNum;
    }
    
    
    
    //Override basic JSONAdapter view
    @Override
    public View getView(int position,View pushView, ViewGroup parent){
        
        //test for existing view
        Rel_PushMessage pushMsg;
        
        // A recycled view is refreshed with the push id and payload of the new row.
        if(pushView == null){
            //create new push message view
            pushMsg = new Rel_PushMessage(c,getItemObject(position));
        }else{
            //fill in existing view
            pushMsg = (Rel_PushMessage) pushView;
            
            //populate view with information
            JSONObject item = getItemObject(position);
            Integer pushId  = getJSONInt(item,"push_id");
            String payload  = getJSONString(item,"payload");
            
            //set view paremters
            pushMsg.setPushId(pushId);
            pushMsg.setMessage(payload);
        }
        return pushMsg;
    }    
    
    //return a JSONObject from this Push message
    public JSONObject getJSONObject(){
        // The keys mirror those read in populatePush, with type stored under "code", so the result
        // can be parsed back.
        JSONObject pushObject = new JSONObject();
        try{
            pushObject.put("group", group);
            pushObject.put("code", type);
            pushObject.put("payload", payload);
            pushObject.put("push_id", pushId);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        return pushObject;
    }
    
    
    public String getPushGroup(){
        return group;
    }
    
    
    public String getPushType(){
        return type;
    }
    
    
    public String getPayload(){
        return payload;
    }
    
    
    public Integer getPushId(){
        return pushId;
    }
    
    
    /**
     * Only a valid BREAK push whose payload is exactly "60", "75" or "90" gives a known interval;
     * "60 " or "120" give INTERVAL_UNKNOWN.
     */
    public Integer getInterval(){
        if(!isValid()){
            return INTERVAL_UNKNOWN;
        } else if (!is(ACTION_BREAK)){
            return INTERVAL_UNKNOWN;
        } else if (payload == null){
            return INTERVAL_UNKNOWN;
        }else if (payload.contentEquals("60")){
            return INTERVAL_60;
        } else if(payload.contentEquals("75")){
            return INTERVAL_75;
        }else if (payload.contentEquals("90")){
            return INTERVAL_90;
        }else{
            return INTERVAL_UNKNOWN;
        }
    }
    
    
    //return if this push message is valid
    public boolean isValid(){
        if(isValidPush) return true;
        return false;
    }
    
    
    //does type equal the given value?
    public boolean is(String checkType){
        if(type.contentEquals(checkType)) return true;
        return false;
    }
    
}
