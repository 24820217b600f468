package com.melvorio.app.richdad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The base of the app's screens: the shared app, the screen size class, the settings and exit
 * menu, and the ways back to sign-in, to an update and to a web page.
 */
public class Ancestor_Activity extends Activity {

	// the site that serves web content and ad landing pages
	public static final String SITE_URL = "https://www.eventsite.example/";

	public App_RichDad app;
	/**
	 * act is this screen, for use inside anonymous classes where this names the inner object.
	 */
	public Ancestor_Activity act;
	public String screenSize = "NORMAL";
	public boolean actionBar = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App_RichDad) getApplicationContext();
		act = this;
		// The action bar exists from Honeycomb (API 11) on.
		actionBar = app.deviceTools.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB;
		// from API 14 the action bar's home button starts disabled; enabling it hands its taps to onOptionsItemSelected
		if (actionBar && getActionBar() != null) getActionBar().setHomeButtonEnabled(true);
		// Size classes other than small, large and xlarge, including undefined, count as NORMAL.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenSize = "SMALL";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenSize = "LARGE";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenSize = "XLARGE";
			break;
		default:
			screenSize = "NORMAL";
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.prefs, menu);
		// Settings comes first, then exit. Both are handled below.
		getMenuInflater().inflate(R.menu.exit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_prefs:
			startActivity(new Intent(this, Act_Preference.class));
			return true;
		case R.id.menu_exit:
			// Exit finishes only this screen. Screens below it in the stack stay.
			closeActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void closeActivity() {
		finish();
	}

	/** Drops the session and goes back to the sign-in screen. */
	public void sessionExpired() {
		app.sessionExpired(this);
	}

	public void showUpdateDialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.update_text)
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Opens the store listing of this package through the market: scheme.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}

	/** Shows the site's page for an ad or link token in the app's web view. */
	public void showExternalSiteViaToken(String token) {
		Intent i = new Intent(this, Act_Website.class);
		// The token is encoded so spaces or & in it can't break the query, e.g. "a b&c" becomes
		// "a%20b%26c".
		i.putExtra("url", SITE_URL + "wt.php?m_token=" + Uri.encode(token));
		startActivity(i);
	}
}
