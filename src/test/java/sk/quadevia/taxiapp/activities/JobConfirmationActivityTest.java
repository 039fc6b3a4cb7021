/*
 * Runs the app under Robolectric against a DispatchServer. setUp sends a two-car vehicle list and
 * logs in. Each test then pushes job lines, waits for the app's outgoing messages by prefix, and
 * checks the confirmation screen, the toasts and the jobs table. The cases cover acceptance,
 * rejection, a job given to another car, cancellation, timeouts, audio addresses, spoken answers,
 * auto acceptance and test mode. Static helpers build job lines, feed GPS fixes, write preferences
 * and open the activity the app started last, because Robolectric does not launch started
 * activities by itself.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/** A job arrives (msg type 1) at a logged-in driver: confirmation screens, auto acceptance, test mode. */
@RunWith(RobolectricTestRunner.class)
public class JobConfirmationActivityTest extends Hosted {

	/**
	 * A '#'-separated pickup address; the screen shows it as "Bratislava Obchodna 12 ", so its
	 * first and last fields are not displayed.
	 */
	private static final String FROM = "SK#Bratislava#Obchodna#12#Obchodna dvanast";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Sent before login, so the car spinner fills with two entries, matching the count passed
		// to login.
		server.send("vehlst;1;7_BA-123AB;8_BA-456CD;1002");
		main = login(host, 2);
	}

	/** The server's drivers list arrives, Jan Novak logs in with car 7 and the main screen sends login. */
	public static MainActivity login(AppHost host, int cars) {
		host.server.send("drvlst;1;1_Jan Novak;1001");
		LoginActivity login = host.startLogin();
		Spinner drivers = (Spinner) login.findViewById(R.id.spinnerDriver), carList = (Spinner) login.findViewById(R.id.spinnerCar);
		// Login proceeds only once both spinners hold the lists the server sent, within ten
		// seconds.
		assertTrue(AppHost.runUntil(() -> drivers.getCount() == 1 && carList.getCount() == cars, 10000));
		MainActivity main = host.login(login);
		assertNotNull(await(host.server, "login;"));
		return main;
	}

	/** A GPS fix reaches the service's location listener. */
	public static void gps(AppHost host, double latitude, double longitude) {
		Location here = new Location("gps");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		// Calls the service's listener directly, so no location provider is involved.
		host.service.mLocationListener.onLocationChanged(here);
	}

	/** msg line as the dispatch server sends a job: pickup, destination, coordinates, timeout, car count. */
	public static String job(long serverId, String from, String fromGps, int timeout, int cars) {
		// serverId appears three times: as it is, with 9 in front and with 7 in front. For 501,
		// the app echoes 9501 in its msgn replies and 7501 in its not message.
		return "msg;3;0;7;" + serverId + ";Note;2024-01-01 10:00:00;1;9" + serverId + ";" + from
				+ ";SK#Bratislava#Hlavna#1;" + fromGps + ";48.2,17.2;0;" + timeout + ";" + cars + ";7" + serverId;
	}

	private String await(String prefix) {
		return await(server, prefix);
	}

	/** Runs the main looper until the stand-in received a message starting with prefix. */
	public static String await(DispatchServer server, String prefix) {
		return AppHost.received(server, prefix, 10000);
	}

	/** The screen of the given class that the app started last, opened as Android would; null if none. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent[] next = new Intent[1];
		AppHost.runUntil(() -> {
			// Drains every intent started so far and keeps the last one of the wanted class,
			// discarding the rest. It keeps polling until one is found or 3000 ms pass.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					next[0] = i;
			return next[0] != null;
		}, 3000);
		// Returns null when no such intent appeared, which tests use to assert that a screen did
		// not open.
		return next[0] == null ? null : Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An activity of another app installed on the device. */
	public static ResolveInfo app(String activity) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package is everything before the last dot, so "com.example.voice.Search" gives
		// "com.example.voice".
		info.activityInfo.packageName = activity.substring(0, activity.lastIndexOf('.'));
		info.activityInfo.name = activity;
		return info;
	}

	public static void prefs(Object... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MyApp.mContext).edit();
		// Arguments alternate key and value. Boolean values go in as booleans and anything else is
		// cast to String; commit writes the values before the job lines are sent.
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			else e.putString((String) keyValues[i], (String) keyValues[i + 1]);
		e.commit();
	}

	@Test
	public void jobArrivesIsShownAcceptedAndRideStarts() throws Exception {
		server.send(job(501, FROM, "48.1,17.1", 30, 2));
		assertNotNull(await("not;7501;"));
		JobConfirmationActivity screen = open(main, JobConfirmationActivity.class);
		assertEquals("Bratislava Obchodna 12 ", text(screen, R.id.txtPlaceFrom));
		assertEquals("Bratislava Hlavna 1 ", text(screen, R.id.txtPlaceTo));
		assertEquals("Cars on the stand: 2", text(screen, R.id.txtStand));
		// The button counts down from the 30 s timeout, so it reads 30 or 29 depending on whether
		// a tick has already run.
		assertTrue(text(screen, R.id.btnAccept).matches("Accept \\((30|29)\\)"));
		assertEquals("Accepted 0, unprocessed 1", screen.getTitle());

		screen.findViewById(R.id.btnAccept).performClick();
		// An accepted job's reply ends in ;1;1;0;0;, while the rejections below end in ;1;0;1;0;.
		assertNotNull(await("msgn;3;501;9501;1;1;0;0;"));
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progressBar); // 20 s for the server's answer
		// While the app waits for the server's answer, the 20-step bar replaces the accept button.
		assertTrue(bar.isShown() && bar.getMax() == 20 && !screen.findViewById(R.id.btnAccept).isShown());
		server.send("msga;501;8501");
		assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
		assertEquals("The job was accepted", AppHost.latestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertTrue(LocalService.mRide.isActive());
	}

	@Test
	public void rejectGivenToAnotherCarAndCancelLeadToTheNextJob() throws Exception {
		for (int id = 501; id <= 503; id++)
			server.send(job(id, FROM.replace("12", "" + id), "48.1,17.1", 0, 0));
		assertNotNull(await("not;7503;"));
		JobConfirmationActivity screen = open(main, JobConfirmationActivity.class);
		host.mainController.pause().stop(); // as Android stops the main screen behind the confirmation screen
		assertEquals("Bratislava Obchodna 501 ", text(screen, R.id.txtPlaceFrom));
		screen.findViewById(R.id.btnReject).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		assertNotNull(await("msgn;3;501;9501;1;0;1;0;"));
		assertEquals("Bratislava Obchodna 502 ", text(screen, R.id.txtPlaceFrom));

		screen.findViewById(R.id.btnReject).performClick(); // the question about 502 is open
		// A msgr for 502 arrives while the question about 502 is still open. The screen moves on
		// to 503, and the toast names the car from the vehicle list.
		server.send("msgr;502;8;8502");
		assertTrue(AppHost.runUntil(() -> text(screen, R.id.txtPlaceFrom).contains("503"), 5000));
		assertEquals("The job was given to car BA-456CD", AppHost.latestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // and closes with it

		server.send("jobc;503;8503");
		assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
		assertEquals("The job was canceled", AppHost.latestToast());
		assertNotNull(await("evt;6;"));
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertEquals(2, host.service.getPositionStatus());
		// Brings the main screen back to resumed after the stop above.
		host.mainController.restart().resume();
	}

	@Test
	public void timedOutJobIsRejectedOnlyWhenAnotherOneWaits() throws Exception {
		server.send(job(501, FROM, "48.1,17.1", 2, 0));
		JobConfirmationActivity screen = open(main, JobConfirmationActivity.class);
		// Idling three seconds passes the 2 s timeout. The button loses its countdown, and nothing
		// is sent while no other job waits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Accept", text(screen, R.id.btnAccept));
		assertFalse(server.getReceived().stream().anyMatch(m -> m.startsWith("msgn;3;501;")));

		server.send(job(502, FROM.replace("12", "502"), "48.1,17.1", 0, 0));
		// Only the arrival of a second job makes the app reject the timed-out 501 and show 502.
		assertNotNull(await("msgn;3;501;9501;1;0;1;0;"));
		assertEquals("Bratislava Obchodna 502 ", text(screen, R.id.txtPlaceFrom));
	}

	@Test
	public void addressWithUrlIsDownloadedAndPlayed() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] audio = "ID3 address audio".getBytes();
		CountDownLatch slow = new CountDownLatch(1);
		http.createContext("/a.mp3", ex -> {
			try {
				// A request with a query string blocks until the latch opens, which holds job
				// 500's download while that job is canceled.
				if (ex.getRequestURI().getQuery() != null) slow.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, audio.length);
			ex.getResponseBody().write(audio);
			ex.close();
		});
		http.start();
		try {
			String url = "SK#Bratislava#http://127.0.0.1:" + http.getAddress().getPort() + "/a.mp3";
			server.send(job(500, url + "?slow", "48.1,17.1", 0, 0));
			server.send(job(501, url, "48.1,17.1", 0, 0));
			JobConfirmationActivity screen = open(main, JobConfirmationActivity.class);
			assertEquals("Audio recording", text(screen, R.id.txtPlaceFrom));
			server.send("jobc;500;8500"); // canceled while its address downloads
			// The title drops back to one unprocessed job once 500 is canceled, although its
			// download is still running.
			assertTrue(AppHost.runUntil(() -> "Accepted 0, unprocessed 1".contentEquals(screen.getTitle()), 5000));
			slow.countDown();
			File file = new File(MyApp.PATH_DOWNLOADS + "501.mp3");
			assertTrue(AppHost.runUntil(() -> file.length() == audio.length && !ShadowDialog.getLatestDialog().isShowing(), 10000));
			assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
			AppHost.runUntil(() -> false, 300);
			// Counts playEarcon log lines after a short wait for the playback calls.
			assertEquals(2, ShadowLog.getLogsForTag("TextToSpeech").stream().filter(l -> l.msg.startsWith("playEarcon")).count()); // 501's address, twice

			// With the speech engine reported failed, the next address must still be downloaded
			// and its dialog closed.
			MyApp.getInstance().onInit(TextToSpeech.ERROR); // the speech engine fails
			server.send(job(502, url, "48.1,17.1", 0, 0));
			assertNotNull(await("not;7502;"));
			screen.findViewById(R.id.btnReject).performClick();
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
			File next = new File(MyApp.PATH_DOWNLOADS + "502.mp3");
			assertTrue(AppHost.runUntil(() -> next.length() == audio.length && !ShadowDialog.getLatestDialog().isShowing(), 10000));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void speechRecognizerTakesTheAnswersFromTheSettings() throws Exception {
		voiceSearch();
		prefs(MyAppUtils.KEY_STT, true, MyAppUtils.KEY_STT_POSITIVE_ANSWER, "^sure", MyAppUtils.KEY_STT_NEGATIVE_ANSWER, "^never");
		// The timeout of 1 s gives 500 a countdown, so after two idle seconds it is rejected
		// without an answer.
		server.send(job(500, FROM.replace("12", "500"), "48.1,17.1", 1, 0)); // 1 s to answer
		server.send(job(501, FROM, "48.1,17.1", 0, 0));
		server.send(job(502, FROM.replace("12", "502"), "48.1,17.1", 0, 0));
		JobConfirmationActivitySTT screen = open(main, JobConfirmationActivitySTT.class);
		assertTrue(AppHost.runUntil(() -> MyApp.mDbHelper.getTableJobs().getNewJobsCount() == 3, 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(await("msgn;3;500;9500;1;0;1;0;"));
		// After "what", 501 stays on screen because its timeout is 0 and no countdown can reject
		// it.
		answer("what"); // not understood: 501 has no countdown to go on with
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Bratislava Obchodna 12 ", text(screen, R.id.txtPlaceFrom));
		// Matches the ^never pattern from the settings, so 501 is rejected; "sure" below matches
		// ^sure and accepts 502.
		answer("never mind");
		assertNotNull(await("msgn;3;501;9501;1;0;1;0;"));
		assertEquals("Bratislava Obchodna 502 ", text(screen, R.id.txtPlaceFrom));
		answer("sure");
		assertNotNull(await("msgn;3;502;9502;1;1;0;0;"));
		server.send("msga;502;8502");
		assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
	}

	/** The device's voice search, which RecognizerIntent.getVoiceDetailsIntent looks for. */
	private static void voiceSearch() {
		ResolveInfo voice = app("com.example.voice.Search");
		voice.activityInfo.metaData = new Bundle();
		voice.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.voice.Details");
		shadowOf(MyApp.mContext.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), voice);
	}

	@Test
	public void secondVoiceScreenClosingLeavesTheFirstItsCountdown() throws Exception {
		voiceSearch();
		prefs(MyAppUtils.KEY_STT, true);
		server.send(job(501, FROM, "48.1,17.1", 1, 0));
		server.send(job(502, FROM.replace("12", "502"), "48.1,17.1", 0, 0));
		JobConfirmationActivitySTT screen = open(main, JobConfirmationActivitySTT.class);
		assertTrue(AppHost.runUntil(() -> MyApp.mDbHelper.getTableJobs().getNewJobsCount() == 2, 5000));
		// A second instance runs its whole lifecycle and is destroyed; the first screen's
		// countdown must still reject 501 afterwards.
		Robolectric.buildActivity(JobConfirmationActivitySTT.class).setup().pause().stop().destroy(); // a second copy opens and closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(await("msgn;3;501;9501;1;0;1;0;"));
		assertEquals("Bratislava Obchodna 502 ", text(screen, R.id.txtPlaceFrom));
	}

	/** TTS finishes the "speak now" prompt, the recognizer hears the phrase. */
	private void answer(String phrase) {
		assertEquals("Speak now", shadowOf(MyApp.mTTS).getLastSpokenText());
		// Finishing the prompt with this utterance id is what starts the recognizer, which is then
		// read back below.
		shadowOf(MyApp.mTTS).getUtteranceProgressListener().onDone("START_RECORDING");
		AppHost.runUntil(() -> false, 100);
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrase)));
		shadowOf(recognizer).triggerOnResults(results);
	}

	@Test
	public void autoAcceptanceTakesJobsWithinItsDistanceOnly() throws Exception {
		prefs(MyAppUtils.KEY_AUTO_ACCEPTANCE_ENABLE, true, MyAppUtils.KEY_AUTO_ACCEPTANCE_DISTANCE, "1000");
		gps(host, 48.1, 17.1);
		// Clicking the checkbox turns auto acceptance on, as the next assertion checks.
		main.openPage(2, null).getLayout().findViewById(R.id.chkAutoAccept).performClick();
		assertTrue(MyAppUtils.isAutoAcceptance());

		// One degree of latitude is about 111.2 km, so 0.01° gives about 1112 m, over the 1000 m
		// limit, and 0.005° gives about 556 m, within it.
		server.send(job(501, FROM, "48.11,17.1", 0, 0)); // 1112 m away: the screen asks
		assertNotNull(open(main, JobConfirmationActivity.class));
		server.send(job(502, FROM, "48.105,17.1", 0, 0)); // 556 m away: accepted at once
		assertNotNull(await("msgn;3;502;9502;1;1;0;0;"));
		assertNull(open(main, JobConfirmationActivity.class));
		// Within 100 ms no reply goes out for 501 while 502's acceptance is pending.
		assertNull(server.waitFor("msgn;3;501;", 100));
		server.send("msga;502;8502");
		assertNotNull(await("msgn;3;501;9501;1;0;1;0;")); // the waiting job is rejected
		// After the accepted job, auto acceptance is off, and only 502 ends up in the jobs table.
		assertFalse(MyAppUtils.isAutoAcceptance());
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount());
	}

	@Test
	public void testModeRunsTheJobWithoutTheScreen() throws Exception {
		// In test mode with a sleep of "10", the job is accepted without a screen. It is followed
		// by msgloc, a second msgn ending in ;1 and then evt;6.
		prefs(MyAppUtils.KEY_TEST, true, MyAppUtils.KEY_TEST_SLEEP, "10");
		server.send(job(501, FROM, "48.1,17.1", 0, 0));
		assertNotNull(await("msgn;3;501;9501;1;1;0;0;"));
		assertNotNull(await("msgloc;501;;0;0;"));
		assertNotNull(await("msgn;3;501;9501;1;1;0;1;"));
		assertNotNull(await("evt;6;"));
		assertNull(open(main, JobConfirmationActivity.class));
	}
}
