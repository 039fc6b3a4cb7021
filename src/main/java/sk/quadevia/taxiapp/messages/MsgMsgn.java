/*
 * Handles a "msgn" server message reporting that a message sent from the device was delivered. The
 * server id is in field 2 and the delivery time in field 3. parse converts the time with the
 * server date format into milliseconds for date_receipt. action writes that value into
 * messages_sent by server_id, reads the row back and broadcasts SentMessageReceived with its text,
 * dates and dispatcher name. The DATA_ constants are the extra keys of that broadcast.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgMsgn implements ISocketMessage {

	public static final String PREFIX = "msgn";
	public static final String DATA_MESSAGE = "message";
	public static final String DATA_DATE_SENT = "date_sent";
	public static final String DATA_DATE_RECEIPT = "date_receipt";
	public static final String DATA_DISPATCHER = "name";
	private long messageServerId;
	private String notification;
	private String message, dispatcher;
	private long dateSent, dateReceipt;
	ContentValues values = new ContentValues(1);

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;
		if (null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))) {
			return false;
		} else {
			String[] tmpValues = serverMessage.split(";");
			try {
				// A non-numeric id or a date the server format rejects is logged, and parse
				// returns false.
				messageServerId = Long.parseLong(tmpValues[2]); // id servera
				Date dateRcpt = MyDateUtils.getDateFormatServer().parse(tmpValues[3]);
				values.clear();
				// Stored as epoch milliseconds from Date.getTime.
				values.put("date_receipt", dateRcpt.getTime()); // datum zasielky
																// po doruceni na
																// server,
				ret = true;
			} catch (ParseException e) {
				Log.e(getClass().getName(), e.getMessage());
				ret = false;
			} catch (java.lang.NumberFormatException e) {
				Log.e(getClass().getName(), e.getMessage());
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		boolean ret = true;
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		try {
			// The update count is not checked. The row is read back afterwards, so the broadcast
			// uses database values, including the date_receipt just written.
			mDb.update("messages_sent", values, "server_id="
					+ messageServerId, null);
			// nacitaj a posli intent
			Cursor cursor = MyApp.mDbHelper.getTableSent().getCursorSentMessage(messageServerId);
			// With no row for that server id, only an error is logged, no broadcast is sent and
			// action still returns true.
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				message = cursor.getString(cursor.getColumnIndex("message"));
				dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
				dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));
				dispatcher = cursor.getString(cursor.getColumnIndex("name"));

				Intent intent = new Intent("sk.quadevio.nca.messages.SentMessageReceived");
				intent.putExtra(DATA_MESSAGE, message);
				intent.putExtra(DATA_DATE_SENT, dateSent);
				intent.putExtra(DATA_DATE_RECEIPT, dateReceipt);
				intent.putExtra(DATA_DISPATCHER, dispatcher);
				LocalBroadcastManager.getInstance(MyApp.mContext) .sendBroadcast(intent);

			} else {
				MyApp.mLog.writeln("Trieda MsgMsgn - Odoslana sprava so ID: " + messageServerId + " neexistuje", MyLog.ERROR);
			}
			// Closed in both branches. An SQLException from the update or query makes action
			// return false.
			cursor.close();
		} catch (SQLException e) {
			Log.e(getClass().getName(), e.getMessage());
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
