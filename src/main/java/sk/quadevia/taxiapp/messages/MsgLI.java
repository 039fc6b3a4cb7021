/*
 * Handles the "LI" server message, which carries the server's date and time and leads the device
 * to be marked as not accepted. parse reads the date from the message suffix with the server date
 * format. action then clears the accepted flag, logs the server time and the refusal, and shows
 * the connected notification. It also stores the server time and sends two local broadcasts,
 * ServerTimeUpdated and then DeviceNotAccepted. getReply returns null, so no reply text is built.
 */
package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.Date;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgLI implements ISocketMessage {

	public static String PREFIX = "LI";
	private Date dateServer = null;

	@Override
	public synchronized boolean parse(String serverMessage) {
		String msgTime = IncomingMessageUtils.parseSuffix(serverMessage);
		try {
			// A ParseException is only printed, not rethrown.
			dateServer = MyDateUtils.getDateFormatServer().parse(msgTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Success depends only on dateServer being non-null after the attempt.
		return dateServer != null;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		// nastavim ze device nieje prijaty
		LocalService.setDeviceAccepted(false);
		// aplikacny server sa pripojil
		MyApp.mLog.writeln("Aplikacny server je pripojeny", MyLog.INFO);
		MyApp.mLog.writeln("Datum a cas na serveri: " + MyDateUtils.dateFormat.format(dateServer), MyLog.NONE);
		// server odmietol zariadenie
		MyApp.mLog.writeln("Server odmietol zariadenie id:" + MyAppUtils.getLoggedInDevice(), MyLog.WARNING);

		// zobrazenie stavu spojenia
		MyApp.mNotificationHelper.showPermanentNotification(0,MyApp.mContext.getText(R.string.server_connected),false);
		// uloz cas servera
		MyAppUtils.saveServerTime(dateServer.getTime());
		// odosli intent
		Intent intent = new Intent("sk.quadevio.nca.messages.ServerTimeUpdated");
		// The server time is saved above before this broadcast, so a receiver that reads it gets
		// the new value.
		LocalBroadcastManager.getInstance(MyApp.mContext)
				.sendBroadcast(intent);

		// odosli intent ze device nie je prijaty
		Intent intentNotAccepted = new Intent("sk.quadevio.nca.messages.DeviceNotAccepted");
		LocalBroadcastManager.getInstance(MyApp.mContext)
				.sendBroadcast(intentNotAccepted);

		// action here always returns false, whatever the steps above did.
		return false;
	}

	@Override
	public synchronized String getReply() {
		return null;
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
