package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Server odpoveda na poziadavku o potvrdenie objednavky
 * objednavka uz bola prideolena inemu vodicovi
 */
public class MsgOrdr implements ISocketMessage {
//Atributy
	/**
	 * serverove id spravy
	 */
	private long messageServerId;
	private String notification;
//Konstruktor
	public MsgOrdr() { }
//Konstanty
	public static final String PREFIX = "ordr";
	
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;

		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			String[] str = str_message.split(";");
			try {
				messageServerId = Long.parseLong(str[1]);
				ok = true;
			} catch (NumberFormatException ex) {Log.e(getClass().getName(), ex.getMessage());}
		}
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		
		MyApp.mLog.writeln("Objednavka zamietnuta, serverId:" +messageServerId, MyLog.NONE);
		// The id can refer to an order or to a job, so both tables are tried.
		boolean success = MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId);
	
		//Ci ide o objednavku alebo zakazku musim zmazat vsade
		if (!success) {	//v objednavkach nebola
			// A job deleted here is not broadcast, so only the order case notifies the UI.
			MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId);
		}

		// success reflects only the order deletion.
		if (success) {
			//NOTIFIKUJEM AKTIVITU o zrusenej objednavke
			Intent i = new Intent("sk.quadevio.nca.messages.OrderReserved");
			i.putExtra("server_id", messageServerId);
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		} else {
			// This warning is also logged when the job deletion succeeded.
			MyApp.mLog.writeln("Objednavka nebola vymazana, serverId:" +messageServerId, MyLog.WARNING);
		}
		
		return true; //POTVRDZUJE
	}

	@Override
	public synchronized String getReply() {
		return 	OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
