package com.melvorio.app.richdad.services;

import android.content.Context;

import com.melvorio.app.richdad.R;

/** Maps a video's file prefix to the thumbnail drawable of the same name. */
public class ThumbDB {

	public Context c;

	public ThumbDB(Context context) {
		c = context;
	}

	/** The drawable named filePrefix, or the placeholder where none ships. */
	public int getResource(String filePrefix) {
		// Lower-cased because drawable names are. getIdentifier gives 0 when nothing matches.
		// filePrefix must not be null.
		int id = c.getResources().getIdentifier(filePrefix.toLowerCase(), "drawable", c.getPackageName());
		return id != 0 ? id : R.drawable.video_placeholder_icon;
	}
}
