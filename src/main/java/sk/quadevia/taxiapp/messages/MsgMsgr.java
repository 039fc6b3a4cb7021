/*
 * Handles a server message saying a job or order went to another driver: parse splits the text on
 * ";" into a server id and an optional car id, action removes that id from the local jobs table
 * or, failing that, the orders table and broadcasts which one went, and getReply acknowledges with
 * the parsed suffix. parse must run first, since action and getReply read only the fields it sets.
 */
package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Server odpoveda na poziadavku o potvrdenie zakazky
 * zakazka uz bola prideolena inemu vodicovi
 */
public class MsgMsgr implements ISocketMessage {
	@Override
	public boolean doActionInTask() { return false; }
//Atributy
	/**
	 * serverove id spravy
	 */
	private long messageServerId;
	private String notification;
	/**
	 * Stays 0 unless the message has more than three fields.
	 */
	private long carId = 0;
//Konstruktor
	public MsgMsgr() { }
//Konstanty
	public static final String PREFIX = "msgr"; 
		
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;

		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			// For "msgr;123;7;x" the split gives four fields, so the id is 123 and carId 7;
			// "msgr;123;x" has three, leaving carId at 0.
			String[] str = str_message.split(";");
			try {
				messageServerId = Long.parseLong(str[1]);
				if (str.length > 3) carId = Long.parseLong(str[2]);
				ok = true;
			} catch (NumberFormatException ex) {Log.e(getClass().getName(), ex.getMessage());}
		}
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		
		MyApp.mLog.writeln("Zakazka/Objednavka priradena inemu vodicovi, ID: " +messageServerId, MyLog.INFO);
		
		//Najprv sa pytam v DB jobi
		if (MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId)) {
			String carName = MyApp.mDbHelper.getCarName(carId);
			MyApp.mLog.writeln("Zakazku zrusilo vozidlo: " + carName, true);
			Intent i = new Intent("sk.quadevio.nca.messages.JobReserved");
			i.putExtra("server_id", messageServerId);
			i.putExtra("carName", carName);
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		} else {
			MyApp.mLog.writeln("Zakazka nebola vymazana, ID: " +messageServerId, MyLog.WARNING);
			// Reached only when no job had this id, so the same server id is tried as a pending
			// order.
			if (MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId)) {
				Intent i = new Intent("sk.quadevio.nca.messages.OrderReserved");
				i.putExtra("server_id", messageServerId);
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
			} else {
				MyApp.mLog.writeln("Objednavka nebola vymazana, ID: " +messageServerId, MyLog.WARNING);
			}
		}
		// True is returned in every branch, even when neither delete removed a row.
		return true; //POTVRDZUJE
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

}
