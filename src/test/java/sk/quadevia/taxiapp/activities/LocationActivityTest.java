/*
 * Checks the place picker that a customer's call opens. In setUp a driver logs in against a local
 * dispatch server with call blocking and both Bluetooth switches on, and the server's place list
 * is loaded first. The tests then drive the phone through phone(), open the screen and tap a grid
 * cell through clickPlace, and answer the resulting calljob request from the server. The first
 * test follows a ringing call through to the dialled number and the logout that turns Bluetooth
 * off. The second lets the request go unanswered.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.call.CallReceiverTest;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest extends Hosted {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// These preferences are committed before logging in. The first test relies on call
		// blocking, on the adapter being on after login, and on it being off after logout.
		AppHost.prefs().putBoolean("others.block_incomming_calls", true)
				.putBoolean("others.bluetooth_on_startup", true).putBoolean("others.bluetooth_off_after_finish", true).commit();
		// The place list is queued before login. setUp then polls for up to 10 s until the POI
		// cursor holds both entries, because clickPlace asserts exactly two grid cells.
		server.send("loclst;1;5_Airport_48,17_17,21;6_Station_48,15_17,10;1003");
		main = host.loginDriver();
		AppHost.runUntil(() -> MyApp.mDbHelper.getCursorPOI().getCount() == 2, 10000);
	}

	/** The call state as Android reports it: to the listeners and as a PHONE_STATE broadcast. */
	static void phone(int state, String extraState, String number) {
		// The shadow's call state reaches the listeners and the broadcast reaches the receivers.
		// Offhook and idle pass a null number, so no number extra is added for them.
		shadowOf((TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extraState);
		MyApp.mContext.sendBroadcast(number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Draining the main looper runs the receivers before the caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LocationActivity clickPlace(Intent intent, int position) {
		// setup() runs create, start and resume, so the grid is laid out. populateItems builds the
		// item views that performItemClick needs.
		LocationActivity loc = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
		GridView grid = (GridView) loc.findViewById(R.id.gridView);
		assertEquals(2, grid.getCount());
		shadowOf(grid).populateItems();
		shadowOf(grid).performItemClick(position);
		return loc;
	}

	@Test
	public void customersCallOpensThePlacesAndCallJobResultStartsTheCall() throws Exception {
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "0903123456");
		// With blocking on, the log must record the call being ended through ITelephony.endCall().
		// The (?s) flag lets .* cross the log's line breaks.
		assertTrue(CallReceiverTest.log().matches("(?s).*<b>Prichadzajuci hovor - blokovany</b>.*ITelephony.endCall\\(\\).*"));
		// Going offhook after the blocked ring sends callrcv with the number and makes the main
		// screen start the places screen. PrefActivityTest.started returns the intent it started.
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertNotNull(server.waitFor("callrcv;0903123456;", 5000));
		Intent places = PrefActivityTest.started(main);
		assertEquals(LocationActivity.class.getName(), places.getComponent().getClassName());

		// Position 1 is the second list entry. Its name is toasted, and the progress bar stays up
		// while the request is pending.
		LocationActivity loc = clickPlace(places, 1);
		assertEquals("Station", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, loc.findViewById(R.id.progressBar).getVisibility());
		assertTrue(AppHost.runUntil(() -> server.getReceived().stream().anyMatch(m -> m.matches("calljob;1;.*;1;7;.*;6;0;7\\d+;\\d+")), 10000));
		// The server's result closes the screen, dials the number it carries as a tel: URI, and
		// toasts three of its fields joined by commas.
		server.send("calljobresult;11;7;0905111222;BA-123AB;Main square;3 min;1004");
		assertTrue(AppHost.runUntil(() -> loc.isFinishing(), 5000));
		assertEquals("tel:0905111222", shadowOf(loc).getNextStartedActivity().getDataString());
		assertEquals("BA-123AB, Main square, 3 min", AppHost.latestToast());
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

		main.onLogout(false);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void timeoutHidesTheBar() {
		// Here no result is sent. Idling 16 s hides the bar and leaves a dialog showing.
		LocationActivity loc = clickPlace(new Intent(main, LocationActivity.class), 0);
		AppHost.idle(16000);
		assertEquals(View.GONE, loc.findViewById(R.id.progressBar).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // no free car
	}
}
