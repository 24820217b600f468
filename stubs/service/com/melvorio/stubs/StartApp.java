// The start command (see README): runs the service stand-in, points the app's serviceURL setting at
// it, launches the manifest's launcher activity under Robolectric and prints what the screen shows.
package com.melvorio.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceStub stub = ServiceStub.start(0);
		try {
			Context app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serviceURL", stub.url()).commit();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			System.out.println("Service stand-in: " + stub.url());
			System.out.println("Started " + screen.getClass().getSimpleName() + ", showing:");
			print(screen.getWindow().getDecorView());
		} finally {
			stub.stop();
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String hint = t.getHint() == null ? "" : " (" + t.getHint() + ")";
			System.out.println("  " + v.getClass().getSimpleName() + ": " + t.getText() + hint);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
