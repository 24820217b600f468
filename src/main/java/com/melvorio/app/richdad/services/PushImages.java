package com.melvorio.app.richdad.services;

import android.content.Context;

import com.melvorio.app.richdad.R;

import java.lang.reflect.Field;

/**
 * The images a player shows for the producer's pushes. Each starts as the default 1280x800 one and
 * is replaced by the event type's own push_img_TYPE_KIND drawable where one ships.
 */
public class PushImages {

	public Context c;
	public int welcomeImage = R.drawable.push_img_welcome_1280x800;
	public int breakImage = R.drawable.push_img_break_1280x800;
	public int break60Image = R.drawable.push_img_break_1280x800;
	public int break75Image = R.drawable.push_img_break_1280x800;
	public int break90Image = R.drawable.push_img_break_1280x800;
	public int lunchImage = R.drawable.push_img_break_1280x800;
	public int endImage = R.drawable.push_img_end_1280x800;
	public int endFinalImage = R.drawable.push_img_end_1280x800;

	public PushImages(Context context) {
		c = context;
	}

	public void setEventType(String type) {
		// A null or empty type keeps the current images. A second call falls back to the first
		// type's images, not the defaults.
		if (type == null || type.length() == 0) return;
		// For example, type "ABC" gives the prefix "push_img_abc_", so a drawable named
		// "push_img_abc_break..." replaces breakImage.
		String prefix = "push_img_" + type.toLowerCase() + "_";
		welcomeImage = find(prefix + "welcome", welcomeImage);
		breakImage = find(prefix + "break", breakImage);
		// The break60, break75 and break90 images always follow breakImage.
		break60Image = breakImage;
		break75Image = breakImage;
		break90Image = breakImage;
		lunchImage = find(prefix + "lunch", lunchImage);
		endImage = find(prefix + "end", endImage);
		// With no replay drawable, the final image falls back to endImage as just chosen, not to
		// its own default.
		endFinalImage = find(prefix + "replay", endImage);
	}

	/** The first drawable whose name starts with name, else fallback. */
	private int find(String name, int fallback) {
		// Names are matched by prefix. Class.getFields gives no set order, so when several names
		// match, which one wins is not fixed.
		for (Field f : R.drawable.class.getFields()) {
			if (f.getName().startsWith(name)) {
				try {
					return f.getInt(null);
				} catch (IllegalAccessException e) {
					return fallback;
				}
			}
		}
		return fallback;
	}
}
