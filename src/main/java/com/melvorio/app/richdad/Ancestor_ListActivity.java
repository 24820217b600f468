package com.melvorio.app.richdad;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/** The base of the list screens: the shared app, the settings menu and the way back to sign-in. */
public class Ancestor_ListActivity extends ListActivity {

	public App_RichDad app;
	/**
	 * act is this screen, for anonymous classes such as item click listeners.
	 */
	public ListActivity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only while App_RichDad is the app's Application class.
		app = (App_RichDad) getApplicationContext();
		act = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// List screens get settings only, with no exit item.
		getMenuInflater().inflate(R.menu.prefs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_prefs) {
			startActivity(new Intent(this, Act_Preference.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Drops the session and goes back to the sign-in screen. */
	public void sessionExpired() {
		app.sessionExpired(this);
	}
}
