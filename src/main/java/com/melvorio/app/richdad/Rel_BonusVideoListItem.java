/*
 * Builds one video list row from a JSON object by inflating replayvideolistitem into itself and
 * copying id, title, description, duration, file_name and enabled_yn. Rows marked "N" are hidden.
 * The thumbnail is a bundled resource that app.thumbDB looks up by file name without its video
 * extension. queueThumbnail is the download path instead: it queues an image URL on the app and
 * shows a placeholder, and setThumbnail later takes a bitmap. The enabled/disabled icon shows only
 * on a dev phone with the streamAdmin preference set.
 */
package com.melvorio.app.richdad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.tools.JSONAdapter;

import org.json.JSONObject;

public class Rel_BonusVideoListItem extends RelativeLayout {
	public final String TAG = "RichDad"; // error log key
	
	// Inflator
	public View itemView;
	
	// General
	public Context c = this.getContext();
	public JSONAdapter j;
	/**
	 * Field initializers run after super(context) and in declaration order. c therefore already
	 * holds the constructor's context when this cast reaches the application object.
	 */
	public final App_RichDad app = (App_RichDad)c.getApplicationContext();
	
	// Components
	public TextView itemId;
	public ImageView itemThumbnail;
	public TextView itemTitle;
	public TextView itemDetails;
	public TextView itemDuration;
	public ImageView itemEnabled;
	
	// Data
	public String id, thumbnail, title, details, fileName, duration, enabled;
	
	// Layout
	public RelativeLayout itemLayout;
	
	// Constructor
	public Rel_BonusVideoListItem(Context context, JSONObject item) {
		super(context);
		
		fileName = "";
		
		// save the passed in context for future use
		c = context;
		j = new JSONAdapter(c);
		
		// Get references
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root the layout is attached to this view and the root is returned.
		// itemView is this row itself, so hiding it hides the whole row.
		itemView = inflater.inflate(R.layout.replayvideolistitem, this);
		itemId = (TextView)itemView.findViewById(R.id.itemId);
		itemThumbnail = (ImageView)itemView.findViewById(R.id.itemThumbnail);
		itemTitle = (TextView)itemView.findViewById(R.id.itemTitle);
		itemDetails = (TextView)itemView.findViewById(R.id.itemDetails);
		itemDuration = (TextView)itemView.findViewById(R.id.itemDuration);
		itemEnabled = (ImageView)itemView.findViewById(R.id.itemEnabled);
		
		id = j.getJSONString(item, "id");
		title = j.getJSONString(item, "title");
		details = j.getJSONString(item, "description");
		duration = j.getJSONString(item, "duration");
		fileName = j.getJSONString(item, "file_name");
		enabled = j.getJSONString(item, "enabled_yn");
		
		// Hide disabled
		if (enabled.contentEquals("N")) {
			// The row is not removed; GONE keeps it in its parent but gives it no space.
			itemView.setVisibility(View.GONE);
		}
		
		// Set strings
		itemId.setText(id);
		itemTitle.setText(title);
		itemDetails.setText(details);
		itemDuration.setText(duration);
		
		// Thumbnail and admin status
		setFileName(fileName);
		// setFileName runs after the title text is set, so it only fills in the title when that
		// came back as "null" or empty.
		drawThumbnail();
		checkAdminStatus();
	}
	
	// Set Fxns
	public void setId(String id) {
		itemId.setText(id);
		this.id = id;
	}
	
	public void drawThumbnail() {
		// Each replace removes every occurrence, not only a trailing one. For example, "intro.mp4"
		// gives "intro" and "a.mp4.mp4" gives "a".
		String filePrefix = fileName.replace(".3gp", "");
		filePrefix = filePrefix.replace(".mp4", "");
		filePrefix = filePrefix.replace(".m4v", "");
		itemThumbnail.setImageResource(app.thumbDB.getResource(filePrefix));
	}
	
	public void queueThumbnail() {
		String filePrefix = fileName.replace(".3gp", "");
		filePrefix = filePrefix.replace(".mp4", "");
		filePrefix = filePrefix.replace(".m4v", "");
		// The image URL is the same prefix plus ".jpg", e.g. "intro" gives ".../intro.jpg".
		String thumbURL = "https://www.videoportal.example/assets/images/video_thumbs/"+filePrefix+".jpg";

		// then tell the app to grab this url
		app.addThumbToQueue(thumbURL);
		
		// set a placeholder
		itemThumbnail.setImageResource(R.drawable.video_placeholder_icon);
	}

	/**
	 * Replaces whatever image is shown, placeholder or resource, with the given bitmap.
	 */
	public void setThumbnail(Bitmap b) {
		BitmapDrawable d = new BitmapDrawable(b);
		itemThumbnail.setImageDrawable(d);
	}

	public void setTitle(String title){
		itemTitle.setText(title);
	}

	public void setDetails(String details){
		itemDetails.setText(details);
	}
	
	public void setFileName(String f){
		fileName = f;
		// also set title in case none set
		if (itemTitle.getText().equals("null") || itemTitle.getText().equals("") ) {
			// The file name becomes the title only when the title shows the literal text "null" or
			// nothing.
			itemTitle.setText(fileName);
		}
	}

	public void setDuration(String d){
		itemDuration.setText(d);
	}
	
	/**
	 * Only the field changes; the icon is not redrawn until checkAdminStatus or showAdminIcons
	 * runs again.
	 */
	public void setEnabled(String enabledYn){
		enabled = enabledYn;
	}
	
	// Admin Status Fxns
	public void checkAdminStatus() {
		// Both conditions are needed; the preference defaults to false when unset.
		if (app.devPhone && app.prefs.getBoolean("streamAdmin", false)) {
			showAdminIcons();
		} else {
			hideAdminIcons();
		}
	}
    
    public void showAdminIcons() {
    	// Any value other than "Y", including empty or "null", gets the disabled icon.
    	if (enabled.contentEquals("Y")) {
    		itemEnabled.setImageResource(R.drawable.ico_enabled);
    	} else {
    		itemEnabled.setImageResource(R.drawable.ico_disabled);
    	}
    	itemEnabled.setVisibility(View.VISIBLE);
    }
    
    public void hideAdminIcons() {
    	itemEnabled.setVisibility(View.GONE);
    }
}
