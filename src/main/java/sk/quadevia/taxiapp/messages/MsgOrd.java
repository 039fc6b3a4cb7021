/*
 * Stores a single order sent by the server: parse hands the whole text to OrderParser to build
 * column values, action inserts them into the orders table and broadcasts the new order's server
 * id and pickup place, and getReply acknowledges with the parsed suffix plus the current time.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.parsers.IMessageParser;
import sk.quadevia.taxiapp.messages.parsers.OrderParser;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * uklada do DB prijatu objednavku
 */
public class MsgOrd implements ISocketMessage {
//Atributy
	private long id; 
	private ContentValues values;
	private String notification;

//Konstruktor
	public MsgOrd() { }
//Konstanty
	public static final String PREFIX = "ord";
		
	//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;
	
		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			IMessageParser parser = new OrderParser();
			values = new ContentValues();
			values = parser.parse(str_message);
			ok = true; 
		}
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		
		boolean send_ok = true;
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		try {
			// insertOrThrow raises SQLException instead of returning -1, so a rejected row skips
			// the NewOrder broadcast; if values were empty, date_receipt would be inserted as NULL
			// so the row is still valid.
			id = mDb.insertOrThrow("orders", "date_receipt", values);
			MyApp.mLog.writeln("Objednavka ulozena, interne id = " +id, MyLog.NONE);

			//NOTIFIKUJE AKTIVITU aby sa obnovila informacia o novej objednavke
			Intent i = new Intent("sk.quadevio.nca.messages.NewOrder");
			i.putExtra("server_id", values.getAsLong("server_id"));
			i.putExtra("place_from", values.getAsString("place_from"));
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		} catch (SQLException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			// A message containing "constraint failed" is logged as a server id already processed;
			// the method still returns true.
			if (e.getMessage().contains("constraint failed")) MyApp.mLog.writeln("Server poslal ID kt. uz bolo raz spracovane!", MyLog.WARNING);
		}
		
		return send_ok; //POTVRDZUJE
	}

	@Override
	public synchronized String getReply() {
		// The reply is the acknowledgement followed by ";" and the current time in the server date
		// format.
		return 	OutgoingMessageUtils.getMessageNotification(notification) +
				";" +
				MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow());
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
