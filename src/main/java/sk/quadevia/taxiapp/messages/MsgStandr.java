/*
 * Relays the server's refusal of a job at a stand: parse keeps only the message suffix, action
 * broadcasts StandRejectJob with no extras, and getReply acknowledges with that suffix.
 */
package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Server oznamuje odmietnutie zakazky na stanovisku
 */
public class MsgStandr implements ISocketMessage {
//Atributy
	private String notification;

//Konstruktor
	public MsgStandr() { }
//Konstanty
	public static String PREFIX = "msgstandr";
	
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		// parse fails only when the suffix is null, and nothing else in the text is read.
		notification = IncomingMessageUtils.parseSuffix(str_message);
		return notification != null;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		//Notify Activity about rejected job
		Intent i = new Intent("sk.quadevio.nca.messages.StandRejectJob");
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
