package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Server potvrdzuje prijatie spravy alebo prihlasenie zariadenia
 */
public class MsgNotification implements ISocketMessage {
//Atributy
	private String notification;
//Konstruktor
	public MsgNotification() { }
//Konstanty
	public static final String PREFIX = "not"; 
	public static final String COLUMN_SERVER_ID = "serverId";
		
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		notification = IncomingMessageUtils.parseSuffix(str_message);
		return notification != null;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		// The suffix "-1" is the login confirmation; any other suffix must be a numeric message
		// id.
		if (notification.equals("-1")) {	//server potvrdil zaregistrovanie zariadenia
			// The login branch acts only if the device was already accepted, and otherwise does
			// nothing.
			if (LocalService.isDeviceAccepted()) {
				MyApp.mLog.writeln("Server prihlasil zariadenie", MyLog.NONE);
				//Objednavky mazem - tie cakaju na anulovanie zariadenim
				MyApp.mDbHelper.getTableOrders().deleteAll();
				//Rucim Activitu, ktora pise ze je prihlaseny "Prihlaseny k serveru"
				Intent i = new Intent("sk.quadevio.nca.messages.LoginSuccesfulEvent");
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
			}
		} else { //server potvrdil spravu, odstranujem ju z bufferu
			// A suffix that is not numeric throws NumberFormatException here, since it is not
			// caught.
			long id = Long.parseLong(notification);
			// Only the head of a buffer is removed, so hasId is checked first and the position
			// buffer wins over the message buffer.
			if (service.getBufferPositions() != null &&
				service.getBufferPositions().hasId(id))
			{
				service.getBufferPositions().removeMessageFromBuffer();
			} else if (service.getBufferMessages() != null &&
						service.getBufferMessages().hasId(id))
			{
				service.getBufferMessages().removeMessageFromBuffer();
			}
		}
		
		// No reply is produced, so false is returned.
		return false; //Nemusim umietkavat spravu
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
