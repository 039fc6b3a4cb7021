/*
 * Turns a server list of online dispatcher ids into a long array and broadcasts it under
 * EXTRA_ONLINE_IDS; getReply acknowledges with the parsed suffix, and parse must run before action
 * so the array is set.
 */
package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Zoznam serverovych ID online dispecerov
 */
public class MsgOnlineDispatchers implements ISocketMessage {
//Atributy
	public static final String EXTRA_ONLINE_IDS = "sk.quadevio.nca.messages.OnlineIds";
	private long[] onlineIds;
	private String notification;
//Konstruktor
	public MsgOnlineDispatchers() { }
//Konstanty
	public static final String PREFIX = "ond"; //ond

//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;

		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			String[] str = str_message.split(";");
			// The array has one slot per field, but the loop fills only indexes 1 to length-2: for
			// "ond;5;7;x" it holds [0, 5, 7, 0], with index 0 and the last slot left at 0.
			onlineIds = new long[str.length];
			try {
				for (int i = 1; i < str.length -1 ; i++) onlineIds[i] = Long.parseLong(str[i]);	//prvy je PREFIX
				ok = true;
			} catch (NumberFormatException ex) {Log.e("MsgGetOnlineDispatchers", ""+ex.getMessage());}
		}
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		Intent i = new Intent("sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent");
		i.putExtra(EXTRA_ONLINE_IDS, onlineIds);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		return true;
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification); 
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}


}
