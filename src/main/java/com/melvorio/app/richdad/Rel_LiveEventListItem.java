/*
 * Builds one live event list row from a JSON object by inflating livevideolistitem into itself and
 * reading text fields plus preview_yn, admin_yn, stream_file and hide_thumb. Disabled rows are
 * hidden unless the stream is an admin stream on a dev phone. Admin icons show enabled state and a
 * preview marker. setThumbnail downloads an image on a worker thread into the shared thumb field.
 * It then signals thumbHandler, which applies the image on the thread that built the row.
 */
package com.melvorio.app.richdad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.tools.JSONAdapter;

import org.json.JSONObject;

public class Rel_LiveEventListItem extends RelativeLayout {
	
	public final String TAG = "RichDad"; // error log key
	
	// Inflator
	public View itemView;
	
	// General
	public Context c = this.getContext();
	public JSONAdapter j;
	/**
	 * Field initializers run after super(context) in declaration order, so c already holds the
	 * passed context here.
	 */
	public final App_RichDad app = (App_RichDad)c.getApplicationContext();
	
	// Components
	public TextView itemId;
	public ImageView itemThumbnail;
	public TextView itemTitle;
	public TextView itemDetails;
	public TextView itemDuration;
	public ImageView itemEnabled;
	public ImageView itemPreview;
	
	// Data
	public String id, thumbnail, title, details, enabled, preview, adminStream, fileName, duration;
	public Bitmap thumb;
	/**
	 * Overwritten in the constructor by hide_thumb.
	 */
	public Boolean hideThumb = false;

	// Constructor
	public Rel_LiveEventListItem(Context context, JSONObject item) {
		super(context);

		// save the passed in context for future use
		c = context;
		j = new JSONAdapter(c);

		// Get references
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root the inflater returns this row, so itemView.setVisibility affects
		// the whole row.
		itemView = inflater.inflate(R.layout.livevideolistitem, this);

		itemId = (TextView)itemView.findViewById(R.id.itemId);
		itemThumbnail = (ImageView)itemView.findViewById(R.id.itemThumbnail);
		itemTitle = (TextView)itemView.findViewById(R.id.itemTitle);
		itemDetails = (TextView)itemView.findViewById(R.id.itemDetails);
		itemDuration = (TextView)itemView.findViewById(R.id.itemDuration);
		itemEnabled = (ImageView)itemView.findViewById(R.id.itemEnabled);
		itemPreview = (ImageView)itemView.findViewById(R.id.itemPreview);

		id = j.getJSONString(item, "id");
		title = j.getJSONString(item,  "title");
		details = j.getJSONString(item, "description");
		duration = j.getJSONString(item, "duration");
		enabled = j.getJSONString(item,  "enabled_yn");
		preview = j.getJSONString(item, "preview_yn");
		adminStream = j.getJSONString(item, "admin_yn");		
		fileName = j.getJSONString(item, "stream_file");
		hideThumb = j.getJSONBoolean(item, "hide_thumb");
		
		// Both checks depend only on the fields read above, not on the text views, so they can run
		// before the text is set.
		checkEnabled();
		checkAdminStatus();

		itemId.setText(id);
		setTitle(title);
		setDetails(details);
		setDuration(duration);
		// Shows the placeholder until setThumbnail delivers a downloaded image.
		itemThumbnail.setImageResource(R.drawable.video_placeholder_icon_dark);
		
		if (hideThumb) {
			// GONE removes the thumbnail's space, not just its image.
			showThumb(false);
		}
	}

	// Set Fxns
	public void setId(String id) {
		// Only the displayed text changes; the id field keeps its constructor value.
		itemId.setText(id);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, which is the thread
	 * running the constructor. Messages from the download thread are therefore handled there,
	 * where the view may be touched.
	 */
	public Handler thumbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only show if not pathetic
			if (thumb.getHeight() > 1) {
				BitmapDrawable d = new BitmapDrawable(thumb);
				itemThumbnail.setImageDrawable(d);
			}
		};
	};
	
	public void setThumbnail() {
		new Thread() {
			@Override
			public void run() {
				
				// As in the other rows, every ".3gp", ".mp4" or ".m4v" is stripped, so "show.mp4"
				// becomes "show".
				String filePrefix = fileName.replace(".3gp", "");
				filePrefix = filePrefix.replace(".mp4", "");
				filePrefix = filePrefix.replace(".m4v", "");
				String thumbURL = "https://www.videoportal.example/assets/images/video_thumbs/"+filePrefix+".jpg";

				// This blocking network call stays off the caller's thread. The message is sent
				// only after thumb is assigned, so the handler reads the new value.
				thumb = app.httpTools.getImage(thumbURL);

				thumbHandler.sendEmptyMessage(0);
			}
		}.start();
		
		// Runs at once on the calling thread, before the download ends, so the placeholder shows
		// until the handler swaps it.
		itemThumbnail.setImageResource(R.drawable.video_placeholder_icon_dark);
	}
	
	// Enabled Toggle: disabled items stay visible only for admin streams on a dev phone
	public void checkEnabled() {
		// A null or non-"Y" admin_yn counts as not an admin stream, and on such rows enabled_yn
		// "N" hides the row.
		if (adminStream == null || !adminStream.contentEquals("Y") || !app.devPhone) {
			// don't show things that aren't enabled
			if (enabled.contentEquals("N")) itemView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores only; visibility and icons are not re-evaluated.
	 */
	public void setEnabled(String e){
		enabled = e;
	}
	
	// Preview Toggle
	public void setPreview(String p){
		// Stores only; the preview marker is updated on the next showAdminIcons.
		preview = p;
	}

	public void setTitle(String title){
		itemTitle.setText(title);
	}
	
	public void setDetails(String details){
		itemDetails.setText(details);
	}

	public void setDuration(String d){
		itemDuration.setText(d);
	}
	
	public void setFileName(String f){
		fileName = f;
		// also set title in case none set
		if (itemTitle.getText().equals("null") || itemTitle.getText().equals("") ) {
			// Falls back to the file name only when the title shows the literal text "null" or
			// nothing.
			itemTitle.setText(fileName);
		}
	}
	
    // Admin Status Fxns
	public void checkAdminStatus() {
		// The preference defaults to false, so both icons stay hidden unless it is set on a dev
		// phone.
		if (app.devPhone && app.prefs.getBoolean("streamAdmin", false)) {
			showAdminIcons();
		} else {
			hideAdminIcons();
		}
	}
    
    public void showAdminIcons() {
    	if (enabled.contentEquals("Y")) {
    		itemEnabled.setImageResource(R.drawable.ico_enabled);
    	} else {
    		itemEnabled.setImageResource(R.drawable.ico_disabled);
    	}
    	itemEnabled.setVisibility(View.VISIBLE);
    	
    	// The preview marker appears only for "Y"; any other value hides it.
    	if (preview.contentEquals("Y")) {
    		itemPreview.setVisibility(View.VISIBLE);
    	} else {
    		itemPreview.setVisibility(View.GONE);
    	}
    	    	
    }
    
    public void showThumb(Boolean flip) {
    	if (flip) {
			itemThumbnail.setVisibility(View.VISIBLE);
    	}else{
    		itemThumbnail.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Both admin markers are hidden together, mirroring showAdminIcons.
     */
    public void hideAdminIcons() {
    	itemEnabled.setVisibility(View.GONE);
    	itemPreview.setVisibility(View.GONE);
    }
}
