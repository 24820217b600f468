/*
 * Shows a title and an icon in a cancelable dialog built from the media info layout. The setters
 * update the field and view together and return the dialog, so calls can be chained before show.
 */
package com.melvorio.app.richdad;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class Pop_HelpInfo extends Dialog implements
        android.view.View.OnClickListener {
    
    public Context c;
    public String title;
    public String description;
    
    public ImageView titleImage;
    public TextView titleText;
    public TextView descText;
    
    public Pop_HelpInfo(Context context) {
        super(context);
        c = context;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the same pop_mediainfo layout as Pop_MediaInfo, so both dialogs share view ids.
        setContentView(R.layout.pop_mediainfo);
        setCancelable(true);
        
        titleImage = (ImageView) findViewById(R.id.titleThumbnail);
        titleText  = (TextView) findViewById(R.id.titleTextView);
    }

    
    /**
     * Empty, and not registered on any view.
     */
    @Override
    public void onClick(View v) {

    }
    
    
    public Pop_HelpInfo setTitle(String inTitle){
        title = inTitle;
        titleText.setText(inTitle);
        return this;
    }
    
    
    public Pop_HelpInfo setIcon(int image){
        titleImage.setImageResource(image);
        return this;
    }
    
}
