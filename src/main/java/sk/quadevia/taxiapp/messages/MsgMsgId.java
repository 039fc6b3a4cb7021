/*
 * Handles a "msgid" server message that links a message sent from the device to the id the server
 * gave it. parse reads the local row id from field 1 and the server id from field 2. action writes
 * that server id into the messages_sent row with that _id. getReply returns the acknowledgement
 * built from the notification suffix.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgMsgId implements ISocketMessage {

	public static final String PREFIX = "msgid";
	private long id;
	private String notification;
	ContentValues values = new ContentValues(1);

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;
		if(null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))){
			return false;
		} else{
			String[] tmp = serverMessage.split(";");
			id = Long.parseLong(tmp[1]); // id db spravy
			// Cleared before each put so only the latest server id is written.
			values.clear();
			values.put("server_id", tmp[2]); // id servera serverMsgId
			ret = true;
		}
		return ret;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		boolean ret = true;
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		int countUpdated = 0;
		try{
			// Exactly one updated row counts as success; zero rows only logs a warning and action
			// still returns true. An SQLException makes action return false.
			countUpdated = mDb.update("messages_sent", values,"_id=" + id, null);
			if(countUpdated == 1){
				MyApp.mLog.writeln("Sprava (ID="+id+") bola aktualizovana. Server ID=" +  values.getAsLong("server_id"), MyLog.NONE);
			} else{
				MyApp.mLog.writeln("Sprava nebola aktualizovana", MyLog.WARNING);
			}
		} catch(SQLException e){
			Log.e(getClass().getName(),e.getMessage());
			ret = false;
		}

		return ret;
	}

	@Override
	public synchronized String getReply(){
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
