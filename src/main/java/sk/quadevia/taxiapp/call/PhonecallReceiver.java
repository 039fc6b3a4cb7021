/*
 * Turns the raw PHONE_STATE and NEW_OUTGOING_CALL broadcasts into call events for subclasses by
 * comparing each new state with the previous one. The number of an outgoing call is saved from
 * NEW_OUTGOING_CALL before its OFFHOOK state arrives, while an incoming number comes with RINGING.
 * For example, RINGING then IDLE gives a missed call. RINGING, OFFHOOK, IDLE gives a pickup and
 * then an incoming end. IDLE, OFFHOOK, IDLE gives an outgoing start and then an outgoing end.
 */
package sk.quadevia.taxiapp.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Prevadza broadcasty PHONE_STATE a NEW_OUTGOING_CALL na udalosti hovorov.
 * Stav je staticky, lebo pre kazdy broadcast sa vytvara nova instancia prijimaca.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// cislo odchadzajuceho hovoru, hovor zacne stavom OFFHOOK
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Any state string other than RINGING or OFFHOOK, including a missing one, is treated
			// as IDLE.
			int state = TelephonyManager.CALL_STATE_IDLE;
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
				state = TelephonyManager.CALL_STATE_RINGING;
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
				state = TelephonyManager.CALL_STATE_OFFHOOK;
			}
			onCallStateChanged(context, state, number);
		}
	}

	private void onCallStateChanged(Context context, int state, String number) {
		// Repeated broadcasts of the same state are ignored, so each transition fires one event.
		if (state == lastState) return;

		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				savedNumber = number;
				onIncomingCallStarted(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					// prijaty prichadzajuci hovor
					isIncoming = true;
					// The start time is reset at pickup, so the end event of an answered call
					// measures from the pickup and not from the first ring.
					callStartTime = new Date();
					onIncomingCallPickup(context, savedNumber, callStartTime);
				} else {
					isIncoming = false;
					callStartTime = new Date();
					onOutgoingCallStarted(context, savedNumber, callStartTime);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					// zvonil a nebol prijaty
					onMissedCall(context, savedNumber, callStartTime);
				} else if (isIncoming) {
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				} else {
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		// Updated after the callbacks, so the branches above still see the previous state.
		lastState = state;
	}

	/**
	 * The callbacks are package-private, so a subclass must be in this package to implement them.
	 */
	abstract void onIncomingCallStarted(Context ctx, String number, Date start);

	abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

	abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

	abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

	abstract void onMissedCall(Context ctx, String number, Date start);

	abstract void onIncomingCallPickup(Context ctx, String number, Date start);
}
