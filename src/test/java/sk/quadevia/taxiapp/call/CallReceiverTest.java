/*
 * Feeds phone-state and outgoing-call broadcasts through the application context, so the receiver
 * declared in the manifest handles them. The tests then inspect the app's log file and the
 * services it started. send idles the main looper after each broadcast, so every state is handled
 * before the next one arrives. A ringing, offhook, idle sequence is an answered call, while
 * ringing followed directly by idle is a missed one.
 */
package sk.quadevia.taxiapp.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;

/** The phone's broadcasts go to CallReceiver through the manifest, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

	private static void send(Intent intent) {
		MyApp.mContext.sendBroadcast(intent);
		// Without idling, the broadcast would still be queued when the next state is sent, and the
		// receiver would see the states out of step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void state(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		// The number extra is added only when one is given, which models phone-state broadcasts
		// that carry no caller number.
		send(number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** The app's log file. */
	public static String log() {
		// Reads the current log file through mLog's file name and joins its lines with newlines,
		// so one regular expression can match entries that span lines.
		return String.join("\n", MyAppUtils.loadListFromSdCard("log/" + MyApp.mLog.getFileName(), false));
	}

	@Test
	public void missedAnsweredAndOutgoingCallsBecomeTheirEvents() {
		state(TelephonyManager.EXTRA_STATE_RINGING, "0901");
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		state(TelephonyManager.EXTRA_STATE_RINGING, "0902");
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		// An outgoing call is announced by its own intent carrying the dialled number, before the
		// offhook and idle states.
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0903"));
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		// The (?s) flag lets .* cross line breaks, and each entry must end with <br> in the order
		// the calls happened: missed 0901, answered 0902, then outgoing 0903.
		assertTrue(log(), log().matches("(?s).* Prichadzajuci hovor: 0901<br>\n.* Zmeskany hovor: 0901<br>"
				+ "\n.* Prichadzajuci hovor: 0902<br>\n.* \\(!\\) Prijaty prichadzajuci hovor: 0902<br>"
				+ "\n.* Prichadzajuci hovor skoncil: 0902<br>\n.* Odchadzajuci hovor: 0903<br>"
				+ "\n.* Odchadzajuci hovor skoncil: 0903<br>"));
		// Only the answered call 0902 starts a service. The missed and outgoing calls start none,
		// so the queue is empty afterwards.
		Intent passedOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("0902", passedOn.getStringExtra("number")); // CALL_RECEIVED, also as a local broadcast
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void pickedUpCallWithoutANumberIsNotPassedOn() {
		state(TelephonyManager.EXTRA_STATE_RINGING, null);
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		// A picked-up call without a number is logged with a placeholder instead of the number,
		// and no service is started for it.
		assertTrue(log(), log().matches("(?s).* \\(!\\) Prijaty prichadzajuci hovor: nezn.*"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
