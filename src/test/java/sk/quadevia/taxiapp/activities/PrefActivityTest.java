/*
 * Drives the preferences screens through Robolectric against the socket server inherited from
 * Hosted. Each test starts from the login screen that setUp takes from the host. The first test
 * checks that rows of the preferences list start the matching screens, and that the connection
 * test reports success on the server's port and failure on a closed port. The second logs in,
 * changes the device id and expects a logout with cached lists cleared. The third checks that the
 * FTP password never appears as a summary.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest extends Hosted {

	private LoginActivity login;

	/**
	 * Runs before each test, so every test begins on a fresh login screen from the inherited host.
	 */
	@Before
	public void setUp() {
		login = host.loginScreen();
	}

	/** Clicks a row of the preferences page: the screen it started. */
	static String click(Activity activity, ListView list, int position) {
		// The row click only queues an intent on the activity's shadow; started then reads it
		// back. If no other screen was started, started returns null and getComponent fails with a
		// NullPointerException instead of an assertion message.
		shadowOf(list).performItemClick(position);
		return started(activity).getComponent().getClassName();
	}

	/** The next screen the app started, past the main screen brought to the front. */
	static Intent started(Activity activity) {
		Intent intent;
		// The loop has an empty body and discards intents whose class ends with "MainActivity". It
		// stops at the first other intent, or at null when the queue is empty.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null
				&& intent.getComponent().getClassName().endsWith("MainActivity"))
			;
		return intent;
	}

	private static String testConnection(PrefConnectionActivity conn) {
		// The "connection_test" entry is a clickable preference whose summary is rewritten with
		// the outcome of the test.
		Preference test = conn.findPreference("connection_test");
		test.performClick(conn.getPreferenceScreen());
		// Waits up to 15000 ms for isConnectionInProgress to clear, so the summary read next holds
		// the final result and not an intermediate state.
		AppHost.runUntil(() -> !conn.isConnectionInProgress, 15000);
		return test.getSummary().toString();
	}

	@Test
	public void preferencesPageOpensEachScreenAndTestsTheConnection() throws Exception {
		login.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		PrefActivity pref = AppHost.openNext(login, PrefActivity.class).get();
		ListView list = (ListView) pref.findViewById(R.id.listView);
		// Positions 1, 2, 3 and 6 are checked here. FtpTest clicks position 4 of the same list to
		// download a configuration.
		assertEquals(PrefConnectionActivity.class.getName(), click(pref, list, 1));
		assertEquals(PrefOthersActivity.class.getName(), click(pref, list, 2));
		assertEquals(PrefManagerActivity.class.getName(), click(pref, list, 3));
		assertEquals(LogActivity.class.getName(), click(pref, list, 6));

		// Builds a new connection screen directly rather than from the started intent; setup()
		// takes it through create, start and resume.
		PrefConnectionActivity conn = Robolectric.buildActivity(PrefConnectionActivity.class).setup().get();
		assertEquals("Current value : " + server.getPort(), conn.findPreference("connection.server1_port").getSummary());
		// The summary spans several lines joined by newlines, so contains is used in case the
		// result text carries more.
		assertTrue(testConnection(conn).contains("Connection test successful\nIP: 127.0.0.1\nPort: " + server.getPort()));
		assertTrue(AppHost.runUntil(() -> !server.isConnected(), 1000)); // the test hangs up
		// Binding port 0 lets the system pick a free port. Closing the socket right away leaves a
		// port with no listener, so the second connection test must fail there.
		ServerSocket free = new ServerSocket(0);
		free.close();
		((EditTextPreference) conn.findPreference("connection.server1_port")).setText(String.valueOf(free.getLocalPort()));
		assertTrue(testConnection(conn).contains("Connection test failed\nIP: 127.0.0.1\nPort: " + free.getLocalPort()));

		PrefOthersActivity others = Robolectric.buildActivity(PrefOthersActivity.class).setup().get();
		assertFalse(others.findPreference("ui.stt").isEnabled());
		assertFalse(others.findPreference("others.auto_acceptance_enable").isEnabled());
	}

	@Test
	public void deviceIdChangeResetsListTimesAndLogsOut() throws Exception {
		// The login must reach the server and refresh the drivers list, so the reset checked below
		// has something to clear.
		MainActivity main = host.login(login);
		assertNotNull(server.waitFor("login;", 10000));
		assertTrue(MyAppUtils.getLastUpdateDrivers() > 0);
		// Page 1 of the main screen has its own list, and row 1 there also opens the connection
		// screen.
		ListView list = (ListView) main.openPage(1, null).getLayout().findViewById(R.id.listView);
		assertEquals(PrefConnectionActivity.class.getName(), click(main, list, 1));
		PrefConnectionActivity conn = Robolectric.buildActivity(PrefConnectionActivity.class).setup().get();
		((EditTextPreference) conn.findPreference("connection.device_id")).setText("42");
		// Setting the device id text is the only action taken. Everything that follows, including
		// both screens finishing, must come from that change, within 5000 ms.
		AppHost.runUntil(() -> main.isFinishing(), 5000);
		assertTrue(conn.isFinishing() && main.isFinishing());
		assertFalse(MyAppUtils.isLoggedIn());
		assertEquals(0L, MyAppUtils.getLastUpdateDrivers() + MyAppUtils.getLastUpdateCars());
		// The drivers table itself is emptied, not just its update time.
		assertEquals(0, MyApp.mDbHelper.getCursorDrivers(null).getCount());
	}

	@Test
	public void summaryNeverShowsTheFtpPassword() {
		PrefConnectionActivity conn = Robolectric.buildActivity(PrefConnectionActivity.class).setup().get();
		((EditTextPreference) conn.findPreference("ftp.username")).setText("taxi");
		((EditTextPreference) conn.findPreference("ftp.password")).setText("secret");
		// The username summary shows its value after the "Current value : " prefix, while the
		// password keeps a null summary.
		assertEquals("Current value : taxi", conn.findPreference("ftp.username").getSummary());
		assertNull(conn.findPreference("ftp.password").getSummary());
	}
}
