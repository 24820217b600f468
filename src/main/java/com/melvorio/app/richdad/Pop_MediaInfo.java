/*
 * Shows event or media details in a cancelable dialog without a title bar. Each setter updates a
 * field and its view together and returns the dialog, so calls chain before show. The OK button
 * closes it.
 */
package com.melvorio.app.richdad;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Pop_MediaInfo extends Dialog implements
        android.view.View.OnClickListener {
    
    public Context c;
    public String title;
    public String description;
    public String startDate;
    public String endDate;
    public String text;
    public String url;
    
    public ImageView titleImage;
    public TextView titleText;
    public TextView descText;
    public TextView startDateText;
    public TextView endDateText;
    public TextView mainText;
    public TextView urlText;
    public Button okButton;
    
    public Pop_MediaInfo(Context context) {
        super(context);
        c = context;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_mediainfo);
        // Back or a tap outside also closes the dialog, in addition to the OK button.
        setCancelable(true);
        
        titleImage  = (ImageView) findViewById(R.id.titleThumbnail);
        titleText   = (TextView) findViewById(R.id.titleTextView);
        descText    = (TextView) findViewById(R.id.descTextView);
        startDateText  = (TextView) findViewById(R.id.startTextView);
        endDateText = (TextView) findViewById(R.id.endTextView);
        urlText     = (TextView) findViewById(R.id.urlTextView);
        mainText    = (TextView) findViewById(R.id.mainTextView);
        okButton    = (Button) findViewById(R.id.okButton);
        
        // The dialog is its own click listener, so onClick must check which view was tapped.
        okButton.setOnClickListener(this);
    }

    
    @Override
    public void onClick(View v) {
        // Only the OK button dismisses; other views sending clicks here are ignored.
        if (v == okButton) {
            dismiss();
        }
    }
    
    
    /**
     * Appends to the stored text and redraws the whole view, so clearText or setText should come
     * first to start from a known value.
     */
    public Pop_MediaInfo addText(String s){
        text = text + s;
        mainText.setText(text);
        return this;
    }
    
    
    /**
     * Adds a CRLF line break by the same append-and-redraw path.
     */
    public Pop_MediaInfo addTextBreak(){
        text = text + "\r\n";
        mainText.setText(text);
        return this;
    }
    
    
    public Pop_MediaInfo clearText(){
        text = "";
        mainText.setText(text);
        return this;
    }    
    
    
    public Pop_MediaInfo setTitle(String inTitle){
        title = inTitle;
        titleText.setText(inTitle);
        return this;
    }

    
    public Pop_MediaInfo setDescription(String inDescription){
        description = inDescription;
        descText.setText(inDescription);
        return this;
    }
    

    public Pop_MediaInfo setText(String inText){
        text = inText;
        mainText.setText(inText);
        return this;
    }
    
    
    public Pop_MediaInfo setStartDate(String sDate){
        
        // Null, empty or the literal "null" leaves both the field and the view unchanged, keeping
        // any earlier date.
        if(sDate == null || sDate.contentEquals("") || sDate.contentEquals("null")) return this;
        
        startDate = sDate;
        startDateText.setText(sDate);
        return this;
    }
    
    
    public Pop_MediaInfo setEndDate(String eDate){
        
        // Same rule as setStartDate: null, empty or "null" leaves the earlier end date in place.
        if(eDate == null || eDate.contentEquals("") || eDate.contentEquals("null")) return this;
        
        endDate = eDate;
        endDateText.setText(eDate);
        return this;
    }
    
    
    public Pop_MediaInfo setIcon(int image){
        titleImage.setImageResource(image);
        return this;
    }
    
    
    /**
     * Besides setting the text, it forces the URL view visible.
     */
    public Pop_MediaInfo setURL(String eventUrl){
        url = eventUrl;
        urlText.setText(eventUrl);
        urlText.setVisibility(View.VISIBLE);
        return this;
    }
    
    
    /**
     * GONE, unlike INVISIBLE, also frees the space the row took in the layout.
     */
    public Pop_MediaInfo showStartDate(boolean show){
        if(show){
            startDateText.setVisibility(View.VISIBLE);
        }else{
            startDateText.setVisibility(View.GONE);
        }
        return this;
    }

    
    public Pop_MediaInfo showEndDate(boolean show){
        if(show){
            endDateText.setVisibility(View.VISIBLE);
        }else{
            endDateText.setVisibility(View.GONE);
        }
        return this;
    }
    
}
