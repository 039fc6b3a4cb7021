/*
 * Writes an info log line for each call-state callback inherited from PhonecallReceiver, using a
 * fixed placeholder text when the number is null. Only a picked-up incoming call with a known
 * number goes further. Its number is passed, in one intent with the CALL_RECEIVED action and a
 * "number" extra, both to a service in this app through startService and to in-process receivers
 * through a local broadcast.
 */
package sk.quadevia.taxiapp.call;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.MyLog;

public class CallReceiver extends PhonecallReceiver {
	@Override
	void onIncomingCallStarted(Context ctx, String number, Date start) {
		MyApp.mLog.writeln("Prichadzajuci hovor: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);
	}

	@Override
	void onOutgoingCallStarted(Context ctx, String number, Date start) {
		MyApp.mLog.writeln("Odchadzajuci hovor: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);
	}

	@Override
	void onIncomingCallEnded(Context ctx, String number,
			Date start, Date end) {
		MyApp.mLog.writeln("Prichadzajuci hovor skoncil: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);
	}

	@Override
	void onOutgoingCallEnded(Context ctx, String number,
			Date start, Date end) {
		MyApp.mLog.writeln("Odchadzajuci hovor skoncil: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);
	}

	@Override
	void onMissedCall(Context ctx, String number, Date start) {
		MyApp.mLog.writeln("Zmeskany hovor: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);
	}

	@Override
	void onIncomingCallPickup(Context ctx, String number, Date start) {
		MyApp.mLog.writeln("(!) Prijaty prichadzajuci hovor: "
				+ (number == null ? "nezn\u00c3\u00a1me" : number.toString()),
				MyLog.INFO);

		// An unknown caller has nothing to pass on, so it is only logged.
		if (number != null) {
			Intent serviceIntent = new Intent("sk.quadevia.taxiapp.CALL_RECEIVED");
			serviceIntent.putExtra("number", number);
			// Limiting the intent to this app's own package keeps startService from being called
			// with an implicit service intent, which newer Android versions reject with an
			// exception.
			serviceIntent.setPackage(ctx.getPackageName());
			ctx.startService(serviceIntent);

			// The same intent object is reused as a local broadcast, so receivers in this process
			// that registered for the action get the number without binding to the service.
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(serviceIntent);
		}
	}
}
