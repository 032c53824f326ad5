/*
 * Drives the app from its launcher intent in a loop that advances the main looper in 50 ms steps.
 * It keeps its own back stack of ActivityControllers, because under Robolectric startActivity only
 * records the intent. Each pass builds the activities started since the last pass, drops finished
 * ones and hands back their results, prints a dialog the first time it shows, and shows a screen
 * once it has stayed on top for 1.5 s. The run ends at HomeActivity, when the stack empties, when
 * an event code is needed but not given, or at the app.wait limit.
 */
package com.raltalix.digivents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.SceltaEventoActivity;
import com.raltalix.digivents.activities.SplashActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.OutsideRouting;
import stubs.server.StandInServer;

/**
 * Starts the app as the launcher would, against the stand-in server, and shows each screen it
 * reaches (class, visible texts, a PNG under target/screens/) until the home screen. Not a test of
 * the build (no *Test name): run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.code=EXPO24] [-Dapp.wait=60]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {

	/**
	 * Shared by the whole class: started once before any run and stopped after all of them.
	 */
	private static StandInServer server;

	/** An activity on the back stack: who started it and with which request code. */
	private static class Screen {
		final ActivityController<? extends Activity> c;
		final Intent intent;
		final Activity caller;
		final int requestCode;
		/**
		 * Set by show, so each screen is printed and pictured only once, even when it is shown
		 * early because another screen covers it or it finishes.
		 */
		boolean shown;

		Screen(ActivityController<? extends Activity> c, Intent intent, Activity caller, int requestCode) {
			this.c = c;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The last element is the top activity. launch pushes onto it; finished and the clear flags
	 * pop from it.
	 */
	private final List<Screen> stack = new ArrayList<>();
	/**
	 * Counter for the picture file prefix, so the files sort in the order the screens were shown:
	 * 01-..., 02-...
	 */
	private int screens;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, which port() then reports for the routing and
		// for the base URL.
		server = StandInServer.start(0, new File("stubs/data"));
		OutsideRouting.install(server.port());
		// read by ApplicationData.BASE_URL, before the app's Application loads the class
		System.setProperty("app.baseUrl", "http://127.0.0.1:" + server.port() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		final String code = System.getProperty("app.code", "");
		// Wall-clock deadline: with the default 60, the loop gives up 60000 ms after this point.
		final long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("app.wait", "60"));
		new File("target/screens").mkdirs();
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no caller and request code -1, the launcher start never has a result delivered when
		// it finishes.
		launch(launcher, null, -1);
		long since = System.currentTimeMillis();
		boolean typed = false;
		Dialog dialog = null;
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			// Real sleep as well as looper time, so the app's background threads get to run
			// between passes.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Remembered so that a change of the top screen during this pass restarts the 1.5 s
			// wait.
			final Screen before = top();
			started();
			finished();
			if (stack.isEmpty()) {
				break;
			}
			final Screen s = top();
			if (s != before) {
				since = System.currentTimeMillis();
			}
			final Dialog d = ShadowDialog.getLatestDialog();
			// Compared by identity, so each dialog is printed once; a dialog that is no longer
			// showing is skipped.
			if (d != null && d != dialog && d.isShowing()) {
				dialog = d;
				System.out.println("  dialog: " + texts(d.getWindow().getDecorView(), new ArrayList<String>()));
			}
			// a screen is shown once it has been on top for a moment (its own loads done)
			if (!s.shown && System.currentTimeMillis() - since > 1500) {
				show(s);
				if (s.c.get() instanceof HomeActivity) {
					return;
				}
				// typed keeps a later SceltaEventoActivity from being given the code a second
				// time.
				if (s.c.get() instanceof SceltaEventoActivity && !typed) {
					if (code.isEmpty()) {
						System.out.println("The app asks for an event code (-Dapp.code=...).");
						return;
					}
					typed = true;
					final View decor = s.c.get().getWindow().getDecorView();
					// find returns the first visible match in depth-first order, so the code goes
					// into the first field and the first button is pressed.
					final EditText et = find(decor, EditText.class);
					et.setText(code);
					System.out.println("  typed " + code + " and pressed " + find(decor, Button.class).getText());
					find(decor, Button.class).performClick();
				}
			}
		}
		System.out.println(stack.isEmpty() ? "The app closed." : "Time limit reached before the home screen.");
	}

	private Screen top() {
		// Null when the stack is empty; the loop checks isEmpty before it relies on this.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Builds the activities the app started, in the order it started them, as Android would. */
	private void started() throws Exception {
		final List<Intent> intents = new ArrayList<>();
		final List<Integer> codes = new ArrayList<>();
		// Each getNextStartedActivity call consumes the most recent start, so inserting at index 0
		// restores the order in which the app started them.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			intents.add(0, i);
			// The request code is taken in the same step as the intent, so the two lists stay
			// aligned index by index.
			codes.add(0, shadowOf(top().c.get()).getNextStartedActivityForResult().requestCode);
		}
		for (int k = 0; k < intents.size(); k++) {
			// Launched in start order, each one on top of the one before it.
			launch(intents.get(k), top().c.get(), codes.get(k));
		}
	}

	private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		// An implicit intent names no activity class to build, so it is only printed.
		if (intent.getComponent() == null) {
			System.out.println("start outside the app (not followed): " + intent);
			return;
		}
		final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// CLEAR_TASK empties the whole stack. CLEAR_TOP pops down to and including the nearest
		// instance of the same class, so the new instance takes its place.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				close(stack.remove(stack.size() - 1));
			}
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int k = stack.size() - 1; k >= 0; k--) {
				if (stack.get(k).c.get().getClass() == cls) {
					while (stack.size() > k) {
						close(stack.remove(stack.size() - 1));
					}
					break;
				}
			}
		}
		if (top() != null) {
			// A screen covered before its 1.5 s wait ended is still printed and pictured now,
			// while it is still drawn.
			if (!top().shown) {
				show(top());
			}
			// The old top goes to stopped, as when another activity covers it; finished later
			// restarts and resumes it.
			top().c.pause().stop();
		}
		System.out.println("start " + cls.getSimpleName());
		stack.add(new Screen(Robolectric.buildActivity(cls, intent), intent, caller, requestCode));
		// setup takes the new activity through create, start, postCreate, resume and visible.
		top().c.setup();
	}

	/** Drops finished activities; the one that comes back on top gets its result and resumes. */
	private void finished() {
		// Walks from the top down, so removing index k leaves the lower indexes still valid.
		for (int k = stack.size() - 1; k >= 0; k--) {
			final Screen s = stack.get(k);
			if (s.c.get().isFinishing()) {
				// Only the top's finish hands control back; a finished activity lower in the stack
				// is simply dropped.
				final boolean wasTop = s == top();
				stack.remove(k);
				if (!s.shown) {
					show(s);
				}
				close(s);
				System.out.println("finish " + s.c.get().getClass().getSimpleName());
				if (wasTop && top() != null) {
					top().c.restart();
					// A result goes back only when the activity was started for one (code 0 or
					// more; the launcher start has -1) and its caller is the new top.
					if (s.requestCode >= 0 && s.caller == top().c.get()) {
						// Delivers the finished activity's result code and result intent to the
						// caller's onActivityResult.
						shadowOf(s.caller).receiveResult(s.intent, shadowOf(s.c.get()).getResultCode(), shadowOf(s.c.get()).getResultIntent());
					}
					top().c.resume();
				}
			}
		}
	}

	private static void close(Screen s) {
		try {
			s.c.pause().stop().destroy();
		} catch (IllegalStateException e) {
			// This happens, for example, with a screen that launch already stopped when another
			// covered it, so it cannot be paused again.
			s.c.destroy(); // already paused or stopped
		}
	}

	/** Prints the class and visible texts of the screen and writes its picture. */
	private void show(Screen s) {
		s.shown = true;
		final Activity a = s.c.get();
		final View decor = a.getWindow().getDecorView();
		System.out.println("screen " + a.getClass().getSimpleName() + ": " + texts(decor, new ArrayList<String>()));
		// For example, the third screen shown, if it is a SplashActivity, is written as
		// 03-SplashActivity.png.
		final File png = new File("target/screens", String.format("%02d-%s.png", ++screens, a.getClass().getSimpleName()));
		// A decor not yet laid out has zero size and gets no picture, although its texts are still
		// printed.
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			final Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.out.println("  picture " + png);
		}
	}

	private static List<String> texts(View v, List<String> out) {
		// A hidden TextView adds nothing. Buttons and EditTexts are TextViews too, so their labels
		// and contents are listed.
		if (v.isShown() && v instanceof TextView) {
			final TextView t = (TextView) v;
			// The text, or the hint in brackets when the field is empty: an empty field with the
			// hint Code prints [Code].
			final String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
			if (!text.trim().isEmpty()) {
				out.add(text.trim());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search; the first visible match wins, and null comes back when there is
		// none.
		if (cls.isInstance(v) && v.isShown()) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
