package com.melvorio.app.richdad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melvorio.stubs.ServiceStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh service stand-in, with the app's serviceURL pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String MEMBER = "member@example.com";
	public static final String PASSWORD = "secret1";

	protected ServiceStub stub;
	protected App_RichDad app;

	@Before
	public void startService() {
		stub = ServiceStub.start(0);
		app = (App_RichDad) RuntimeEnvironment.getApplication();
		// commit writes at once, so screens launched later in the test read the stub's URL.
		app.prefs.edit().putString("serviceURL", stub.url()).commit();
	}

	@After
	public void stopService() {
		stub.stop();
	}

	/** Signs the member in through the sign-in screen. */
	protected void signIn() {
		Act_Login login = launch(Act_Login.class);
		((EditText) login.findViewById(R.id.loginBoxUserName)).setText(MEMBER);
		((EditText) login.findViewById(R.id.loginBoxPassword)).setText(PASSWORD);
		login.findViewById(R.id.loginBoxLoginButton).performClick();
		// Sign-in counts as done once the sign-in screen finishes itself.
		waitFor(() -> login.isFinishing());
	}

	/** Runs the main looper until the condition holds (background threads answer meanwhile). */
	protected void waitFor(BooleanSupplier condition) {
		// Ten seconds from the first call. The condition is checked after every idle, so one
		// already true returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				// The pause lets background threads post their answers before the looper is idled
				// again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs step on the main thread while the service holds each answer 3 s: fails where the step waited for an answer. */
	protected void offMainThread(Runnable step) {
		// Answers are held 3000 ms against a 2000 ms limit, so a step that blocked on even one
		// answer goes over.
		stub.delayMillis = 3000;
		long t = System.currentTimeMillis();
		step.run();
		long took = System.currentTimeMillis() - t;
		stub.delayMillis = 0;
		if (took > 2000) throw new AssertionError("the main thread waited " + took + " ms for the service");
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity that activity started, waiting for it. */
	protected Intent nextStarted(Activity activity) {
		// A one-element array lets the lambda hand back the intent. Each getNextStartedActivity
		// call removes one intent from the queue.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
