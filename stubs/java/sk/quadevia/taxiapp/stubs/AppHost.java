package sk.quadevia.taxiapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevia.taxiapp.activities.LoginActivity;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Stand-in for the Android device, in Robolectric: it does the host's part only. It mounts the SD
 * card, points the app's first server at the dispatch stand-in, starts and binds LocalService
 * (Robolectric's startService and bindService only record the call), launches activities and runs
 * the main looper. The start command and the tests use it.
 */
public class AppHost {

	public final Application app;
	public final DispatchServer server;
	public LocalService service;

	public AppHost(DispatchServer server) {
		this.app = RuntimeEnvironment.getApplication();
		this.server = server;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("connection.server1_ip", "127.0.0.1")
				.putString("connection.server1_port", String.valueOf(server.getPort()))
				.commit();
	}

	/** Creates LocalService as Android would on the first startService and hands its binder to bindService. */
	public LocalService startService() {
		service = Robolectric.buildService(LocalService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				service.onBind(new Intent(app, LocalService.class)));
		return service;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The launcher, with the server's drivers and cars lists arrived. */
	public LoginActivity startLogin() {
		if (service == null)
			startService();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		runUntil(() -> server.isConnected(), 10000);
		return login;
	}

	/** Opens the activity the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(cls, intent).setup();
	}

	/** The text of the last toast the app showed (MyToast puts it in its own view), or null. */
	public static String latestToast() {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		return toast == null ? null : ((android.widget.TextView) toast.getView()
				.findViewById(sk.quadevia.taxiapp.R.id.txtMessage)).getText().toString();
	}

	/** Logs the selected driver in with the selected car and opens the main screen. */
	public MainActivity login(LoginActivity login) {
		login.findViewById(sk.quadevia.taxiapp.R.id.btnLogin).performClick();
		ActivityController<MainActivity> main = openNext(login, MainActivity.class);
		return main == null ? null : main.get();
	}

	/**
	 * Ends the test's run as Android ends the app's process: the service is destroyed, so its
	 * connection closes without reconnecting, and the stand-in closes.
	 */
	public void stop() throws Exception {
		if (service != null)
			service.onDestroy();
		server.close();
		newProcess();
	}

	/**
	 * Robolectric keeps static fields from test to test; those that a new process of the app starts
	 * empty are emptied: the support library's LocalBroadcastManager instance, with the receivers of
	 * an earlier run, and the last messages the app remembers to drop resent ones.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		java.lang.reflect.Field field = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		field.setAccessible(true);
		field.set(null, null);
		field = sk.quadevia.taxiapp.messages.IncomingMessageUtils.class.getDeclaredField("lastMessages");
		field.setAccessible(true);
		((java.util.Map<?, ?>) field.get(null)).clear();
	}
}
