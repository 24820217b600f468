/*
 * Builds one replay list row from a JSON object by inflating replayvideolistitem into itself and
 * reading id, title, description, duration, file_name, enabled_yn and hide_thumb. Rows marked "N"
 * are hidden, and hide_thumb removes the thumbnail view. The thumbnail otherwise comes from
 * app.thumbDB by file name without its extension. queueThumbnail asks the app to fetch a URL and
 * shows the dark placeholder until setThumbnail supplies the bitmap. Enabled icons show only on a
 * dev phone with the streamAdmin preference.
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

public class Rel_ReplayEventListItem extends RelativeLayout {
	public final String TAG = "RichDad"; // error log key

	// Inflator
	public View itemView;

	// General
	public Context c = this.getContext();
	/**
	 * Field initializers run after super(context) and in declaration order, so c is already set
	 * when the application object is read.
	 */
	public final App_RichDad app = (App_RichDad) c
			.getApplicationContext();
	public JSONAdapter j;

	// Components
	public TextView itemId;
	public ImageView itemThumbnail;
	public TextView itemTitle;
	public TextView itemDetails;
	public TextView itemDuration;
	public ImageView itemEnabled;

	// Data
	public String id, thumbnail, title, details, fileName, duration, enabled;
	public Boolean hideThumb;

	// Layout
	public RelativeLayout itemLayout;

	// Constructors
	public Rel_ReplayEventListItem(Context context, JSONObject item) {
		super(context);

		fileName = "";

		// save the passed in context for future use
		c = context;
		j = new JSONAdapter(c);

		// Get references
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflater returns this row itself, so hiding itemView hides the whole row.
		itemView = inflater.inflate(R.layout.replayvideolistitem, this);
		itemId = (TextView) itemView.findViewById(R.id.itemId);
		itemThumbnail = (ImageView) itemView.findViewById(R.id.itemThumbnail);
		itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
		itemDetails = (TextView) itemView.findViewById(R.id.itemDetails);
		itemDuration = (TextView) itemView.findViewById(R.id.itemDuration);
		itemEnabled = (ImageView) itemView.findViewById(R.id.itemEnabled);

		id = j.getJSONString(item, "id");
		title = j.getJSONString(item, "title");
		details = j.getJSONString(item, "description");
		duration = j.getJSONString(item, "duration");
		fileName = j.getJSONString(item, "file_name");
		enabled = j.getJSONString(item, "enabled_yn");
		hideThumb = j.getJSONBoolean(item, "hide_thumb");

		// Hide disabled
		if (enabled.contentEquals("N")) {
			// The row stays in its parent but takes no space.
			itemView.setVisibility(View.GONE);
		}

		// Set strings
		itemId.setText(id);
		itemTitle.setText(title);
		itemDetails.setText(details);
		itemDuration.setText(duration);

		// This runs before drawThumbnail. A hidden thumbnail still gets its image set; it just
		// isn't shown.
		if (hideThumb) {
			showThumb(false);
		}

		// Thumbnail
		setFileName(fileName);
		// setFileName runs first, after the title text is set, so the file name fills the title
		// only when the title was "null" or empty.
		drawThumbnail();

		// Check for admin
		checkAdminStatus();

	}

	// Set Fxns
	public void setId(String id) {
		itemId.setText(id);
		this.id = id;
	}

	// Draws the thumbnail resource looked up by file name
	public void drawThumbnail() {
		// A null file name skips the lookup, leaving the layout's own image in place.
		if (fileName != null) {
			// Every occurrence is removed, not just a suffix: "talk.m4v" becomes "talk" and
			// "a.mp4.mp4" becomes "a".
			String filePrefix = fileName.replace(".3gp", "");
			filePrefix = filePrefix.replace(".mp4", "");
			filePrefix = filePrefix.replace(".m4v", "");
			itemThumbnail.setImageResource(app.thumbDB.getResource(filePrefix));
		}
	}

	public void queueThumbnail() {
		String filePrefix = fileName.replace(".3gp", "");
		filePrefix = filePrefix.replace(".mp4", "");
		filePrefix = filePrefix.replace(".m4v", "");
		// The URL is built from the same prefix plus ".jpg", e.g. "talk" ends in "talk.jpg".
		String thumbURL = "https://www.videoportal.example/assets/images/video_thumbs/"
				+ filePrefix + ".jpg";

		// then tell the app to grab this url
		app.addThumbToQueue(thumbURL);

		// set a placeholder
		itemThumbnail
				.setImageResource(R.drawable.video_placeholder_icon_dark);
	}

	/**
	 * Replaces the placeholder or resource image with the given bitmap.
	 */
	public void setThumbnail(Bitmap b) {
		BitmapDrawable d = new BitmapDrawable(b);
		itemThumbnail.setImageDrawable(d);
	}

	public void setTitle(String title) {
		itemTitle.setText(title);
	}

	public void setDetails(String details) {
		itemDetails.setText(details);
	}

	public void setFileName(String f) {
		fileName = f;
		// also set title in case none set
		if (itemTitle.getText().equals("null")
				|| itemTitle.getText().equals("")) {
			// Falls back to the file name only when the title shows the literal text "null" or
			// nothing.
			itemTitle.setText(fileName);
		}
	}

	public void setDuration(String d) {
		itemDuration.setText(d);
	}

	/**
	 * Only stores the value; icons are not redrawn until checkAdminStatus runs again.
	 */
	public void setEnabled(String enabledYn) {
		enabled = enabledYn;
	}

	// Admin Status Fxns
	public void checkAdminStatus() {
		// Both conditions must hold; the preference defaults to false when unset.
		if (app.devPhone && app.prefs.getBoolean("streamAdmin", false)) {
			showAdminIcons();
		} else {
			hideAdminIcons();
		}
	}

	public void showAdminIcons() {
		// Anything but "Y", including empty, shows the disabled icon.
		if (enabled.contentEquals("Y")) {
			itemEnabled.setImageResource(R.drawable.ico_enabled);
		} else {
			itemEnabled.setImageResource(R.drawable.ico_disabled);
		}
		itemEnabled.setVisibility(View.VISIBLE);
	}

	public void showThumb(Boolean flip) {
		// true shows the thumbnail, false collapses it so it takes no space.
		if (flip) {
			itemThumbnail.setVisibility(View.VISIBLE);
		} else {
			itemThumbnail.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the enabled icon exists on this row, so that is all there is to hide.
	 */
	public void hideAdminIcons() {
		itemEnabled.setVisibility(View.GONE);
	}
}
