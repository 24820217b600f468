/*
 * Event turns one event's JSON record into public fields that the player and browse screens read.
 * parseJSONObject stores the object in the JSONAdapter base, then populateFromSelf copies each key
 * into a field and builds four player URLs with buildMediaURL. It also asks the app's service for
 * the event metadata to set the on-demand flag. loadMetaData makes that call again and splits the
 * answer into agenda, details and speakers adapters. The Y/N string fields drive the is... checks,
 * and showPreview needs an Activity set first, through the two-argument constructor or
 * setActivity.
 */
package com.melvorio.app.richdad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvorio.tools.JSONAdapter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends JSONAdapter {
    
    //Event specific stuff
    public String type                  = "";
    /**
     * Key for both metadata requests: populateFromSelf and loadMetaData pass it to
     * getEventMetaData.
     */
    public Integer eventId              = 0;
    public Integer streamId             = 0;
    public Integer sourceId             = 0;
    public Integer mediaId              = 0;
    public Integer replayId             = 0;
    public Integer bonusId              = 0;

    /**
     * Set to true only by a successful loadMetaData, and no shown code sets it back to false.
     */
    public boolean metaDataLoaded       = false;
    public boolean onDemand             = false; 
    public JSONAdapter agenda;
    public JSONAdapter details;
    public JSONAdapter speakers;

    /**
     * Defaults below hold only until populateFromSelf overwrites them with whatever the JSON holds
     * for each key.
     */
    public String showFeaturesYN        = "Y";
    public String featureTitle          = "";
    public String feature1              = "";
    public String feature2              = "";
    
    //jwplayer features
    //live stream
    public String protocol              = "";
    public String server                = "";
    public String streamer              = "";
    public String directory             = "";
    public String fileName              = "";
    //live preVideo
    public Integer preVideoId           = 0;
    public String preProtocol           = "";
    public String preServer             = "";
    public String preStreamer           = "";
    public String preDirectory          = "";
    public String preFileName           = "";
    //live postVideo
    public Integer postVideoId          = 0;
    public String postProtocol          = "";
    public String postServer            = "";
    public String postStreamer          = "";
    public String postDirectory         = "";
    public String postFileName          = "";
    //rtsp stream
    public Integer rtspId               = 0;
    /**
     * Keeps "rtsp" when rtsp_id is 0 or less, because the rtsp keys are then skipped; rtspURL is
     * still built from these defaults.
     */
    public String rtspProtocol          = "rtsp";
    public String rtspServer            = "";
    public String rtspStreamer          = "";
    public String rtspDirectory         = "";
    public String rtspFileName          = "";
    
    //media urls
    public String liveURL               = "";
    public String preEventURL           = "";
    public String postEventURL          = "";
    public String rtspURL               = "";


    //determine if this event is a preview, is currently enabled or only for admins
    public String previewYN             = "N";
    public String enabledYN             = "Y";
    public String adminYN               = "N";
    public String eventLPYN             = "Y";
    public boolean hideDates            = false;
    public boolean clickable            = true;
    public boolean showEventLP          = true;

    //does the jwplayer need to start at a certain time?
    public boolean liveStreamSkipping   = false;
    public boolean preVideoSkipping     = false;
    public boolean postVideoSkipping    = false;

    //event details
    public String title                 = "";
    public String description           = "";
    public String startDate             = "";
    public String endDate               = "";
    /**
     * Stays null until a non-null "timezone" string is read; TimeZone.getTimeZone falls back to
     * GMT for an ID it does not know.
     */
    public TimeZone eventTimeZone;
    public String eventTZName           = "";
    public String previewTitle          = "";
    public String previewDetails        = "";
    public String eventImageTitle       = "";
    public String eventType             = "";
    
    //skipping time
    public int liveStreamSeconds        = 0;    //from start time until live webcast
    public int preVideoSeconds          = 0;    //from start time until start of video
    public int postVideoSeconds         = 0;    //from stop time until stop of video
    
    //application
    public App_RichDad app;
    
    //event activity involved
    public Activity act;
    public Context c;
    //event types
    public static final String TYPE_LIVE            = "LIVE";    //live event
    public static final String TYPE_PAST            = "PAST";    //past video event
    public static final String TYPE_BONUS           = "BONUS";   //special event
    
    
    /**
     * The context must be the App_RichDad application object itself, since it is cast directly;
     * any other Context throws ClassCastException here.
     */
    public Event(Context context){
        super(context);
        c = context;
        app = (App_RichDad) c;
    }
    
    /**
     * Same cast rule as above; the activity is kept for showPreview, which builds its dialog on
     * it.
     */
    public Event(Context context, Activity activity){
        super(context);
        c           = context;
        app         = (App_RichDad) c;
        act         = activity;
    }
    
    public void parseJSONObject(JSONObject json){
        //Load json for this event
        putObject(json);
        
        //Load values from jsonobject and populate this object
        populateFromSelf();
    }
    
    
    //Load values from jsonobject and populate this object
    public void populateFromSelf(){
        
        // Forced to LIVE on every parse, whatever the JSON holds.
        type                            = Event.TYPE_LIVE;
        eventId                         = getJSONInt("event_id");
        streamId                        = getJSONInt("stream_id");
        
        //live stream
        protocol                        = getJSONString("stream_protocol");
        server                          = getJSONString("stream_server");
        streamer                        = getJSONString("stream_streamer");
        directory                       = getJSONString("stream_directory");
        fileName                        = getJSONString("stream_file");

        //live Prevideo
        preVideoId                      = getJSONInt("prevideo_id");
        preProtocol                     = getJSONString("prevideo_protocol");
        preServer                       = getJSONString("prevideo_server");
        preStreamer                     = getJSONString("prevideo_streamer");
        preDirectory                    = getJSONString("prevideo_directory");
        preFileName                     = getJSONString("prevideo_file");
        
        //live PostVideo
        postVideoId                     = getJSONInt("postvideo_id");
        postProtocol                    = getJSONString("postvideo_protocol");
        postServer                      = getJSONString("postvideo_server");
        postStreamer                    = getJSONString("postvideo_streamer");
        postDirectory                   = getJSONString("postvideo_directory");
        postFileName                    = getJSONString("postvideo_file");

        //RTSP stream
        rtspId                          = getJSONInt("rtsp_id");
        // The rtsp keys are read only for a positive id, so an id of 0 keeps the field defaults,
        // or whatever an earlier parse left.
        if(rtspId > 0){
            rtspProtocol                    = getJSONString("rtsp_protocol");
            rtspServer                      = getJSONString("rtsp_server");
            rtspStreamer                    = getJSONString("rtsp_streamer");
            rtspDirectory                   = getJSONString("rtsp_directory");
            rtspFileName                    = getJSONString("rtsp_file");
        }
        
        //build valid media urls for jwplayer
        liveURL                         = buildMediaURL(protocol,server,streamer,directory,fileName);
        preEventURL                     = buildMediaURL(preProtocol,preServer,preStreamer,preDirectory,preFileName);
        postEventURL                    = buildMediaURL(postProtocol,postServer,postStreamer,postDirectory,postFileName);
        rtspURL                         = buildMediaURL(rtspProtocol,rtspServer,rtspStreamer,rtspDirectory,rtspFileName);
        
        //browse page features
        showFeaturesYN                  = getJSONString("show_features_yn");
        featureTitle                    = getJSONString("feature_title");
        feature1                        = getJSONString("feature1");
        feature2                        = getJSONString("feature2");
        
        //determine if this event is a preview, is currently enabled or only for admins
        previewYN                       = getJSONString("preview_yn");
        enabledYN                       = getJSONString("enabled_yn");
        adminYN                         = getJSONString("admin_yn");
        eventLPYN                       = getJSONString("eventlp_yn");
        hideDates                       = getJSONBoolean("hideDates");
        eventTZName                     = getJSONString("timezone");
        // Assigns a new zone only for a non-null name; otherwise the zone from an earlier parse
        // stays.
        if(eventTZName != null) eventTimeZone = TimeZone.getTimeZone(eventTZName);

        //does the jwplayer need to start at a certain time? 
        if(getJSONString("skipping_yn").contentEquals("Y")){
            liveStreamSkipping              = true;
        }
        if(getJSONString("prevideo_skipping_yn").contentEquals("Y")){
            preVideoSkipping                = true;
        }
        if(getJSONString("postvideo_skipping_yn").contentEquals("Y")){
            postVideoSkipping               = true;
        }

        //event features
        if(getJSONBoolean("disable_click")) clickable = false;
        
        //event text details
        title                           = getJSONString("title");
        description                     = getJSONString("description");
        startDate                       = getJSONString("start_date");
        endDate                         = getJSONString("end_date");
        previewTitle                    = getJSONString("preview_title");
        previewDetails                  = getJSONString("preview_description");
        eventImageTitle                 = getJSONString("event_image_text");
        eventType                       = getJSONString("event_type");
        
        //skipping time details
        liveStreamSeconds               = getJSONInt("seconds");
        preVideoSeconds                 = getJSONInt("prevideo_seconds");
        postVideoSeconds                = getJSONInt("postvideo_seconds");

        //Get information for on demand feature
        onDemand = false;  //default should be false
        // This fetches event metadata on every parse; no answer, or a JSON structure without
        // "details" or "on_demand", lands in the catch and leaves onDemand false.
        try {
            // The result is just equalsIgnoreCase, so "y" also counts as on demand.
            onDemand = new JSONObject(app.serviceJSON.getEventMetaData(eventId)).getJSONObject("details").
            	getString("on_demand").equalsIgnoreCase("Y")?true:false;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Returns true only when the service answered, the text parsed as an array and parseResponse
     * accepted it; then metaDataLoaded is also set.
     */
    public boolean loadMetaData(){
        boolean status = false;

        String response = app.serviceJSON.getEventMetaData(eventId);
        if(response != null){
            // Fresh adapters replace any earlier ones first, so a failed parse leaves three empty
            // adapters rather than the previous metadata.
            speakers = new JSONAdapter(c);
            agenda = new JSONAdapter(c);
            details = new JSONAdapter(c);
            // speakers briefly holds the whole response before being narrowed to its own section.
            if(speakers.stringToArray(response)){
                if(app.serviceJSON.parseResponse(speakers)){
                    agenda      = speakers.getJSONAdapter(speakers,"agenda");
                    details     = speakers.getJSONAdapter(speakers,"details");
                    // speakers is reassigned last because agenda and details are both read out of
                    // it.
                    speakers    = speakers.getJSONAdapter(speakers,"speakers");
                    // The returned status is ignored; it only reports whether details is non-null.
                    loadDetails();
                    metaDataLoaded = true;
                    status = true;
                }
            }
        }
        return status;
    }
    
    
    /**
     * Only tests that details is non-null; it loads nothing.
     */
    public boolean loadDetails(){
        boolean status =false;
        if(details != null){
            status = true;
        }
        return status;
    }
    
    
    /**
     * Uses act, so an Activity must have been given through the constructor or setActivity before
     * this runs.
     */
    public void showPreview(){
        
        //Create and show information popup
        Pop_MediaInfo mi = new Pop_MediaInfo(act);
        mi.setTitle(title);
        mi.setDescription("Live Event Preview");
        // The label prefixes keep the date strings non-empty, so the empty-or-"null" guard in
        // setStartDate and setEndDate never skips them here.
        mi.setStartDate("Event Start: " + startDate);
        mi.setEndDate("Event End:" + endDate);
        mi.setText(previewDetails);
        // The dates are still set, then just hidden with GONE.
        if(hideDates){
            mi.showStartDate(false);
            mi.showEndDate(false);
        }
        mi.show();
    }
    
    
    public void setActivity(Activity activity){
        act = activity;
    }
    
    
    /**
     * Intent is addressed from the context held in c to the given activity class.
     */
    public Intent getIntent(@SuppressWarnings("rawtypes") Class myActivity){
        return new Intent(c, myActivity);
    }
    
    
    //Return if this is a preview or not
    public boolean isPreview(){
        // Only an exact, case-sensitive "Y" counts; "y" or an empty string gives false. The same
        // rule holds for isEnabled and isAdminOnly.
        boolean status =false;
        if(previewYN.contentEquals("Y")) status = true;
        return status;
    }
    
    
    //Return if this is enabled or not
    public boolean isEnabled(){
        boolean status =false;
        if(enabledYN.contentEquals("Y")) status = true;
        return status;
    }
    
    
    //Return if this is admin only or not
    public boolean isAdminOnly(){
        boolean status =false;
        if(adminYN.contentEquals("Y")) status = true;
        return status;
    }


    /**
     * Reads eventLPYN, not the showEventLP field; any value but an exact "N", including an empty
     * string, gives true.
     */
    public boolean showEventLP(){
        boolean status = true;
        if(eventLPYN.contentEquals("N")) status = false;
        return status;
    }
    
    
    //helper function for building media URLS with potentially empty variables
    public String buildMediaURL(String protocol, String server, String stream, String dir, String file){
        // Nulls become empty strings so concatenation never writes the word "null"; all-empty
        // parts still give "://" followed by two slashes.
        if(protocol == null)    protocol = "";
        if(server == null)      server = "";
        if(stream == null)      stream = "";
        if(dir == null)         dir = "";
        if(file == null)        file = "";
        
        //hardcoded correction for a stream name that is missing its slash
        if(stream.contentEquals("a1681o15")) stream = "a1681/o15";
        
        String url = "";
        if(stream.contentEquals("")) {
            //No stream specified, leave out the stream segment
            url = protocol + "://" + server + "/" + dir + "/" + file;
        }else{
            //Stream was specified, include the stream segment
            url = protocol + "://" + server + "/" + stream + "/" + dir + "/" + file;
        }
        return url;
    }

}
