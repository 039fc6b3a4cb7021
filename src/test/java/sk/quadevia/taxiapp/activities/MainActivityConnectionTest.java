/*
 * Checks how the main screen and service react when the dispatch link breaks. setUp points server
 * 2 at a port where nothing listens, so any switch to it keeps failing. The tests close the
 * server, make it refuse the device, or quit through the dialog. They then check the warning
 * dialogs, the current server ID, what reached the server, and whether the service stopped itself.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/** Stay connected (issue 5) as the main screen shows it: lost link, refused device, logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConnectionTest extends Hosted {

	@Before
	public void setUp() {
		AppHost.prefs().putString("connection.server2_port", "9").commit(); // nothing listens there, as on the ping and HTTP hosts
	}

	@After
	public void tearDown() throws Exception {
		// Only the first test replaces server with a new one on the old port. That replacement is
		// closed here, because it is not host.server.
		if (server != host.server)
			server.close(); // server 1 as it came back
	}

	@Test
	public void lostLinkWarnsAndSwitchesBetweenTheServers() throws Exception {
		MainActivity screen = host.loginDriver();
		int port = server.getPort();
		server.close();
		// runUntil with a condition that is never true just lets wall time pass for the app's
		// timers.
		assertTrue(AppHost.runUntil(() -> !LocalService.isServerConnected(), 5000));
		AppHost.runUntil(() -> false, 2500); // the app's own retry after 2 s fails too
		// Ticks 1 and 2 still expect server 0. From tick 3 on, the failures have moved the app to
		// server 1.
		for (int tick = 1; tick <= 4; tick++) { // a try every 15 s; the third failed one switches servers
			AppHost.idle(15000);
			AppHost.runUntil(() -> false, 1000);
			assertEquals(tick < 3 ? 0 : 1, MyAppUtils.getServerID());
		}
		assertEquals(MainActivity.DIALOG_WARNING_SERVER_DISCONNECTED, (int) shadowOf(screen).getLastShownDialogId());
		// A new server on the same port stands for server 1 coming back. Two more 15 s ticks are
		// given for the switch back.
		server = new DispatchServer(port); // server 1 is back; server 2 still fails
		for (int tick = 5; tick <= 6; tick++) {
			AppHost.idle(15000);
			AppHost.runUntil(() -> false, 1000);
		}
		// After reconnecting to server 1, the app sends navcom and the server ID returns to 0.
		assertTrue(AppHost.runUntil(() -> server.getReceived().stream().anyMatch(m -> m.startsWith("navcom;0;1;0;7;")), 5000));
		assertEquals(0, MyAppUtils.getServerID());
	}

	@Test
	public void refusedDeviceGetsTheLoginDeniedDialogThenTheServiceStops() throws Exception {
		MainActivity screen = host.loginDriver();
		server.setAccept(false);
		// Once the server stops accepting, closing the socket with RECONNECT_TO_LAST_SERVER makes
		// the app reconnect and be refused.
		host.service.closeCommunicationSocket(LocalService.RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER);
		AlertDialog denied = (AlertDialog) AppHost.awaitDialog("The server refused this device");
		assertFalse(LocalService.isDeviceAccepted());
		// Confirming the denial dialog stops the service, finishes the screen and logs the driver
		// out.
		denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.runUntil(() -> shadowOf(host.service).isStoppedBySelf(), 5000));
		assertTrue(screen.isFinishing());
		assertFalse(MyAppUtils.isLoggedIn());
	}

	@Test
	public void quitDialogLogsOutFlushesTheBuffersThenStopsTheService() throws Exception {
		// A buffered position from another driver and car, an hour old. It must still reach the
		// server before the service stops, which shows the buffer is flushed on quit.
		ContentValues left = new ContentValues(); // a position an earlier driver's day left unsent
		left.put("driver_id", 2L);
		left.put("car_id", 8L);
		left.put("date", System.currentTimeMillis() - 3600000L);
		left.put("message", "pos;2;0;8;2026-01-01 08:00:00;48.1;17.1;0;0.0;0");
		left.put("prefix", "pos");
		left.put("note", "");
		MyApp.mDbHelper.insert("messages_buffer", "message", left);
		MainActivity screen = host.loginDriver();
		// Auto acceptance is switched on so the test can check that logout clears it.
		AppHost.prefs().putBoolean("others.auto_acceptance_enable", true)
				.putBoolean("app.auto_acceptance", true).commit();
		screen.findViewById(R.id.btnExit).performClick();
		assertEquals(MainActivity.DIALOG_QUIT_APPLICATION, (int) shadowOf(screen).getLastShownDialogId());
		// Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle)
		AlertDialog quit = (AlertDialog) screen.onCreateDialog(MainActivity.DIALOG_QUIT_APPLICATION, null);
		quit.show();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 50 rounds of 100 ms of scheduler time plus 30 ms of wall time, ending as soon as
		// the service stops itself.
		for (int t = 0; t < 50 && !shadowOf(host.service).isStoppedBySelf(); t++) {
			AppHost.idle(100);
			AppHost.runUntil(() -> shadowOf(host.service).isStoppedBySelf(), 30);
		}
		// The received list is read after the loop, so it holds everything sent before the stop.
		List<String> got = server.getReceived(); // as the service stopped
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		assertTrue(got.toString(), got.stream().anyMatch(m -> m.startsWith("logout;")));
		assertTrue(got.stream().anyMatch(m -> m.startsWith("pos;2;0;8;2026-01-01 08:00:00;")));
		assertTrue(got.stream().anyMatch(m -> m.startsWith("pos;1;0;7;")));
		assertFalse(MyAppUtils.isAutoAcceptance() || MyAppUtils.isLoggedIn());
		// Quitting also writes the config backup file.
		assertTrue(new File(MyApp.PATH_SDCARD + MyApp.DIRECTORY_DATA + MyApp.BACKUP_CONFIG_FILE).exists());
		assertTrue(screen.isFinishing());
	}
}
