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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevia.taxiapp.activities.LoginActivity;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Stand-in for the Android device, in Robolectric: it does the host's part only. It mounts the SD
 * card, points the app's servers at the dispatch stand-in and its other hosts at this machine, starts and binds LocalService
 * (Robolectric's startService and bindService only record the call), launches activities, runs
 * the main looper and answers the app's text-to-speech as its engine (SpeechEngine). The start
 * command and the tests use it.
 */
public class AppHost {

	/** Where the app's HTTP hosts point unless a test serves them: a loopback port nothing listens on. */
	public static final String LOOPBACK_NOTHING = "127.0.0.1:9";

	public final Application app;
	public final DispatchServer server;
	public LocalService service;

	public AppHost(DispatchServer server) {
		this.app = RuntimeEnvironment.getApplication();
		this.server = server;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only when the service's process ends
		prefs().putString("connection.server1_ip", "127.0.0.1")
				.putString("connection.server1_port", String.valueOf(server.getPort()))
				.putString("connection.server2_ip", "127.0.0.1")
				.putString("connection.server2_port", String.valueOf(server.getPort()))
				.putString("connection.http_host", LOOPBACK_NOTHING)
				.putString("connection.ping_host", LOOPBACK_NOTHING)
				.putString("ftp.hostname", "127.0.0.1")
				.commit();
	}

	/** The app's settings, to edit (commit() stores them). */
	public static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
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
		mainController = openNext(login, MainActivity.class);
		return mainController == null ? null : mainController.get();
	}

	/**
	 * Ends a test's app as a process end would: the service does not reconnect (to the next test's
	 * stand-in, not even a retry it was waiting to make), the stand-in and the HTTP server close,
	 * the statics a new process starts empty are emptied (newProcess) and the SD card is emptied.
	 */
	public void stop() throws Exception {
		LocalService.isServiceRunning = false;
		if (service != null)
			service.setShutdownGPRSinProgress(true); // a retry it still waits to make is not made
		server.close();
		runUntil(() -> !LocalService.isServerConnected(), 5000);
		// the main screen goes once what was sent to it has arrived
		if (mainController != null && !mainController.get().isDestroyed())
			mainController.pause().stop().destroy();
		newProcess();
		if (http != null)
			http.stop(0);
		// the tests of one run share the app's SD card folder: the next test's app finds it empty, as a new device
		java.nio.file.Path card = new java.io.File(sk.quadevia.taxiapp.MyApp.PATH_SDCARD).toPath();
		if (java.nio.file.Files.exists(card))
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(card)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
	}

	/**
	 * Empties the statics a new process of the app starts empty: the support library's
	 * LocalBroadcastManager (with the receivers of earlier screens) and the last messages the app
	 * keeps to drop repeated ones.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		java.lang.reflect.Field field = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		field.setAccessible(true);
		field.set(null, null);
		field = sk.quadevia.taxiapp.messages.IncomingMessageUtils.class.getDeclaredField("lastMessages");
		field.setAccessible(true);
		((java.util.Map<?, ?>) field.get(null)).clear();
	}

	private com.sun.net.httpserver.HttpServer http;

	/** Serves the app's HTTP and ping hosts on loopback until stop(): each request's path and query to the function, its answer back. */
	public void serveHttp(java.util.function.UnaryOperator<String> answer) throws java.io.IOException {
		http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			byte[] body = answer.apply(x.getRequestURI().toString()).getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		String host = "127.0.0.1:" + http.getAddress().getPort();
		prefs().putString("connection.http_host", host).putString("connection.ping_host", host).commit();
	}

	/** Like DispatchServer.waitFor, but runs the main looper meanwhile, its clock going as time goes (the app sends from it). */
	public String awaitSent(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		String message = null;
		while (message == null && System.currentTimeMillis() < end) {
			idle(20);
			message = server.waitFor(prefix, 20);
		}
		return message;
	}

	/** Like DispatchServer.waitFor, but runs the main looper meanwhile, its clock kept (what is due runs, nothing timed comes due). */
	public static String received(DispatchServer server, String prefix, long timeoutMs) {
		String[] message = new String[1];
		runUntil(() -> {
			try {
				return (message[0] = server.waitFor(prefix, 0)) != null;
			} catch (InterruptedException e) {
				return true;
			}
		}, timeoutMs);
		return message[0];
	}

	/** Runs the main looper with its clock moved on by the time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The server's lists: driver 1 Jan Novak (no password), car 7 BA-123AB. */
	public static final String DRIVERS = "drvlst;1;1_Jan Novak;1001", CARS = "vehlst;1;7_BA-123AB;1002";

	/** The launcher once the server's drivers and cars lists (DRIVERS, CARS) arrived and show. */
	public LoginActivity loginScreen() {
		return loginScreen(DRIVERS, CARS);
	}

	/** The launcher once the server's drivers and cars lists arrived and show. */
	public LoginActivity loginScreen(String drivers, String cars) {
		server.send(drivers);
		server.send(cars);
		LoginActivity login = startLogin();
		org.junit.Assert.assertTrue("lists not shown", runUntil(() -> ((android.widget.Spinner) login.findViewById(sk.quadevia.taxiapp.R.id.spinnerDriver)).getCount() > 0
				&& ((android.widget.Spinner) login.findViewById(sk.quadevia.taxiapp.R.id.spinnerCar)).getCount() > 0, 10000));
		return login;
	}

	/** Logs in driver 1 (Jan Novak) with car 7 (BA-123AB); the main screen, bound, once login went out. */
	public MainActivity loginDriver() throws InterruptedException {
		return loginDriver(CARS);
	}

	/** Logs in driver 1 (Jan Novak) with the first car of the server's cars list; the main screen, bound, once login went out. */
	public MainActivity loginDriver(String cars) throws InterruptedException {
		MainActivity main = login(loginScreen(DRIVERS, cars));
		runUntil(() -> main != null && main.isServiceConnected(), 10000);
		org.junit.Assert.assertNotNull("login not sent", awaitSent("login;", 10000));
		return main;
	}

	/** The main screen login opened; stop() ends it unless the test did. */
	public ActivityController<MainActivity> mainController;

	/** A GPS fix (now, accuracy 5 m; speed in m/s), delivered as Android delivers it, and the main looper run. */
	public static void gpsFix(double latitude, double longitude, float speed) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setTime(sk.quadevia.taxiapp.MyAppUtils.now());
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TextView with the id in the view. */
	public static String text(android.view.View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with the id on the screen. */
	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The texts a view shows, one a line. */
	public static String texts(android.view.View view) {
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText() + "\n";
		String s = "";
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				s += texts(((android.view.ViewGroup) view).getChildAt(i));
		return s;
	}

	/** The last dialog shown, once it is showing and shows the text. */
	public static android.app.Dialog awaitDialog(String text) {
		org.junit.Assert.assertTrue("no dialog with " + text, runUntil(() -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
		}, 5000));
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Writes a file on the SD card (its folders made). */
	public static void write(String path, String text) throws java.io.IOException {
		java.io.File file = new java.io.File(sk.quadevia.taxiapp.MyApp.PATH_SDCARD + path);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static long jobIds = System.nanoTime() % 1000000 * 1000;

	/** The server confirms an accepted job (msga); each time another job id, as the app drops a repeated message. */
	public void sendJobAccepted() {
		server.send("msga;" + (++jobIds) + ";2001");
	}

	/**
	 * The text-to-speech engine's part (named in robolectric.properties): as a device's engine does,
	 * it answers each new TextToSpeech with onInit(SUCCESS) soon after, on the main thread.
	 */
	@org.robolectric.annotation.Implements(android.speech.tts.TextToSpeech.class)
	public static class SpeechEngine extends org.robolectric.shadows.ShadowTextToSpeech {
		@org.robolectric.annotation.Implementation
		protected int initTts() {
			new android.os.Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS));
			return android.speech.tts.TextToSpeech.SUCCESS;
		}
	}

	/**
	 * Robolectric's showDialog(id, args) calls only onCreateDialog(id); this shadow (named in
	 * robolectric.properties) lets Android's own showDialog and removeDialog run, which call
	 * onCreateDialog(id, args) as the app's activities expect, and still records the dialog's id.
	 */
	@org.robolectric.annotation.Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@org.robolectric.annotation.Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			org.robolectric.util.ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
			return org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@org.robolectric.annotation.Implementation
		protected void removeDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).removeDialog(id);
		}

		@org.robolectric.util.reflector.ForType(Activity.class)
		interface Framework {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, android.os.Bundle args);

			@org.robolectric.util.reflector.Direct
			void removeDialog(int id);
		}
	}
}
