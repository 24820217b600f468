package com.melvorio.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches images over HTTP. */
public class HttpTools {

	/** The image at url, or null when it can't be fetched or decoded. */
	public Bitmap getImage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// An HTTP error answer makes getInputStream throw, so the result is null.
			try (InputStream in = conn.getInputStream()) {
				// decodeStream returns null for data that is not an image.
				return BitmapFactory.decodeStream(in);
			} finally {
				conn.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Fetches the image at url on its own thread and sets it on view on the main thread; a failed fetch leaves view as it is. */
	public void loadImage(final String url, final ImageView view) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap b = getImage(url);
				if (b == null) return;
				// An ImageView may only be changed on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						view.setImageBitmap(b);
					}
				});
			}
		}.start();
	}
}
